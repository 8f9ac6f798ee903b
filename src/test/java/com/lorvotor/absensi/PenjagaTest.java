/*
 * Robolectric tests drive PenjagaLokasiService and MainActivity's bridge against a local
 * ServerAbsensi on the loopback address. Each test picks a session through the web cookies,
 * switches location or permissions, and checks three outcomes: warning notification 42, the
 * reports the server received, and whether the service stopped itself. periksa drains the main
 * looper, waits on the service's private jaringan executor, and drains the looper again, so
 * background reports and their answers land before the asserts. mundurkan rewinds the service's
 * private timestamps, so a timed repeat can be triggered without waiting for it.
 */
package com.lorvotor.absensi;

import static com.lorvotor.absensi.JembatanTest.COARSE;
import static com.lorvotor.absensi.JembatanTest.FINE;
import static com.lorvotor.absensi.JembatanTest.bukaHalaman;
import static com.lorvotor.absensi.JembatanTest.izinkan;
import static com.lorvotor.absensi.JembatanTest.jembatan;
import static com.lorvotor.absensi.JembatanTest.lokasiHp;
import static com.lorvotor.absensi.MainActivityTest.simpanServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import server.ServerAbsensi;

/** The background guard, its status reports and the location-off dialog, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PenjagaTest {

    private ServerAbsensi server;
    private Context app;

    @Before
    public void siapkan() throws Exception {
        // Port 0 takes a free port. Session t1 (csrf c1) is watched and t2 (csrf c2) is not, so
        // each test chooses the server's dipantau answer by the token it puts in the cookie.
        server = new ServerAbsensi(0).sesi("t1", "c1", true).sesi("t2", "c2", false);
        app = RuntimeEnvironment.getApplication();
        // The reports carry this ID in X-Device-Id, and the tests assert it as hp-1.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "hp-1");
        // Every test starts with location on; tests that need it off call lokasiHp(false) or
        // ubahLokasi(false).
        lokasiHp(true);
    }

    @After
    public void tutup() {
        // guardRetriesWhenServerCannotBeReached closes the first server early and assigns a new
        // one to this field, so this closes whichever server is current.
        server.close();
    }

    static void sesiWeb(String alamat, String token, String csrf) {
        // The server picks the session by access_token_cookie and wants the matching csrf value
        // back in X-CSRF-TOKEN, so a wrong pair is rejected with 401 or 403 instead of being
        // recorded.
        CookieManager.getInstance().setCookie(alamat, "access_token_cookie=" + token);
        CookieManager.getInstance().setCookie(alamat, "csrf_access_token=" + csrf);
    }

    static void tunggu(BooleanSupplier kondisi) throws InterruptedException {
        // Polls at most 1000 times, 10 ms apart, which is about 10 s. Each round idles the main
        // looper so that posted callbacks can run; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 1000 && !kondisi.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(kondisi.getAsBoolean());
    }

    /** Runs due checks, then waits for the service's report in flight and applies its answer. */
    static void periksa(PenjagaLokasiService s) throws Exception {
        // Runs main-looper tasks first so that any check already due gets to queue its network
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the executor by its field name through reflection, so renaming that field breaks
        // every test that uses this helper.
        Field jaringan = PenjagaLokasiService.class.getDeclaredField("jaringan");
        jaringan.setAccessible(true);
        ((ExecutorService) jaringan.get(s)).submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Results handed back to the main thread only run when Robolectric's paused looper is
        // idled, so this second idle is needed after the wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void ubahLokasi(boolean menyala) {
        // Changing the setting alone notifies nothing; the PROVIDERS_CHANGED broadcast is what
        // makes registered receivers react.
        lokasiHp(menyala);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    ShadowNotificationManager notifikasi() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    String peringatan() {
        // No notification with ID 42 gives null, which the tests read as no warning being shown.
        Notification n = notifikasi().getNotification(42);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    ServiceController<PenjagaLokasiService> jalankan(String alamat) throws Exception {
        // Passes the server address as the "server" extra, runs onCreate, then onStartCommand with
        // flags 0 and start ID 1, and waits for the first check's report.
        ServiceController<PenjagaLokasiService> c = Robolectric.buildService(PenjagaLokasiService.class,
            new Intent(app, PenjagaLokasiService.class).putExtra("server", alamat)).create().startCommand(0, 1);
        periksa(c.get());
        return c;
    }

    @Test
    public void guardChecksWarnsAndReports() throws Exception {
        // Only fine location is granted. The first report must be aktif, with sumber aplikasi, no
        // alasan, the device ID and the app header.
        izinkan(FINE);
        sesiWeb(server.alamat(), "t1", "c1");
        ServiceController<PenjagaLokasiService> c = jalankan(server.alamat());
        PenjagaLokasiService s = c.get();
        // Session t1 is watched, so the service must go to the foreground and keep running.
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertEquals(1, server.laporan().size());
        ServerAbsensi.Laporan l = server.laporan().get(0);
        assertTrue(l.aktif);
        assertEquals("aplikasi", l.sumber);
        assertNull(l.alasan);
        assertEquals("hp-1", l.deviceId);
        assertEquals("android 1.0.9", l.aplikasi);
        assertNull(peringatan());

        // The next accepted report renews t1. The cookie assert below then shows that the
        // Set-Cookie from that answer was stored for later requests.
        server.perbaruiToken("t1", "t1-baru");
        ubahLokasi(false);
        periksa(s);
        assertEquals("Lokasi HP mati!", peringatan());
        l = server.laporan().get(server.laporan().size() - 1);
        assertFalse(l.aktif);
        assertEquals("mati", l.alasan);
        assertTrue(PelaporLokasi.cookie(server.alamat()).contains("access_token_cookie=t1-baru"));

        // Turning location back on must add exactly one aktif report and clear warning 42.
        int sebelum = server.laporan().size();
        ubahLokasi(true);
        periksa(s);
        assertNull(peringatan());
        assertEquals(sebelum + 1, server.laporan().size());
        assertTrue(server.laporan().get(sebelum).aktif);

        // Revoking a permission sends no broadcast. The clock is therefore moved 30 s forward, so
        // that a timed check notices the change and reports alasan izin.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(FINE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        periksa(s);
        assertEquals("Izin lokasi dicabut!", peringatan());
        assertEquals("izin", server.laporan().get(server.laporan().size() - 1).alasan);
        // A revoked permission warns, but the guard keeps running.
        assertFalse(shadowOf(s).isStoppedBySelf());
        c.destroy();
    }

    /** Moves one of the service's own timestamps back, as if that much time had passed. */
    static void mundurkan(PenjagaLokasiService s, String nama, long ms) throws Exception {
        Field f = PenjagaLokasiService.class.getDeclaredField(nama);
        f.setAccessible(true);
        // Subtracting from the stored milliseconds makes the service see that much more elapsed
        // time. The field must be a long, or setLong throws.
        f.setLong(s, f.getLong(s) - ms);
    }

    @Test
    public void guardRepeatsWarningAfter120sAndReportAfter5min() throws Exception {
        izinkan(FINE);
        lokasiHp(false);
        sesiWeb(server.alamat(), "t1", "c1");
        ServiceController<PenjagaLokasiService> c = jalankan(server.alamat());
        PenjagaLokasiService s = c.get();
        // If when is unchanged after a later check, the warning was not posted again.
        long pertama = notifikasi().getNotification(42).when;
        // 30 s later the warning stays as it was and no second report is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        periksa(s);
        assertEquals(pertama, notifikasi().getNotification(42).when);
        assertEquals(1, server.laporan().size());

        // The test expects 120 s on the warning stamp to renew the warning, while 299 s on the
        // report stamp still sends nothing.
        mundurkan(s, "peringatanTerakhir", 120_000);
        mundurkan(s, "laporTerakhir", 299_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        periksa(s);
        assertNotEquals(pertama, notifikasi().getNotification(42).when);
        assertEquals(1, server.laporan().size());

        // Another 300 s, 599 s in all, passes the 5 min report interval. Location is still off, so
        // the second report must be aktif false.
        mundurkan(s, "laporTerakhir", 300_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        periksa(s);
        assertEquals(2, server.laporan().size());
        assertFalse(server.laporan().get(1).aktif);
        c.destroy();
    }

    @Test
    public void guardStopsWhenNotWatchedOrWithoutSession() throws Exception {
        izinkan(FINE);
        // t2 is not watched, so the server answers dipantau false. The test expects one report,
        // then a self-stop with no notification and berjalan false.
        sesiWeb(server.alamat(), "t2", "c2");
        PenjagaLokasiService s = jalankan(server.alamat()).get();
        assertEquals(1, server.laporan().size());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals(0, notifikasi().size());
        assertFalse(PenjagaLokasiService.berjalan);

        // With no cookies there is no session to report with, so the second start must stop
        // without sending anything; the count stays at 1.
        CookieManager.getInstance().removeAllCookies(null);
        s = jalankan(server.alamat()).get();
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals(1, server.laporan().size());
    }

    @Test
    public void guardRetriesWhenServerCannotBeReached() throws Exception {
        izinkan(FINE);
        // The port is kept so that a new server can come back at the same address after the first
        // start fails to connect.
        int port = server.port();
        String alamat = server.alamat();
        server.close();
        sesiWeb(alamat, "t1", "c1");
        ServiceController<PenjagaLokasiService> c = jalankan(alamat);
        // An unreachable server must not stop the guard.
        assertFalse(shadowOf(c.get()).isStoppedBySelf());

        // A new server with the same port and session t1 must receive the first report at the
        // check 30 s later.
        server = new ServerAbsensi(port).sesi("t1", "c1", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        periksa(c.get());
        assertEquals(1, server.laporan().size());
        c.destroy();
    }

    @Test
    public void mulaiPantauAsksThenStartsAndStopsGuard() {
        simpanServer(server.alamat());
        MainActivity a = MainActivityTest.mulai();
        bukaHalaman(a, server.alamat() + "/");
        // Fine, coarse and notification permission are asked in one request, and nothing is
        // started before the answer comes.
        jembatan(a).mulaiPantau();
        ShadowActivity.PermissionsRequest minta = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{FINE, COARSE, Manifest.permission.POST_NOTIFICATIONS},
            minta.requestedPermissions);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Coarse is granted both in the shadow and in the result array. That alone is enough to
        // start the guard, with the saved server address as its extra.
        izinkan(COARSE);
        a.onRequestPermissionsResult(minta.requestCode, minta.requestedPermissions, new int[]{
            PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Intent mulai = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PenjagaLokasiService.class.getName(), mulai.getComponent().getClassName());
        assertEquals(server.alamat(), mulai.getStringExtra("server"));

        // hentikanPantau must stop the same service without showing any dialog.
        jembatan(a).hentikanPantau();
        assertEquals(PenjagaLokasiService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void locationAndGuardTogetherAskOneRequestAtATime() {
        simpanServer(server.alamat());
        MainActivity a = MainActivityTest.mulai();
        bukaHalaman(a, server.alamat() + "/");
        // Both calls need location, yet only one request is in flight, and it holds just fine and
        // coarse.
        jembatan(a).mulaiLokasi();
        jembatan(a).mulaiPantau();
        ShadowActivity.PermissionsRequest minta = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{FINE, COARSE}, minta.requestedPermissions);

        izinkan(FINE, COARSE);
        // After location is granted, the pending notification permission follows as a separate
        // request, and the guard starts.
        a.onRequestPermissionsResult(minta.requestCode, minta.requestedPermissions, JembatanTest.IZINKAN);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(PenjagaLokasiService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void locationOffDialogWhileGuardIsWanted() {
        izinkan(FINE);
        simpanServer(server.alamat());
        // setup runs the activity through create, start and resume, so c can pause and resume it
        // later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        bukaHalaman(a, server.alamat() + "/");
        jembatan(a).mulaiPantau();
        assertNull(ShadowDialog.getLatestDialog());

        // Location off while the guard is wanted must show a dialog titled Lokasi HP mati that
        // cannot be cancelled.
        ubahLokasi(false);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Lokasi HP mati", shadowOf(d).getTitle().toString());
        assertFalse(shadowOf(d).isCancelable());
        // The positive button opens the location settings screen, but the dialog stays up because
        // location is still off.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(d.isShowing());

        // The broadcast for location coming back on must dismiss the dialog.
        ubahLokasi(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());

        ubahLokasi(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Location is turned on while the activity is paused and no broadcast is sent, so resume
        // alone must notice it and close the dialog.
        c.pause();
        lokasiHp(true);
        c.resume();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusedPermissionIsReported() throws Exception {
        // No permission is granted here, so mulaiPantau has to ask for them.
        simpanServer(server.alamat());
        sesiWeb(server.alamat(), "t1", "c1");
        MainActivity a = MainActivityTest.mulai();
        bukaHalaman(a, server.alamat() + "/");
        jembatan(a).mulaiPantau();
        ShadowActivity.PermissionsRequest minta = shadowOf(a).getLastRequestedPermission();
        // Everything is refused. The refusal report arrives asynchronously, so the test polls for
        // about 10 s instead of calling periksa.
        a.onRequestPermissionsResult(minta.requestCode, minta.requestedPermissions, new int[]{
            PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        tunggu(() -> server.laporan().size() == 1);
        assertFalse(server.laporan().get(0).aktif);
        // Reported with alasan izin and the same device ID that the service's own reports carry.
        assertEquals("izin", server.laporan().get(0).alasan);
        assertEquals("hp-1", server.laporan().get(0).deviceId);
    }
}
