package com.lorvotor.absensi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Skala + rotasi foto ke JPEG base64 (data URL), hemat memori:
 *
 *  - Baca dimensi dulu (inJustDecodeBounds).
 *  - Decode DOWNSAMPLED (inSampleSize power-of-2) langsung dari file, jadi
 *    bitmap penuh ukuran asli tidak pernah dimuat.
 *  - Koreksi arah sesuai EXIF, scale max sisi ke maxSize.
 *  - Compress ke JPEG, return data:image/jpeg;base64,...
 */
final class FotoUtil {
    private FotoUtil() {}

    static String keDataUrl(File berkas, int maxSize, int kualitas) throws IOException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(berkas.getAbsolutePath(), opt);
        // A bounds-only decode returns no bitmap. Width or height at zero or below means the file
        // is not a readable image.
        if (opt.outWidth <= 0 || opt.outHeight <= 0) {
            throw new IOException("Foto tidak terbaca");
        }
        // Downsample power-of-2 sampai sisi terpanjang kira-kira maxSize.
        int sample = 1;
        // Each doubling is kept only while the decoded longest side stays at or above maxSize.
        // Example: 4000 px with maxSize 1000 stops at sample 4, giving 1000 px, because sample 8
        // would give 500.
        while ((Math.max(opt.outWidth, opt.outHeight) / (sample * 2)) >= maxSize) {
            sample *= 2;
        }

        BitmapFactory.Options decodeOpt = new BitmapFactory.Options();
        decodeOpt.inSampleSize = sample;
        Bitmap sumber = BitmapFactory.decodeFile(berkas.getAbsolutePath(), decodeOpt);
        if (sumber == null) {
            throw new IOException("Foto tidak terbaca");
        }

        // Scale sisa (sample × scale lanjut ke maxSize tepat).
        float scale = Math.min(1f, (float) maxSize / Math.max(sumber.getWidth(), sumber.getHeight()));
        Matrix m = new Matrix();
        if (scale < 1f) {
            m.postScale(scale, scale);
        }
        int derajat = rotasiExif(berkas);
        if (derajat != 0) {
            // The rotation is added after the scale, and createBitmap applies both in one pass.
            m.postRotate(derajat);
        }

        Bitmap hasil = m.isIdentity() ? sumber : Bitmap.createBitmap(sumber, 0, 0,
                sumber.getWidth(), sumber.getHeight(), m, true);
        // The source is recycled only when a new bitmap was made. Otherwise it is the bitmap still
        // to be compressed.
        if (hasil != sumber) {
            sumber.recycle();
        }

        ByteArrayOutputStream keluar = new ByteArrayOutputStream();
        hasil.compress(Bitmap.CompressFormat.JPEG, kualitas, keluar);
        hasil.recycle();
        // NO_WRAP keeps the base64 data URL on one line without breaks.
        return "data:image/jpeg;base64," + Base64.encodeToString(keluar.toByteArray(), Base64.NO_WRAP);
    }

    private static int rotasiExif(File berkas) {
        try {
            ExifInterface exif = new ExifInterface(berkas.getAbsolutePath());
            int orientasi = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientasi) {
                case ExifInterface.ORIENTATION_ROTATE_90:  return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0; // EXIF tidak terbaca: anggap foto tidak perlu diputar.
        }
    }
}
