/*
 * Uploads an image with a multipart POST to a TinEye endpoint whose URL and field come from remote
 * config, without following redirects. The 302 Location header is the result link. With a single
 * engine, the link plus engine parameters is returned as the search URL. With several engines, the
 * link goes to sendUploadedImageUrl, which turns it into the uploaded image URL in the same thread
 * through the TinEye engine's template.
 */
package com.seltatec.rsi.host;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;

import java.io.File;

public class Tineye extends Storage {

    public Tineye(Context context) {
        super(context);
        // Replaces the engine chosen from preferences, so this host always pairs with the TinEye
        // engine and takes its name.
        searchEngine = new com.seltatec.rsi.engine.Tineye(context);
        name = searchEngine.name;
        uploadUrl = getRemoteConfigString("tineye_upload_url");
        uploadKey = getRemoteConfigString("tineye_upload_key");
    }

    @Override
    protected void sendUploadedImageUrl(String response) {
        // Calls the extractor directly rather than through the base AsyncTask; the TinEye
        // extractor only parses the link and formats a template.
        String imageUrl = searchEngine.getUploadedImageUrl(response);
        if (imageUrl != null) {
            storageResponse.onComplete(imageUrl);
        } else {
            storageResponse.onError("WRONG SEARCH URL");
        }
    }

    @Override
    protected void processHtml(String html) {
    }

    @Override
    public void upload(final File file) {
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
                        // Integer percent, e.g. 400 of 800 bytes gives 40000 / 800 = 50.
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
                                     // Any exception here, such as one from reading a missing
                                     // result after a failed request, is reported through onError.
                                     try {
                                         int statusCode = result.getHeaders().code();
                                         if (statusCode == 302) {
                                             String link = result.getHeaders().getHeaders().get("Location");
                                             if (link != null) {
                                                 if (multiEngines) {
                                                     // Passes the raw link, not a search URL, because the
                                                     // extractor needs the link's last path segment.
                                                     sendUploadedImageUrl(link);
                                                 } else {
                                                     storageResponse.onComplete(searchEngine.getSearchUrl(link));
                                                 }
                                             } else {
                                                 storageResponse.onError("Null Link!");
                                             }
                                         } else {
                                             // Any status other than 302 forwards the response
                                             // body as the error message.
                                             storageResponse.onError(result.getResult());
                                         }
                                     } catch (Exception ex) {
                                         storageResponse.onError(ex.getMessage());
                                         ex.printStackTrace();
                                     }
                                 }
                             }
                );
    }
}
