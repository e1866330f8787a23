/*
 * Gathers the app's fixed names and numbers in one holder that cannot be instantiated: directory
 * and file names for saved and shared images, the log tag, the file-provider authority, intent
 * extra keys, animation codes, a network timeout, rating thresholds, and billing and ad
 * identifiers.
 */
package com.seltatec.rsi;

public class Config {

    // Declare private constructor to prevent instantiation
    private Config () {

    }

    public static final String PUBLIC_DIR = "Image Search";
    /**
     * Subdirectory of the app's internal files directory where SearchEngineFragment writes images
     * before sharing them.
     */
    public static final String SHARED_DIR = "ion";
    /**
     * Base file name; SearchEngineFragment appends an extension, e.g. "image.jpg" or "image.png".
     */
    public static final String FILE_NAME = "image";
    public static final String PHOTO_DIR = "camera";

    public static final String TAG = "rsi";

    public static final String AUTHORITY = "com.seltatec.rsi";
    /**
     * Built from AUTHORITY, so it reads "com.seltatec.rsi.fileprovider" and follows any change to
     * AUTHORITY.
     */
    public static final String PROVIDER = AUTHORITY+".fileprovider";


    public static final String USER_AGENT = "Mozilla/5.0 (Linux;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36";
    public static final String EXTRAS_SEARCH_URL = "SEARCH_URL";
    public static final String EXTRA_IMAGE_LINK = "IMAGE_LINK";
    public static final String EXTRA_PAGE_LINK = "PAGE_LINK";


    public static final int ANIMATION_APP_LAUNCH = 1;
    public static final int ANIMATION_IMAGE_PICKED = 2;
    public static final int ANIMATION_NO_IMAGE = 3;

    public static final int ION_TIME_OUT = 30000; //30 sec

    public static final int RATE_INSTALL_DAYS = 7;
    public static final int RATE_LAUNCH_TIMES = 7;

    //services key
    public static final String SMARTFILE_KEY = "YOUR_SMARTFILE_KEY";
    public static final String SMARTFILE_SECRET = "YOUR_SMARTFILE_SECRET";

    //billing
    public static final String PREF_SKU_PURCHASED ="PREF_SKU_PURCHASED";
    public static final String  SKU_REMOVE_ADS = "remove_ads";
    public static final String  PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";


    //adview
    public static final String PROJECT_CODE = "YOUR_ADMOB_APP_ID";
}
