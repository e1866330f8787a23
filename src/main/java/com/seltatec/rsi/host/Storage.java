/*
 * Base class for upload hosts, plus the static factory that picks one from settings. getDefault
 * reads the storage method and engine preferences and asks remote-config flags whether the host is
 * enabled. If not, it cycles to the next enabled host and saves it, then maps 1–3 to UploadsIm,
 * SmartFile or AS3, and any other number to the engine's own storage. All subclasses report
 * through storageResponse, so setStorageResponse must come before upload. With several engines,
 * sendUploadedImageUrl runs the engine's extractor in an AsyncTask.
 */
package com.seltatec.rsi.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.seltatec.rsi.Config;
import com.seltatec.rsi.PrefsActivity;
import com.seltatec.rsi.engine.SearchEngine;

import java.io.File;

public abstract class Storage {

    /**
     * Highest host number; tryNextServer wraps from it to 0, and the switches in getDefault and
     * isStorageEnabled must cover every number up to it.
     */
    private static final int MAX_METHOD_VALUE = 3;
    public String name; // name of UPLOAD service / HOST
    protected SearchEngine searchEngine;
    protected WebView webView;

    protected SharedPreferences sharedPrefs;
    protected Context context;
    protected StorageResponse storageResponse;

    protected String uploadUrl;
    protected String uploadKey;
    protected String uploadScript;

    /**
     * Read once per instance, so a later preference change only affects storages created
     * afterwards.
     */
    protected boolean multiEngines;

    public Storage(Context context) {
        this.context = context;
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Retrieve multi-engines option
        this.multiEngines = sharedPrefs.getBoolean(PrefsActivity.KEY_PREF_MULTI_ENGINES, false);
        // Every storage starts with the engine from preferences, and this is never null;
        // subclasses may replace it after super returns.
        this.searchEngine = Storage.getDefaultSearchEngine(context, sharedPrefs);
    }

    public Storage(Context context, SearchEngine searchEngine){
        this(context);
        this.searchEngine = searchEngine;
    }

    /**
     * Default no-op upload; subclasses override it.
     */
    public void upload(File file){}

    public void upload(Uri imageUri){
        Log.d(Config.TAG, "upload");
    }

    protected class HtmlListener {
        @JavascriptInterface
        public void processHtml(String html) {
            Storage.this.processHtml(html);
        }
    }

    public String getSearchUrl(String url){
        return searchEngine.getSearchUrl(url);
    }

    protected void sendUploadedImageUrl(String uploadedImageUrl) {
        if (uploadedImageUrl != null) {
            // An AsyncTask is used because an extractor may fetch over the network, as the Google
            // engine's Jsoup scraper does, which is not allowed on the main thread.
            new UploadedImageUrlSender().execute(uploadedImageUrl);
        } else {
            storageResponse.onError("IMAGE URL is NULL");
        }
    }

    protected void processHtml(String html){}

    /**
     * GET the SEARCH ENGINE and its Uploading service from saved settings
     */
    public static Storage getDefault(Context context, SharedPreferences sharedPrefs) {

        // Get the search engine
        SearchEngine searchEngine = Storage.getDefaultSearchEngine(context, sharedPrefs);

        // Get the upload process from settings
        int method = Integer.parseInt(sharedPrefs.getString(PrefsActivity.KEY_PREF_STORAGE, "0"));

        // Check top priority host availability and update as needed
        if (!isStorageEnabled(method)) {
            // Passing method as start makes the search stop after one full cycle, e.g. method 2
            // disabled, 3 disabled and 0 enabled gives 0, which is then saved.
            int newMethod = tryNextServer(method, method);
            // store new method in SharedPreference
            SharedPreferences.Editor ed = sharedPrefs.edit();
            ed.putString(PrefsActivity.KEY_PREF_STORAGE, String.valueOf(newMethod));
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            ed.apply();
            method = newMethod;
        }

        Storage storage;
        switch (method) {

            case 1:
                storage = new UploadsIm(context);
                break;

            case 2:
                storage = new SmartFile(context);
                break;

            case 3:
                storage = new AS3(context);
                break;

            default:
                // Covers 0 and any unrecognised number: Google uses host Google, Tineye uses host
                // Tineye and Yandex uses AS3.
                storage = searchEngine.getStorage();
        }

        return storage;
    }

    /**
     * GET search engine from saved settings
     */
    public static SearchEngine getDefaultSearchEngine(Context context, SharedPreferences sharedPrefs) {

        // Engine choices are stored as the strings "0" to "2"; any other value falls back to
        // Google.
        String searchEngineName = sharedPrefs.getString(PrefsActivity.KEY_PREF_SEARCH_ENGINE, "0");

        SearchEngine searchEngine;
        switch (searchEngineName) {
            case "0":
                searchEngine = new com.seltatec.rsi.engine.Google(context);
                break;

            case "1":
                searchEngine = new com.seltatec.rsi.engine.Tineye(context);
                break;

            case "2":
                searchEngine = new com.seltatec.rsi.engine.Yandex(context);
                break;

            default:
                // Google by default
                searchEngine = new com.seltatec.rsi.engine.Google(context);
        }

        return searchEngine;
    }

    /**
     * Must be set before upload; every subclass callback writes to it.
     */
    public void setStorageResponse(StorageResponse storageResponse) {
        this.storageResponse = storageResponse;
    }

    /**
     * Tries method+1, wrapping from 3 to 0, until it finds an enabled host. If all four are
     * disabled in remote config, it stops back at start and returns it.
     */
    public static int tryNextServer(int method, int start) {

        // A number above 3 is simply incremented; isStorageEnabled treats it as enabled, so it is
        // returned at once.
        if (method == MAX_METHOD_VALUE) {
            method = 0;
        } else {
            method += 1;
        }

        if (!isStorageEnabled(method) && method != start) {
            method = tryNextServer(method, start);
        }

        return method;

    }

    public static boolean isStorageEnabled(int method) {

        // FirebaseRemoteConfig.getBoolean returns false for a key with no value, so an unset flag
        // counts as disabled.
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        boolean result;
        switch (method) {
            case 0:
                result = mFirebaseRemoteConfig.getBoolean("host_default_enabled");
                break;

            case 1:
                result = mFirebaseRemoteConfig.getBoolean("host_uploadim_enabled");
                break;

            case 2:
                result = mFirebaseRemoteConfig.getBoolean("host_smartfile_enabled");
                break;

            case 3:
                result = mFirebaseRemoteConfig.getBoolean("host_as3_enabled");
                break;

            default:
                // Numbers outside 0–3 always count as enabled.
                result = true;
        }

        return result;
    }

    protected String getRemoteConfigString(String param) {
        return FirebaseRemoteConfig.getInstance().getString(param);
    }

    protected class UploadedImageUrlSender extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs on a background thread; params[0] is the value passed to execute.
            return  searchEngine.getUploadedImageUrl(params[0]);
        }

        @Override
        protected void onPostExecute(String imageUrl) {
            // onPostExecute runs on the main thread, so the listener is called there.
            super.onPostExecute(imageUrl);
            if (imageUrl != null) {
                storageResponse.onComplete(imageUrl);
            } else {
                storageResponse.onError("IMG TAG is NULL");
            }
        }
    }

}
