/*
 * Stand-in for the attendance server, which can't be had here. It serves the one endpoint that the
 * app calls natively, POST /api/status-lokasi (PelaporLokasi), on 127.0.0.1, with the JDK's own
 * HTTP server. It knows the web sessions it is given: the access_token_cookie value, that
 * session's csrf_access_token value, and whether that employee's location is still watched.
 * The tests start it in-process; by hand:
 *   java stubs/server/ServerAbsensi.java PORT ACCESS_TOKEN CSRF_TOKEN DIPANTAU
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServerAbsensi implements AutoCloseable {

    /** One status report as the server received it. */
    public static final class Laporan {
        public final boolean aktif;
        public final String sumber;
        public final String alasan;
        public final String deviceId;
        public final String aplikasi;

        Laporan(boolean aktif, String sumber, String alasan, String deviceId, String aplikasi) {
            this.aktif = aktif;
            this.sumber = sumber;
            this.alasan = alasan;
            this.deviceId = deviceId;
            this.aplikasi = aplikasi;
        }

        @Override public String toString() {
            return "aktif=" + aktif + " sumber=" + sumber + " alasan=" + alasan
                + " device=" + deviceId + " app=" + aplikasi;
        }
    }

    private static final class Sesi {
        final String csrf;
        final boolean dipantau;
        volatile String tokenBaru;

        Sesi(String csrf, boolean dipantau) {
            this.csrf = csrf;
            this.dipantau = dipantau;
        }
    }

    private static final Pattern PASANGAN =
        Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|true|false|null|-?[0-9.]+)");

    private final HttpServer http;
    private final Map<String, Sesi> sesi = new ConcurrentHashMap<>();
    private final List<Laporan> laporan = new CopyOnWriteArrayList<>();

    /** Starts on 127.0.0.1 at the given port; 0 takes any free one. */
    public ServerAbsensi(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/status-lokasi", this::statusLokasi);
        http.start();
    }

    /** A web session: its access_token_cookie, its csrf_access_token, and whether it is watched. */
    public ServerAbsensi sesi(String accessToken, String csrf, boolean dipantau) {
        sesi.put(accessToken, new Sesi(csrf, dipantau));
        return this;
    }

    /** The session's next accepted report renews its access token, sent back in Set-Cookie. */
    public void perbaruiToken(String accessToken, String tokenBaru) {
        sesi.get(accessToken).tokenBaru = tokenBaru;
    }

    public String alamat() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The reports received so far, oldest first. */
    public List<Laporan> laporan() {
        return laporan;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void statusLokasi(HttpExchange x) throws IOException {
        try (x) {
            if (!"POST".equals(x.getRequestMethod())) {
                jawab(x, 405, "{\"pesan\":\"POST saja\"}");
                return;
            }
            Map<String, String> cookie = cookie(x.getRequestHeaders().getFirst("Cookie"));
            String token = cookie.get("access_token_cookie");
            Sesi s = token == null ? null : sesi.get(token);
            if (s == null) {
                jawab(x, 401, "{\"pesan\":\"Sesi tidak ada\"}");
                return;
            }
            if (!s.csrf.equals(x.getRequestHeaders().getFirst("X-CSRF-TOKEN"))) {
                jawab(x, 403, "{\"pesan\":\"CSRF tidak cocok\"}");
                return;
            }
            Map<String, String> isi = json(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"true".equals(isi.get("aktif")) && !"false".equals(isi.get("aktif"))) {
                jawab(x, 400, "{\"pesan\":\"aktif wajib\"}");
                return;
            }
            Laporan l = new Laporan(Boolean.parseBoolean(isi.get("aktif")), isi.get("sumber"),
                isi.get("alasan"), x.getRequestHeaders().getFirst("X-Device-Id"),
                x.getRequestHeaders().getFirst("X-Absensi-App"));
            laporan.add(l);
            System.out.println("status-lokasi: " + l);
            String baru = s.tokenBaru;
            if (baru != null) {
                sesi.remove(token);
                sesi.put(baru, new Sesi(s.csrf, s.dipantau));
                x.getResponseHeaders().add("Set-Cookie", "access_token_cookie=" + baru + "; Path=/; HttpOnly");
            }
            jawab(x, 200, "{\"data\":{\"dipantau\":" + s.dipantau + "}}");
        }
    }

    private static void jawab(HttpExchange x, int kode, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(kode, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> cookie(String header) {
        Map<String, String> hasil = new HashMap<>();
        if (header == null) return hasil;
        for (String potong : header.split(";")) {
            int sama = potong.indexOf('=');
            if (sama > 0) hasil.put(potong.substring(0, sama).trim(), potong.substring(sama + 1).trim());
        }
        return hasil;
    }

    /** The members of a flat JSON object; strings without their quotes, null as null. */
    private static Map<String, String> json(String teks) {
        Map<String, String> hasil = new HashMap<>();
        Matcher m = PASANGAN.matcher(teks);
        while (m.find()) {
            hasil.put(m.group(1), m.group(3) != null ? m.group(3) : "null".equals(m.group(2)) ? null : m.group(2));
        }
        return hasil;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("ServerAbsensi PORT ACCESS_TOKEN CSRF_TOKEN DIPANTAU(true|false)");
            System.exit(2);
        }
        ServerAbsensi s = new ServerAbsensi(Integer.parseInt(args[0]))
            .sesi(args[1], args[2], Boolean.parseBoolean(args[3]));
        System.out.println("Server absensi (stand-in) on " + s.alamat());
    }
}
