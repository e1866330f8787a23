/*
 * Uploads an image file as a multipart POST to a remotely configured endpoint and turns the JSON
 * reply into an image URL for the shared storageResponse callback. The constructor reads the
 * endpoint and the multipart field name from remote config. upload() streams progress as
 * percentages, and its completion callback checks the HTTP status before getImageUrl reads the
 * JSON body. The URL found is passed on as is when multiEngines is set; otherwise searchEngine
 * wraps it into a search URL.
 */
package com.seltatec.rsi.host;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.seltatec.rsi.Config;
import com.seltatec.rsi.engine.SearchEngine;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadsIm extends Storage {
    /**
     * Endpoint for the POST, read once from remote config in the constructor.
     */
    private String baseUploadUrl;
    /**
     * Holds the status_txt of the latest JSON reply; it stays empty until a reply is parsed.
     */
    private String responseMessage;

    public UploadsIm(Context context, SearchEngine searchEngine) {
        this(context);

        this.searchEngine = searchEngine;
    }

    public UploadsIm(Context context) {
        super(context);

        this.name = "UploadsIm";
        this.baseUploadUrl = getRemoteConfigString("uploadsim_upload_url");
        this.uploadKey = getRemoteConfigString("uploadsim_upload_key");
        responseMessage = "";
    }

    @Override
    public void upload(File file) {
        Ion.with(context)
                .load("POST", baseUploadUrl)
                .setTimeout(Config.ION_TIME_OUT)
                .uploadProgress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // Scales bytes sent to 0..100 and multiplies first so integer division
                        // keeps precision, e.g. 512 of 2048 bytes gives 51200/2048 = 25.
                        int progress = (int) ((100 * downloaded) / total);
                        storageResponse.onProgress(progress);
                    }
                })
                .setMultipartFile(uploadKey, file)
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
                        // Only HTTP 200 is parsed; any other status is reported with its code and
                        // message.
                        if (result.getHeaders().code() == 200) {
                            String imgUrl = getImageUrl(result.getResult());
                            if (imgUrl != null) {
                                if (multiEngines) {
                                    storageResponse.onComplete(imgUrl);
                                } else if (searchEngine != null) {
                                    storageResponse.onComplete(searchEngine.getSearchByImageUrl(imgUrl));
                                } else {
                                    storageResponse.onError("SEARCH ENGINE is NULL!");
                                }
                            } else {
                                storageResponse.onError("IMAGE URL IS NULL");
                            }
                        } else {
                            storageResponse.onError(result.getHeaders().code() + ": " + result.getHeaders().message());
                        }
                    }
                });
    }

    /**
     * Returns thumb_url from the data object when the body's status_code string is "200". A
     * different status_code is reported through onError, and malformed JSON or a missing key
     * leaves the result null.
     */
    private String getImageUrl(String response) {
        String imgUrl = null;

        if (response != null) {
            try {
                JSONObject jResp = new JSONObject(response);
                String responseStatus = jResp.getString("status_code");
                responseMessage = jResp.getString("status_txt");
                if (responseStatus.equals("200")) {
                    JSONObject jData = jResp.getJSONObject("data");
                    imgUrl = jData.getString("thumb_url");
                } else {
                    storageResponse.onError(responseStatus + ":" + responseMessage);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return imgUrl;
    }
}
