/*
 * Shows a picture passed in as the intent's EXTRA_STREAM Uri in a crop view and returns the
 * cropped part as a file Uri. onCreate wires the OK and Cancel buttons and starts a BitmapCreator
 * task. That task reads display metrics and shows the progress bar on the UI thread, decodes the
 * image off it, and then either fills the crop view or reports failure. OK saves the crop and
 * finishes, and Cancel finishes with RESULT_CANCELED.
 */
package com.seltatec.rsi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.isseiaoki.simplecropview.CropImageView;
import com.seltatec.rsi.utils.AnalyticsLogger;
import com.seltatec.rsi.utils.BitmapUtils;

import java.io.File;

public class CropActivity extends AppCompatActivity implements View.OnClickListener {

    private CropImageView cropImageView;
    private Uri imageUri;
    private ProgressBar progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));


        // init progress
        progress = (ProgressBar) findViewById(R.id.progress);

        cropImageView = (CropImageView) findViewById(R.id.cropImageView);

        findViewById(R.id.btnOk).setOnClickListener(this);

        findViewById(R.id.btnCancel).setOnClickListener(this);

        // get image
        Intent intent = getIntent();
        imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        new BitmapCreator().execute(imageUri);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnOk) {
            save();
        } else if (v.getId() == R.id.btnCancel) {
            cancel();
        }
    }

    private void save() {
        Bitmap bitmap = cropImageView.getCroppedBitmap();

        File imageFile = BitmapUtils.getImageFileFromBitmap(getApplicationContext(), bitmap);
        // When the file can't be written no result is set, so the caller sees the activity's
        // default result, RESULT_CANCELED.
        if (imageFile!=null) {
            Intent returnIntent = new Intent();
            // A file: Uri under the same EXTRA_STREAM key the input arrived in, so callers read
            // input and output the same way.
            returnIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
            setResult(Activity.RESULT_OK,returnIntent);
        }

        finish();
    }

    private void cancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Hands the Uri and the screen metrics to BitmapUtils.decodeImage in the background; activity
     * views are touched only in onPreExecute and onPostExecute, which run on the UI thread.
     */
    public class BitmapCreator extends AsyncTask<Uri, Void, Bitmap> {

        Context context;
        DisplayMetrics metrics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Captured on the UI thread before doInBackground starts, so the background step reads
            // only these two fields and never the activity.
            context = CropActivity.this.getApplicationContext();
            metrics = new DisplayMetrics();
            CropActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Uri... uris) {
            // Only the first Uri is used; onCreate always passes exactly one.
            return BitmapUtils.decodeImage(context, uris[0], metrics);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null bitmap means decoding failed: the user gets a short crop_fail toast and an
            // app_exception event is logged with CROP_BITMAP_FAILED.
            if (bitmap!=null){
                cropImageView.setImageBitmap(bitmap);
            } else {
                Toast.makeText(context, context.getString(R.string.crop_fail), Toast.LENGTH_SHORT).show();
                AnalyticsLogger.selectContentEvent(context, "app_exception",
                        "CROP_BITMAP_FAILED");
            }

            // Hidden in both branches, success or failure.
            progress.setVisibility(View.GONE);
        }

    }

}
