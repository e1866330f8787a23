package com.seltatec.rsi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.seltatec.rsi.host.Storage;
import com.seltatec.rsi.host.StorageResponse;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/** Helpers shared by the tests and the start: a sample image, waiting on the main looper, Search. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Writes a 40x30 JPEG with a red left half into the cache folder. */
    public static File imageFile(Context context, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // Only columns 0 to 19 turn red, so the picture is not symmetric and a quarter turn or a
        // mirror changes its pixels, not just its size.
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 30; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after a failed check, so a condition that already holds
        // returns at once.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // The sleep gives work on other threads time to run. The idle then runs what was
            // posted to the main looper, because under Robolectric's paused looper those tasks
            // wait until the test idles it.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Taps Search and waits for the upload's end: returns the intent of the screen that opens, or
     * null where a Toast tells of an error.
     */
    public static Intent search(final MainActivity activity) throws Exception {
        // Without this reset, a Toast left by an earlier search would end the wait at once and
        // look like this search's error.
        ShadowToast.reset();
        shadowOf(activity.findViewById(R.id.btnSearch)).checkedPerformClick();
        // The peek leaves the intent queued for the get below; the get removes it, so the next
        // search waits for a new one.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Uploads the file through Storage.getDefault as the settings say, and waits for its end. */
    public static Recorder upload(Context context, File file) throws Exception {
        Storage storage = Storage.getDefault(context, PreferenceManager.getDefaultSharedPreferences(context));
        final Recorder recorder = new Recorder();
        storage.setStorageResponse(recorder);
        storage.upload(file);
        await(() -> recorder.result != null || recorder.error != null);
        return recorder;
    }

    /** Records what a host reports. */
    public static class Recorder implements StorageResponse {
        /**
         * These are volatile so await sees a value that another thread set.
         */
        public volatile String result;
        public volatile String error;

        @Override
        public void onComplete(String result) {
            this.result = result;
        }

        @Override
        public void onError(String message) {
            // Only the first message is kept; later reports do not overwrite it.
            if (error == null) {
                error = message;
            }
        }

        @Override
        public void onProgress(int percent) {
        }
    }
}
