/*
 * Tests the Jembatan object that MainActivity registers on the WebView as "AbsensiApp": app info,
 * the device id, the native location stream with its permission request, and opening location
 * settings. Its static helpers are shared with FotoTest and LokasiNativeTest: jembatan fetches the
 * registered object, bukaHalaman fakes a page start so the bridge knows the current origin, and js
 * drains the main looper before reading the last script sent to the page. lokasiHp, izinkan and
 * fix set up the shadow location service, granted permissions and fake fixes. Several bridge jobs
 * answer only when the last started page is on the saved server's origin.
 */
package com.lorvotor.absensi;

import static com.lorvotor.absensi.MainActivityTest.mulai;
import static com.lorvotor.absensi.MainActivityTest.simpanServer;
import static com.lorvotor.absensi.MainActivityTest.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

/** The bridge jobs, called on the object that MainActivity registers as AbsensiApp. */
@RunWith(RobolectricTestRunner.class)
public class JembatanTest {

    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Both arrays are results in the same order as a FINE, COARSE request.
     */
    static final int[] IZINKAN = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    static final int[] TOLAK = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    static MainActivity.Jembatan jembatan(MainActivity a) {
        return (MainActivity.Jembatan) web(a).getJavascriptInterface("AbsensiApp");
    }

    /** The page of the server's origin has started in the WebView. */
    static void bukaHalaman(MainActivity a, String url) {
        // The WebView here loads nothing, so the client's page-start callback is called directly;
        // the bridge takes the current origin from this URL.
        web(a).getWebViewClient().onPageStarted(a.findViewById(R.id.web), url, null);
    }

    static String js(MainActivity a) {
        // Bridge replies are posted to the main looper, so idling it first makes sure the newest
        // reply has been evaluated.
        shadowOf(Looper.getMainLooper()).idle();
        return web(a).getLastEvaluatedJavascript();
    }

