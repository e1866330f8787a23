package com.seltatec.rsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    private CropActivity start(Uri uri) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class)
                .putExtra(Intent.EXTRA_STREAM, uri);
        final CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        TestSupport.await(() -> activity.findViewById(R.id.progress).getVisibility() == android.view.View.GONE);
        return activity;
    }

    @Test
    public void okReturnsTheCroppedImageFile() throws Exception {
        File image = TestSupport.imageFile(RuntimeEnvironment.getApplication(), "crop-source.jpg");
        CropActivity activity = start(Uri.fromFile(image));
        // A drag from the image's point (10, 5) to beyond its bottom right corner.
        View view = activity.findViewById(R.id.cropImageView);
        float[] drag = {10, 5, 50, 40};
        ((ImageView) view).getImageMatrix().mapPoints(drag);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, drag[0], drag[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, drag[2], drag[3], 0));

        activity.findViewById(R.id.btnOk).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri cropped = shadowOf(activity).getResultIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap bitmap = BitmapFactory.decodeFile(cropped.getPath());
        assertEquals(30, bitmap.getWidth());
        assertEquals(25, bitmap.getHeight());
        int left = bitmap.getPixel(5, 15);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
        int right = bitmap.getPixel(25, 5);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 60);
    }

    @Test
    public void cancelReturnsNothing() throws Exception {
        File image = TestSupport.imageFile(RuntimeEnvironment.getApplication(), "crop-source.jpg");
        CropActivity activity = start(Uri.fromFile(image));

        activity.findViewById(R.id.btnCancel).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void anImageThatCannotBeDecodedShowsCropFail() throws Exception {
        start(Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.jpg")));

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.crop_fail), ShadowToast.getTextOfLatestToast());
    }
}
