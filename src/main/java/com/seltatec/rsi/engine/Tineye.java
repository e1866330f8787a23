/*
 * Configures TinEye searches from a resource base URL. It turns a TinEye result link into the
 * uploaded image's URL by taking the link's last path segment and formatting it into a
 * remote-config template.
 */
package com.seltatec.rsi.engine;

import android.content.Context;
import android.net.Uri;

import com.seltatec.rsi.R;
import com.seltatec.rsi.host.Storage;

public class Tineye extends SearchEngine {

    public Tineye(Context context) {
        super(context);
        name = "TINEYE";
        baseSearchUrl = context.getResources().getString(R.string.tineye_search_url);
    }

    @Override
    public Storage getStorage() {
        return new com.seltatec.rsi.host.Tineye(context);
    }

    @Override
    protected String extractUploadedImageUrl(String url) {
        String baseUploadedImgUrl = getRemoteConfigString("tineye_uploaded_img_base_url");
        Uri uri = Uri.parse(url);

        String uploadedImgUrl = null;
        if (uri != null) {
            String id = uri.getLastPathSegment();
            // The template's format specifier receives the id, e.g. a link ending in
            // "/search/abc123" yields id "abc123".
            uploadedImgUrl = String.format(baseUploadedImgUrl, id);
        }

        return uploadedImgUrl;
    }
}
