/*
 * Runs as a location foreground service that checks whether location is usable (permission granted
 * and LokasiNative reports it on) every 30 seconds and on each provider or mode change broadcast.
 * While it is not usable a high-priority warning is shown, and the state is reported to the server
 * through PelaporLokasi on a single network thread. Receiver callbacks, the periodic Runnable and
 * report results posted back from the network thread all run on the main thread, so the state
 * fields are only touched there. The service stops itself once a report returns SELESAI.
 */
package com.lorvotor.absensi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Penjaga wajib-GPS di latar (fgs "location").
 * Lokasi OFF → notifikasi peringatan keras (bunyi + getar) + POST
 * /api/status-lokasi {aktif:false}; lokasi ON kembali → POST {aktif:true},
 * peringatan hilang. Servis berhenti sendiri begitu server menjawab bahwa
 * lokasi tidak lagi dipantau.
 */
public class PenjagaLokasiService extends Service {
    /**
     * Separate ids let the warning be cancelled while the ongoing service notification stays.
     */
    private static final int ID_LAYANAN = 41;
    private static final int ID_PERINGATAN = 42;
    private static final long CEK_MS = 30_000L;
    private static final long ULANG_PERINGATAN_MS = 120_000L;
    // Lapor status juga berkala (5 mnt).
    private static final long LAPOR_BERKALA_MS = 300_000L;
    static final String EKSTRA_SERVER = "server";
    private static final String KANAL_LAYANAN = "penjaga_lokasi";
    private static final String KANAL_PERINGATAN = "peringatan_lokasi";

    /** true selama servis berjalan. */
    static volatile boolean berjalan = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService jaringan = Executors.newSingleThreadExecutor();
    private String server;
    private boolean penerimaTerdaftar = false;

    /**
     * statusSekarang is the state the warning last reflected and statusTerlapor the state the
     * server last accepted; null means none yet, so the first check both warns or clears and
     * reports.
     */
    private Boolean statusSekarang = null;
    private Boolean statusTerlapor = null;
    private long peringatanTerakhir = 0;
    private long laporTerakhir = 0;
    /**
     * At most one report is in flight; checks made meanwhile skip reporting.
     */
    private boolean sedangLapor = false;

    /**
     * The server comes from the intent extra, else from saved preferences; with neither the
     * service stops at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String s = intent != null ? intent.getStringExtra(EKSTRA_SERVER) : null;
        // Service bisa dibangunkan sistem tanpa intent (START_STICKY = null) —
        // pakai URL terakhir yang tersimpan.
        if (s == null) {
            s = getSharedPreferences(MainActivity.PREF, MODE_PRIVATE)
                    .getString(MainActivity.KUNCI_SERVER, null);
        }
        if (s == null) { berhenti(); return START_NOT_STICKY; }
        server = s;

        buatKanal();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID_LAYANAN, notifLayanan(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(ID_LAYANAN, notifLayanan());
            }
        } catch (Exception gagal) {
            // FGS ditolak: tidak ada gunanya terus hidup.
            berhenti();
            return START_NOT_STICKY;
        }

        berjalan = true;
        // The receiver and the periodic loop are set up only on the first start; later starts only
        // run an immediate check, so no second 30-second loop is posted.
        if (!penerimaTerdaftar) {
            IntentFilter f = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            f.addAction(LocationManager.MODE_CHANGED_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 a runtime-registered receiver must say whether it is exported;
                // system broadcasts still arrive with NOT_EXPORTED.
                registerReceiver(penerima, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(penerima, f);
            }
            penerimaTerdaftar = true;
            handler.post(berkala);
        } else {
            // Servis sudah berjalan: periksa segera.
            periksa();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private boolean izinLokasi() {
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs a check, then reposts itself 30 seconds later; bersihkan removes it from the handler.
     */
    private final Runnable berkala = new Runnable() {
        @Override public void run() {
            periksa();
            handler.postDelayed(this, CEK_MS);
        }
    };

