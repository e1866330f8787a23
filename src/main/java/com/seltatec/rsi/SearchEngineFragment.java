/*
 * Shows a search-results URL in a JavaScript-enabled WebView and, when an image is long-pressed,
 * offers save, share and copy-link. newInstance stores the URL as an argument, onCreate reads it,
 * and onCreateView loads it. onCreateContextMenu records the pressed image's address in imageUrl,
 * which onContextItemSelected passes on. Saving asks for storage permission and then hands the
 * link to DownloadManager. Sharing writes the image under the app's files directory, decoding
 * data: URLs in place and downloading others with Ion, then sends it through a StreamProvider
 * content Uri. The host activity must implement OnFragmentInteractionListener.
 */
package com.seltatec.rsi;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.commonsware.cwac.provider.StreamProvider;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.seltatec.rsi.utils.AnalyticsLogger;
import com.seltatec.rsi.utils.DownloadHelper;

import java.io.File;
import java.io.FileOutputStream;

import permission.auron.com.marshmallowpermissionhelper.FragmentManagePermission;
import permission.auron.com.marshmallowpermissionhelper.PermissionResult;

/**
 * A fragment showing search engine results in a web view.
 * Activities that contain this fragment must implement the
 * {@link SearchEngineFragment.OnFragmentInteractionListener} interface.
 * Use the {@link SearchEngineFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SearchEngineFragment extends FragmentManagePermission {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Fetched in onCreate and used by SaveToExternal to queue downloads.
     */
    public DownloadManager downloadManager;
    private WebView webView;
    private String searchUrl;
    /**
     * Set by onCreateContextMenu on each image long-press and read when a menu item is chosen, so
     * it always holds the most recently pressed image.
     */
    private String imageUrl;
    private ProgressBar progress;
    private OnFragmentInteractionListener mListener;

    public SearchEngineFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param searchUrl Url of the search engine with image url.
     * @return A new instance of fragment SearchEngineFragment.
     */
    public static SearchEngineFragment newInstance(String searchUrl) {
        SearchEngineFragment fragment = new SearchEngineFragment();
        Bundle args = new Bundle();
        // Kept in the arguments Bundle rather than a field so the URL survives the framework
        // recreating the fragment through the empty constructor.
        args.putString(ARG_PARAM1, searchUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchUrl = getArguments().getString(ARG_PARAM1);
        }

        // getActivity() is available here because onCreate runs after onAttach.
        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_search_engine, container, false);

        webView = (WebView) rootView.findViewById(R.id.webView);
        progress = (ProgressBar) rootView.findViewById(R.id.progress);


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Together with wide-viewport mode, pages laid out for a wide viewport open zoomed out to
        // fit the screen width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Disable app cache and clear cached data
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.clearCache(true);
        webView.clearHistory();

        // The bar shows when a page starts and hides at onPageCommitVisible or onPageFinished,
        // whichever fires first; these fire again for every later navigation inside the view.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.INVISIBLE);

            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                progress.setVisibility(View.INVISIBLE);
            }


        });
        webView.loadUrl(searchUrl);

        // Needed so that a long-press on the WebView reaches onCreateContextMenu below.
        registerForContextMenu(webView);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, before any view is built, if the host does not implement the
        // listener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after it detaches.
        mListener = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The hit test describes the element last touched; for image types getExtra gives the
        // image URL, and any other type adds no menu items.
        WebView.HitTestResult result = webView.getHitTestResult();

        switch (result.getType()) {

            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:

                imageUrl = result.getExtra();

                getActivity().getMenuInflater().inflate(R.menu.context_image, menu);

                break;
            default:
                break;

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every fragment of the activity is asked in turn: only the tab on show answers.
        if (!getUserVisibleHint()) {
            // false hands the item unhandled to the other fragments.
            return false;
        }
        switch (item.getItemId()) {

            case R.id.context_image_save:
                // Uses the URL stored at the last long-press, not one read at this moment.
                save(imageUrl);
                AnalyticsLogger.selectContentEvent(getContext(), "browser_context",
                        "SAVE_IMAGE");
                break;


            case R.id.context_image_share:
                share(imageUrl);
                AnalyticsLogger.selectContentEvent(getContext(), "browser_context",
                        "SHARE_IMAGE");


                break;

            case R.id.context_image_copy_link:
                copyToClipboard(Config.EXTRA_IMAGE_LINK, imageUrl,
                        getResources().getString(R.string.image_url_copied));
                AnalyticsLogger.selectContentEvent(getContext(), "browser_context",
                        "COPY_IMAGE_LINK");
                break;

            default:
                break;
        }

        // Once visible, this returns true for every item, unknown ids included, so no other
        // fragment sees the selection.
        return true;
    }

    /**
     * Puts str on the clipboard under the label title, e.g. "IMAGE_LINK", and confirms with a
     * short Snackbar anchored on the web view.
     */
    private void copyToClipboard(String title, String str, String message) {
        ClipboardManager clipboard = (ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setPrimaryClip(ClipData.newPlainText(title, str));

        Snackbar.make(webView, message, Snackbar.LENGTH_SHORT).show();
    }

    private void share(String imageUrl) {
        new SaveToCache().execute(imageUrl);


    }

    /**
     * Only the extension lookup runs in the background; downloadAndShare touches the progress bar,
     * so it is called from onPostExecute on the UI thread.
     */
    private class SaveToCache extends AsyncTask<String, Void, String> {

        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
         */
        String imageUrl;

        @Override
        protected String doInBackground(String... strings) {
            imageUrl = strings[0];
            return MimeTypeMap.getFileExtensionFromUrl(imageUrl);
        }

        @Override
        protected void onPostExecute(String extension) {
            super.onPostExecute(extension);

            // An empty extension falls back to "image.jpg"; a png link gives "image.png".
            if (!extension.isEmpty()) {
                downloadAndShare(imageUrl, Config.FILE_NAME +"."+extension);
            } else {
                downloadAndShare(imageUrl, Config.FILE_NAME + ".jpg");
            }
        }
    } // end of SaveToCache class


    private void save(String imageUrl) {

        // check permission
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Checked first so that, with the permission already granted, the prompt is skipped and
        // the download starts at once.
        if (!isPermissionGranted(getContext(),permission)){

            askCompactPermission(permission, new PermissionResult() {
                @Override
                public void permissionGranted() {
                    // Captures the method's imageUrl parameter, so the download uses the link
                    // chosen when Save was tapped even if another image is pressed meanwhile.
                    new SaveToExternal().execute(imageUrl);
                }

                @Override
                public void permissionDenied() {

                    // Indefinite Snackbar whose OK action opens this app's settings page, where
                    // the user can grant storage access.
                    Snackbar.make(webView,
                            getString(R.string.permission_error),
                            Snackbar.LENGTH_INDEFINITE).setAction(
                            getString(android.R.string.ok),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                                    startActivity(intent);

                                }
                            }).show();
                }

                @Override
                public void permissionForeverDenied() {

                    // Same message and action as a plain denial.
                    Snackbar.make(webView,
                            getString(R.string.permission_error),
                            Snackbar.LENGTH_INDEFINITE).setAction(
                            getString(android.R.string.ok),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                                    startActivity(intent);

                                }
                            }).show();

                }
            });
        } else {

            new SaveToExternal().execute(imageUrl);
        }
    }

    private class SaveToExternal extends AsyncTask<String, Void, String> {

        String imageUrl;

        @Override
        protected String doInBackground(String... strings) {
            imageUrl = strings[0];
            return MimeTypeMap.getFileExtensionFromUrl(imageUrl);
        }

        @Override
        protected void onPostExecute(String extension) {
            super.onPostExecute(extension);

            Log.d(Config.TAG, "imageUrl: "+imageUrl);

            String fileName;

            try {
                // The last path segment becomes the file name, e.g. ".../photos/cat" gives "cat",
                // which becomes "cat.jpg" when no extension is known, while "cat.png" is kept as
                // it is; if there is no segment, the resulting exception is caught and only
                // printed.
                fileName = Uri.parse(imageUrl).getLastPathSegment();

                int lastInd = fileName.lastIndexOf(".");
                if (lastInd<0){
                    if (!extension.isEmpty()){
                        fileName= fileName + "." +extension;
                    } else {
                        fileName= fileName + ".jpg";
                    }

                }
                // Queued with the system DownloadManager through DownloadHelper, using the chosen
                // name.
                DownloadHelper.download(downloadManager, Uri.parse(imageUrl), fileName);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    } // end of saveToExternal class


    private void downloadAndShare(String imageUrl, String fileName) {
        // files/ion in internal storage; mkdirs does nothing when the directory already exists.
        final File dir = new File(getContext().getFilesDir(), Config.SHARED_DIR);
        dir.mkdirs();
        progress.setVisibility(View.VISIBLE);


        // A data: URL carries the image inline, so it is decoded here rather than downloaded, and
        // is always saved as image.jpg whatever fileName was passed.
        if (imageUrl.startsWith("data:")){
            File file = new File(dir, Config.FILE_NAME+".jpg");
            file = getBase64Image(imageUrl, file);
            progress.setVisibility(View.GONE);
            if (file != null) {
                shareFile(file);
            }
        } else {
            File file = new File(dir, fileName);

            // download the file
            Ion.with(this).load(imageUrl).progressBar(progress).write(file).setCallback(new FutureCallback<File>() {
                // The progress bar is hidden whether or not the download succeeded; on failure
                // result is null and e holds the cause, which is only printed.
                @Override
                public void onCompleted(Exception e, File result) {
                    progress.setVisibility(View.GONE);
                    if (result != null) {
                        shareFile(result);
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }



    }

    private void shareFile(File result) {

        // A content Uri under Config.AUTHORITY lets the receiving app read a file in private
        // storage, and the read-grant flag below gives it that access.
        Uri contentUri = StreamProvider.getUriForFile(Config.AUTHORITY, result);


        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM,contentUri);
        shareIntent.setType("image/*");
        // Always shows the system chooser, with an empty title.
        startActivity(Intent.createChooser(shareIntent, ""));

    }


    /**
     * Keeps only what follows the first comma, e.g. "data:image/png;base64,XXXX" gives "XXXX", and
     * saves it as a quality-100 JPEG in the given file; null when it can't be written.
     */
    private File getBase64Image(String imageUrl, File file) {

        // Without a comma, indexOf returns -1 and substring(0) keeps the whole string.
        String imageData = imageUrl.substring(imageUrl.indexOf(",") + 1);
        byte[] decodedString = Base64.decode(imageData,0);
        // If the bytes are not an image the bitmap is null, compress throws and is caught, and
        // null is returned.
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Performs the back step itself: when the WebView has history it goes back and returns true;
     * otherwise, or when no view exists yet, it returns false so the caller can handle back.
     */
    public boolean canGoBack() {

        boolean goBack = false;

        if (webView!=null){
            if (webView.canGoBack()){
                Log.i(Config.TAG,"webview can go back");
                webView.goBack();
                goBack = true;

            } else {
                Log.e(Config.TAG,"webview can't go back");

            }
        } else {
            Log.e(Config.TAG,"webview is null");

        }

        return goBack;
    }

    public String getCurrentSearchUrl() {
        // The page now shown, which may differ from searchUrl after the user navigates inside the
        // view.
        return webView.getUrl();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
