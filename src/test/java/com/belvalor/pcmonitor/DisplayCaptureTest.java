/*
 * Checks how MonitorLink changes the activity window for a desktop display mode, and how it
 * captures the web view as a JPEG. The helpers read the window state directly: the keep-screen-on
 * flag, the system UI visibility bits and the requested orientation. capture decodes the base64
 * image from a resolved answer and checks its JPEG start bytes. Sizes come from Robolectric
 * qualifiers or from WebLayer.layOut before a capture.
 */
package com.belvalor.pcmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MonitorLink.desktopDisplay and capturePanel through the Bridge. */
@RunWith(RobolectricTestRunner.class)
public class DisplayCaptureTest {
    /**
     * The three system UI flags that together hide the status and navigation bars. The tests mask
     * with all three, so other bits do not matter.
     */
    private static final int BARS_HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private Activity activity;
    private Bridge bridge;
    private WebLayer web;

    @Before
    public void start() throws Exception {
        activity = WebLayer.launch().get();
        bridge = ((MainActivity) activity).getBridge();
        web = new WebLayer(bridge);
    }

    private boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private int systemUi() {
        return activity.getWindow().getDecorView().getSystemUiVisibility();
    }

    private Bitmap capture() throws Exception {
        JSONObject answer = web.call("MonitorLink", "capturePanel", "{}");
        byte[] jpeg = Base64.decode(answer.getJSONObject("resolve").getString("image"), Base64.DEFAULT);
        // A JPEG stream starts with the bytes FF D8; anything else means another format came back.
        assertTrue("JPEG", (jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test(timeout = 60_000)
    public void desktopDisplayOnThenOff() throws Exception {
        assertTrue(web.call("MonitorLink", "desktopDisplay", "{\"active\":true}").has("resolve"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(screenKeptOn());
        assertEquals(BARS_HIDDEN, systemUi() & BARS_HIDDEN);

        assertTrue(web.call("MonitorLink", "desktopDisplay", "{\"active\":false}").has("resolve"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(!screenKeptOn());
        assertEquals(0, systemUi() & BARS_HIDDEN);
    }

    @Test(timeout = 60_000)
    public void landscapeOnlyWhenActiveAndAskedFor() throws Exception {
        web.call("MonitorLink", "desktopDisplay", "{\"active\":true,\"landscape\":false}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(screenKeptOn());
        assertEquals(BARS_HIDDEN, systemUi() & BARS_HIDDEN);
        // Without "active" the mode is off, whatever "landscape" says.
        web.call("MonitorLink", "desktopDisplay", "{\"landscape\":true}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(!screenKeptOn());
    }

    @Test(timeout = 60_000)
    @Config(qualifiers = "w1440dp-h3040dp-mdpi")
    public void capturePanelGivesAJpegWithItsLongSideAt1152() throws Exception {
        // The mdpi qualifier makes one dp one pixel, so the web view is 1440 by 3040 pixels.
        assertEquals(1440, bridge.getWebView().getWidth());
        assertEquals(3040, bridge.getWebView().getHeight());
        Bitmap image = capture();
        // The long side, 3040, is scaled to 1152, and the width follows: 1440 times 1152 over 3040
        // is 545.7, which comes out as 546.
        assertEquals(546, image.getWidth());
        assertEquals(1152, image.getHeight());
    }

    @Test(timeout = 60_000)
    public void captureScalesByTheLongSideNeverUpAndRefusesAnEmptyView() throws Exception {
        WebLayer.layOut(bridge.getWebView(), 2304, 1000);
        Bitmap wide = capture();
        // Here the width is the long side: 2304 halves to 1152, and the height of 1000 halves to
        // 500.
        assertEquals(1152, wide.getWidth());
        assertEquals(500, wide.getHeight());

        WebLayer.layOut(bridge.getWebView(), 300, 470);
        Bitmap small = capture();
        // Both sides are under 1152, so the image keeps its 300 by 470 size instead of being
        // enlarged.
        assertEquals(300, small.getWidth());
        assertEquals(470, small.getHeight());

        WebLayer.layOut(bridge.getWebView(), 0, 0);
        // A view with no size is rejected rather than captured.
        JSONObject refused = web.call("MonitorLink", "capturePanel", "{}");
        assertEquals("Экран закрыт", refused.getJSONObject("reject").getString("message"));
    }
}
