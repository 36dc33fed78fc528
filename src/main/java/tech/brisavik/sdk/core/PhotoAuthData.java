/*
 * Supplies the photo credential for biometric authentication. formatCode takes the held image
 * bytes, shrinks them with preparePhoto so the longer side is at most 1024 pixels, and
 * Base64-encodes the result. Absent data yields null.
 */
package tech.brisavik.sdk.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.ByteArrayOutputStream;

class PhotoAuthData extends AuthHandler {

    PhotoAuthData() {
    }

    /**
     * Keeps the aspect ratio by scaling both axes with the factor of the longer side. For example,
     * 2048x1536 gives scale 0.5 and a 1024x768 image, and a square image takes the height branch
     * with the same factor. Images already within 1024 are returned as the original bytes, not
     * re-encoded.
     */
    private byte[] preparePhoto(byte[] source) {
        byte[] result = source;
        Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Log.i("OzBiometry", "preparePhoto::w = " + w + ", h = " + h);

        boolean isResize = false;
        float scale;
        if ((w > h) && (w > 1024)) {
            isResize = true;
            scale = 1024.0F / w;
        } else if ((h >= w) && (h > 1024)) {
            isResize = true;
            scale = 1024.0F / h;
        } else {
            scale = 1.0F;
        }
        if (!isResize) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, false);
        // Recycling frees the source pixels right after the scaled copy exists, so the original
        // bitmap must not be used after this point.
        bitmap.recycle();
        Log.i("OzBiometry", "preparePhoto::new bitmap::w = " + newBitmap.getWidth() + ", h = " + newBitmap.getHeight());
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Resized images are always re-encoded as JPEG at quality 100, whatever format the input
        // used.
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        result = outputStream.toByteArray();

        newBitmap.recycle();
        return result;
    }

    @Override
    String formatCode(int algo) {
        return this.data == null ? null : CodecUtils.base64Encode(preparePhoto((byte[])this.data));
    }

    @Override
    protected PCUser.AuthMethod getType() {
        return PCUser.AuthMethod.PC_OZ_BIOMETRY;
    }
}
