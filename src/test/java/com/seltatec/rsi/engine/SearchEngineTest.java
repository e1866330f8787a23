/*
 * Checks two engines' URL handling under Robolectric. Google's search-by-image URL carries a safe
 * parameter taken from the "safe_search_list" preference. Tineye turns its search-page URL into
 * the URL of the stored image.
 */
package com.seltatec.rsi.engine;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchEngineTest {

    private String googleSearchUrlWithSafeSearch(String setting) {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes the setting before Google is built, so that instance sees the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("safe_search_list", setting).commit();
        return new Google(app).getSearchByImageUrl("http://host/a.jpg");
    }

    @Test
    public void googleSafeSearchFollowsTheSettingAndFallsBackToHigh() {
        String base = "https://www.google.com/searchbyimage?image_url=http://host/a.jpg&hl=en";
        assertEquals(base + "&safe=off", googleSearchUrlWithSafeSearch("2"));
        // "7" is no listed choice, so the test expects Google to fall back to safe=high.
        assertEquals(base + "&safe=high", googleSearchUrlWithSafeSearch("7"));
    }

    @Test
    public void tineyeReadsTheImageIdFromItsSearchPage() {
        Tineye tineye = new Tineye(RuntimeEnvironment.getApplication());
        // The trailing "abc.jpg" from the search page's path is expected back under /img/ on the
        // same host.
        assertEquals("http://127.0.0.1:8765/img/abc.jpg",
                tineye.getUploadedImageUrl("http://127.0.0.1:8765/tineye/search/abc.jpg"));
    }
}
