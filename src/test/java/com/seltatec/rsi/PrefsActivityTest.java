package com.seltatec.rsi;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    @Test
    public void eachChangedSettingIsLogged() {
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ShadowLog.clear();

        ((ListPreference) fragment.findPreference(PrefsActivity.KEY_PREF_STORAGE)).setValue("2");
        ((ListPreference) fragment.findPreference(PrefsActivity.KEY_PREF_SEARCH_ENGINE)).setValue("1");
        ((ListPreference) fragment.findPreference(PrefsActivity.KEY_PREF_SAFE_SEARCH)).setValue("2");
        ((ListPreference) fragment.findPreference(PrefsActivity.KEY_PREF_BROWSER)).setValue("1");
        ((ListPreference) fragment.findPreference(PrefsActivity.KEY_PREF_SEARCH_ENGINE)).setValue("2");

        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            events.add(item.msg);
        }
        assertEquals(5, events.size());
        assertEquals("select_content content_type=prefs_upload item_id=SMART_FILES", events.get(0));
        assertEquals("select_content content_type=prefs_search_engine item_id=Tineye", events.get(1));
        assertEquals("select_content content_type=prefs_safe_mode item_id=OFF", events.get(2));
        assertEquals("select_content content_type=prefs_browser item_id=In_Browser", events.get(3));
        assertEquals("select_content content_type=prefs_search_engine item_id=Yandex", events.get(4));
    }
}
