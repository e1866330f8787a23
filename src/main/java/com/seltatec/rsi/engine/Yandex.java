/*
 * Configures Yandex searches from a resource base URL. It uploads through AS3 bound to this
 * engine, returns the given URL unchanged as the image URL, and adds no language or safe-search
 * parameters.
 */
package com.seltatec.rsi.engine;

import android.content.Context;

import com.seltatec.rsi.R;
import com.seltatec.rsi.host.AS3;
import com.seltatec.rsi.host.Storage;

public class Yandex extends SearchEngine {

    public Yandex(Context context) {
        super(context);
        name = "YANDEX";
        baseSearchUrl = context.getResources().getString(R.string.yandex_search_url);
    }

    @Override
    public Storage getStorage() {
        // Passing this engine makes AS3 wrap the uploaded object's URL in a Yandex search URL.
        return new AS3(context, this);
    }

    @Override
    protected String extractUploadedImageUrl(String url) {
        return url;
    }

}
