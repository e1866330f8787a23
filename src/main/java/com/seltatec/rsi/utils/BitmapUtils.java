/*
 * Decodes, transforms and writes images for search and cropping. decodeImage reads an image from a
 * content Uri, downsampled by a power of two when it exceeds the screen, and prepareImageForSearch
 * mirrors and rotates the result. prepareImageForCrop writes such a transformed copy to the cache
 * directory and returns its file Uri. The save helpers compress bitmaps to JPEG in the app cache
 * directory, at quality 50 for work files and 100 for photos. Most failures are swallowed and show
 * up as null or false results.
 */
package com.seltatec.rsi.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;

import com.seltatec.rsi.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class BitmapUtils {
    /**
     * Shared name for the one cache file used by saveImage(Context, Bitmap), getImage and
     * getImageFileFromUri(Context, Uri), so each of these calls overwrites the last.
     */
    private static final String DEFAULT_FILE_NAME = "image.jpg";

    public static Bitmap decodeImage(Context ctx, Uri uri, DisplayMetrics metrics) {
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // getInSampleSize may leave bounds-only mode set on these options, so it is cleared below
        // before the real decode.
        options.inSampleSize = getInSampleSize(ctx, metrics, uri, options);
        try {
            options.inJustDecodeBounds = false;
            ContentResolver resolver = ctx.getContentResolver();
            try (InputStream in = resolver.openInputStream(uri)) {
                bm = BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
        }
        // Null when the stream can't be opened or decoded, since exceptions are swallowed above.
        return bm;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float rotation) {
        // Angles are taken modulo 360: 450 rotates by 90, while 720 or 0 return the same bitmap
        // instance without copying.
        if (rotation % 360f != 0f) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation % 360f);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        return bitmap;
    }

    public static Bitmap getBitmapFromUri(Context ctx, Uri imgUri) {
        Bitmap bitmap = null;
        try {
            // Full-size decode through MediaStore, without the downsampling that decodeImage
            // applies; any failure gives null.
            bitmap = MediaStore.Images.Media.getBitmap(ctx.getContentResolver(), imgUri);
        } catch (Exception e) {
        }
        return bitmap;
    }

    public static Uri getUriFromBitmap(Context ctx, Bitmap bitmap) {
        File imgFile = getImageFileFromBitmap(ctx, bitmap);
        if (imgFile != null) {
            return Uri.fromFile(imgFile);
        }
        return null;
    }

    /**
     * Prefers the provider's display name; when the query returns no cursor, the Uri's last path
     * segment is used instead.
     */
    public static String getImageFileName(Context ctx, Uri imgUri) {
        String fileName;
        Cursor returnCursor =
                ctx.getContentResolver().query(imgUri, null, null, null, null);
        if (returnCursor == null) {
            fileName = imgUri.getLastPathSegment();
        } else {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            fileName = returnCursor.getString(nameIndex);
            returnCursor.close();
        }
        return fileName;
    }

    /**
     * Writes the bitmap as JPEG at quality 50 into the cache directory under fName, replacing any
     * file of that name. Returns null for a null bitmap or a failed write.
     */
    public static File getImageFileFromBitmap(Context ctx, String fName, Bitmap bmp) {
        File imgFile = null;
        if (bmp == null) {
            return imgFile;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] byteArray = stream.toByteArray();
        imgFile = new File(ctx.getCacheDir(), fName);

        try (FileOutputStream fos = new FileOutputStream(imgFile)) {
            fos.write(byteArray);
            fos.flush();
        } catch (Exception e) {
            imgFile = null;
        }
        return imgFile;
    }

    public static File getImageFileFromBitmap(Context ctx, Bitmap bmp) {
        // A random UUID name keeps each call's file apart from earlier ones.
        return getImageFileFromBitmap(ctx, UUID.randomUUID() + ".jpg", bmp);
    }

    public static File getImageFileFromUri(Context ctx, String fName, Uri imageUri) {
        // The decode is at full size, and a null from an unreadable Uri passes through as a null
        // file.
        Bitmap bmp = getBitmapFromUri(ctx, imageUri);
        return getImageFileFromBitmap(ctx, fName, bmp);
    }

    public static File getImageFileFromUri(Context ctx, Uri imageUri) {
        return getImageFileFromUri(ctx, DEFAULT_FILE_NAME, imageUri);
    }

    /**
     * Reads the MediaStore DATA column of the first row, falling back to the Uri's path when the
     * query gives no cursor.
     */
    private static String getRealPathFromURI(Context ctx, Uri contentUri) {
        String name;
        Cursor cursor = ctx.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            name = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            name = cursor.getString(idx);
            cursor.close();
        }
        return name;
    }

    /**
     * Decodes only the bounds, through a file descriptor. The image counts as big when either side
     * exceeds the screen, e.g. 1200x800 on a 1080x1920 screen because 1200 > 1080. Any failure
     * gives false.
     */
    public static boolean isBitmapBig(Context context, DisplayMetrics metrics, Uri imageUri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        boolean isBig = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            ParcelFileDescriptor pFD = resolver.openFileDescriptor(imageUri, "r");
            if (pFD != null) {
                FileDescriptor fd = pFD.getFileDescriptor();
                BitmapFactory.decodeFileDescriptor(fd, null, options);
                pFD.close();
                isBig = (options.outHeight > metrics.heightPixels || options.outWidth > metrics.widthPixels);
            }
        } catch (Exception ignore) {
        }
        return isBig;
    }

    /**
     * A big image's bounds are read into these options, leaving bounds-only mode set: for
     * 4000x3000 on a 1080x1920 screen, halves 2000/1500, then 2000/2 = 1000, not above 1920, so 2.
     */
    private static int getInSampleSize(Context context, DisplayMetrics metrics, Uri imageUri, BitmapFactory.Options options) {
        int scale = 1;
        if (isBitmapBig(context, metrics, imageUri)) {
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
                BitmapFactory.decodeStream(in, null, options);
            } catch (Exception ignore) {
            }
            final int halfHeight = options.outHeight / 2;
            final int halfWidth = options.outWidth / 2;
            scale = 2;
            while ((halfHeight / scale) > metrics.heightPixels && (halfWidth / scale) > metrics.widthPixels) {
                scale *= 2;
            }
        }
        return scale;
    }

    /**
     * Same power-of-two rule against a requested size. For 4000x3000 with 500x500, the halves are
     * 2000/1500; at 2 they give 1000/750, both above 500; at 4 they give 500/375, which no longer
     * passes, so the result is 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            inSampleSize = 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        Log.d("BitmapUtils", "scale: " + inSampleSize);
        return inSampleSize;
    }

    /**
     * Decodes a downsampled copy, then builds one matrix with mirroring first and rotation applied
     * after it. Any flip value that isn't a multiple of 360 counts as a flip, e.g. 180 mirrors and
     * 360 does not. Returns null when decoding fails.
     */
    public static Bitmap prepareImageForSearch(Context context, Uri uri, DisplayMetrics metrics, float rotation, float flipH, float flipV) {
        Bitmap bitmap;
        rotation = rotation % 360f;
        flipH = flipH % 360f;
        flipV = flipV % 360f;
        boolean rotate = rotation != 0f;
        bitmap = decodeImage(context.getApplicationContext(), uri, metrics);

        Matrix m = new Matrix();
        if (flipH != 0f && flipV != 0f) {
            // Flipping both ways is scale(-1,-1), which is the same as a 180-degree turn.
            m.postScale(-1, -1);
        } else if (flipH != 0f) {
            m.postScale(-1, 1);
        } else if (flipV != 0f) {
            m.postScale(1, -1);
        }

        if (rotate) {
            m.postRotate(rotation);
        }
        if (bitmap != null) {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
        } else {
            return null;
        }
    }

    public static Uri prepareImageForCrop(Context ctx, Uri imageUri, DisplayMetrics metrics, float rotation, float flipH, float flipV) {
        rotation = rotation % 360f;
        flipH = flipH % 360f;
        flipV = flipV % 360f;
        boolean rotate = rotation != 0f;
        boolean flip = flipH != 0f || flipV != 0f;
        // Without rotation or flip, the original Uri is returned untouched and nothing is written.
        if (rotate || flip) {
            Bitmap bmp = prepareImageForSearch(ctx, imageUri, metrics, rotation, flipH, flipV);
            // An image that can't be decoded gives null, which the crop screen reports.
            if (bmp == null) {
                return null;
            }
            saveImage(ctx, bmp, "crop.jpg");
            // The Uri names the fixed crop.jpg, so each transformed crop overwrites the previous
            // one.
            return Uri.fromFile(new File(ctx.getCacheDir(), "crop.jpg"));
        } else {
            return imageUri;
        }
    }

    public static boolean saveImage(Context context, Bitmap bitmap) {
        return saveImage(context, bitmap, DEFAULT_FILE_NAME);
    }

    public static File getImage(Context context) {
        return new File(context.getCacheDir(), DEFAULT_FILE_NAME);
    }

    /**
     * Compresses at JPEG quality 50 and truncates any existing file; returns true only when the
     * write completes.
     */
    public static boolean saveImage(Context context, Bitmap bitmap, String fileName) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        byte[] byteArray = stream.toByteArray();
        boolean ok = false;
        File imgFile = new File(context.getCacheDir(), fileName);

        try (FileOutputStream fos = new FileOutputStream(imgFile, false)) {
            fos.write(byteArray);
            fos.flush();
            ok = true;
        } catch (Exception e) {
        }
        return ok;
    }

    /**
     * Writes a full-quality JPEG into Config.PHOTO_DIR under the cache directory, creating the
     * folder on first use; an IOException while writing gives null.
     */
    public static Uri savePhoto(Context ctx, Bitmap bmp, String fileName) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        boolean ok = true;
        File cameraFolder = new File(ctx.getCacheDir(), Config.PHOTO_DIR);
        File imgFile = new File(cameraFolder, fileName);
        if (!cameraFolder.exists()) {
            ok = cameraFolder.mkdirs();
        }
        if (ok) {
            try (FileOutputStream fos = new FileOutputStream(imgFile, false)) {
                fos.write(byteArray);
                fos.flush();
            } catch (IOException e) {
                Log.e(Config.TAG, e.getMessage());
                return null;
            }
        }
        return Uri.fromFile(imgFile);
    }
}
