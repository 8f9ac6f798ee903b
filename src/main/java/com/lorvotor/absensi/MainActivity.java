/*
 * Hosts the attendance web app in a WebView loaded from a server address kept in
 * SharedPreferences, and exposes a native bridge named AbsensiApp to pages whose origin matches
 * that server. Page calls on the bridge are handed to the UI thread, where they drive three flows:
 * foreground location through LokasiNative, photo capture through an external camera activity, and
 * the background guard service PenjagaLokasiService. Results go back to the page only by
 * evaluating calls on window.__absensiApp. Permission requests share the menungguIzinLokasi flag,
 * so only one location request is open at a time; onRequestPermissionsResult then resumes
 * whichever flow was waiting.
 */
package com.lorvotor.absensi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aplikasi absensi lapangan: WebView berisi halaman server + jembatan native.
 */
public class MainActivity extends Activity {

    /**
     * Reported to the page by info() and appended to the User-Agent.
     */
    static final String VERSI = BuildConfig.VERSION_NAME;
    static final int KODE_VERSI = BuildConfig.VERSION_CODE;

    /**
     * Preference file and key holding the chosen server address; a missing key means no address
     * has been saved yet, which forces the mandatory server dialog.
     */
    static final String PREF = "absensi";
    static final String KUNCI_SERVER = "server_url";
    /** Alamat server bawaan. Dipakai jika pengguna belum mengatur alamat lain. */
    private static final String SERVER_DEFAULT = BuildConfig.SERVER_URL;
    /**
     * Request codes: REQ_LOKASI comes from the page's location request, REQ_PANTAU from the
     * guard's combined location and notification request, and REQ_KAMERA marks the capture
     * activity result.
     */
    private static final int REQ_LOKASI = 10;
    private static final int REQ_KAMERA = 11;
    private static final int REQ_PANTAU = 12;

    private WebView web;
    private ProgressBar progres;
    /**
     * Error panel; besides showing messages, its visibility decides whether Back navigates the
     * WebView or leaves the activity.
     */
    private View galat;
    private TextView galatPesan;
    /**
     * Built in onCreate with kirimLokasi and kirimGalatLokasi as callbacks, so fixes and failures
     * flow straight back to the page.
     */
    private LokasiNative lokasi;

    /**
     * Asal (scheme://host:port) halaman utama yang dipilih pengguna.
     * Dipakai sebagai penjaga keamanan jembatan JS: window.AbsensiApp hanya boleh dipakai
     * oleh dokumen dari asal server yang dituju.
     */
    private volatile String asalServer = "";
    /** Asal dokumen yang sedang tampil di WebView. */
    private volatile String asalHalaman = "";

    /** Foto dari kamera: request JS aktif + file sementara tujuan. */
    private String fotoReqId;
    /**
     * A non-null fotoReqId acts as a lock: only one capture can be pending, and onActivityResult
     * or the failure paths of bukaKamera release it.
     */
    private File fotoFile;

    /** Halaman meminta lokasi native. */
    private boolean jsMintaLokasi = false;

    /** Penjaga lokasi di latar + dialog Lokasi mati. */
    private boolean pantauDiminta = false;
    private boolean izinNotifDiminta = false;
    /**
     * Tracks registration so onResume registers the receiver only once and onPause unregisters
     * only what was registered.
     */
    private boolean penerimaLokasiTerdaftar = false;
    /**
     * Kept so the dialog can be dismissed when Location comes back on, and so a second copy is
     * never stacked on top.
     */
    private AlertDialog dialogLokasi;

