/*
 * Tests the photo job end to end: the page asks the bridge for a photo, MainActivity starts a
 * camera intent whose output is a content URI for a file under the cache "foto" directory, and the
 * test writes a JPEG there itself before delivering the activity result. A worker thread then
 * turns the file into a JPEG data URL and the result reaches the page as script, which tungguFoto
 * waits for and dariDataUrl decodes. The bridge acts only for a page on the saved server's origin,
 * so halamanServer sets that up first. The second test calls FotoUtil.keDataUrl directly to check
 * scaling, EXIF rotation and rejection of non-images.
 */
package com.lorvotor.absensi;

import static com.lorvotor.absensi.JembatanTest.bukaHalaman;
import static com.lorvotor.absensi.JembatanTest.jembatan;
import static com.lorvotor.absensi.JembatanTest.js;
import static com.lorvotor.absensi.MainActivityTest.mulai;
import static com.lorvotor.absensi.MainActivityTest.simpanServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The photo job through the bridge, and FotoUtil on real JPEGs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotoTest {

    /**
     * Writes plain, unrotated pixels and only then stamps the EXIF orientation tag, so any turn
     * seen in the result must come from reading that tag. The try block closes the stream before
     * ExifInterface rewrites the same file.
     */
    static void tulisJpeg(File file, int lebar, int tinggi, int orientasi) throws IOException {
        Bitmap b = Bitmap.createBitmap(lebar, tinggi, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientasi));
        exif.saveAttributes();
    }

    static Bitmap dariDataUrl(String dataUrl) {
        // The data URL arrives inside a script string where "/" may be escaped as "\/", and base64
        // text itself uses "/", so the escapes are undone before decoding.
        dataUrl = dataUrl.replace("\\/", "/");
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(dataUrl.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** Waits for the photo's worker thread and returns the script sent to the page. */
    static String tungguFoto(MainActivity a, String reqId) throws InterruptedException {
        // js idles the main looper on each check, so a result posted from the worker gets
        // evaluated; matching the request id skips earlier scripts such as the "Kamera sedang
        // dibuka" reply to another request.
        PenjagaTest.tunggu(() -> js(a) != null && js(a).contains("foto(\"" + reqId + "\""));
        return js(a);
    }

    static MainActivity halamanServer() {
        // The address must be saved before mulai, because the activity reads it when it starts.
        simpanServer("https://server.example");
        MainActivity a = mulai();
        bukaHalaman(a, "https://server.example/absen");
        return a;
    }

    /** Asks for a photo and returns the camera intent with the file it is to write. */
    static Intent mintaFoto(MainActivity a, String reqId, boolean depan) {
        jembatan(a).ambilFoto(reqId, depan);
        // ambilFoto starts the camera for a result; the shadow records that call and this takes it
        // off the queue, so each call here sees the next request.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    static File berkas(MainActivity a, Intent kamera) {
        Uri uri = kamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The URI's last path segment is the file name inside cache/foto, so the test can write
        // the file the camera app would have written.
        return new File(new File(a.getCacheDir(), "foto"), uri.getLastPathSegment());
    }

    @Test
    public void photoThroughBridge() throws Exception {
        MainActivity a = halamanServer();
        Intent kamera = mintaFoto(a, "r1", true);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, kamera.getAction());
        Uri uri = kamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", uri.getScheme());
        assertEquals("com.lorvotor.absensi.fileprovider", uri.getAuthority());
        assertTrue(kamera.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false));
        assertEquals(1, kamera.getIntExtra("android.intent.extras.CAMERA_FACING", 0));

        // A second request while the camera is still open is refused at once with an error, and r1
        // stays pending.
        jembatan(a).ambilFoto("r2", false);
        assertEquals("window.__absensiApp && window.__absensiApp.foto(\"r2\",null,\"Kamera sedang dibuka\")", js(a));

        File file = berkas(a, kamera);
        // 2000x1000 turned 90 degrees is 1000x2000; scaled so the long side is 1280, it becomes
        // 640x1280, which the asserts below expect.
        tulisJpeg(file, 2000, 1000, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(a).receiveResult(kamera, Activity.RESULT_OK, null);
        String kirim = tungguFoto(a, "r1");
        // A successful reply carries the data URL and null as the error argument.
        assertTrue(kirim.endsWith("\",null)"));
        Bitmap foto = dariDataUrl(kirim.substring(kirim.indexOf("data:"), kirim.lastIndexOf("\",null)")));
        assertEquals(640, foto.getWidth());
        assertEquals(1280, foto.getHeight());
        // The captured file is deleted once it has been sent.
        assertFalse(file.exists());

        // FileProvider keeps its roots per process, so the failure paths share this activity.
        kamera = mintaFoto(a, "batal", false);
        assertFalse(kamera.hasExtra("android.intent.extra.USE_FRONT_CAMERA"));
        shadowOf(a).receiveResult(kamera, Activity.RESULT_CANCELED, null);
        // A cancelled capture is answered with no photo and no error, and the test reads it with
        // js alone, not tungguFoto.
        assertEquals("window.__absensiApp && window.__absensiApp.foto(\"batal\",null,null)", js(a));

        kamera = mintaFoto(a, "rusak", false);
        file = berkas(a, kamera);
        // Text instead of JPEG bytes makes processing fail; the page gets an error message and the
        // file is still removed.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("bukan foto".getBytes());
        }
        shadowOf(a).receiveResult(kamera, Activity.RESULT_OK, null);
        assertTrue(tungguFoto(a, "rusak").endsWith("foto(\"rusak\",null,\"Gagal memproses foto\")"));
        assertFalse(file.exists());

        // With activity checking on, an intent that nothing resolves cannot start, and the bridge
        // reports that no camera app exists.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        jembatan(a).ambilFoto("tanpa", false);
        assertTrue(js(a).endsWith("foto(\"tanpa\",null,\"Aplikasi kamera tidak ditemukan di HP ini\")"));

        // Once the page is on another origin, ambilFoto sends nothing, so no script mentions this
        // request id.
        bukaHalaman(a, "https://lain.example/");
        jembatan(a).ambilFoto("luar", false);
        assertFalse(js(a).contains("luar"));
    }

    @Test
    public void fotoUtilScalesTurnsAndRejects() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File besar = new File(dir, "besar.jpg");
        // 4000x3000 turned 90 degrees is 3000x4000; fitting the long side to 1280 gives 960x1280.
        tulisJpeg(besar, 4000, 3000, ExifInterface.ORIENTATION_ROTATE_90);
        Bitmap hasil = dariDataUrl(FotoUtil.keDataUrl(besar, 1280, 85));
        assertEquals(960, hasil.getWidth());
        assertEquals(1280, hasil.getHeight());

        File kecil = new File(dir, "kecil.jpg");
        // 800x600 is already within 1280, so it keeps its size, and a 180-degree turn does not
        // swap width and height.
        tulisJpeg(kecil, 800, 600, ExifInterface.ORIENTATION_ROTATE_180);
        hasil = dariDataUrl(FotoUtil.keDataUrl(kecil, 1280, 85));
        assertEquals(800, hasil.getWidth());
        assertEquals(600, hasil.getHeight());

        File bukan = new File(dir, "bukan.jpg");
        // Three arbitrary bytes are no image, and keDataUrl must throw IOException instead of
        // returning a data URL.
        try (FileOutputStream out = new FileOutputStream(bukan)) {
            out.write(new byte[]{1, 2, 3});
        }
        try {
            FotoUtil.keDataUrl(bukan, 1280, 85);
            fail("no image");
        } catch (IOException expected) {
        }
    }
}
