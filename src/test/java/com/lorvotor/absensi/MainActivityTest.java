package com.lorvotor.absensi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The web shell jobs of MainActivity, as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void simpanServer(String url) {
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
        assertEquals("https://absen.example/app/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" AbsensiApp/1.0.9"));
        assertNotNull(shadowOf(web).getJavascriptInterface("AbsensiApp"));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void startWithoutAddressShowsMandatoryDialog() {
        MainActivity a = mulai();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(null, web(a).getLastLoadedUrl());
    }
}