    /** Pemberitahu realtime saat Lokasi dimatikan/dinyalakan. */
    private final android.content.BroadcastReceiver penerimaLokasi =
        new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent intent) {
                // Fires on provider and location-mode change broadcasts, letting the dialog react
                // without waiting for onResume.
                cekDialogLokasi();
            }
        };

    /** Cegah permintaan izin lokasi dikirim berkali-kali selagi dialog izin masih terbuka. */
    private boolean menungguIzinLokasi = false;

    /**
     * The order matters: the bridge and clients are installed by aturWebView before any load, and
     * old addresses are migrated before the stored server is read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        web = findViewById(R.id.web);
        progres = findViewById(R.id.progres);
        galat = findViewById(R.id.galat);
        galatPesan = findViewById(R.id.galat_pesan);
        Button btnCoba = findViewById(R.id.btn_coba);
        Button btnServer = findViewById(R.id.btn_server);

        // Retry reloads the saved server, or falls back to the mandatory dialog when nothing is
        // saved.
        btnCoba.setOnClickListener(v -> {
            String server = ambilServer();
            if (server == null) tanyaServer(true);
            else muat(server);
        });
        btnServer.setOnClickListener(v -> tanyaServer(false));

        lokasi = new LokasiNative(this, this::kirimLokasi, this::kirimGalatLokasi);

        aturWebView();

        pindahkanAlamatLama();

        // First launch with no saved address shows a dialog that cannot be cancelled.
        String server = ambilServer();
        if (server == null) tanyaServer(true);
        else muat(server);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void aturWebView() {
        WebSettings s = web.getSettings();
        // JavaScript is required for the bridge; file and content URL access stay off, so pages
        // can only reach the server and the bridge.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportZoom(false);
        web.setBackgroundColor(getResources().getColor(R.color.latar, getTheme()));
        // Penanda aplikasi di User-Agent
        s.setUserAgentString(s.getUserAgentString() + " AbsensiApp/" + VERSI);

        CookieManager.getInstance().setAcceptCookie(true);
        // Bridge methods run on a WebView background thread, which is why asalServer and
        // asalHalaman are volatile and why each action is posted to the UI thread.
        web.addJavascriptInterface(new Jembatan(), "AbsensiApp");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Origins are compared in normalised form, so a link to the server host without a
                // port still matches a server saved with the scheme's default port, while any
                // other host or port opens outside the app.
                Uri dituju = req.getUrl();
                // Tetap di server: semua URL se-origin.
                if (asal(dituju).equals(asalServer)) return false;
                // Tautan luar origin: buka di aplikasi lain, bukan di WebView.
                bukaDiLuar(dituju);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // Records the origin of the document now loading; Jembatan.sah() compares this
                // with asalServer before answering sensitive calls.
                asalHalaman = asal(Uri.parse(url));
                galat.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req,
                                        WebResourceError error) {
                // Only main-frame failures show the panel; failing images or scripts leave the
                // page as it is.
                if (req.isForMainFrame()) {
                    tampilGalat("Server tidak bisa dihubungi ("
                        + error.getDescription() + ").\n\n"
                        + "Pastikan HP tersambung ke internet / Wi-Fi yang sama dengan server, "
                        + "dan alamat server benar:\n" + ambilServer());
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progres.setProgress(progress);
                // The bar stays visible below 100 percent and hides once the load completes.
                progres.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Geolokasi web ditolak: lokasi absensi lewat jembatan native.
                callback.invoke(origin, false, false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.deny(); // Tolak izin kamera/mic dari web, native saja.
            }
        });

        // Every download the page starts is handed to unduh, which queues it with DownloadManager.
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
            unduh(url, userAgent, contentDisposition, mimeType));
    }

    /** scheme://host:port — port kosong dianggap default scheme (80/443). */
    static String asal(Uri u) {
        if (u == null || u.getScheme() == null || u.getHost() == null) return "";
        String scheme = u.getScheme().toLowerCase(Locale.ROOT);
        int port = u.getPort();
        if (port == -1) port = "https".equals(scheme) ? 443 : 80;
        return scheme + "://" + u.getHost().toLowerCase(Locale.ROOT) + ":" + port;
    }

    /**
     * asalServer is set before loading so the first onPageStarted already matches. A single
     * trailing slash is added when absent, so an address ending in "/absen" loads as "/absen/".
     */
    private void muat(String url) {
        asalServer = asal(Uri.parse(url));
        galat.setVisibility(View.GONE);
        String alamat = !url.endsWith("/") ? url + "/" : url;
        web.loadUrl(alamat);
    }

    /**
     * Also hides the progress bar, which would otherwise stay visible over the error panel after a
     * failed load.
     */
    private void tampilGalat(String pesan) {
        galatPesan.setText(pesan);
        galat.setVisibility(View.VISIBLE);
        progres.setVisibility(View.GONE);
    }

    /**
     * Used for every navigation outside the server origin; without a matching app, the link is
     * dropped with a toast.
     */
    private void bukaDiLuar(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Tidak ada aplikasi untuk membuka tautan ini",
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The evaluation result is discarded; the guard avoids a crash if called before the WebView is
     * set up.
     */
    private void jalankanJs(String kode) {
        if (web != null) web.evaluateJavascript(kode, null);
    }

    // --- Server URL ---

    private String ambilServer() {
        // Returns null until an address has been saved, and callers treat null as "ask the user".
        return getSharedPreferences(PREF, MODE_PRIVATE).getString(KUNCI_SERVER, null);
    }

    /** Alamat sesi lama (sslip/trycloudflare) → alamat bawaan di HP yang sudah terpasang. */
    private void pindahkanAlamatLama() {
        // Only a saved host ending in one of the two tunnel suffixes is rewritten to
        // SERVER_DEFAULT; no saved address, the default itself (compared case-insensitively), or
        // any other host is left untouched.
        String lama = ambilServer();
        if (lama == null || lama.equalsIgnoreCase(SERVER_DEFAULT)) return;
        Uri u = Uri.parse(lama);
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        if (host.endsWith(".sslip.io") || host.endsWith(".trycloudflare.com")) {
            getSharedPreferences(PREF, MODE_PRIVATE).edit()
                .putString(KUNCI_SERVER, SERVER_DEFAULT)
                .apply();
        }
    }

    /**
     * With wajib true the dialog cannot be cancelled and has no cancel button, so the user must
     * save a valid address.
     */
    private void tanyaServer(boolean wajib) {
        EditText input = new EditText(this);
        String lama = ambilServer();
        input.setText(lama != null ? lama : SERVER_DEFAULT);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setSelection(input.getText().length());
        // Padding of 20 density-independent pixels converted to pixels, e.g. density 2.0 gives 40
        // px left and right and 20 px on top.
        int px = (int) (20 * getResources().getDisplayMetrics().density);
        android.widget.FrameLayout wrap = new android.widget.FrameLayout(this);
        wrap.setPadding(px, px / 2, px, 0);
        wrap.addView(input);

        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setTitle(R.string.server_judul)
            .setMessage(R.string.server_pesan)
            .setView(wrap)
            .setCancelable(!wajib)
            // Tombol disambung manual di setOnShowListener supaya dialog TIDAK menutup
            // saat alamat gagal diperiksa.
            .setPositiveButton(R.string.simpan, null);
        if (!wajib) b.setNegativeButton(R.string.batal, null);

        AlertDialog dialog = b.create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(v -> {
                String url = input.getText().toString().trim();
                while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
                // Requires an http or https scheme, a host part without spaces or slashes, and an
                // optional path without whitespace.
                if (!url.matches("(?i)^https?://[^\\s/]+(/\\S*)?$")) {
                    input.setError("Alamat harus diawali http:// atau https://");
                    return;
                }
                // The pattern still admits http, so this second check is what limits saved
                // addresses to https.
                if (url.toLowerCase(Locale.ROOT).startsWith("http://")) {
                    input.setError("Gunakan alamat https://");
                    return;
                }
                // The address is saved before loading, so Retry and the guard service read the new
                // value.
                getSharedPreferences(PREF, MODE_PRIVATE).edit()
                    .putString(KUNCI_SERVER, url).apply();
                dialog.dismiss();
                muat(url);
            }));
        dialog.show();
    }

    // --- Tema ---

    /** Apakah HP sedang memakai tema gelap. */
    static boolean modeGelapHp(Configuration config) {
        // Masks the night bits of uiMode; an undefined night mode counts as light.
        return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Ganti tema HP saat aplikasi terbuka: minta halaman menyegarkan temanya.
        jalankanJs("window.Tema && window.Tema.segarkan()");
    }

    // --- Jembatan JavaScript ---
    // TIDAK ADA callback JS mentah yang dieksekusi dari Java:
    // hasil lokasi/foto dikirim lewat evaluateJavascript ke window.__absensiApp.*
    public class Jembatan {

        /** True jika dokumen yang memanggil berasal dari asal server yang dituju. */
        private boolean sah() {
            // Both origins must be non-empty and equal. Bridge methods that call it return an
            // empty string or do nothing when it fails.
            return !asalServer.isEmpty() && asalServer.equals(asalHalaman);
        }

        @JavascriptInterface
        public String info() {
            // Any JSONException is ignored and whatever fields were already added are returned.
            JSONObject o = new JSONObject();
            try {
                o.put("platform", "android");
                o.put("versi", VERSI);
                o.put("kode", KODE_VERSI);
                o.put("sdk", Build.VERSION.SDK_INT);
                o.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            } catch (JSONException ignored) {}
            return o.toString();
        }

        @JavascriptInterface
        public boolean modeGelap() {
            return MainActivity.modeGelapHp(getResources().getConfiguration());
        }

        @JavascriptInterface
        public String deviceId() {
            // Cukup identitas stabil per-app; tidak bocorkan IMEI/IMSI.
            if (!sah()) return "";
            // Returns the per-app ANDROID_ID, or an empty string when the caller fails sah() or no
            // ID is available.
            String id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        }

        @JavascriptInterface
        public void ambilFoto(String reqId, boolean depan) {
            if (!sah()) return;
            // The capture flow touches activity state and starts an activity, so it runs on the UI
            // thread, not the bridge thread.
            runOnUiThread(() -> bukaKamera(reqId, depan));
        }

        @JavascriptInterface
        public void mulaiLokasi() {
            if (!sah()) return;
            runOnUiThread(() -> {
                // The flag lets onResume and permission results restart updates for the page
                // later.
                jsMintaLokasi = true;
                mulaiLokasiNative();
            });
        }

        @JavascriptInterface
        public void hentikanLokasi() {
            runOnUiThread(() -> {
                // Clearing the flag stops onResume and permission results from restarting updates.
                jsMintaLokasi = false;
                lokasi.berhenti();
            });
        }

        @JavascriptInterface
        public void ubahServer() {
            runOnUiThread(() -> tanyaServer(false));
        }

        /** Nyalakan penjaga lokasi latar. */
        @JavascriptInterface
        public void mulaiPantau() {
            if (!sah()) return;
            // Starting the guard may trigger permission prompts, so it runs on the UI thread.
            runOnUiThread(MainActivity.this::mulaiPenjaga);
        }

        @JavascriptInterface
        public void hentikanPantau() {
            if (!sah()) return;
            runOnUiThread(MainActivity.this::hentikanPenjaga);
        }

        /** Arahkan karyawan menyalakan Lokasi HP. */
        @JavascriptInterface
        public void bukaPengaturanLokasi() {
            runOnUiThread(MainActivity.this::bukaSetelanLokasi);
        }
    }

    // --- Penjaga lokasi latar ---

    private void mulaiPenjaga() {
        // pantauDiminta is set first so that the permission result and cekDialogLokasi know the
        // guard is wanted.
        pantauDiminta = true;
        java.util.List<String> izin = new java.util.ArrayList<>();
        // Location is requested only when neither fine nor coarse is granted and no location
        // request is already open.
        if (!izinLokasiApaPun() && !menungguIzinLokasi) {
            izin.add(Manifest.permission.ACCESS_FINE_LOCATION);
            izin.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // POST_NOTIFICATIONS is a runtime permission from API 33. izinNotifDiminta limits it to
        // one request per activity instance, whatever the answer. It waits while a location
        // request is open, as a second request is cancelled at once; REQ_LOKASI's result
        // re-enters this method once location is held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !izinNotifDiminta
            && !menungguIzinLokasi
            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
               != PackageManager.PERMISSION_GRANTED) {
            izinNotifDiminta = true;
            izin.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!izin.isEmpty()) {
            // menungguIzinLokasi is set only when location is in the request, so a
            // notification-only request does not block a later location request.
            if (izin.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                menungguIzinLokasi = true;
            }
            requestPermissions(izin.toArray(new String[0]), REQ_PANTAU);
            // Service baru distart setelah ada izin lokasi (tepat atau perkiraan).
            if (!izinLokasiApaPun()) return;
        }
        if (!izinLokasiApaPun()) return;
        // The saved server address is passed to the service as an extra.
        Intent service = new Intent(this, PenjagaLokasiService.class)
            .putExtra(PenjagaLokasiService.EKSTRA_SERVER, ambilServer());
        try {
            // A failure to start the service is swallowed, and the dialog check below still runs.
            startForegroundService(service);
        } catch (Exception ignored) {
        }
        cekDialogLokasi();
    }

    /**
     * Clearing pantauDiminta before the check lets cekDialogLokasi close the dialog, unless
     * PenjagaLokasiService.berjalan still reports a running service.
     */
    private void hentikanPenjaga() {
        pantauDiminta = false;
        stopService(new Intent(this, PenjagaLokasiService.class));
        cekDialogLokasi();
    }

    /**
     * Falls back to the general settings screen when no location settings screen exists.
     */
    private void bukaSetelanLokasi() {
        try {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /** Tampilkan dialog wajib saat penjaga aktif tapi Lokasi HP mati; tutup bila sudah menyala. */
    private void cekDialogLokasi() {
        // Location is needed while the guard is wanted or its service reports running. When it is
        // not needed, or Location is on, any open dialog is closed. Otherwise one non-cancellable
        // dialog is shown, and it is not recreated while it is still showing.
        boolean perluLokasi = pantauDiminta || PenjagaLokasiService.berjalan;
        if (!perluLokasi || LokasiNative.lokasiMenyala(this)) {
            if (dialogLokasi != null && dialogLokasi.isShowing()) dialogLokasi.dismiss();
            return;
        }
        if (dialogLokasi != null && dialogLokasi.isShowing()) return;
        dialogLokasi = new AlertDialog.Builder(this)
            .setTitle("Lokasi HP mati")
            .setMessage("Selama jam kerja, Lokasi (GPS) HP wajib menyala sampai absen pulang.\n\n"
                + "Admin dan super admin sudah diberi tahu. Nyalakan Lokasi sekarang.")
            .setCancelable(false)
            .setPositiveButton("Nyalakan Lokasi", null)
            .create();
        // Tombol disambung manual supaya dialog tidak tertutup saat ditekan.
        dialogLokasi.setOnShowListener(d -> dialogLokasi.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(v -> bukaSetelanLokasi()));
        dialogLokasi.show();
    }

    private void laporIzinDitolak() {
        // The session cookie is read on the UI thread, the report runs on a worker thread, and any
        // cookie it returns is stored back on the UI thread.
        String server = ambilServer();
        if (server == null) return;
        // Sertakan cookie sesi web pada laporan.
        String cookie = PelaporLokasi.cookie(server);
        new Thread(() -> {
            PelaporLokasi.Hasil hasil = PelaporLokasi.lapor(getApplicationContext(), server,
                cookie, /* aktif= */ false, /* sebab= */ "izin");
            runOnUiThread(() -> hasil.simpanCookie(server));
        }).start();
    }

    private boolean izinLokasiTepat() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** True kalau ada izin lokasi apa pun: tepat (FINE) atau perkiraan (COARSE). */
    private boolean izinLokasiApaPun() {
        return izinLokasiTepat()
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
               == PackageManager.PERMISSION_GRANTED;
    }

    private void mulaiLokasiNative() {
        // Without fine permission this asks once for both permissions and returns; updates start
        // from the permission result.
        if (!izinLokasiTepat()) {
            if (!menungguIzinLokasi) {
                menungguIzinLokasi = true;
                requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                }, REQ_LOKASI);
            }
            return;
        }
        lokasi.mulai();
    }

    @Override
    public void onRequestPermissionsResult(int kode, String[] izin, int[] hasil) {
        super.onRequestPermissionsResult(kode, izin, hasil);
        // The page may have asked for location while this request was open, in which case
        // mulaiLokasiNative skipped its own request. So this branch also serves a pending page
        // request. The guard restarts when any location permission was granted, and a denial is
        // reported to the server.
        if (kode == REQ_PANTAU) {
            menungguIzinLokasi = false;
            // Penjaga jalan bila ada izin lokasi apa pun; kalau tidak, laporkan penolakan.
            if (pantauDiminta) {
                if (izinLokasiApaPun()) {
                    mulaiPenjaga();
                } else {
                    laporIzinDitolak();
                }
            }
            if (jsMintaLokasi) {
                if (izinLokasiTepat()) {
                    lokasi.mulai();
                } else {
                    kirimGalatLokasi(1, "Izin lokasi TEPAT belum diberikan. "
                        + "Buka Pengaturan HP > Aplikasi > Absensi Lapangan > Izin > Lokasi.");
                }
            }
            return;
        }
        if (kode != REQ_LOKASI) return;
        menungguIzinLokasi = false;
        // This covers a guard start that skipped its location request because a REQ_LOKASI request
        // was open; the berjalan check avoids restarting a running service.
        if (pantauDiminta && izinLokasiApaPun() && !PenjagaLokasiService.berjalan) {
            mulaiPenjaga();
        }
        // Three outcomes: fine granted starts updates if the page still wants them, coarse only
        // asks for precise location, and no permission tells the user where to enable it; errors
        // use code 1.
        if (izinLokasiTepat()) {
            if (jsMintaLokasi) lokasi.mulai();
        } else if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            kirimGalatLokasi(1, "Aktifkan lokasi TEPAT (precise) untuk aplikasi ini, "
                + "bukan lokasi perkiraan.");
        } else {
            kirimGalatLokasi(1, "Izin lokasi ditolak. Buka Pengaturan HP > Aplikasi > "
                + "Absensi Lapangan > Izin, lalu izinkan Lokasi.");
        }
    }

    private void kirimLokasi(Location l, boolean mock) {
        JSONObject o = new JSONObject();
        try {
            o.put("lat", l.getLatitude());
            o.put("lng", l.getLongitude());
            // 999.0 is sent when the fix has no accuracy, so the page always receives a number.
            o.put("akurasi", l.hasAccuracy() ? l.getAccuracy() : 999.0);
            o.put("waktu", l.getTime());
            o.put("mock", mock);
            o.put("provider", l.getProvider());
        } catch (JSONException e) {
            return;
        }
        // The JSON object's text is inlined as a JS object literal, e.g.
        // lokasi({"lat":…,"lng":…}); the existence guard makes the call harmless on pages without
        // the receiver.
        jalankanJs("window.__absensiApp && window.__absensiApp.lokasi(" + o + ")");
    }

    private void kirimGalatLokasi(int kode, String pesan) {
        // JSONObject.quote turns the message into an escaped, double-quoted string literal, so
        // quotes or newlines in it cannot break the script.
        jalankanJs("window.__absensiApp && window.__absensiApp.lokasiGagal("
            + kode + "," + JSONObject.quote(pesan) + ")");
    }

    // --- Kamera ---

    private void bukaKamera(String reqId, boolean depan) {
        // A second request while a capture is pending gets an immediate error under its own ID;
        // the pending capture continues.
        if (fotoReqId != null) {
            kirimFoto(reqId, null, "Kamera sedang dibuka");
            return;
        }
        try {
            File folder = new File(getCacheDir(), "foto");
            if (!folder.exists() && !folder.mkdirs()) {
                throw new IllegalStateException("Folder foto tidak bisa dibuat");
            }
            fotoFile = new File(folder, "foto_" + System.currentTimeMillis() + ".jpg");
            // FileProvider lets the camera app write into the app's cache directory; if the
            // authority has no matching provider this throws and falls into the generic catch.
            Uri uri = FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", fotoFile);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // These extras are not part of the standard capture intent; a camera app may ignore
            // them and open the rear lens.
            if (depan) {
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            }
            // The lock is set only right before launching, and both catch blocks release it.
            fotoReqId = reqId;
            startActivityForResult(intent, REQ_KAMERA);
        } catch (ActivityNotFoundException e) {
            fotoReqId = null;
            kirimFoto(reqId, null, "Aplikasi kamera tidak ditemukan di HP ini");
        } catch (Exception e) {
            // Lepas kunci foto supaya permintaan berikutnya tidak macet "Kamera sedang dibuka".
            fotoReqId = null;
            kirimFoto(reqId, null, "Gagal membuka kamera");
        }
    }

    @Override
    protected void onActivityResult(int kode, int hasil, Intent data) {
        super.onActivityResult(kode, hasil, data);
        if (kode != REQ_KAMERA) return;
        // The state is copied and cleared before any check, so the lock is released on every path.
        // A null reqId means no capture is pending.
        String reqId = fotoReqId;
        File file = fotoFile;
        fotoReqId = null;
        fotoFile = null;
        if (reqId == null) return;

        // A cancelled capture or an empty or missing file is reported with both values null, the
        // page's signal for cancellation; the leftover file is deleted.
        if (hasil != RESULT_OK || file == null || !file.exists() || file.length() == 0) {
            if (file != null) file.delete();
            kirimFoto(reqId, null, null); // null = dibatalkan (bukan error)
            return;
        }
        // Image processing runs off the UI thread, and the temporary file is always deleted in
        // finally. The result is sent back on the UI thread, which evaluateJavascript requires.
        new Thread(() -> {
            String dataUrl = null;
            String errMsg = null;
            try {
                // Sisi terpanjang 1280px, kualitas JPEG 85.
                dataUrl = FotoUtil.keDataUrl(file, 1280, 85);
            } catch (Exception e) {
                errMsg = "Gagal memproses foto";
            } finally {
                file.delete();
            }
            final String dataUrlSiap = dataUrl, errMsgSiap = errMsg;
            runOnUiThread(() -> kirimFoto(reqId, dataUrlSiap, errMsgSiap));
        }).start();
    }

    private void kirimFoto(String reqId, String dataUrl, String pesan) {
        // Each argument becomes a quoted JS string or a bare null. The page gets data with no
        // message on success, a message on failure, and both null on cancel.
        jalankanJs("window.__absensiApp && window.__absensiApp.foto("
            + JSONObject.quote(reqId) + ","
            + (dataUrl == null ? "null" : JSONObject.quote(dataUrl)) + ","
            + (pesan == null ? "null" : JSONObject.quote(pesan)) + ")");
    }

    // --- Unduh file ---

    private void unduh(String url, String userAgent, String disposisi, String mime) {
        try {
            // The file name is guessed from the URL, Content-Disposition and MIME type. Cookies
            // and User-Agent are copied from the WebView so downloads behind the server session
            // still authenticate. Any failure, including a missing DownloadManager, shows a toast
            // instead of crashing.
            String berkas = URLUtil.guessFileName(url, disposisi, mime);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) req.addRequestHeader("Cookie", cookie);
            req.addRequestHeader("User-Agent", userAgent);
            req.setMimeType(mime);
            req.setTitle(berkas);
            req.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, berkas);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
            Toast.makeText(this, "Mengunduh " + berkas + " ke folder Download",
                Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "Gagal mengunduh file", Toast.LENGTH_LONG).show();
        }
    }

    // --- Lifecycle ---

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        // Updates stopped in onPause are restarted only if the page still wants them and fine
        // permission is held.
        if (jsMintaLokasi && izinLokasiTepat()) lokasi.mulai();
        if (!penerimaLokasiTerdaftar) {
            android.content.IntentFilter f =
                new android.content.IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            f.addAction(LocationManager.MODE_CHANGED_ACTION);
            // The flagged overload exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps from
            // delivering to this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(penerimaLokasi, f,
                    android.content.Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(penerimaLokasi, f);
            }
            penerimaLokasiTerdaftar = true;
        }
        // Catches Location changes that happened while the activity was paused and unregistered.
        cekDialogLokasi();
    }

    @Override
    protected void onPause() {
        // Penerima status Lokasi dan update lokasi tidak dibiarkan hidup saat aplikasi di latar.
        if (penerimaLokasiTerdaftar) {
            try { unregisterReceiver(penerimaLokasi); } catch (IllegalArgumentException ignored) {}
            penerimaLokasiTerdaftar = false;
        }
        lokasi.berhenti();
        web.onPause();
        // Flushing writes session cookies to storage, so a login survives the process being killed
        // in the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Location updates are stopped before the WebView is destroyed, so the callbacks cannot
        // reach a destroyed WebView.
        lokasi.berhenti();
        web.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While the error panel is visible, Back leaves the activity rather than returning to a
        // page that failed to load.
        if (galat.getVisibility() != View.VISIBLE && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