    static ShadowLocationManager lokasiHp(boolean menyala) {
        ShadowLocationManager lm = shadowOf((LocationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        lm.setLocationEnabled(menyala);
        return lm;
    }

    static void izinkan(String... izin) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(izin);
    }

    /**
     * The age is subtracted from both the wall clock and the elapsed-realtime clock, so a
     * freshness check by either clock sees the same age; for umurMs 30_000 the fix is 30 seconds
     * old on both.
     */
    static Location fix(String provider, double lat, long umurMs) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(106.8);
        l.setTime(System.currentTimeMillis() - umurMs);
        // Milliseconds times 1_000_000 gives the nanoseconds this field takes.
        l.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - umurMs) * 1_000_000L);
        return l;
    }

    @Test
    public void infoAndDeviceIdOnlyForServerPages() throws Exception {
        // A known ANDROID_ID lets the test tell a real answer from the empty one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            Settings.Secure.ANDROID_ID, "a1b2c3");
        MainActivity tanpa = mulai();
        // With no saved server no page can match its origin, so even this page gets an empty id.
        bukaHalaman(tanpa, "https://server.example/");
        assertEquals("", jembatan(tanpa).deviceId());

        simpanServer("https://server.example");
        MainActivity a = mulai();
        MainActivity.Jembatan j = jembatan(a);
        JSONObject info = new JSONObject(j.info());
        assertEquals("android", info.getString("platform"));
        assertEquals("1.0.9", info.getString("versi"));
        assertEquals(10, info.getInt("kode"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdk"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, info.getString("model"));

        // deviceId answers only after a page on the server's origin has started, whatever its
        // path, and goes back to empty when a page of another origin starts.
        assertEquals("", j.deviceId());
        bukaHalaman(a, "https://server.example/beranda");
        assertEquals("a1b2c3", j.deviceId());
        bukaHalaman(a, "https://lain.example/");
        assertEquals("", j.deviceId());
    }

    @Test
    public void nativeLocationAsksForPreciseThenStreamsFixes() throws Exception {
        simpanServer("https://server.example");
        // The controller is kept so the test can pause and resume the activity later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        bukaHalaman(a, "https://server.example/");
        ShadowLocationManager lm = lokasiHp(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        jembatan(a).mulaiLokasi();
        ShadowActivity.PermissionsRequest minta = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{FINE, COARSE}, minta.requestedPermissions);
        // A second start while the permission request is pending does not ask again; the same
        // request object is still the last one.
        jembatan(a).mulaiLokasi();
        assertSame(minta, shadowOf(a).getLastRequestedPermission());

        // The grant is set in the app as well as passed to the callback, so the permission state
        // the activity can check matches the results it receives.
        izinkan(FINE, COARSE);
        a.onRequestPermissionsResult(minta.requestCode, minta.requestedPermissions, IZINKAN);
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, -6.2, 0));
        String kirim = js(a);
        assertTrue(kirim, kirim.startsWith("window.__absensiApp && window.__absensiApp.lokasi({"));
        JSONObject o = new JSONObject(kirim.substring(kirim.indexOf('{'), kirim.lastIndexOf(')')));
        assertEquals(-6.2, o.getDouble("lat"), 0);
        assertEquals(106.8, o.getDouble("lng"), 0);
        // The fix was made without an accuracy, and the page receives 999 for it.
        assertEquals(999.0, o.getDouble("akurasi"), 0);
        assertFalse(o.getBoolean("mock"));
        assertEquals("gps", o.getString("provider"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location palsu = fix(LocationManager.GPS_PROVIDER, -7.0, 0);
        palsu.setAccuracy(5f);
        // A fix flagged as mock is passed on with mock true, not dropped.
        palsu.setMock(true);
        lm.simulateLocation(palsu);
        o = new JSONObject(js(a).substring(js(a).indexOf('{'), js(a).lastIndexOf(')')));
        assertTrue(o.getBoolean("mock"));
        assertEquals(5.0, o.getDouble("akurasi"), 0);

        // Pausing removes the location listeners and resuming adds them back while the stream is
        // on; after hentikanLokasi a resume adds none.
        c.pause();
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        c.resume();
        assertFalse(lm.getLocationUpdateListeners().isEmpty());
        jembatan(a).hentikanLokasi();
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        c.pause().resume();
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void nativeLocationErrors() {
        simpanServer("https://server.example");
        MainActivity a = mulai();
        bukaHalaman(a, "https://lain.example/");
        // On another origin mulaiLokasi does nothing, not even a permission request.
        jembatan(a).mulaiLokasi();
        assertEquals(null, shadowOf(a).getLastRequestedPermission());

        bukaHalaman(a, "https://server.example/");
        jembatan(a).mulaiLokasi();
        // Both permissions denied gives error code 1.
        a.onRequestPermissionsResult(10, new String[]{FINE, COARSE}, TOLAK);
        assertTrue(js(a), js(a).contains("lokasiGagal(1,\"Izin lokasi ditolak."));

        izinkan(COARSE);
        jembatan(a).mulaiLokasi();
        // Only coarse granted is still refused with code 1, and the message asks for precise
        // location.
        a.onRequestPermissionsResult(10, new String[]{FINE, COARSE},
            new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(js(a), js(a).contains("lokasiGagal(1,\"Aktifkan lokasi TEPAT"));

        izinkan(FINE);
        // Permissions are granted but location is off on the device, which gives code 2.
        lokasiHp(false);
        jembatan(a).mulaiLokasi();
        assertTrue(js(a), js(a).contains("lokasiGagal(2,\"Lokasi HP sedang mati."));
    }

    @Test
    public void locationSettingsOpenWithFallback() {
        MainActivity a = mulai();
        jembatan(a).bukaPengaturanLokasi();
        // Activity checking is off by default, so the location settings intent starts as is.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // With checking on, the location settings intent resolves to nothing while the general
        // settings one is registered, so the bridge falls back to general settings.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo setelan = new ResolveInfo();
        setelan.activityInfo = new ActivityInfo();
        setelan.activityInfo.packageName = "com.android.settings";
        setelan.activityInfo.name = "Settings";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), setelan);
        jembatan(a).bukaPengaturanLokasi();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }
}
