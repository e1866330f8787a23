/*
 * Stand-in for SimpleCropView's CropImageView, which no registry here serves: it shows the bitmap
 * set on it, and getCroppedBitmap returns the part inside its crop frame, which covers the whole
 * image.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private Bitmap source;
    private final Rect frame = new Rect();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        source = bitmap;
        frame.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public Bitmap getCroppedBitmap() {
        if (source == null) {
            return null;
        }
        return Bitmap.createBitmap(source, frame.left, frame.top, frame.width(), frame.height());
    }
}