    private final BroadcastReceiver penerima = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { periksa(); }
    };

    /**
     * Trace with location off from time 0: the first check warns and reports; checks at 30, 60 and
     * 90 seconds do neither if the report succeeded; at 120 seconds the warning is shown again;
     * reports repeat 300 seconds after the last accepted one. A failed report leaves
     * statusTerlapor unchanged, so the next check sends it again.
     */
    private void periksa() {
        if (!berjalan) return;
        // Izin aplikasi dicabut dihitung sebagai lokasi "mati".
        boolean izin = izinLokasi();
        boolean aktif = izin && LokasiNative.lokasiMenyala(this);
        // Bedakan penyebabnya: "izin dicabut" bukan "GPS mati".
        String sebab = aktif ? null : (izin ? "mati" : "izin");
        long skr = System.currentTimeMillis();

        // The null test comes first because comparing the Boolean with a boolean unboxes it.
        if (statusSekarang == null || statusSekarang != aktif) {
            statusSekarang = aktif;
            if (aktif) batalPeringatan(); else tampilPeringatan(sebab);
        } else if (!aktif && skr - peringatanTerakhir >= ULANG_PERINGATAN_MS) {
            tampilPeringatan(sebab);
        }

        // Lapor: perubahan selalu segera; selain itu ulang tiap LAPOR_BERKALA_MS.
        if (statusTerlapor == null || statusTerlapor != aktif
                || skr - laporTerakhir >= LAPOR_BERKALA_MS) {
            lapor(aktif, sebab);
        }
    }

    private void lapor(boolean aktif, String sebab) {
        if (sedangLapor || server == null) return;
        sedangLapor = true;
        // The local copy fixes the server used for this request and its cookie storage even if a
        // later start changes the field.
        final String server = this.server;
        // Cookie dibaca di UI thread, lalu dikirim di thread jaringan.
        final String cookie = PelaporLokasi.cookie(server);
        jaringan.execute(() -> {
            PelaporLokasi.Hasil h = PelaporLokasi.lapor(getApplicationContext(), server, cookie, aktif, sebab);
            // Handling the result on the main thread keeps every write to the state fields there;
            // DIPANTAU just records the report and keeps the service running.
            handler.post(() -> {
                sedangLapor = false;
                h.simpanCookie(server);
                if (h.status == PelaporLokasi.GAGAL) return; // periksa ulang akan mencoba lagi
                statusTerlapor = aktif;
                laporTerakhir = System.currentTimeMillis();
                // Tidak lagi dipantau (atau sesi habis): servis tidak perlu hidup lagi.
                if (h.status == PelaporLokasi.SELESAI) berhenti();
            });
        });
    }

    // ── Notifikasi ──────────────────────────────────────────────────────────

    private void buatKanal() {
        // Creating a channel that already exists does not reset the user's settings for it, so
        // this can run on every start.
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        NotificationChannel layanan = new NotificationChannel(
                KANAL_LAYANAN, "Absensi aktif", NotificationManager.IMPORTANCE_LOW);
        layanan.setDescription(
                "Tampil selama jam kerja: lokasi HP wajib menyala sampai absen pulang");
        layanan.setShowBadge(false);

        // IMPORTANCE_HIGH supaya heads-up muncul.
        NotificationChannel peringatan = new NotificationChannel(
                KANAL_PERINGATAN, "Peringatan lokasi mati", NotificationManager.IMPORTANCE_HIGH);
        peringatan.setDescription("Berbunyi saat lokasi HP dimatikan di jam kerja");
        peringatan.enableVibration(true);

        nm.createNotificationChannel(layanan);
        nm.createNotificationChannel(peringatan);
    }

    private PendingIntent bukaAplikasi() {
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking another.
        Intent buka = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 1, buka,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification notifLayanan() {
        return new Notification.Builder(this, KANAL_LAYANAN)
                .setSmallIcon(R.drawable.ic_notif_lokasi)
                .setContentTitle("Absensi aktif — jam kerja")
                .setContentText("Lokasi (GPS) HP wajib menyala sampai absen pulang.")
                .setContentIntent(bukaAplikasi())
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void tampilPeringatan(String sebab) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        // Dua penyebab, dua tindakan: izin aplikasi dicabut → halaman izinnya;
        // GPS-nya mati → pengaturan lokasi.
        boolean izinDicabut = "izin".equals(sebab);
        Intent set = izinDicabut
                ? new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()))
                : new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        set.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 2 keeps this PendingIntent apart from the app-opening one, which uses 1;
        // FLAG_IMMUTABLE is required from Android 12.
        PendingIntent bukaSetelan = PendingIntent.getActivity(this, 2, set,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String teks = izinDicabut
                ? "Izin lokasi aplikasi dicabut. Ketuk untuk mengizinkan lokasi kembali. "
                        + "Admin sudah diberi tahu."
                : "Nyalakan kembali Lokasi (GPS) sekarang — wajib menyala sampai absen pulang. "
                        + "Admin sudah diberi tahu.";
        // Ongoing and not auto-cancelled, so the warning stays until batalPeringatan removes it
        // when location returns or the service stops.
        Notification.Builder b = new Notification.Builder(this, KANAL_PERINGATAN)
                .setSmallIcon(R.drawable.ic_notif_lokasi)
                .setContentTitle(izinDicabut ? "Izin lokasi dicabut!" : "Lokasi HP mati!")
                .setContentText(teks)
                .setStyle(new Notification.BigTextStyle().bigText(teks))
                .setContentIntent(bukaSetelan)
                .setCategory(Notification.CATEGORY_ALARM)
                .setOngoing(true)
                .setAutoCancel(false);

        // A SecurityException from notify is swallowed and the timestamp is still set, so the
        // 120-second repeat timing runs either way.
        try { nm.notify(ID_PERINGATAN, b.build()); } catch (SecurityException ignored) {}
        peringatanTerakhir = System.currentTimeMillis();
    }

    private void batalPeringatan() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(ID_PERINGATAN);
    }

    // ── Siklus hidup ────────────────────────────────────────────────────────

    private void berhenti() {
        // Cleanup comes first so no further check or broadcast can show the warning again after it
        // is cancelled.
        bersihkan();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void bersihkan() {
        berjalan = false;
        // Removing every callback and message drops the periodic loop and any report result not
        // yet delivered.
        handler.removeCallbacksAndMessages(null);
        if (penerimaTerdaftar) {
            // The flag and the caught exception let cleanup run twice, from berhenti and then
            // onDestroy, without failing.
            try { unregisterReceiver(penerima); } catch (IllegalArgumentException ignored) {}
            penerimaTerdaftar = false;
        }
        batalPeringatan();
    }

    @Override
    public void onDestroy() {
        bersihkan();
        // shutdown refuses new reports but lets one already running finish.
        jaringan.shutdown();
        super.onDestroy();
    }
}
