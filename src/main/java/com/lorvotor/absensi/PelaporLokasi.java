/*
 * Sends one JSON location-status POST to the server and turns the response into one of three codes
 * that the caller acts on. The server base is normalised by dasar and reused for the cookie
 * lookup, the request URL and cookie storage, so all three refer to the same origin. lapor does
 * blocking network work and returns a Hasil holding both the code and any Set-Cookie headers; the
 * caller then calls simpanCookie on it to keep the session cookies current.
 */
package com.lorvotor.absensi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Satu tembakan POST {@code /api/status-lokasi} — dipakai oleh
 * {@link PenjagaLokasiService} untuk melaporkan status lokasi HP.
 */
final class PelaporLokasi {

    /**
     * SELESAI tells the caller to stop reporting, DIPANTAU to keep going, and GAGAL to retry later
     * without treating the state as reported.
     */
    static final int SELESAI = 0;
    static final int DIPANTAU = 1;
    static final int GAGAL = -1;

    private PelaporLokasi() {}

    /**
     * Trims whitespace and strips every trailing slash, so a value ending in "//" yields the bare
     * base and appending "/api/status-lokasi" never produces a double slash.
     */
    static String dasar(String server) {
        String s = server.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    static String cookie(String server) {
        return CookieManager.getInstance().getCookie(dasar(server));
    }

    static final class Hasil {
        final int status;
        final List<String> setCookie;

        Hasil(int status, List<String> setCookie) {
            this.status = status;
            this.setCookie = setCookie;
        }

        /** Simpan cookie dari Set-Cookie respons supaya pengiriman berikutnya
         * memakai nilai terbaru. */
        void simpanCookie(String server) {
            if (setCookie.isEmpty()) return;
            CookieManager cm = CookieManager.getInstance();
            for (String cookie : setCookie) {
                cm.setCookie(dasar(server), cookie);
            }
            // Flushing writes the new cookies to persistent storage so they outlive the process.
            cm.flush();
        }
    }

    /**
     * Result mapping: no access_token_cookie in the cookie string, or a 401 or 403 response, gives
     * SELESAI; any other non-2xx status or any exception gives GAGAL; a 2xx gives DIPANTAU only
     * when the body's data object has dipantau true, otherwise SELESAI.
     */
    static Hasil lapor(Context context, String server, String cookie, boolean aktif, String sebab) {
        List<String> setCookie = new ArrayList<>();
        if (cookie == null || !cookie.contains("access_token_cookie=")) {
            // Belum ada cookie sesi: tidak usah menembak.
            return new Hasil(SELESAI, setCookie);
        }
        HttpURLConnection c = null;
        try {
            JSONObject json = new JSONObject();
            json.put("aktif", aktif);
            json.put("sumber", "aplikasi");
            if (!aktif && sebab != null) json.put("alasan", sebab);
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);

            c = (HttpURLConnection) new URL(dasar(server) + "/api/status-lokasi").openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Jangan ikuti pengalihan: respons dibaca apa adanya.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Cookie", cookie);
            // The CSRF header copies the csrf_access_token value from the same cookie string;
            // without that cookie the header is left out.
            String csrf = nilaiCookie(cookie, "csrf_access_token");
            if (csrf != null) c.setRequestProperty("X-CSRF-TOKEN", csrf);
            c.setRequestProperty("X-Absensi-App", "android " + BuildConfig.VERSION_NAME);
            // Android ID: stabil per pasangan (perangkat, aplikasi) dan tak
            // perlu izin.
            @SuppressLint("HardwareIds")
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) c.setRequestProperty("X-Device-Id", androidId);
            // Body kecil statis: catat panjangnya supaya HttpURLConnection tidak
            // meng-chunk.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }

            int kode = c.getResponseCode();

            // Set-Cookie headers are gathered before the status checks so error responses also
            // hand back their cookies; the null-key test skips the status-line entry.
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                if (h.getKey() != null && "set-cookie".equalsIgnoreCase(h.getKey())) {
                    setCookie.addAll(h.getValue());
                }
            }

            if (kode == 401 || kode == 403) return new Hasil(SELESAI, setCookie);
            // Kode lain di luar 2xx: coba lagi nanti saja.
            if (kode < 200 || kode >= 300) return new Hasil(GAGAL, setCookie);

            // A 2xx body that is not valid JSON throws and ends in the catch as GAGAL.
            JSONObject resp = new JSONObject(baca(c.getInputStream()));
            JSONObject data = resp.optJSONObject("data");
            int hasil = (data != null && data.optBoolean("dipantau", false)) ? DIPANTAU : SELESAI;
            return new Hasil(hasil, setCookie);
        } catch (Exception gagal) {
            // Tanpa jaringan / server mati: wajar, akan dilapor lagi nanti.
            return new Hasil(GAGAL, setCookie);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Returns the value of the first semicolon-separated pair whose name matches exactly, e.g.
     * "a=1; csrf_access_token=xyz" gives "xyz", or null if there is none.
     */
    private static String nilaiCookie(String cookie, String nama) {
        for (String potong : cookie.split(";")) {
            String t = potong.trim();
            if (t.startsWith(nama + "=")) return t.substring(nama.length() + 1);
        }
        return null;
    }

    private static String baca(InputStream in) throws IOException {
        try (InputStream masuk = in; ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            byte[] tmp = new byte[4096];
            int n;
            while ((n = masuk.read(tmp)) > 0) buf.write(tmp, 0, n);
            return buf.toString("UTF-8");
        }
    }
}
