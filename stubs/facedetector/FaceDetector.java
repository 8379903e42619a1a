// Plain stand-in for the on-device ML face detector (its model is not here): the face it finds in a
// frame is the box around the skin-coloured pixels, when they cover at least 2% of the frame.
package facedetector;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {

    public List<Face> process(Bitmap frame) {
        List<Face> faces = new ArrayList<>();
        Rect box = findFaceBox(frame);
        // At most one face: several people in a frame merge into one box.
        if (box != null) {
            faces.add(new Face(box));
        }
        return faces;
    }

    /** The box around the skin-coloured pixels of the frame, or null when they are too few. */
    public static Rect findFaceBox(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Rect box = null;
        int count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isSkin(pixels[y * width + x])) {
                    count++;
                    if (box == null) {
                        box = new Rect(x, y, x + 1, y + 1);
                    } else {
                        box.union(x, y, x + 1, y + 1);
                    }
                }
            }
        }
        return count * 50 >= width * height ? box : null;
    }

    private static boolean isSkin(int pixel) {
        int red = Color.red(pixel);
        int green = Color.green(pixel);
        int blue = Color.blue(pixel);
        return red > 95 && green > 40 && blue > 20 && red > green + 15 && red > blue
                && red - Math.min(green, blue) > 15;
    }
}
