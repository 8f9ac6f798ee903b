/*
 * Drives LokasiNative directly against the shadow location service, collecting every delivered fix
 * and every error (code and message) in two lists. siapkan grants both location permissions and
 * turns device location on before each test. One test checks which providers get update requests,
 * at what interval, and when losing providers becomes an error; the other checks which cached
 * last-known fix is sent when updates start.
 */
package com.lorvotor.absensi;

import static com.lorvotor.absensi.JembatanTest.fix;
import static com.lorvotor.absensi.JembatanTest.izinkan;
import static com.lorvotor.absensi.JembatanTest.lokasiHp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** LokasiNative's choice of sources and of cached fixes. */
@RunWith(RobolectricTestRunner.class)
public class LokasiNativeTest {

    private final List<Location> diterima = new ArrayList<>();
    private final List<String> galat = new ArrayList<>();
    private ShadowLocationManager lm;
    private LokasiNative lokasi;

    @Before
    public void siapkan() {
        izinkan(JembatanTest.FINE, JembatanTest.COARSE);
        lm = lokasiHp(true);
        // The fix callback ignores its second argument, and errors are stored as "code message"
        // for one-line comparison.
        lokasi = new LokasiNative(RuntimeEnvironment.getApplication(),
            (loc, palsu) -> diterima.add(loc), (kode, pesan) -> galat.add(kode + " " + pesan));
    }

    @Test
    public void enabledProvidersOnlyAndErrorWhenLastOneGoes() {
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
        lokasi.mulai();
        // GPS is asked every 1000 ms and fused every 2000 ms; network is disabled and gets no
        // request.
        assertEquals(1000L, lm.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals(2000L, lm.getLocationRequests(LocationManager.FUSED_PROVIDER).get(0).getIntervalMillis());
        assertTrue(lm.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A second mulai does not add a second GPS request, but the newly enabled network provider
        // now gets one.
        lokasi.mulai();
        assertEquals(1, lm.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, lm.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.FUSED_PROVIDER, false);
        // Provider changes reach LokasiNative through the main looper, so it is idled before
        // checking; while network is still on, there is no error.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(galat.isEmpty());
        // Turning off the last enabled provider gives code 2 with this exact message.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("2 Lokasi HP dimatikan. Aktifkan kembali Lokasi/GPS."), galat);

        lokasi.berhenti();
        // After berhenti, a fix handed straight to the listener is dropped.
        lokasi.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 1, 0));
        assertTrue(diterima.isEmpty());
    }

    @Test
    public void onlyTheNewestFreshCachedFixIsSent() {
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Removing fused leaves only the GPS and network caches to choose from.
        lm.removeProvider(LocationManager.FUSED_PROVIDER);
        // GPS is 30 s old and network 10 s old; only the newer network fix (latitude 2) is sent.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1, 30_000));
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2, 10_000));
        lokasi.mulai();
        assertEquals(1, diterima.size());
        assertEquals(2, diterima.get(0).getLatitude(), 0);

        lokasi.berhenti();
        diterima.clear();
        // Both cached fixes are a minute or more old, so neither is sent.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1, 60_000));
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2, 90_000));
        lokasi.mulai();
        assertTrue(diterima.isEmpty());
    }
}
