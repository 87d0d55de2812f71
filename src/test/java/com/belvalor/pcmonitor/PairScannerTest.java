/*
 * Drives the PairScanner plugin through the Bridge (WebLayer) on Robolectric's camera and
 * permission shadows: each test starts a scan, steers it with permission answers, clicks, QR
 * frames or dock and stop calls, then checks the scan's answer, the cameraClosed event, the
 * overlay view, the full-screen flag and the web view's accessibility. The Bridge runs plugin
 * calls on its own thread, so the helpers poll by stepping the main looper instead of expecting
 * results at once. The fields are set up fresh by start before each test, and cameraUsed tells
 * stopCameraX whether CameraX was brought up and must be shut down.
 */
package com.belvalor.pcmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.camera.core.CameraState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * PairScanner through the Bridge. The camera is Robolectric's camera device (ShadowCameraManager):
 * CameraX opens it, but no frames come from it, so a frame is handed to the scanner's analyzer as
 * CameraX hands one over.
 */
@RunWith(RobolectricTestRunner.class)
public class PairScannerTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebLayer web;
    /**
     * Set only by backCamera, so tests that never touch the camera skip the CameraX shutdown in
     * stopCameraX.
     */
    private boolean cameraUsed;

    @Before
    public void start() throws Exception {
        // Launches MainActivity for each test; web wraps that activity's Bridge, so every plugin
        // call in a test goes to this one activity.
        controller = WebLayer.launch();
        activity = controller.get();
        web = new WebLayer(activity.getBridge());
    }

    @After
    public void stopCameraX() throws Exception {
        // ProcessCameraProvider is shared by the whole process, so it is shut down after each
        // camera test to keep one test's open camera out of the next; it waits up to 10 s.
        if (cameraUsed) ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS);
    }

    /** A back camera with the streams CameraX asks for. */
    private void backCamera() {
        Camera.backCamera(activity);
        cameraUsed = true;
    }

    /** Runs the main looper for millis of its clock. */
    private static void idle(long millis) throws InterruptedException {
        // Steps the looper clock in 20 ms slices, rounding up (30 gives two slices, 40 ms); the 5
        // ms real sleep gives the Bridge and CameraX threads wall time to post their work between
        // slices.
        for (long step = 0; step < millis; step += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    private CameraState.Type cameraState() throws Exception {
        // Reads the first camera CameraX lists; the LiveData value can still be null before
        // CameraX reports a state, and that null is passed through.
        CameraState state = ProcessCameraProvider.getInstance(activity).get(10, TimeUnit.SECONDS)
            .getAvailableCameraInfos().get(0).getCameraState().getValue();
        return state == null ? null : state.getType();
    }

    /** Waits for the camera's state, once the scanner has had time to ask CameraX for it. */
    private void awaitCamera(CameraState.Type type) throws Exception {
        // The first 200 ms lets the scanner ask CameraX for the camera before the state is polled,
        // so an earlier CLOSED is not taken as the answer.
        idle(200);
        // Up to 250 rounds of 40 ms of looper clock (10 s); isDone is checked first so
        // cameraState, which blocks on the provider future, is only called once that future has
        // finished.
        for (int i = 0; i < 250 && (!ProcessCameraProvider.getInstance(activity).isDone() || cameraState() != type); i++) idle(40);
        // Asserted after the loop so a timeout fails with the state actually reached.
        assertEquals(type, cameraState());
    }

    private PairCameraView scanner() {
        return Camera.scanner(activity);
    }

    /** Waits for scan to put its view up (the Bridge runs plugin calls on its own thread). */
    private PairCameraView awaitScanner() throws InterruptedException {
        // Up to 250 rounds of 20 ms of looper clock before the view is taken as missing.
        for (int i = 0; i < 250 && scanner() == null; i++) idle(20);
        assertNotNull("camera view over the web view", scanner());
        return scanner();
    }

    /** The texts that the scanner shows, joined. */
    private String shown() {
        // When no scanner is up, collect gets null, adds nothing and the result is empty.
        StringBuilder texts = new StringBuilder();
        collect(scanner(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Only visible TextViews count, each followed by a newline, in depth-first order; a docked
        // scanner hides its texts, so shown() returns an empty string then.
        if (view instanceof TextView && view.isShown()) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private View find(View view, String description) {
        // A missing content description is compared as an empty string, so only an empty
        // description could match a view without one.
        if (description.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Starts a scan with the camera permission granted before, and waits for the camera to open. */
    private String scanWithCamera(String session) throws Exception {
        backCamera();
        // Granting before scan means the scanner opens the camera without a dialog; the found-code
        // test checks that nothing was requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // send starts the call without waiting and returns a handle that web.await later resolves.
        String scan = web.send("PairScanner", "scan", "{\"session\":\"" + session + "\"}");
        awaitScanner();
        awaitCamera(CameraState.Type.OPEN);
        return scan;
    }

    /** Answers the camera permission request as the user does in the system's dialog. */
    private void answerPermission(boolean grant) {
        // A null return from Packages.answer is treated as no camera request pending, which fails
        // here.
        assertNotNull("permission asked", Packages.answer(activity, java.util.List.of(Manifest.permission.CAMERA), grant));
    }

    private void assertClosed() {
        assertNull(scanner());
        // Both checks confirm the scanner handed the screen back: status bar no longer hidden and
        // the web view visible to accessibility again.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, activity.getBridge().getWebView().getImportantForAccessibility());
    }

    /** Hands the scanner's analyzer a frame with the QR image of link (Camera.frame); returns whether it was closed. */
    private boolean frame(String link, int pixelStride) throws Exception {
        // The analyzer must close each frame it is given; the 100 ms of looper time lets it post
        // its result to the UI.
        boolean closed = Camera.frame(scanner(), link, pixelStride);
        idle(100);
        return closed;
    }

    @Test(timeout = 90_000)
    public void scanAsksForTheCameraAndOpensItWhenGranted() throws Exception {
        // No permission is granted here, so scan must raise the system dialog.
        backCamera();
        String scan = web.send("PairScanner", "scan", "{\"session\":\"s-1\"}");
        awaitScanner();
        // While the full-screen scanner covers it, the web view and its children are hidden from
        // accessibility.
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, activity.getBridge().getWebView().getImportantForAccessibility());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        answerPermission(true);
        awaitCamera(CameraState.Type.OPEN);
        assertTrue(shown(), shown().contains("Наведите камеру"));

        // stop resolves its own call at once, and the pending scan then resolves with cancelled.
        assertTrue(web.call("PairScanner", "stop", "{\"session\":\"s-1\"}").has("resolve"));
        assertTrue(web.await(scan, 5_000).getJSONObject("resolve").getBoolean("cancelled"));
        assertClosed();
        // Checked after the view is gone, since CameraX releases the camera asynchronously.
        awaitCamera(CameraState.Type.CLOSED);
    }

    @Test(timeout = 60_000)
    public void refusedPermissionIsShownAndBackCancelsAndTheNextScanAsksAgain() throws Exception {
        String scan = web.send("PairScanner", "scan", "{\"session\":\"s-2\"}");
        awaitScanner();
        answerPermission(false);
        idle(100);
        assertTrue(shown(), shown().contains("разрешите доступ к камере"));
        // Back dismisses the refusal screen and cancels the scan the same way stop does.
        Screens.pressBack(activity);
        assertTrue(web.await(scan, 5_000).getJSONObject("resolve").getBoolean("cancelled"));
        assertClosed();

        backCamera();
        web.send("PairScanner", "scan", "{\"session\":\"s-3\"}");
        awaitScanner();
        idle(100);
        // The refusal text from the earlier scan is not carried into the new one.
        assertFalse(shown(), shown().contains("разрешите доступ к камере")); // its dialog waits for the answer
        answerPermission(true);
        awaitCamera(CameraState.Type.OPEN);
    }

    @Test(timeout = 60_000)
    public void manualEntryAnswersWithTheRememberChoice() throws Exception {
        // remember is false here and must come back unchanged in the manual answer.
        String scan = web.send("PairScanner", "scan", "{\"session\":\"s-3\",\"remember\":false}");
        // The manual-entry button is found by its content description and answers without any
        // camera use.
        find(awaitScanner(), "Ввести шестизначный код").performClick();
        JSONObject answer = web.await(scan, 5_000).getJSONObject("resolve");
        assertTrue(answer.getBoolean("manual"));
        assertFalse(answer.getBoolean("remember"));
        assertClosed();
    }

    @Test(timeout = 90_000)
    public void foundCodeAnswersTheScanThenDockAndStopSendCameraClosed() throws Exception {
        String scan = scanWithCamera("s-4");
        assertNull("granted before: nothing asked", shadowOf(activity).getLastRequestedPermission());

        // A pixel stride of 1 hands the QR image as a packed plane.
        assertTrue("frame closed", frame(QrFrameTest.LINK, 1));
        JSONObject found = web.await(scan, 5_000).getJSONObject("resolve");
        assertEquals("482913", found.getString("code"));
        assertEquals("9f86d081884c7d659a2feaa0c55ad015", found.getJSONObject("qr").getString("pc"));
        assertEquals("aureolin", found.getJSONObject("qr").getString("server"));
        assertEquals("Office", found.getJSONObject("qr").getString("name"));
        // No remember option was sent, so the answer carries true.
        assertTrue(found.getBoolean("remember"));
        assertTrue(shown(), shown().contains("QR-код распознан"));

        // Page coordinates times web width (320) over viewport (160): 20,30 100x80 -> 40,60 200x160.
        assertEquals(320, activity.getBridge().getWebView().getWidth());
        // Docking after a code is found turns the overlay into a small preview in the given box.
        web.call("PairScanner", "dock", "{\"session\":\"s-4\",\"viewport\":160,\"x\":20,\"y\":30,\"width\":100,\"height\":80}");
        idle(500);
        FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) scanner().getLayoutParams();
        // Rect takes left, top, right, bottom: 40+200 gives 240 and 60+160 gives 220.
        assertEquals(new Rect(40, 60, 240, 220), new Rect(placed.leftMargin, placed.topMargin, placed.leftMargin + placed.width, placed.topMargin + placed.height));
        assertEquals("", shown());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO, activity.getBridge().getWebView().getImportantForAccessibility());

        assertTrue(web.call("PairScanner", "stop", "{\"session\":\"s-4\"}").has("resolve"));
        // Stop after the scan has answered is reported as a cameraClosed event rather than on the
        // finished call; userClosed is false because the web layer closed it.
        JSONObject closed = web.event("cameraClosed", 5_000).getJSONObject("data");
        assertEquals("s-4", closed.getString("session"));
        assertFalse(closed.getBoolean("userClosed"));
        assertClosed();
    }

    @Test(timeout = 90_000)
    public void invalidLinkIsShownAndScanningGoesOn() throws Exception {
        String scan = scanWithCamera("s-5");
        // Renaming the server makes a link the scanner refuses; a pixel stride of 2 feeds a
        // strided plane.
        assertTrue(frame(QrFrameTest.LINK.replace("aureolin", "elsewhere"), 2));
        assertTrue(shown(), shown().contains("Нужен QR-код из окна привязки"));
        // A refused link leaves the scan pending, so a 300 ms wait returns nothing.
        assertNull(web.await(scan, 300));

        assertTrue(frame(QrFrameTest.LINK, 2));
        assertEquals("482913", web.await(scan, 5_000).getJSONObject("resolve").getString("code"));
        // Closed by the user after the code answered the call: the listeners hear it.
        find(scanner(), "Закрыть сканер").performClick();
        JSONObject closed = web.event("cameraClosed", 5_000).getJSONObject("data");
        assertEquals("s-5", closed.getString("session"));
        // userClosed is true here because the close button, not a stop call, ended it.
        assertTrue(closed.getBoolean("userClosed"));
    }

    @Test(timeout = 60_000)
    public void sessionRules() throws Exception {
        // Rejected sessions: empty, containing a space, 61 characters and containing an
        // underscore; none of them puts a view up.
        for (String session : new String[] {"", "two words", "a".repeat(61), "s_6"}) {
            assertTrue(session, web.call("PairScanner", "scan", new JSONObject().put("session", session).toString()).has("reject"));
        }
        assertNull(scanner());
        // 60 characters is accepted, so the length limit includes 60.
        String scan = web.send("PairScanner", "scan", "{\"session\":\"" + "a".repeat(60) + "\"}");
        awaitScanner();
        // Only one scan may be open at a time.
        assertTrue("second scan refused", web.call("PairScanner", "scan", "{\"session\":\"s-7\"}").has("reject"));
        // Dock and stop for another session leave this one open.
        assertTrue(web.call("PairScanner", "stop", "{\"session\":\"s-7\"}").has("resolve"));
        // Neither call names the open session, so both are ignored and the full-screen view stays.
        web.call("PairScanner", "dock", "{\"session\":\"s-7\",\"viewport\":320,\"width\":10,\"height\":10}");
        assertNotNull(scanner());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // Before a code is found, dock leaves the full-screen view in place, with the bars back.
        web.call("PairScanner", "dock", "{\"session\":\"" + "a".repeat(60) + "\",\"viewport\":320,\"width\":10,\"height\":10}");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, scanner().getLayoutParams().width);
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Leaving the app closes it.
        controller.pause().stop();
        // Pausing and stopping the activity resolves the open scan as cancelled and removes the
        // view.
        assertTrue(web.await(scan, 5_000).getJSONObject("resolve").getBoolean("cancelled"));
        assertNull(scanner());
    }
}
