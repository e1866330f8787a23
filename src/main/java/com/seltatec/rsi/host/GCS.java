/*
 * A Storage subclass whose overrides all have empty bodies or return null. Choosing it starts no
 * upload and never calls storageResponse.
 */
package com.seltatec.rsi.host;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class GCS extends Storage {
    
    public GCS(Context context) {
        super(context);
    }

    public void upload(File file){
    }

    public String getSearchUrl(String url){
        return null;
    }

    protected void sendUploadedImageUrl(String url) {
    }

    @Override
    protected void processHtml(String html) {
    }

    public void upload(Uri uri) {
    }
}
