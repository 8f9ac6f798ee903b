package com.lorvotor.absensi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lokasi lewat android.location.LocationManager bawaan (BUKAN Google Play
 * Services). Sumber yang dipakai: `fused` (hanya Android 12+, di bawahnya
 * dilewati), `gps`, dan `network`.
 *
 * Mock location (GPS palsu) dideteksi pakai Location.isMock()
 * (API31+) / isFromMockProvider() (<31).
 */
class LokasiNative implements LocationListener {
    /** Jembatan event lokasi → pemanggil. */
    interface Penerima { void lokasi(Location loc, boolean palsu); }
    /** Jembatan error (mis. lokasi HP mati). */
    interface Galat { void galat(int kode, String pesan); }

    private static final String FUSED = "fused";
    private static final long SEGAR_MS = 60_000L;

    private final LocationManager lm;
    private final Penerima penerima;
    private final Galat galat;
    private final List<String> terdaftar = new ArrayList<>();

    private boolean aktif = false;

    LokasiNative(Context ctx, Penerima penerima, Galat galat) {
        this.lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        this.penerima = penerima;
        this.galat = galat;
    }

    /** Cek SISTEM lokasi HP (global) nyala atau tidak. */
    static boolean lokasiMenyala(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        // From API 28 this reads the global location switch. Below that, GPS or network being
        // enabled counts as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return lm.isLocationEnabled();
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Pasang update lokasi. Panggil setelah izin + sistem lokasi ON. */
    void mulai() {
        // Without a LocationManager, every method here does nothing.
        if (lm == null) return;
        // Sudah aktif: cuma daftarkan sumber yang belum terdaftar.
        if (aktif) { daftarkanSumber(); return; }

        List<String> sumber = sumberMenyala();
        if (sumber.isEmpty()) {
            galat.galat(2, "Lokasi HP sedang mati. Aktifkan Lokasi/GPS di pengaturan cepat HP, lalu coba lagi.");
            return;
        }
        // Set aktif before registering and before forwarding the cached fix, because
        // onLocationChanged drops everything while aktif is false.
        aktif = true;
        daftarkanSumber();

        // Fix cepat dari cache, tapi HANYA kalau masih segar — anti fix basi.
        // Cek usia SEBELUM onLocationChanged() supaya fix basi tidak diteruskan.
        Location segar = null;
        for (String p : sumber) {
            try {
                Location cached = lm.getLastKnownLocation(p);
                if (cached == null) continue;
                // A cached fix 60 s old or older is skipped. Only one younger than SEGAR_MS is
                // forwarded.
                if (System.currentTimeMillis() - cached.getTime() >= SEGAR_MS) continue;
                // Bandingkan dgn fix segar lain — provider lain bisa lebih baru.
                if (segar == null || cached.getTime() > segar.getTime()) segar = cached;
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
        // The cached fix is delivered synchronously on the caller's thread, before any provider
        // update.
        if (segar != null) onLocationChanged(segar);
    }

    void berhenti() {
        if (!aktif || lm == null) return;
        aktif = false;
        // Clearing the list lets the next mulai() register every source again. removeUpdates
        // detaches this listener from all providers.
        terdaftar.clear();
        lm.removeUpdates(this);
    }

    /** Provider yang tersedia dan menyala (`fused` dilewati di bawah Android 12). */
    private List<String> sumberMenyala() {
        List<String> sumber = new ArrayList<>();
        List<String> semua = lm.getAllProviders();
        for (String p : new String[]{FUSED, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Below API 31 fused is never requested.
            if (FUSED.equals(p) && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) continue; // requestLocationUpdates("fused") error di <12
            try {
                // A provider must be both present in getAllProviders and enabled. Unknown names
                // that throw are just left out.
                if (semua.contains(p) && lm.isProviderEnabled(p)) sumber.add(p);
            } catch (IllegalArgumentException ignored) {}
        }
        return sumber;
    }

    /** Pasang langganan update ke setiap sumber yang menyala tapi belum
        terdaftar. Sumber yang gagal dipasang dicoba lagi pada panggilan
        berikutnya. Aman dipanggil berulang: sumber yang sudah terdaftar di-skip. */
    private void daftarkanSumber() {
        for (String p : sumberMenyala()) {
            if (terdaftar.contains(p)) continue;
            try {
                // GPS tiap 1 s, sumber lain tiap 2 s; listener = `this`.
                long interval = LocationManager.GPS_PROVIDER.equals(p) ? 1000L : 2000L;
                // minDistance 0 means updates are driven by time only. Callbacks run on the main
                // looper.
                lm.requestLocationUpdates(p, interval, 0f, this, Looper.getMainLooper());
                // A source is recorded only after its request succeeds, so a failed one is retried
                // on the next call.
                terdaftar.add(p);
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
    }

    // Deteksi lokasi palsu (mock location). API31+: isMock().
    static boolean palsu(Location loc) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? loc.isMock() : loc.isFromMockProvider();
    }

    @Override public void onLocationChanged(Location loc) {
        // Callbacks arriving after berhenti() are ignored.
        if (aktif) penerima.lokasi(loc, palsu(loc));
    }

    @Override public void onProviderDisabled(String provider) {
        // The error is reported only when no source is left enabled. Losing one of several stays
        // silent.
        if (aktif && sumberMenyala().isEmpty()) {
            galat.galat(2, "Lokasi HP dimatikan. Aktifkan kembali Lokasi/GPS.");
        }
    }

    @Override public void onProviderEnabled(String provider) {
        // Sumber yang baru nyala didaftarkan lagi.
        if (aktif) daftarkanSumber();
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
}
