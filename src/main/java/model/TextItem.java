/*
 * Mutable holder for one template text; every field has a plain getter and setter with no checks,
 * so colour format, style names and the range of x and y are left to the code that reads them.
 */
package model;

import java.io.Serializable;

/** One text of a template: its words, colour (hex), size in dip, style and position in percent. */
public class TextItem implements Serializable {

    private String text;
    private String color;
    /**
     * A float, so fractional sizes such as 14.5 are kept.
     */
    private float fontSize;
    private String fontStyle;
    /**
     * Whole-number percentages, so a position finer than one percent cannot be stored.
     */
    private int x;
    private int y;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
