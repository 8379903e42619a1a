// Small working replacement of the colour picker library (com.github.dhaval2404.colorpicker), which
// is not served here: hears the colour picked.
package com.github.dhaval2404.colorpicker.listener;

public interface ColorListener {
    void onColorSelected(int color, String colorHex);
}
