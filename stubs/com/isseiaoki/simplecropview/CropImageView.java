/*
 * Stand-in for SimpleCropView's CropImageView, which no registry here serves: it shows the bitmap
 * set on it with its crop frame drawn as an outline, and getCroppedBitmap returns the part inside
 * that frame. A drag across the image sets the frame between the point where the finger went down
 * and where it is now; before any drag it covers the whole image.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private Bitmap source;
    private final Rect frame = new Rect();
    private final RectF shownFrame = new RectF();
    private final Paint framePaint = new Paint();
    private final float[] down = new float[2];

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        // Magenta stands out on light and dark images alike.
        framePaint.setColor(Color.MAGENTA);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        source = bitmap;
        frame.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (source == null) {
            return false;
        }
        // From view to bitmap coordinates, clamped to the bitmap.
        float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        Matrix toBitmap = new Matrix();
        getImageMatrix().invert(toBitmap);
        toBitmap.mapPoints(point);
        point[0] = Math.max(0, Math.min(source.getWidth(), point[0]));
        point[1] = Math.max(0, Math.min(source.getHeight(), point[1]));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            down[0] = point[0];
            down[1] = point[1];
            return true;
        }
        // Each drag draws a new frame; SimpleCropView instead moves the frame or resizes it by its
        // handles.
        Rect dragged = new Rect(Math.round(Math.min(down[0], point[0])), Math.round(Math.min(down[1], point[1])),
                Math.round(Math.max(down[0], point[0])), Math.round(Math.max(down[1], point[1])));
        // A tap leaves the frame as it was.
        if (!dragged.isEmpty()) {
            frame.set(dragged);
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (source != null) {
            shownFrame.set(frame);
            getImageMatrix().mapRect(shownFrame);
            shownFrame.offset(getPaddingLeft(), getPaddingTop());
            canvas.drawRect(shownFrame, framePaint);
        }
    }

    public Bitmap getCroppedBitmap() {
        if (source == null) {
            return null;
        }
        return Bitmap.createBitmap(source, frame.left, frame.top, frame.width(), frame.height());
    }
}
