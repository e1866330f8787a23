/*
 * Stand-in for CWAC-Provider's StreamProvider, which no registry here serves: it hands on to
 * support-v4's FileProvider, whose paths the manifest gives.
 */
package com.commonsware.cwac.provider;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class StreamProvider extends FileProvider {

    private static Context context;

    @Override
    public boolean onCreate() {
        context = getContext();
        return super.onCreate();
    }

    public static Uri getUriForFile(String authority, File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
