/*
 * Builds Google reverse-image search URLs and scrapes the uploaded image's address from a Google
 * result page. The base search URL comes from a string resource. The language and safe-search
 * overrides supply the query parameters that SearchEngine appends to every search URL.
 */
package com.seltatec.rsi.engine;

import android.content.Context;

import com.seltatec.rsi.PrefsActivity;
import com.seltatec.rsi.R;
import com.seltatec.rsi.host.Storage;

import java.io.IOException;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Google extends SearchEngine {

    public Google(Context context) {
        super(context);
        name = "GOOGLE";
        baseSearchUrl = context.getResources().getString(R.string.google_search_url);
    }

    @Override
    public Storage getStorage() {
        return new com.seltatec.rsi.host.Google(context);
    }

    @Override
    protected String extractUploadedImageUrl(String response) {
        String imageUrl = null;
        try {
            // The argument is fetched as a URL with a blocking Jsoup request, so this must run off
            // the main thread, as Storage.UploadedImageUrlSender does; an IOException leaves the
            // result null.
            Document html = Jsoup.connect(response).get();
            // Only the first element matching the remote-config selector is used; no match also
            // gives null.
            Element element = html.select(getRemoteConfigString("google_uploaded_img_selector")).first();
            if (element != null) {
                imageUrl = "https:" + element.attr("src");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imageUrl;
    }

    @Override
    protected String getSafeSearchParam() {
        // The preference is stored as a string; the default "0" and any unrecognised value both
        // give the strictest setting.
        String safeSearch = sharedPrefs.getString(PrefsActivity.KEY_PREF_SAFE_SEARCH, "0");
        String safeSearchValue;
        switch (safeSearch) {
            case "0":
                safeSearchValue = "&safe=high";
                break;

            case "1":
                safeSearchValue = "&safe=medium";
                break;

            case "2":
                safeSearchValue = "&safe=off";
                break;

            default:
                safeSearchValue = "&safe=high";
        }

        return safeSearchValue;
    }

    @Override
    protected String getLanguageParam() {
        // Uses only the default locale's language code, e.g. "fr" for a French locale.
        return "&hl=" + Locale.getDefault().getLanguage();
    }
}
