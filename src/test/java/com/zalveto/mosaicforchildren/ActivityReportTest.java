/*
 * Checks under Robolectric that MainActivity sends an activity report to the URL in the system
 * property activity.url, and stores the day and a device id in its preferences only after a 200
 * reply. Before each test, ActivityServer starts on a free loopback port and writes one line into
 * received for each request it accepts. AsyncTask work runs inline. After each test, the property
 * is cleared and the server stopped. The last test swaps the server for a raw socket to see
 * whether the app closes its connection.
 */
package com.zalveto.mosaicforchildren;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.concurrent.CompletableFuture;

import activityservice.ActivityServer;

/** The daily activity report, sent on resume to the stand-in service in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ActivityReportTest {
    /**
     * Tests compare its text, or count its lines to count accepted reports.
     */
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    HttpServer server;

    @Before
    public void startService() throws Exception {
        // Port 0 takes any free port; pointAt reads the real one back from the server's address.
        server = ActivityServer.start(0, new PrintStream(received, true));
        // The report's background work runs at once, so its reply is in before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopService() {
        // System properties are shared by the whole JVM, so clearing this keeps one test's URL out
        // of later tests.
        System.clearProperty("activity.url");
        server.stop(0);
    }

    /**
     * Tests call this before building the activity, so the report sent during setup goes to this
     * path.
     */
    void pointAt(String path) {
        System.setProperty("activity.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /**
     * This file name has to match the one the app writes, or the reads below find nothing.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.zalveto.mosaicforchildren.activity_pref",
                Context.MODE_PRIVATE);
    }

    @Test
    public void reportsOnceADayAndStoresTheDayAfterA200() {
        // This is the only path the server answers with 200.
        pointAt("/apps/activity");
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.idle();

        SharedPreferences prefs = prefs(controller.get());
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), prefs.getInt("day", 0));
        String deviceId = prefs.getString("device_id", "");
        assertFalse(deviceId.isEmpty());
        // The logged deviceId has to equal the stored one, so the id that was sent is the id that
        // was kept.
        assertEquals("activity appId=mosaic_play appVersion=1.0.4 deviceId=" + deviceId + "\n",
                received.toString());

        controller.pause().resume();
        MainActivityTest.idle();
        // "line\n".split("\n") gives one element because the trailing empty string is dropped, so
        // a second report would make this 2.
        assertEquals(1, received.toString().split("\n").length);
    }

    @Test
    public void storesNothingWithoutA200() {
        // Any other path gets a 404, so no day or id may be stored.
        pointAt("/elsewhere");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.idle();
        assertFalse(prefs(a).contains("day"));
        assertFalse(prefs(a).contains("device_id"));
    }

    @Test
    public void closesItsConnectionAfterTheReply() throws Exception {
        try (ServerSocket plain = new ServerSocket(0)) {
            CompletableFuture<Integer> afterReply = CompletableFuture.supplyAsync(() -> {
                try (Socket s = plain.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads request lines until the blank line that ends the headers.
                    while (!in.readLine().isEmpty()) { }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                    // If the app keeps the socket open, the read times out with an IOException,
                    // the result is -2 and the assert fails.
                    s.setSoTimeout(5000);
                    return in.read(); // -1 once the app has closed the socket
                } catch (IOException e) {
                    return -2;
                }
            });
            // The socket's own port is used here instead of pointAt; the @After method still
            // clears the property.
            System.setProperty("activity.url", "http://127.0.0.1:" + plain.getLocalPort() + "/");
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(-1, (int) afterReply.get());
        }
    }
}
