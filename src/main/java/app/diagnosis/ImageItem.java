/*
 * Serializable record of a stored image, parsed from JSON as an array by DiagnosisPrefs; only the
 * path is set at construction, the rest through setters.
 */
package app.diagnosis;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ImageItem implements Serializable {

    private String path;
      private int position;
    private String label;
    private int total;

    private String name;

    /**
     * Transient, so Java serialization and Gson's default settings leave the decoded image out.
     */
    private transient Bitmap bitmap;

    public ImageItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public int getPosition() {
        return this.position;
    }
    public String getLabel() {
        return this.label;
    }


    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setPosition(int position) {
        this.position = position;
    }
    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTotal(int total) {
        this.total = total;
    }




}
