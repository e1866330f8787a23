/*
 * Uploads an image to a Google upload endpoint whose URL and multipart field come from remote
 * config. The 302 Location header it gets back is the result-page link. With a single engine, that
 * link plus the engine's language and safe-search parameters goes straight to storageResponse.
 * With several engines, the same URL goes to sendUploadedImageUrl, whose background task uses the
 * Google engine's Jsoup scraper to pull out the uploaded image URL.
 */
package com.seltatec.rsi.host;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import java.io.File;

public class Google extends Storage {

    public Google(Context context) {
        super(context);
        // Replaces the engine chosen from preferences, so this host always pairs with the Google
        // engine and takes its name.
        searchEngine = new com.seltatec.rsi.engine.Google(context);
        name = searchEngine.name;
        uploadUrl = getRemoteConfigString("google_upload_url");
        uploadKey = getRemoteConfigString("google_upload_key");
    }

    public void upload(final File file){
        // A null file is reported at once and no request is made.
        if (file == null) {
            storageResponse.onError("File is NULL!");
            return;
        }

        Ion.with(context).load("POST", uploadUrl)
            .followRedirect(false)
            .uploadProgress(new ProgressCallback() {
                @Override
                public void onProgress(long downloaded, long total) {
                    // Multiply first for an integer percent, e.g. 300 of 1200 bytes gives 30000 /
                    // 1200 = 25.
                    int percent = (int) (downloaded * 100/total);
                    storageResponse.onProgress(percent);
                }
            })
            .setMultipartFile(uploadKey, file)
            .asString()
            .withResponse()
            .setCallback(new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> result) {
                    // The whole handler is guarded, so any exception, such as one from reading
                    // headers of a missing result after a failed request, becomes onError with its
                    // message.
                    try {
                        int statusCode = result.getHeaders().code();
                        if (statusCode == 302) {
                            String link = result.getHeaders().getHeaders().get("Location");
                            if (link != null) {
                                if (multiEngines) {
                                    sendUploadedImageUrl(searchEngine.getSearchUrl(link));
                                } else {
                                    storageResponse.onComplete(searchEngine.getSearchUrl(link));
                                }
                            } else {
                                storageResponse.onError("Null Link!");
                            }
                        } else {
                            // Any status other than 302 forwards the response body as the error
                            // message.
                            storageResponse.onError(result.getResult());
                        }
                    } catch (Exception ex) {
                        storageResponse.onError(ex.getMessage());
                    }
                }
            });
    }
}
