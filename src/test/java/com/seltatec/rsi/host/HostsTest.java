/*
 * Drives each upload host through a real upload to the local UploadHosts server, started once for
 * the class. Every test sets its preferences, uploads the cached sample image through
 * TestSupport.upload and checks the reported URL or error text. Some tests change remote config
 * values to provoke refusals. setConfig records the first value of each key it changes, and
 * restore() puts those values back after the test. This matters because the config instance is
 * shared by all tests.
 */
package com.seltatec.rsi.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.seltatec.rsi.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import uploadhosts.UploadHosts;

@RunWith(RobolectricTestRunner.class)
public class HostsTest {

    private static final String HOSTS = "http://127.0.0.1:8765";
    /**
     * Matches the ids the server gives: a 36-character UUID of hex digits and dashes followed by
     * ".jpg".
     */
    private static final String ID = "[0-9a-f-]{36}\\.jpg";

    /**
     * JUnit makes a fresh instance for each test, so this map holds only the keys the current test
     * changed.
     */
    private final Map<String, Object> changedConfig = new HashMap<>();
    private final Locale locale = Locale.getDefault();
    private Application context;
    private SharedPreferences prefs;
    private File image;

    @BeforeClass
    public static void startHosts() throws Exception {
        UploadHosts.start();
    }

    @Before
    public void setUp() throws Exception {
        // A German default locale is why the expected URLs carry hl=de.
        Locale.setDefault(Locale.GERMAN);
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        image = TestSupport.imageFile(context, "search.jpg");
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
        FirebaseRemoteConfig.getInstance().setDefaults(changedConfig);
    }

    private void setConfig(String key, Object value) {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // putIfAbsent keeps the value from before the test's first change of the key, so two
        // changes to one key still restore the original.
        changedConfig.putIfAbsent(key, config.getString(key));
        config.setDefaults(Collections.singletonMap(key, value));
    }

    /**
     * The meanings come from these tests. process "0" is Google, "1" uploads.im, "2" SmartFile and
     * "3" AS3. engine "0" is Google and "1" Tineye. safe_search "1" yields safe=medium.
     */
    private TestSupport.Recorder upload(String process, String engine, boolean multiEngines) throws Exception {
        prefs.edit().putString("process_list", process).putString("search_engine_list", engine)
                .putString("safe_search_list", "1").putBoolean("multi_engines", multiEngines).commit();
        return TestSupport.upload(context, image);
    }

