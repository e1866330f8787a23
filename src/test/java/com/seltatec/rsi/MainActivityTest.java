package com.seltatec.rsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import uploadhosts.UploadHosts;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String IMAGE = "http://127\\.0\\.0\\.1:8765/img/[0-9a-f-]{36}\\.jpg";

    private Application app;

    @BeforeClass
    public static void startHosts() throws Exception {
        UploadHosts.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private MainActivity startWithSharedImage() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, MainActivity.class).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(TestSupport.imageFile(app, "shared.jpg")));
        return Robolectric.buildActivity(MainActivity.class, share).setup().get();
    }

    private static String shownUrl(Fragment fragment) {
        return ((SearchEngineFragment) fragment).getCurrentSearchUrl();
    }

    @Test
    public void sharedImageSearchedWithDefaultSettingsOpensTheEnginesResultsInBrowseActivity() throws Exception {
        Intent next = TestSupport.search(startWithSharedImage());

        assertEquals(BrowseActivity.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra(Config.EXTRAS_SEARCH_URL);
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8765/google/search\\?id=.*&hl=en&safe=high"));
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, next).setup().get();
        assertEquals(url, shownUrl(browse.getSupportFragmentManager().getFragments().get(0)));
    }

    @Test
    public void multiEngineSearchShowsOneTabPerEngineForTheImage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("multi_engines", true).commit();
        Intent next = TestSupport.search(startWithSharedImage());

        String link = next.getStringExtra(Config.EXTRA_IMAGE_LINK);
        assertTrue(link, link.matches("https://127\\.0\\.0\\.1:8765/img/.*"));
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, next).setup().get();
        TabLayout tabs = (TabLayout) browse.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("GOOGLE", tabs.getTabAt(0).getText());
        assertEquals("TINEYE", tabs.getTabAt(1).getText());
        assertEquals("YANDEX", tabs.getTabAt(2).getText());
        List<Fragment> fragments = browse.getSupportFragmentManager().getFragments();
        assertEquals(app.getString(R.string.google_search_url) + link + "&hl=en&safe=high", shownUrl(fragments.get(0)));
        assertEquals(app.getString(R.string.tineye_search_url) + link, shownUrl(fragments.get(1)));
        assertEquals(app.getString(R.string.yandex_search_url) + link, shownUrl(fragments.get(2)));
    }

    @Test
    public void browserSettingOneOpensTheResultsInTheDevicesBrowser() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("browser_list", "1").commit();
        Intent next = TestSupport.search(startWithSharedImage());

        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertTrue(next.getDataString().startsWith("http://127.0.0.1:8765/google/search?id="));
    }

    @Test
    public void cropResultReplacesTheImageThatIsSearched() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("multi_engines", true)
                .putString("search_engine_list", "1").commit();
        MainActivity main = startWithSharedImage();
        main.findViewById(R.id.btnRotate).performClick();
        main.findViewById(R.id.btnCrop).performClick();
        Intent cropIntent = shadowOf(main).getNextStartedActivity();
        final CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        TestSupport.await(() -> crop.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        crop.findViewById(R.id.btnOk).performClick();
        shadowOf(main).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        // The crop source was turned, and the rotation is not applied a second time.
        assertEquals(0f, main.findViewById(R.id.image).getRotation(), 0f);
        String link = TestSupport.search(main).getStringExtra(Config.EXTRA_IMAGE_LINK);
        assertTrue(link, link.matches(IMAGE));
        try (InputStream in = new URL(link).openStream()) {
            Bitmap searched = BitmapFactory.decodeStream(in);
            assertEquals(30, searched.getWidth());
            assertEquals(40, searched.getHeight());
        }
    }

    @Test
    public void rotateFlipCropAndSearchAreEnabledOnlyWhileADecodedImageIsShown() throws Exception {
        MainActivity launched = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity shared = startWithSharedImage();
        MainActivity undecodable = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(app.getCacheDir(), "missing.jpg")))).setup().get();
        for (int id : new int[]{R.id.btnRotate, R.id.btnFlip, R.id.btnCrop, R.id.btnSearch}) {
            assertFalse(launched.findViewById(id).isEnabled());
            assertTrue(shared.findViewById(id).isEnabled());
            assertFalse(undecodable.findViewById(id).isEnabled());
        }
    }
}
