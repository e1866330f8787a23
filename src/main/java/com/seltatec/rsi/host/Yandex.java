/*
 * Uploads an image through a hidden WebView driving the Yandex upload page, then reports the page
 * URL reached after the upload. upload() loads the configured page; its first finished load loads
 * the configured upload script, and the WebView's file chooser request is answered with the image
 * Uri. Four flags order these steps so each fires once: script requested, file handed over, load
 * reaching 100 after the hand-over, and result sent. The result goes through the Yandex search
 * engine, as an extracted image URL when multiEngines is set and as a search URL otherwise.
 */
package com.seltatec.rsi.host;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Yandex extends Storage {
    private boolean fileUploaded;
    private boolean fileUploadStarted;
    private boolean fileUploadRequested;
    private boolean responseSent;

    public Yandex(Context context) {
        super(context);
        this.searchEngine = new com.seltatec.rsi.engine.Yandex(context);
        this.name = searchEngine.name;
        this.uploadUrl = getRemoteConfigString("yandex_upload_url");
        this.uploadKey = getRemoteConfigString("yandex_upload_key");
        this.uploadScript = getRemoteConfigString("yandex_upload_script");
        this.fileUploaded = false;
        this.fileUploadStarted = false;
        this.fileUploadRequested = false;
        this.responseSent = false;
        prepareWebview();
    }

    @Override
    protected void sendUploadedImageUrl(String pageUrl) {
        // Asks the search engine to pull the uploaded image's URL out of the result page; a null
        // answer is reported as an error.
        String imgUrl = searchEngine.getUploadedImageUrl(pageUrl);
        if (imgUrl != null) {
            storageResponse.onComplete(imgUrl);
        } else {
            storageResponse.onError("IMG TAG is NULL");
        }
    }

    @Override
    protected void processHtml(String html) {
    }

    @Override
    public void upload(Uri imageUri) {
        super.upload(imageUri);
        if (imageUri == null) {
            storageResponse.onError("File is NULL!");
            return;
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (!fileUploadStarted) {
                    Uri[] uris = {imageUri};
                    filePathCallback.onReceiveValue(uris);
                    fileUploadStarted = true;
                }
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress is forwarded only between the file hand-over and the first load
                // reaching 100.
                if (fileUploadStarted && !fileUploaded) {
                    if (newProgress == 100) {
                        fileUploaded = true;
                    }
                    storageResponse.onProgress(newProgress);
                }

                // A result is sent once, and only after the WebView has left the upload page;
                // network image loading is switched off from this point on.
                if (fileUploaded && !responseSent) {
                    webView.getSettings().setBlockNetworkImage(true);
                    String searchUrl = view.getUrl();
                    if (!searchUrl.equals(uploadUrl)) {
                        if (multiEngines) {
                            sendUploadedImageUrl(searchUrl);
                        } else {
                            storageResponse.onComplete(searchEngine.getSearchUrl(searchUrl));
                        }
                        responseSent = true;
                    }
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The first finished load, which is the upload page, triggers the script once;
                // later loads, including the result page, skip it.
                if (!fileUploadRequested) {
                    fileUploadRequested = true;
                    webView.loadUrl(uploadScript);
                }
            }
        });
        webView.loadUrl(uploadUrl);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void prepareWebview() {
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setLoadsImagesAutomatically(true);
        webView.clearCache(true);
        webView.clearHistory();
    }
}
