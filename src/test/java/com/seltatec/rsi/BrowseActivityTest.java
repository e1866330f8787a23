package com.seltatec.rsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.commonsware.cwac.provider.StreamProvider;
import com.seltatec.rsi.utils.DownloadHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import uploadhosts.UploadHosts;

@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {

    private static final String PAGE = "http://127.0.0.1:8765/google/search?id=photo.jpg";
    private static final int SAVE = 0;
    private static final int SHARE = 1;
    private static final int COPY_LINK = 2;

    private Application app;

    @BeforeClass
    public static void startHosts() throws Exception {
        UploadHosts.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers as the app starts; Robolectric leaves it to the test.
        Robolectric.buildContentProvider(StreamProvider.class).create();
    }

    private BrowseActivity browse(String extra, String url) {
        Intent intent = new Intent(app, BrowseActivity.class).putExtra(extra, url);
        return Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
    }

    private static WebView shownWebView(BrowseActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        SearchEngineFragment fragment = (SearchEngineFragment) activity.getSupportFragmentManager()
                .getFragments().get(pager.getCurrentItem());
        return (WebView) fragment.getView().findViewById(R.id.webView);
    }

    /** Long-presses an image in the shown results and picks an item of the menu that opens. */
    private static void longPressImage(BrowseActivity activity, String imageUrl, int item) {
        WebView webView = shownWebView(activity);
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageUrl));
        webView.showContextMenu();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    private static String snackbarText(BrowseActivity activity) throws Exception {
        TestSupport.await(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void backStepsBackInTheShownResultsFirst() {
        BrowseActivity activity = browse(Config.EXTRAS_SEARCH_URL, PAGE);
        ShadowWebView webView = shadowOf(shownWebView(activity));
        assertEquals(PAGE, webView.getLastLoadedUrl());

        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveAsksForThePermissionThenDownloadsIntoImageSearch() throws Exception {
        BrowseActivity activity = browse(Config.EXTRAS_SEARCH_URL, PAGE);
        longPressImage(activity, "http://127.0.0.1:8765/img/photo", SAVE);

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        TestSupport.await(() -> shadowOf(downloads).getRequestCount() == 1);
        Cursor enqueued = downloads.query(new DownloadManager.Query());
        enqueued.moveToFirst();
        DownloadManager.Request request = shadowOf(downloads).getRequest(enqueued.getLong(
                enqueued.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertEquals("http://127.0.0.1:8765/img/photo", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/Image Search/photo.jpg"));
    }

    @Test
    public void saveDeniedShowsPermissionErrorWithTheWayToTheAppsSettings() throws Exception {
        BrowseActivity activity = browse(Config.EXTRAS_SEARCH_URL, PAGE);
        longPressImage(activity, "http://127.0.0.1:8765/img/photo.png", SAVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(app.getString(R.string.permission_error), snackbarText(activity));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.seltatec.rsi", settings.getDataString());
    }

    private void assertShares(BrowseActivity activity, byte[] expected) throws Exception {
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(Config.AUTHORITY, stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            byte[] shared = in.readAllBytes();
            if (expected != null) {
                assertArrayEquals(expected, shared);
            } else {
                assertNotNull(BitmapFactory.decodeByteArray(shared, 0, shared.length));
            }
        }
    }

    @Test
    public void shareSendsTheImageThroughTheStreamProvider() throws Exception {
        // A data: URL is decoded.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        BrowseActivity activity = browse(Config.EXTRAS_SEARCH_URL, PAGE);
        longPressImage(activity, "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), SHARE);
        assertShares(activity, null);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // An http URL is downloaded.
        File image = TestSupport.imageFile(app, "to-share.jpg");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("multi_engines", true)
                .putString("search_engine_list", "1").commit();
        longPressImage(activity, TestSupport.upload(app, image).result, SHARE);
        assertShares(activity, Files.readAllBytes(image.toPath()));
    }

    @Test
    public void copyLinkInAnEnginesTabCopiesThatImagesUrl() throws Exception {
        BrowseActivity activity = browse(Config.EXTRA_IMAGE_LINK, "http://127.0.0.1:8765/img/photo.jpg");
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);

        longPressImage(activity, "http://127.0.0.1:8765/img/match.jpg", COPY_LINK);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1:8765/img/match.jpg", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals(app.getString(R.string.image_url_copied), snackbarText(activity));
    }

    @Test
    public void downloadInternalGoesThroughBrowseActivitysDownloadManager() {
        browse(Config.EXTRAS_SEARCH_URL, PAGE);

        long id = DownloadHelper.downloadInternal(app, Uri.parse("http://127.0.0.1:8765/img/photo.jpg"), "photo.jpg");

        DownloadManager.Request request = shadowOf(BrowseActivity.downloadManager).getRequest(id);
        assertEquals(new File(app.getExternalFilesDir(null), "photo.jpg").getPath(),
                shadowOf(request).getDestination().getPath());
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, shadowOf(request).getNotificationVisibility());
    }
}
