/*
 * Base for search engines, holding the engine name, the base search URL, the context and the
 * default shared preferences. Search URLs are made by appending the language and safe-search hooks
 * to a URL. Both hooks return empty strings unless a subclass overrides them. Storage classes call
 * these builders after an upload, and call getUploadedImageUrl when several engines are in use.
 */
package com.seltatec.rsi.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.seltatec.rsi.host.Storage;

public abstract class SearchEngine {

    public String name; // SEARCH ENGINE name
    protected String baseSearchUrl;
    protected Context context;
    protected SharedPreferences sharedPrefs;

    SearchEngine(Context context) {
        this.context = context;
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public abstract Storage getStorage();

    public String getSearchByImageUrl(String imageUrl){
        // The image URL is concatenated unencoded right after baseSearchUrl, so the resource value
        // must end exactly where the image URL belongs.
        return baseSearchUrl + imageUrl + getLanguageParam() + getSafeSearchParam();
    }

    public String getSearchUrl(String searchUrl){
        return searchUrl + getLanguageParam() + getSafeSearchParam();
    }

    public String getUploadedImageUrl(String response) {
        return extractUploadedImageUrl(response);
    }

    /**
     * Default of null means the engine cannot extract an image URL; callers report null as an
     * error.
     */
    protected String extractUploadedImageUrl(String response){
        return null;
    }

    protected String getSafeSearchParam(){
        return "";
    }

    protected String getLanguageParam() {return "";}

    protected String getRemoteConfigString(String param){
        return FirebaseRemoteConfig.getInstance().getString(param);
    }
}
