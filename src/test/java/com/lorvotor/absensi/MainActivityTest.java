/*
 * Tests MainActivity as a web shell: loading the saved server address, the server dialog and its
 * checks, old tunnel addresses moved to the default, other origins opened outside, the error
 * panel, progress bar and back key, refusal of web permission prompts, downloads with the session
 * cookie, and theme changes. The activity reads "server_url" from the "absensi" preferences when
 * it starts, so simpanServer must run before mulai. simpanServer, mulai and web are also used by
 * the other test classes here.
 */
package com.lorvotor.absensi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web shell jobs of MainActivity, as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void simpanServer(String url) {
        // commit writes at once, so the address is stored before the next activity starts.
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("absensi", Context.MODE_PRIVATE)
            .edit().putString("server_url", url).commit();
    }

    static MainActivity mulai() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ShadowWebView web(MainActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.web));
    }

    @Test
    public void startLoadsSavedServerWithUserAgentAndBridge() {
        simpanServer("https://absen.example/app");
        MainActivity a = mulai();
        WebView web = a.findViewById(R.id.web);
        // A saved address gets one trailing slash when it is loaded.
        assertEquals("https://absen.example/app/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" AbsensiApp/1.0.9"));
        assertNotNull(shadowOf(web).getJavascriptInterface("AbsensiApp"));
        // With an address saved, no dialog opens.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void startWithoutAddressShowsMandatoryDialog() {
        // With no address the dialog must not be dismissible: it is not cancelable, has no Batal
        // button, and nothing is loaded behind it.
        MainActivity a = mulai();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(null, web(a).getLastLoadedUrl());
    }

    /**
     * A minimal request; the code under test reads only the URL and the main-frame flag here.
     */
    static WebResourceRequest permintaan(String url, boolean halamanUtama) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return halamanUtama; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** The server dialog's field; with an address, types it and presses Simpan. */
    static EditText isiServer(AlertDialog d, String url) {
        // Idling runs work posted while the dialog was shown before its field is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The text field is the only child of the FrameLayout set as the dialog's view.
        EditText input = (EditText) ((FrameLayout) shadowOf(d).getView()).getChildAt(0);
        if (url != null) {
            input.setText(url);
            // Simpan validates; on a bad address the field gets an error and the dialog stays
            // open.
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        return input;
    }

    @Test
    public void serverDialogChecksAndSavesAddress() {
        MainActivity a = mulai();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // With nothing saved, the field starts filled with the default server.
        assertEquals("https://server.example", isiServer(d, null).getText().toString());
        assertEquals("Alamat harus diawali http:// atau https://", isiServer(d, "absen.example").getError());
        assertTrue(d.isShowing());
        assertEquals("Gunakan alamat https://", isiServer(d, "http://absen.example").getError());
        assertTrue(d.isShowing());
        assertEquals(null, web(a).getLastLoadedUrl());

        isiServer(d, " https://absen.example/app// ");
        assertFalse(d.isShowing());
        assertEquals("https://absen.example/app", a.getSharedPreferences("absensi", Context.MODE_PRIVATE)
            .getString("server_url", null));
        assertEquals("https://absen.example/app/", web(a).getLastLoadedUrl());
    }

    @Test
    public void changeServerButtonAndBridgeOpenCancelableDialog() {
        simpanServer("https://absen.example");
        MainActivity a = mulai();
        // The change-server button opens a cancelable dialog with Batal, filled with the saved
        // address.
        a.findViewById(R.id.btn_server).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("https://absen.example", isiServer(d, null).getText().toString());
        assertTrue(shadowOf(d).isCancelable());
        assertEquals("Batal", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        d.dismiss();

        ((MainActivity.Jembatan) web(a).getJavascriptInterface("AbsensiApp")).ubahServer();
        AlertDialog d2 = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d2 != d && d2.isShowing() && shadowOf(d2).isCancelable());
    }

    @Test
    public void oldTunnelAddressesMoveToDefaultOthersStay() {
        // An old tunnel host is replaced by the default server on start, and the host's letter
        // case does not matter.
        simpanServer("https://abc-1-2-3-4.sslip.io");
        assertEquals("https://server.example/", web(mulai()).getLastLoadedUrl());
        simpanServer("https://Acak.TryCloudflare.com/");
        assertEquals("https://server.example/", web(mulai()).getLastLoadedUrl());
        // A host that only contains the tunnel name but ends in another domain stays as saved.
        simpanServer("https://sslip.io.example");
        assertEquals("https://sslip.io.example/", web(mulai()).getLastLoadedUrl());
    }

    @Test
    public void linksOfOtherOriginsOpenOutside() {
        simpanServer("https://server.example");
        MainActivity a = mulai();
        WebView w = a.findViewById(R.id.web);
        android.webkit.WebViewClient klien = web(a).getWebViewClient();
        // Host case and an explicit default port 443 are normalised, so this is the same origin
        // and stays in the WebView.
        assertFalse(klien.shouldOverrideUrlLoading(w, permintaan("https://SERVER.example:443/rekap?x=1", true)));
        // Another host, a longer host with the server's name as prefix, and another port are all
        // other origins, opened outside with ACTION_VIEW.
        for (String luar : new String[]{"https://lain.example/", "https://server.example.other/",
                "https://server.example:8443/"}) {
            assertTrue(luar, klien.shouldOverrideUrlLoading(w, permintaan(luar, true)));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(luar, i.getDataString());
        }

        // When nothing can open the link, the load is still kept out of the WebView and a toast
        // tells the user.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(klien.shouldOverrideUrlLoading(w, permintaan("https://lain.example/", true)));
        assertEquals("Tidak ada aplikasi untuk membuka tautan ini", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorPanelProgressAndBack() {
        simpanServer("https://server.example");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        WebView w = a.findViewById(R.id.web);
        View galat = a.findViewById(R.id.galat);
        WebResourceError error = new WebResourceError() {
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
            @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
        };

        // The progress bar shows below 100 and hides at 100.
        web(a).getWebChromeClient().onProgressChanged(w, 40);
        assertEquals(View.VISIBLE, a.findViewById(R.id.progres).getVisibility());
        web(a).getWebChromeClient().onProgressChanged(w, 100);
        assertEquals(View.GONE, a.findViewById(R.id.progres).getVisibility());

        // An error on a sub-resource leaves the error panel hidden, and back with history goes
        // back in the WebView.
        web(a).getWebViewClient().onReceivedError(w, permintaan("https://server.example/logo.png", false), error);
        assertEquals(View.GONE, galat.getVisibility());
        web(a).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());

        // A main-frame error shows the panel with the error description and the server address on
        // its last line.
        web(a).getWebViewClient().onReceivedError(w, permintaan("https://server.example/", true), error);
        assertEquals(View.VISIBLE, galat.getVisibility());
        String pesan = ((TextView) a.findViewById(R.id.galat_pesan)).getText().toString();
        assertTrue(pesan, pesan.contains("ERR_NAME_NOT_RESOLVED") && pesan.endsWith("\nhttps://server.example"));

        // A new page start hides the panel again.
        web(a).getWebViewClient().onPageStarted(w, "https://server.example/", null);
        assertEquals(View.GONE, galat.getVisibility());

        web(a).getWebViewClient().onReceivedError(w, permintaan("https://server.example/", true), error);
        // Even after another page has loaded, retry loads the server root.
        w.loadUrl("about:blank");
        a.findViewById(R.id.btn_coba).performClick();
        assertEquals("https://server.example/", web(a).getLastLoadedUrl());
        assertEquals(View.GONE, galat.getVisibility());

        web(a).getWebViewClient().onReceivedError(w, permintaan("https://server.example/", true), error);
        // With the panel shown, back does not go back in the WebView (the count stays 1) but
        // finishes the activity.
        a.onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void retryWithoutAddressAsksForOne() {
        MainActivity a = mulai();
        // The mandatory dialog is dismissed in code, so retry has no address to load and asks for
        // one again.
        ShadowDialog.getLatestDialog().dismiss();
        a.findViewById(R.id.btn_coba).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing() && !shadowOf(d).isCancelable());
    }

    @Test
    public void webLocationAndCameraPromptsAreRefused() {
        simpanServer("https://server.example");
        MainActivity a = mulai();
        // hasil[0] starts true, so assertFalse proves the callback ran and passed allow false.
        boolean[] hasil = {true, false};
        web(a).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://server.example",
            (origin, allow, retain) -> hasil[0] = allow);
        assertFalse(hasil[0]);
        web(a).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://server.example"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            // Granting would throw and fail the test; only deny may be called.
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { hasil[1] = true; }
        });
        assertTrue(hasil[1]);
    }

    @Test
    public void downloadsGoToDownloadManagerWithSession() {
        simpanServer("https://server.example");
        MainActivity a = mulai();
        // The cookie for the server's origin must travel with the download request.
        CookieManager.getInstance().setCookie("https://server.example/", "access_token_cookie=abc");
        // The file name from Content-Disposition becomes the title and the name in the Download
        // folder.
        web(a).getDownloadListener().onDownloadStart("https://server.example/rekap/unduh",
            "UA AbsensiApp/1.0.9", "attachment; filename=\"rekap.pdf\"", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest req =
            shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("rekap.pdf", req.getTitle().toString());
        assertTrue(req.getDestination().toString().endsWith("/Download/rekap.pdf"));
        assertTrue(req.getRequestHeaders().contains(new Pair<>("Cookie", "access_token_cookie=abc")));
        assertTrue(req.getRequestHeaders().contains(new Pair<>("User-Agent", "UA AbsensiApp/1.0.9")));
        assertEquals("Mengunduh rekap.pdf ke folder Download", ShadowToast.getTextOfLatestToast());

        // The test expects a blob URL to be refused with a toast and no new download request.
        web(a).getDownloadListener().onDownloadStart("blob:https://server.example/1", "UA", null, "text/csv", 1);
        assertEquals("Gagal mengunduh file", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void themeChangeReachesPageAndDarkModeIsReported() {
        simpanServer("https://server.example");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.Jembatan jembatan = (MainActivity.Jembatan) web(c.get()).getJavascriptInterface("AbsensiApp");
        assertFalse(jembatan.modeGelap());

        // Switching to night qualifiers and delivering the configuration change makes modeGelap
        // true and sends the page a theme refresh call.
        RuntimeEnvironment.setQualifiers("+night");
        c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertTrue(jembatan.modeGelap());
        assertEquals("window.Tema && window.Tema.segarkan()", web(c.get()).getLastEvaluatedJavascript());
    }
}
