/*
 * Checks BitmapUtils' decoding, turning and cropping preparation, and DownloadHelper's completion
 * notification, under Robolectric. Each test starts from a fresh 40x30 sample JPEG in the cache
 * folder and reads the screen size from the app's display metrics. Sizes are checked by width and
 * height, so a quarter turn shows as 40x30 becoming 30x40.
 */
package com.seltatec.rsi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.seltatec.rsi.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private Application app;
    private DisplayMetrics metrics;
    private Uri image;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        metrics = app.getResources().getDisplayMetrics();
        image = Uri.fromFile(TestSupport.imageFile(app, "utils.jpg"));
    }

    @Test
    public void imageForSearchIsTurnedByItsRotationAndNullWhenUndecodable() {
        // 450 degrees is a whole turn plus a quarter, so with these arguments the 40x30 sample
        // comes back 30x40.
        Bitmap turned = BitmapUtils.prepareImageForSearch(app, image, metrics, 450f, 180f, 0f);
        assertEquals(30, turned.getWidth());
        assertEquals(40, turned.getHeight());

        // A file that does not exist cannot be decoded, so the result is null rather than an
        // exception.
        assertNull(BitmapUtils.prepareImageForSearch(app, Uri.fromFile(new File("missing.jpg")), metrics, 0f, 0f, 0f));
    }

    @Test
    public void imageForCropIsWrittenOnlyWhenTurnedOrMirroredAndNullWhenUndecodable() {
        // A 360-degree turn leaves the image as it is, so the very same Uri instance is returned
        // and nothing is written.
        assertSame(image, BitmapUtils.prepareImageForCrop(app, image, metrics, 360f, 0f, 0f));

        Uri turned = BitmapUtils.prepareImageForCrop(app, image, metrics, 90f, 0f, 0f);
        Bitmap written = BitmapFactory.decodeFile(turned.getPath());
        // A real turn writes the result to crop.jpg in the cache folder, and that file must decode
        // at 30x40.
        assertEquals(new File(app.getCacheDir(), "crop.jpg").getPath(), turned.getPath());
        assertEquals(30, written.getWidth());
        assertEquals(40, written.getHeight());

        assertNull(BitmapUtils.prepareImageForCrop(app, Uri.fromFile(new File("missing.jpg")), metrics, 90f, 0f, 0f));
    }

    @Test
    public void anImageBiggerThanTheScreenIsDecodedDownByAPowerOfTwo() throws Exception {
        // {times the screen's size, expected scale}
        for (int[] sizeAndScale : new int[][]{{2, 2}, {6, 4}}) {
            File big = new File(app.getCacheDir(), "big.jpg");
            try (FileOutputStream out = new FileOutputStream(big)) {
                Bitmap.createBitmap(metrics.widthPixels * sizeAndScale[0], metrics.heightPixels * sizeAndScale[0],
                        Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, out);
            }
            Bitmap decoded = BitmapUtils.decodeImage(app, Uri.fromFile(big), metrics);
            // Integer division matches the decoder's whole-pixel result, for example width*6/4.
            assertEquals(metrics.widthPixels * sizeAndScale[0] / sizeAndScale[1], decoded.getWidth());
            assertEquals(metrics.heightPixels * sizeAndScale[0] / sizeAndScale[1], decoded.getHeight());
        }
    }

    @Test
    public void completeNotificationOpensTheDownloadedFile() {
        Uri file = Uri.parse("file:///sdcard/Download/photo.jpg");
        DownloadHelper.sendCompleteNotification(app, "photo.jpg", file);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("photo.jpg", shadowOf(notification).getContentTitle());
        assertEquals("Download completed", shadowOf(notification).getContentText());
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getData());
        assertEquals("image/*", view.getType());
        // The same Uri is expected both as the intent's data and as its EXTRA_STREAM extra.
        assertEquals(file, view.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
