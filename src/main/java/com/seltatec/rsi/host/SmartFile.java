/*
 * Uploads an image to the SmartFile REST API in two authenticated requests and reports through
 * storageResponse. First a multipart POST to a fixed folder; a 200 response's JSON array gives the
 * stored path and name. Then link creates a read link that expires the next day; a 201 response's
 * href plus the file name is the image URL. That URL is returned bare with several engines, or
 * wrapped in the engine's search URL otherwise.
 */
package com.seltatec.rsi.host;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.seltatec.rsi.Config;
import com.seltatec.rsi.engine.SearchEngine;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartFile extends Storage {
    /**
     * The version goes into both the user agent and every request path, e.g. uploadUrl + "2.1" +
     * "/link/".
     */
    private String VERSION = "2.1";
    /**
     * Field initializers run in declaration order, so VERSION must stay declared above this line;
     * otherwise the format would see null.
     */
    private final String HTTP_USER_AGENT = String.format("SmartFile Java API client v%s", VERSION);
    /**
     * Built once in the constructor from the remote-config key and secret, and sent as the
     * Authorization header on both requests.
     */
    private String BASIC_AUTH;

    public SmartFile(Context context) {
        super(context);
        name = "SmartFile";
        uploadUrl = getRemoteConfigString("smartfile_upload_url");
        uploadKey = getRemoteConfigString("smartfile_upload_key");

        String key = getRemoteConfigString("smartfile_api_key");
        String pass = getRemoteConfigString("smartfile_api_secret");

        BASIC_AUTH = getBasicAuth(key, pass);
    }

    /**
     * Replaces the engine that the base constructor chose from preferences.
     */
    public SmartFile(Context context, SearchEngine searchEngine) {
        this(context);
        this.searchEngine = searchEngine;
    }

    @Override
    public void upload(File file) {

        // Every upload goes to the same remote folder; the JSON reply then names the stored file.
        postFile(context, "/path/data/image-search", file);
    }

    private void postFile(final Context context, String endpoint, File file) {

        post(context, endpoint, file,
                new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Integer percent, e.g. 250 of 1000 bytes gives 25000 / 1000 = 25.
                        int percent = (int) (downloaded * 100/total);
                        storageResponse.onProgress(percent);
                    }
                },
                new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // A failed request delivers no response at all
                        if (result == null) {
                            // Reports the exception's text, or "null" if no exception was given
                            // either.
                            storageResponse.onError(String.valueOf(e));
                            return;
                        }
                        // Status 200 means the upload worked.
                        if (result.getHeaders().code() == 200) { // success
                            try {
                                JSONArray jsonArray = new JSONArray(result.getResult());
                                // Only the first entry is used; an empty array makes getJSONObject
                                // throw JSONException, which is reported below.
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                String path = jsonObject.getString("path");
                                String fileName = jsonObject.getString("name");
                                // Completion is reported by the link request's callback, not here.
                                link(context, "/link/", path, fileName);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                storageResponse.onError(ex.getMessage());
                            }
                        } else {
                            // Logs the body for diagnosis but reports only the HTTP status
                            // message.
                            Log.e(Config.TAG, result.getResult());
                            storageResponse.onError(result.getHeaders().message());
                        }
                    }
                }
        );
    }

    private void post(Context context, String endpoint, File file,
                      ProgressCallback progressCallback,
                      FutureCallback<Response<String>> responseCallback) {

        // Normalises the endpoint, e.g. "link/" becomes "/link/", so the version and the endpoint
        // join with one slash.
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }
        Ion.with(context).load("POST", uploadUrl + VERSION + endpoint)
                .userAgent(HTTP_USER_AGENT)
                .addHeader("Authorization", BASIC_AUTH)
                .uploadProgress(progressCallback)
                .setMultipartFile("file", file)
                .asString()
                .withResponse()
                .setCallback(responseCallback);
    }

    private void link(Context context, String endpoint, String path, final String fileName) {

        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }
        // The expiry is one calendar day after now on the device clock; Calendar.add rolls over
        // months and years, e.g. the last day of a month becomes the first of the next.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, 1);
        Date tomorrow = cal.getTime();

        // Same base URL, version, agent and auth as post, but sends form body parameters instead
        // of a file.
        Ion.with(context).load("POST", uploadUrl + VERSION + endpoint)
                        .userAgent(HTTP_USER_AGENT)
                        .addHeader("Authorization", BASIC_AUTH)
                        .setBodyParameter("path", path)
                        .setBodyParameter("list", "true")
                        .setBodyParameter("read", "true")
                        .setBodyParameter("expiration", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow))
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                // A failed request delivers no response at all
                                if (result == null) {
                                    storageResponse.onError(String.valueOf(e));
                                    return;
                                }
                                // Link creation signals success with 201, unlike the upload's 200.
                                if (result.getHeaders().code() == 201) { // success
                                    try {
                                        JSONObject jsonObject = new JSONObject(result.getResult());
                                        String href = jsonObject.getString("href");
                                        // The name is appended with no separator, so the result
                                        // only addresses the file when href ends with one.
                                        String imageUrl = href + fileName;

                                        if (multiEngines) {
                                            storageResponse.onComplete(imageUrl);
                                        } else {
                                            if (searchEngine != null) {
                                                storageResponse.onComplete(searchEngine.getSearchByImageUrl(imageUrl));
                                            } else {
                                                storageResponse.onError("SEARCH ENGINE is NULL!");
                                            }
                                        }

                                    } catch (JSONException ex) {
                                        storageResponse.onError(ex.getMessage());
                                    }
                                } else {
                                    // Reports both the status code and the body, e.g. "403:
                                    // <body>".
                                    storageResponse.onError(result.getHeaders().code() + ": " + result.getResult());
                                }
                            }
                        });

    }

    private String getBasicAuth(String key, String pass) {
        String auth = key + ":" + pass;
        // NO_WRAP keeps the encoding on one line; the default flags add line breaks that would
        // break the header. For example key "k" and secret "p" give "k:p", which encodes to "Basic
        // azpw".
        String basicAuth = new String(Base64.encode(auth.getBytes(), Base64.NO_WRAP));
        return "Basic " + basicAuth;

    }

    private String getMimeType(File file) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
        if (extension != null) {
            Log.e(Config.TAG, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

}
