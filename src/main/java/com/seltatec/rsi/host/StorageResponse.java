/*
 * Callbacks a Storage uses to report upload progress as a percent, the final URL, or an error
 * message.
 */
package com.seltatec.rsi.host;

public interface StorageResponse {
    void onComplete(String result);
    void onError(String message);
    void onProgress(int percent);
}
