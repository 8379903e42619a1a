/*
 * Keeps the latest face and frame size from setFace and draws a white outline on the next frame.
 * onDraw scales the face's bounding box from frame pixels to view pixels separately on each axis.
 * For the front camera it then flips the box horizontally, so it lines up with the mirrored
 * preview.
 */
package com.zenbelix.buyume.android_native.skin_analysis.face_detaction.UIComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import facedetector.Face;

/** Drawn over the camera preview: a box around the face last found, mirrored for the front camera. */
public class GraphicsOverlay extends View {

    private final Paint paint = new Paint();
    private Face face;
    private int frameWidth;
    private int frameHeight;
    private boolean front;

    public GraphicsOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
    }

    /** The face (null for none) in an upright frame of that size. */
    public void setFace(Face face, int frameWidth, int frameHeight, boolean front) {
        this.face = face;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.front = front;
        // postInvalidate may be called from any thread, so setFace can run off the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero size would divide by zero below, so nothing is drawn until a real frame size
        // arrives.
        if (face == null || frameWidth == 0 || frameHeight == 0) {
            return;
        }
        float scaleX = (float) getWidth() / frameWidth;
        float scaleY = (float) getHeight() / frameHeight;
        RectF box = new RectF(face.getBoundingBox().left * scaleX, face.getBoundingBox().top * scaleY,
                face.getBoundingBox().right * scaleX, face.getBoundingBox().bottom * scaleY);
        if (front) {
            // Example: in a view 640 wide, a scaled box from 100 to 300 becomes 340 to 540.
            box.set(getWidth() - box.right, box.top, getWidth() - box.left, box.bottom);
        }
        canvas.drawRect(box, paint);
    }
}
