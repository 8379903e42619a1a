// Small working replacement of the colour picker library (com.github.dhaval2404.colorpicker), which
// is not served here: a dialog that shows the given colours as swatches of the given shape and
// reports the one tapped, with its hex code, to the listener.
package com.github.dhaval2404.colorpicker;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

import androidx.appcompat.app.AlertDialog;

import com.github.dhaval2404.colorpicker.listener.ColorListener;
import com.github.dhaval2404.colorpicker.model.ColorShape;

public class MaterialColorPickerDialog {

    public static class Builder {
        private final Context context;
        private String title = "Choose Color";
        private ColorShape colorShape = ColorShape.CIRCLE;
        private int[] colors = new int[0];
        private ColorListener colorListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setColorShape(ColorShape colorShape) {
            this.colorShape = colorShape;
            return this;
        }

        /** The colours offered, as colour values (e.g. Resources.getIntArray of a colour array). */
        public Builder setColorRes(int[] colors) {
            this.colors = colors;
            return this;
        }

        public Builder setColorListener(ColorListener colorListener) {
            this.colorListener = colorListener;
            return this;
        }

        public AlertDialog show() {
            float density = context.getResources().getDisplayMetrics().density;
            GridLayout grid = new GridLayout(context);
            grid.setColumnCount(4);
            int padding = (int) (16 * density);
            grid.setPadding(padding, padding, padding, padding);
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(grid)
                    .setNegativeButton("Cancel", null)
                    .create();
            for (int color : colors) {
                GradientDrawable swatch = new GradientDrawable();
                swatch.setShape(colorShape == ColorShape.CIRCLE ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
                swatch.setColor(color);
                swatch.setStroke((int) density, 0xFF9E9E9E);
                View view = new View(context);
                view.setBackground(swatch);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                params.width = params.height = (int) (48 * density);
                params.setMargins(padding / 4, padding / 4, padding / 4, padding / 4);
                view.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (colorListener != null) {
                        colorListener.onColorSelected(color, String.format("#%06X", color & 0xFFFFFF));
                    }
                });
                grid.addView(view, params);
            }
            dialog.show();
            return dialog;
        }
    }
}
