/*
 * Holds the latest faces and preview geometry and paints them in green on each draw. When the
 * preview is shown turned 90 or 270 degrees, the preview's width and height swap before scaling.
 * Each face's midpoint is scaled, then mirrored for the front camera, and a box sized from the eye
 * distance is drawn around it. Only setFaces requests a redraw; the other setters take effect on
 * the next draw, so callers set the geometry before the faces.
 */
package facedetection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

/**
 * Drawn over the legacy camera preview: a box around each tracked face (its coordinates are in
 * preview pixels, turned as the preview is shown, and mirrored for the front camera) and the frame rate.
 */
public class FaceOverlayView extends View {

    private final Paint paint = new Paint();
    private FaceResult[] faces;
    private int displayOrientation;
    private int previewWidth;
    private int previewHeight;
    private boolean front;
    private double fps;

    public FaceOverlayView(Context context) {
        super(context);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setTextSize(36f);
    }

    public void setFaces(FaceResult[] faces) {
        this.faces = faces;
        invalidate();
    }

    public void setFPS(double fps) {
        this.fps = fps;
    }

    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    public void setFront(boolean front) {
        this.front = front;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (faces == null || previewWidth == 0 || previewHeight == 0) {
            return;
        }
        boolean turned = displayOrientation == 90 || displayOrientation == 270;
        // Example: a 320×240 preview turned 90 in a view 480 wide scales x by 480 / 240 = 2.
        float scaleX = (float) getWidth() / (turned ? previewHeight : previewWidth);
        float scaleY = (float) getHeight() / (turned ? previewWidth : previewHeight);
        for (FaceResult face : faces) {
            float eyesDistance = face.getEyesDistance();
            // Faces without a positive eye distance are skipped.
            if (eyesDistance <= 0) {
                continue;
            }
            PointF mid = new PointF();
            face.getMidPoint(mid);
            // Only the centre is mirrored; the box reaches equally far on both sides, so it still
            // lines up.
            float x = front ? getWidth() - mid.x * scaleX : mid.x * scaleX;
            float y = mid.y * scaleY;
            // Example: an eye distance of 40, a scale of 2 and a midpoint of (100, 80) give a
            // centre of (200, 160) and a box from 104 to 296 across and 116 to 308 down, reaching
            // further below the eyes than above them.
            canvas.drawRect(x - 1.2f * eyesDistance * scaleX, y - 0.55f * eyesDistance * scaleY,
                    x + 1.2f * eyesDistance * scaleX, y + 1.85f * eyesDistance * scaleY, paint);
        }
        // String.format uses the default locale, so the decimal mark may be a comma.
        canvas.drawText(String.format("FPS: %.1f", fps), 20f, 50f, paint);
    }
}
