package com.seltatec.rsi;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import uploadhosts.UploadHosts;

/**
 * The start under Robolectric, not a test (the README's test command leaves it out): shares the
 * image given as -Dimage to MainActivity, taps Search and prints the screen that opens.
 * mvn -B test -Dtest=Start -Dimage=path/to/image.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        UploadHosts.start();
        Intent share = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(System.getProperty("image"))));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();

        Intent next = TestSupport.search(main);
        if (next == null) {
            System.out.println("Error shown: " + ShadowToast.getTextOfLatestToast());
        } else if (next.getComponent() == null) {
            System.out.println("Opens " + next.getAction() + " " + next.getDataString());
        } else {
            System.out.println("Opens " + next.getComponent().getShortClassName() + " " + next.getExtras());
        }
    }
}
