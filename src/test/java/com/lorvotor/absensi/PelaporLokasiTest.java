/*
 * Runs PelaporLokasi.lapor against a ServerAbsensi holding one session, token t1 with CSRF token
 * c1, to check that a refused session ends the guard. A correct cookie keeps it DIPANTAU; an
 * unknown token, a missing CSRF token or a wrong one each give SELESAI. The server's report list
 * then shows that only the accepted call was recorded.
 */
package com.lorvotor.absensi;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ServerAbsensi;

/** PelaporLokasi's rules for a refused session; the guard's tests cover the other answers. */
@RunWith(RobolectricTestRunner.class)
public class PelaporLokasiTest {

    @Test
    public void refusedSessionOrCsrfEndsTheGuard() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        try (ServerAbsensi server = new ServerAbsensi(0).sesi("t1", "c1", true)) {
            // Extra slashes are added to the address, so lapor must still reach the right paths.
            String alamat = server.alamat() + "//";
            assertEquals(PelaporLokasi.DIPANTAU, PelaporLokasi.lapor(ctx, alamat,
                "csrf_access_token=c1; access_token_cookie=t1", true, null).status);
            // 401 for an unknown session, 403 for a missing or wrong CSRF token.
            for (String cookie : new String[]{"access_token_cookie=t9; csrf_access_token=c1",
                    "access_token_cookie=t1", "access_token_cookie=t1; csrf_access_token=c2"}) {
                // The cookie string is the assert message, so a failure shows which case broke.
                assertEquals(cookie, PelaporLokasi.SELESAI, PelaporLokasi.lapor(ctx, alamat, cookie, true, null).status);
            }
            // Only the accepted report is recorded; the refused calls add nothing.
            assertEquals(1, server.laporan().size());
        }
    }
}
