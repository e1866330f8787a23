/*
 * Builds an S3 TransferUtility from remote-config Cognito pool credentials in US_WEST_2 and
 * uploads each file under its own name with a public-read ACL. A listener on the transfer reports
 * progress, errors and completion to storageResponse, so setStorageResponse must be called before
 * upload. On completion the object URL is baseDownloadUrl followed by the file name.
 */
package com.seltatec.rsi.host;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.seltatec.rsi.engine.SearchEngine;

import java.io.File;

/**
 * Uploads to an S3 bucket with Cognito credentials, then hands the public object URL to the search
 * engine, or, with several engines, passes it on as it is.
 */
public class AS3 extends Storage {

    /**
     * Created once in the constructor and shared by every upload from this instance.
     */
    private TransferUtility transferUtility;
    /**
     * The object key is appended with no separator, so this remote-config value must end with the
     * trailing slash.
     */
    private String baseDownloadUrl;

    public AS3(Context context) {
        super(context);
        name = "Amazon S3";

        String cognitoIdentityPool = getRemoteConfigString("as3_cognito_identity_pool");
        baseDownloadUrl = getRemoteConfigString("as3_download_url");

        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                cognitoIdentityPool,
                Regions.US_WEST_2
        );

        AmazonS3 s3 = new AmazonS3Client(credentialsProvider);
        transferUtility = new TransferUtility(s3, context);
    }

    /**
     * The base constructor has already chosen an engine from preferences; this replaces it with
     * the caller's engine.
     */
    public AS3(Context context, SearchEngine searchEngine) {
        this(context);
        this.searchEngine = searchEngine;
    }

    @Override
    public void upload(final File file) {

        String bucketName = getRemoteConfigString("as3_bucket_name");
        // The file name is the object key, so uploading another file with the same name replaces
        // the earlier object.
        final String fileName = file.getName();
        TransferObserver observer = transferUtility.upload(
                bucketName,
                fileName,
                file,
                CannedAccessControlList.PublicRead
        );

        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED produces a result; every other state is ignored here, and
                // failures arrive through onError.
                if (state.equals(TransferState.COMPLETED)) {
                    String imageUrl = baseDownloadUrl + fileName;
                    // With several engines the bare object URL is returned so the caller can build
                    // each engine's search; otherwise it is wrapped in this engine's search URL.
                    if (multiEngines) {
                        storageResponse.onComplete(imageUrl);
                    } else {
                        if (searchEngine != null) {
                            storageResponse.onComplete(searchEngine.getSearchByImageUrl(imageUrl));
                        } else {
                            storageResponse.onError("SEARCH ENGINE is NULL!");
                        }
                    }
                }

            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                // Multiplying before dividing keeps integer precision, e.g. 512 of 2048 bytes
                // gives 51200 / 2048 = 25.
                int percent = (int) (bytesCurrent * 100/bytesTotal);
                storageResponse.onProgress(percent);
            }

            @Override
            public void onError(int id, Exception ex) {
                storageResponse.onError(ex.getMessage());
            }
        });

    }
}