    /**
     * Fetches the URL and compares every byte with the local file. This proves the host stored and
     * serves exactly what was uploaded.
     */
    private void assertServesTheImage(String imageUrl) throws Exception {
        try (InputStream in = new URL(imageUrl).openStream()) {
            assertArrayEquals(Files.readAllBytes(image.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void googleUploadGivesItsResultsPageWithLanguageAndSafeSearch() throws Exception {
        String result = upload("0", "0", false).result;
        // The result is passed as the assertion message so a failure shows the actual URL.
        assertTrue(result, result.matches(HOSTS + "/google/search\\?id=" + ID + "&hl=de&safe=medium"));
    }

    @Test
    public void tineyeUploadGivesItsSearchPage() throws Exception {
        String result = upload("0", "1", false).result;
        assertTrue(result, result.matches(HOSTS + "/tineye/search/" + ID));
    }

    @Test
    public void uploadsImGivesTheEnginesSearchByImageUrl() throws Exception {
        String result = upload("1", "0", false).result;
        assertTrue(result, result.matches("https://www\\.google\\.com/searchbyimage\\?image_url="
                + HOSTS + "/img/" + ID + "&hl=de&safe=medium"));
    }

    @Test
    public void smartFileGivesTheEnginesSearchByImageUrlOfTheLinkedFile() throws Exception {
        String result = upload("2", "1", false).result;
        String prefix = "https://www.tineye.com/search?url=";
        assertTrue(result, result.startsWith(prefix) && result.matches(".*" + HOSTS + "/img/" + ID));
        // Cutting off the Tineye prefix leaves the linked file's own URL, which must serve the
        // image.
        assertServesTheImage(result.substring(prefix.length()));
    }

    @Test
    public void multiEngineModeGivesTheStoredImagesUrl() throws Exception {
        String google = upload("0", "0", true).result;
        // Unlike the other hosts, Google's stored-image URL is expected with https. It is not
        // fetched, because the local server speaks plain HTTP.
        assertTrue(google, google.matches("https://127\\.0\\.0\\.1:8765/img/" + ID));

        String tineye = upload("0", "1", true).result;
        assertTrue(tineye, tineye.matches(HOSTS + "/img/" + ID));
        assertServesTheImage(tineye);

        String uploadsIm = upload("1", "0", true).result;
        assertTrue(uploadsIm, uploadsIm.matches(HOSTS + "/img/" + ID));
        assertServesTheImage(uploadsIm);
    }

    @Test
    public void googleRefusalsReachOnError() throws Exception {
        // With a multipart field name the server does not expect, no part is stored. The server
        // answers 400 with "No image was uploaded", and that text reaches onError.
        setConfig("google_upload_key", "not-the-image");
        assertEquals("No image was uploaded", upload("0", "0", false).error);

        setConfig("google_upload_key", "encoded_image");
        // A selector that matches nothing on the search page makes multi-engine mode fail when it
        // looks for the img tag.
        setConfig("google_uploaded_img_selector", "img#not-on-the-page");
        assertEquals("IMG TAG is NULL", upload("0", "0", true).error);
    }

    @Test
    public void uploadsImErrorStatusReachesOnError() throws Exception {
        setConfig("uploadsim_upload_key", "not-the-image");
        // uploads.im answers HTTP 200 but puts status 400 in its JSON. The host reports the JSON
        // status code and text joined by a colon.
        assertEquals("400:No image was uploaded", upload("1", "0", false).error);
    }

    @Test
    public void smartFileWrongCredentialsAndNetworkFailuresReachOnError() throws Exception {
        // A wrong secret changes the Basic Authorization header, so the server answers 401.
        setConfig("smartfile_api_secret", "wrong");
        assertEquals("Unauthorized", upload("2", "0", false).error);

        // Nothing listens on port 1, so the connection is refused. The error text starts with the
        // exception's class name.
        setConfig("smartfile_upload_url", "http://127.0.0.1:1/");
        String error = upload("2", "0", false).error;
        assertTrue(error, error.startsWith("java.net.ConnectException"));
    }

    @Test
    public void aDisabledHostFallsThroughToTheNextEnabledOne() {
        setConfig("host_uploadim_enabled", false);
        prefs.edit().putString("process_list", "1").commit();
        // The disabled choice "1" moves on to "2", and the preference is rewritten to the host
        // actually used.
        assertTrue(Storage.getDefault(context, prefs) instanceof SmartFile);
        assertEquals("2", prefs.getString("process_list", null));

        setConfig("host_as3_enabled", false);
        prefs.edit().putString("process_list", "3").commit();
        // The search wraps past the last choice, "3", back to "0".
        assertTrue(Storage.getDefault(context, prefs) instanceof Google);
        assertEquals("0", prefs.getString("process_list", null));

        // With every host disabled the chosen one stays.
        setConfig("host_default_enabled", false);
        setConfig("host_smartfile_enabled", false);
        prefs.edit().putString("process_list", "1").commit();
        // uploads.im and AS3 are still disabled from above, so now every host is off and "1" is
        // kept unchanged.
        assertTrue(Storage.getDefault(context, prefs) instanceof UploadsIm);
        assertEquals("1", prefs.getString("process_list", null));
    }

    @Test
    public void as3QueuesTheTransferThroughTransferService() {
        prefs.edit().putString("process_list", "3").commit();
        Storage storage = Storage.getDefault(context, prefs);
        storage.setStorageResponse(new TestSupport.Recorder());
        storage.upload(image);

        // No await here: the test only checks that the upload was handed to TransferService as a
        // started service.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(TransferService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void yandexHostLoadsItsUploadPage() {
        Yandex yandex = new Yandex(context);
        yandex.setStorageResponse(new TestSupport.Recorder());
        // Yandex takes a Uri rather than a File and loads its upload page in its webView. The test
        // reads webView directly from the same package.
        yandex.upload(Uri.fromFile(image));
        assertEquals(FirebaseRemoteConfig.getInstance().getString("yandex_upload_url"),
                shadowOf(yandex.webView).getLastLoadedUrl());
    }
}
