/*
 * Robolectric tests of Splash. With no session, it checks the server's application version and
 * goes to SignUp; a newer version on the server shows the update dialog instead. A version answer
 * that arrives after Splash has already moved on must change nothing. A crash caught by
 * CustomExceptionHandler restarts the app at Splash, which then posts the report to the backend.
 */
package com.torremex.www.alameedcoffee;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.torremex.www.alameedcoffee.ordering.OrderHistory;
import com.torremex.www.alameedcoffee.utils.CustomExceptionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch and the crash report, through Splash. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Backend backend;
    private JsonObject version;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.get();
        // The seed is shared by every test that uses this backend, so its version entry is
        // deep-copied here and put back in tearDown; otherwise a changed VersionNumber would leak
        // into later tests.
        version = backend.seed.getAsJsonObject("applicationVersion").deepCopy();
    }

    @After
    public void tearDown() {
        backend.seed.add("applicationVersion", version);
    }

    @Test
    public void withNoSessionTheLaunchChecksTheVersionAndGoesToSignUp() throws Exception {
        Robolectric.buildActivity(Splash.class).setup();

        Intent next = Host.nextStarted(10000);

        assertEquals(SignUp.class.getName(), next.getComponent().getClassName());
        assertTrue(backend.log.contains("GET Common/GetApplicationVersion"));
    }

    @Test
    public void aNewerVersionOnTheServerShowsTheUpdateDialogInstead() throws Exception {
        // Raising VersionNumber in the seed makes the server report a newer build.
        backend.seed.getAsJsonObject("applicationVersion").addProperty("VersionNumber", "12");

        Robolectric.buildActivity(Splash.class).setup();
        Host.run(3000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String title = RuntimeEnvironment.getApplication().getString(R.string.ForceUpdateTitle_st);
        assertEquals(title, ((TextView) dialog.findViewById(com.afollestad.materialdialogs.R.id.md_title)).getText().toString());
        // While the dialog is showing, no screen may be started.
        assertNull(Host.nextStarted(5000));
    }

    @Test
    public void aVersionAnswerAfterTheFallbackHasMovedOnIsIgnored() throws Exception {
        // A loopback socket with a backlog of one is not accepted until later: the connection is
        // queued but never answered, so the version request hangs and Splash must still reach
        // SignUp within 8000 ms of app time.
        try (java.net.ServerSocket slow = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            TestBackend.pointAt("http://127.0.0.1:" + slow.getLocalPort() + Backend.ROOT);
            Robolectric.buildActivity(Splash.class).setup();
            assertEquals(SignUp.class.getName(), Host.nextStarted(8000).getComponent().getClassName());

            try (java.net.Socket call = slow.accept()) {
                java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(call.getInputStream()));
                // Reads the request line and headers up to the blank line before answering.
                while (!request.readLine().isEmpty()) {
                    // the request's head; a GET has no body
                }
                // The late answer reports a newer version with a forced update; Content-Length is
                // taken from the encoded bytes.
                byte[] answer = "{\"VersionNumber\": \"12\", \"ForceUpdate\": true}".getBytes("UTF-8");
                call.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                        + answer.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                call.getOutputStream().write(answer);
                call.getOutputStream().flush();
                Host.run(1000);
            }
        }
        // After the late answer, neither a screen nor a dialog may appear.
        assertNull(Host.nextStarted(2000));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCrashRestartsTheAppWhichPostsTheReport() throws Exception {
        // Counting first makes get(reports) the report that this crash adds.
        int reports = backend.exceptions.size();
        new CustomExceptionHandler(RuntimeEnvironment.getApplication(), OrderHistory.class, "OrderHistory")
                .uncaughtException(Thread.currentThread(), new IllegalStateException("broken screen"));
        // The restart intent is read at once, without running the looper.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Splash.class.getName(), restart.getComponent().getClassName());

        Robolectric.buildActivity(Splash.class, restart).setup();
        Host.run(1000);

        JsonObject report = backend.exceptions.get(reports);
        assertTrue(report.get("ClassName").getAsString().startsWith("OrderHistory"));
        assertTrue(report.get("StackTrace").getAsString().contains("IllegalStateException: broken screen"));
        // The report's platform is sent as "2".
        assertEquals("2", report.get("Platform").getAsString());
    }
}
