// Small working replacement of the colour picker library (com.github.dhaval2404.colorpicker), which
// is not served here: the shape of the colour swatches.
package com.github.dhaval2404.colorpicker.model;

public enum ColorShape {
    CIRCLE, SQAURE
}
