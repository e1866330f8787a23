/*
 * Shows the settings screen built from R.xml.prefs and logs an analytics event whenever one of
 * four preferences changes. The activity only puts a PrefsFragment in its content area. The
 * fragment listens for shared-preference changes only while it is resumed and maps each stored
 * string choice to a readable label before sending it to AnalyticsLogger. Keys without a case in
 * the switch produce no event.
 */
package com.seltatec.rsi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.seltatec.rsi.utils.AnalyticsLogger;

public class PrefsActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace swaps out whatever fills the content view, including a fragment restored after
        // recreation, so one PrefsFragment is shown rather than a stack of them.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PrefsFragment())
                .commit();
    }

    /**
     * The listener compares changed keys with these strings, so they must equal the keys the
     * preference XML stores under; KEY_PREF_MULTI_ENGINES has no case there, so its changes are
     * not logged.
     */
    public static final String KEY_PREF_MULTI_ENGINES = "multi_engines";
    public static final String KEY_PREF_STORAGE = "process_list";
    public static final String KEY_PREF_SEARCH_ENGINE = "search_engine_list";
    public static final String KEY_PREF_SAFE_SEARCH = "safe_search_list";
    public static final String KEY_PREF_BROWSER = "browser_list";

    public static class PrefsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Set up a listener whenever a key changes
            getPreferenceManager().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pairs with the registration in onResume, so changes made while the screen is hidden
            // are not logged and the listener does not outlive the visible fragment.
            getPreferenceManager()
                    .getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // Other keys match no case and fall through without any event.
            switch (key) {
                case KEY_PREF_SEARCH_ENGINE:
                    // "0" counts as Google and "2" as Yandex; any other stored value is logged as
                    // Tineye.
                    String searchEngine = sharedPreferences.getString(key, "0");
                    if (searchEngine.equals("0")) {
                        // getActivity() is safe to call here because the listener is registered
                        // only between onResume and onPause, while the fragment is attached.
                        AnalyticsLogger.selectContentEvent(this.getActivity().getBaseContext(), "prefs_search_engine",
                                "Google");
                    } else if (searchEngine.equals("2")) {
                        AnalyticsLogger.selectContentEvent(this.getActivity().getBaseContext(), "prefs_search_engine",
                                "Yandex");
                    } else {
                        AnalyticsLogger.selectContentEvent(this.getActivity().getBaseContext(), "prefs_search_engine",
                                "Tineye");
                    }
                    break;
                case KEY_PREF_STORAGE:

                    // The default "0" matches no case, so an unset value falls to default and logs
                    // GOOGLE, the same label as "6".
                    String storage = sharedPreferences.getString(key, "0");

                    switch (storage){
                        case "1":
                            AnalyticsLogger.selectContentEvent(this.getActivity().getBaseContext(), "prefs_upload",
                                    "UPLOADS_IM");
                            break;
                        case "2":
                            AnalyticsLogger.selectContentEvent(this.getActivity().getBaseContext(), "prefs_upload",
                                    "SMART_FILES");
                            break;
                        case "3":
                            AnalyticsLogger.selectContentEvent(this.getActivity().getBaseContext(), "prefs_upload",
                                    "AS3");
                            break;
                        case "4":
                            AnalyticsLogger.selectContentEvent(this.getActivity().getBaseContext(), "prefs_upload",
                                    "YANDEX");
                            break;
                        case "5":
                            AnalyticsLogger.selectContentEvent(this.getActivity().getBaseContext(), "prefs_upload",
                                    "TINEYE");
                            break;
                        case "6":
                            AnalyticsLogger.selectContentEvent(this.getActivity().getBaseContext(), "prefs_upload",
                                    "GOOGLE");
                            break;
                        default:
                            AnalyticsLogger.selectContentEvent(this.getActivity().getBaseContext(), "prefs_upload",
                                    "GOOGLE");

                    }

                    break;
                case KEY_PREF_SAFE_SEARCH:
                    // Example: "1" logs Medium, "2" logs OFF, and "0", an unset value or anything
                    // else logs High.
                    String safeSearch = sharedPreferences.getString(key, "0");
                    switch (safeSearch) {
                        case "1":
                            AnalyticsLogger.selectContentEvent(this.getActivity().getBaseContext(), "prefs_safe_mode",
                                    "Medium");
                            break;
                        case "2":
                            AnalyticsLogger.selectContentEvent(this.getActivity().getBaseContext(), "prefs_safe_mode",
                                    "OFF");
                            break;
                        default:
                            AnalyticsLogger.selectContentEvent(this.getActivity().getBaseContext(), "prefs_safe_mode",
                                    "High");
                            break;

                    }
                    break;
                case KEY_PREF_BROWSER:
                    // Only "0" means the in-app web view; every other value logs In_Browser.
                    String browser = sharedPreferences.getString(key, "0");
                    if (browser.equals("0")) {
                        AnalyticsLogger.selectContentEvent(this.getActivity().getBaseContext(), "prefs_browser",
                                "Inside_App");
                    } else {
                        AnalyticsLogger.selectContentEvent(this.getActivity().getBaseContext(), "prefs_browser",
                                "In_Browser");
                    }
                    break;
            }

        }
    }

}
