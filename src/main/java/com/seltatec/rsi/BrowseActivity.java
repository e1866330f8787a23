package com.seltatec.rsi;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.seltatec.rsi.engine.Google;
import com.seltatec.rsi.engine.SearchEngine;
import com.seltatec.rsi.engine.Tineye;
import com.seltatec.rsi.engine.Yandex;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows search results: one SearchEngineFragment for EXTRAS_SEARCH_URL, or one tab per engine for
 * the uploaded image's EXTRA_IMAGE_LINK.
 */
public class BrowseActivity extends AppCompatActivity implements SearchEngineFragment.OnFragmentInteractionListener {

    public static DownloadManager downloadManager;

    private final List<SearchEngineFragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse);
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        Intent intent = getIntent();
        String imageLink = intent.getStringExtra(Config.EXTRA_IMAGE_LINK);
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        if (imageLink != null) {
            for (SearchEngine engine : new SearchEngine[]{new Google(this), new Tineye(this), new Yandex(this)}) {
                titles.add(engine.name);
                fragments.add(SearchEngineFragment.newInstance(engine.getSearchByImageUrl(imageLink)));
            }
        } else {
            titles.add("");
            fragments.add(SearchEngineFragment.newInstance(intent.getStringExtra(Config.EXTRAS_SEARCH_URL)));
            tabs.setVisibility(View.GONE);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(fragments.size());
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        tabs.setupWithViewPager(pager);
    }

    @Override
    public void onBackPressed() {
        if (!fragments.get(pager.getCurrentItem()).canGoBack()) {
            super.onBackPressed();
        }
    }
}
