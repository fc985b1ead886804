/*
 * Drives the whole face verification flow under Robolectric with a faked front camera and a local
 * face server. The shadows keep the texture view available and return a test bitmap as the preview
 * frame. They also make capture sessions report on the caller's looper and can stall
 * preview-request building so a pause lands mid-setup. Each test starts the screen through
 * AppActivityBridge.sendEvent with ticket-7, feeds drawn frames while pumping the main looper, and
 * reads the Lua answer from the LuaBridge log. The cases cover success, cancel, denied permission,
 * retry, pausing during a request, a long UTF-8 reply and bad poses that restart capture.
 */
package com.zenterix.face;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norvanex.lua.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import bridge.AppActivityBridge;
import common.BitmapUtils;
import common.Localizer;
import common.ViewIds;
import faceserver.FaceServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FaceVerifyTest.CameraPreview.class, FaceVerifyTest.CameraDevice.class, FaceVerifyTest.PreviewRequest.class})
public class FaceVerifyTest {
    /** The camera's part: the preview always has a texture and shows the current test frame. */
    @Implements(TextureView.class)
    public static class CameraPreview extends ShadowView {
        /**
         * Volatile so that a frame set on the test thread is seen by whichever thread grabs the
         * preview.
         */
        static volatile Bitmap frame;

        @Implementation
        protected boolean isAvailable() {
            return true;
        }

        @Implementation
        protected SurfaceTexture getSurfaceTexture() {
            return new SurfaceTexture(0);
        }

        @Implementation
        protected Bitmap getBitmap() {
            return frame;
        }
    }

    /** As on a device, a session created with no handler reports on the calling thread's looper. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class CameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }

        @Implementation
        @Override
        protected void close() {
            // Counting down here releases a build() waiting in PreviewRequest, so closing the
            // camera unblocks a stalled session setup.
            if (PreviewRequest.building != null) PreviewRequest.building.countDown();
            super.close();
        }
    }

    /** With the latch set, building the preview request counts it down and waits until the camera's close does too. */
    @Implements(CaptureRequest.Builder.class)
    public static class PreviewRequest {
        static volatile CountDownLatch building;
        @RealObject CaptureRequest.Builder real;

        @Implementation
        protected CaptureRequest build() throws InterruptedException {
            if (building != null) {
                building.countDown();
                // Waits at most five seconds and then builds anyway, so a close that never comes
                // cannot hang the test.
                building.await(5, TimeUnit.SECONDS);
            }
            // Calls the real builder, so the request itself is left unchanged.
            return Shadow.directlyOn(real, CaptureRequest.Builder.class, "build");
        }
    }

    private FaceServer server;
    private ActivityController<FaceRecognitionActivity> face;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers one front-facing camera with id 1 that offers only a 640x480 output, so the
        // screen has a single size to pick.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics characteristics = Shadow.extract(front);
        characteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        characteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", front);
        // Port 0 lets the server take a free port, which the screen then reaches through
        // serverUrl.
        server = new FaceServer(0);
        common.Config.serverUrl = "http://localhost:" + server.getPort();
        // The starting frame is plain white, with no face in it.
        CameraPreview.frame = frame(0, 0, 0);
        // The app activity must be running before startFaceAuth, which launches the next activity
        // that AppActivity started.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void tearDown() {
        // face stays null when no screen was started, and the server is stopped in either case.
        if (face != null) face.pause().stop().destroy();
        server.stop();
    }

    /** White with a grey face of the given width centred at x, and a black mouth of the given height. */
    private static Bitmap frame(int faceWidth, int centreX, int mouthHeight) {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // A width of 0 means no face at all, just a white frame.
        if (faceWidth == 0) return bitmap;
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        int left = centreX - faceWidth / 2;
        // The face box spans y 75 to 225, the same as the samples in the rule tests.
        canvas.drawRect(left, 75, left + faceWidth, 225, paint);
        paint.setColor(Color.BLACK);
        // The mouth is 40 px wide, starts at y 180 and is 3 plus mouthHeight pixels tall.
        canvas.drawRect(centreX - 20, 180, centreX + 20, 183 + mouthHeight, paint);
        return bitmap;
    }

    private void startFaceAuth(boolean grantCamera) {
        Application app = RuntimeEnvironment.getApplication();
        // Without this grant, the screen has to ask for the camera permission.
        if (grantCamera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AppActivityBridge.sendEvent("ticket-7", 5);
        face = Robolectric.buildActivity(FaceRecognitionActivity.class,
                shadowOf(AppActivity.instance).getNextStartedActivity()).setup();
    }

    private void feed(Bitmap frame, BooleanSupplier until) throws InterruptedException {
        CameraPreview.frame = frame;
        // Polls up to 1000 times at 10 ms, running due main-looper work each time, and fails if
        // the condition still does not hold at the end.
        for (int i = 0; i < 1000 && !until.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(until.getAsBoolean());
    }

    private String tip() {
        FrameLayout content = face.get().findViewById(ViewIds.CONTENT);
        // In the content's first linear layout, child 0 is the close button and child 1 is the tip
        // text.
        return ((TextView) ((LinearLayout) content.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    private String luaAnswer() {
        // The answer for Lua handle 5 is logged under LuaBridge as a message starting with "call 5
        // ". The text after that prefix in the first such message is returned, or null if there is
        // none.
        return ShadowLog.getLogsForTag("LuaBridge").stream().filter(log -> log.msg.startsWith("call 5 "))
                .map(log -> log.msg.substring(7)).findFirst().orElse(null);
    }

    private void captureBothFaces() throws InterruptedException {
        // First empty frames until the tip asks the user to face the camera. Then a well-placed
        // face with a closed mouth until live detection starts. Then a 50 px open mouth until
        // detection ends.
        feed(frame(0, 0, 0), () -> tip().equals("请正对摄像头"));
        feed(frame(120, 150, 0), () -> face.get().state == FaceRecognitionActivity.FaceState.LIVE_DETECTION);
        feed(frame(120, 150, 50), () -> face.get().state != FaceRecognitionActivity.FaceState.LIVE_DETECTION);
    }

    private void assertVerifiedWithBothFaces() throws Exception {
        feed(CameraPreview.frame, () -> luaAnswer() != null);
        ByteArrayOutputStream faces = new ByteArrayOutputStream();
        // The expected request body is the two JPEGs back to back, min face first and max face
        // second. The fake server's reply names both byte counts.
        int first = BitmapUtils.writeImage(face.get().minFace.image, faces);
        int second = BitmapUtils.writeImage(face.get().maxFace.image, faces);
        assertArrayEquals(faces.toByteArray(), server.getLastBody());
        assertEquals("{\"code\" : " + FaceResult.SUCCESS + ", \"result\": \"verified ticket-7: images of "
                + first + " and " + second + " bytes\"}", luaAnswer());
    }

    private void assertLuaGetsCode(int code) throws InterruptedException {
        feed(CameraPreview.frame, () -> luaAnswer() != null);
        // A failure code reaches Lua with an empty result string.
        assertEquals("{\"code\" : " + code + ", \"result\": \"\"}", luaAnswer());
    }

    @Test
    public void verifiesALiveFaceWithTheServer() throws Exception {
        startFaceAuth(true);
        captureBothFaces();
        assertVerifiedWithBothFaces();
    }

    @Test
    public void closeButtonCancels() throws Exception {
        startFaceAuth(true);
        FrameLayout content = face.get().findViewById(ViewIds.CONTENT);
        ((LinearLayout) content.getChildAt(0)).getChildAt(0).performClick();
        assertLuaGetsCode(FaceResult.CANCELLED);
        assertTrue(face.get().isFinishing());
    }

    @Test
    public void closeButtonCancelsWithNoFrontCamera() throws Exception {
        // With the only camera removed, the close button must still cancel.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).removeCamera("1");
        closeButtonCancels();
    }

    @Test
    public void leavingDuringTheRequestDoesNotWaitAndResendsOnReturn() throws Exception {
        // The server takes the request and never answers; it is gone for the HTTP client's own retry.
        Socket held;
        // The listening socket is closed as soon as it has accepted one connection.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            common.Config.serverUrl = "http://localhost:" + silent.getLocalPort();
            startFaceAuth(true);
            captureBothFaces();
            held = silent.accept();
        }
        try (held) {
            // Its first byte shows the client holds the connection that a pause has to cut off.
            held.getInputStream().read();
            long start = System.nanoTime();
            // 5_000_000_000 ns is five seconds. Pause must return within that time even though the
            // request is still open.
            face.pause();
            assertTrue("pausing waited for the request", System.nanoTime() - start < 5_000_000_000L);
        }
        // Points back at the working server before resuming, so the resent request can succeed
        // with the same faces.
        common.Config.serverUrl = "http://localhost:" + server.getPort();
        face.resume();
        assertVerifiedWithBothFaces();
    }

    @Test
    public void leavingAsTheCameraSessionStartsDoesNotCrash() throws Exception {
        // Uncaught exceptions from any thread are collected here instead of reaching the old
        // handler, which is restored in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // A count of 2 lets build() count down to 1 and wait, and the camera's close then counts
        // down to 0 and lets the build finish.
        PreviewRequest.building = new CountDownLatch(2);
        try {
            startFaceAuth(true);
            // A count of 1 means build() is now blocked, so the pause arrives in the middle of
            // session setup.
            feed(CameraPreview.frame, () -> PreviewRequest.building.getCount() == 1);
            face.pause();
        } finally {
            PreviewRequest.building = null;
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // No thread may have thrown an uncaught exception.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void aLongUtf8ReplyReachesLuaWhole() throws Exception {
        // 800 characters of three UTF-8 bytes each make a 2400-byte reply, which checks that a
        // long multi-byte body is decoded intact.
        String reply = "通过".repeat(400);
        HttpServer utf8 = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        utf8.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count, not the character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        utf8.start();
        try {
            common.Config.serverUrl = "http://localhost:" + utf8.getAddress().getPort();
            startFaceAuth(true);
            captureBothFaces();
            feed(CameraPreview.frame, () -> luaAnswer() != null);
            // The raw reply becomes the result string unchanged.
            assertEquals("{\"code\" : " + FaceResult.SUCCESS + ", \"result\": \"" + reply + "\"}", luaAnswer());
        } finally {
            utf8.stop(0);
        }
    }

    @Test
    public void backCancels() throws Exception {
        startFaceAuth(true);
        face.get().onBackPressed();
        assertLuaGetsCode(FaceResult.CANCELLED);
    }

    @Test
    public void cameraDeniedForGoodRejects() throws Exception {
        startFaceAuth(false);
        // Without the grant, the screen asks for the camera first. Denying it shows a dialog whose
        // positive button ends the flow with PERMISSION_REJECTED.
        assertEquals(Manifest.permission.CAMERA, shadowOf(face.get()).getLastRequestedPermission().requestedPermissions[0]);
        face.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("无法启动相机", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertLuaGetsCode(FaceResult.PERMISSION_REJECTED);
    }

    @Test
    public void retryResendsTheSameFacesWhenTheServerIsBack() throws Exception {
        int port = server.getPort();
        // With the server down, the first request fails. That should bring up the retry dialog and
        // send nothing to Lua yet.
        server.stop();
        startFaceAuth(true);
        captureBothFaces();
        feed(CameraPreview.frame, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请求失败,是否重试", shadowOf(dialog).getMessage());
        assertNull(luaAnswer());

        // A new server on the same port, so the unchanged serverUrl works for the retry.
        server = new FaceServer(port);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertVerifiedWithBothFaces();
    }

    @Test
    public void badPosesPromptAndRestartTheCapture() throws Exception {
        // Gives the live-detection prompt the distinct text "Open your mouth" so the wait below
        // can see it was shown. The finally block maps the prompt back to itself.
        AppActivityBridge.postTextPair("请张张嘴", "Open your mouth");
        try {
            startFaceAuth(true);
            // In drawn pixels, width 60 is under the 90 px minimum and 270 is over the 240 px
            // maximum. Centre x 210 is 60 px from the centre, beyond the 45 px limit.
            Object[][] poses = {{frame(60, 150, 0), "请靠近一点"}, {frame(270, 150, 0), "请离远一点"},
                    {frame(120, 210, 0), "请正对摄像头"}};
            for (Object[] pose : poses) {
                // Each round first re-enters live detection with a good face. The bad pose must
                // then show its tip, fall back to FIND_FACE and drop the captured minFace.
                feed(frame(120, 150, 0), () -> face.get().state == FaceRecognitionActivity.FaceState.LIVE_DETECTION
                        && tip().equals("Open your mouth"));
                feed((Bitmap) pose[0], () -> tip().equals(pose[1]));
                assertEquals(FaceRecognitionActivity.FaceState.FIND_FACE, face.get().state);
                assertNull(face.get().minFace);
            }
        } finally {
            Localizer.set("请张张嘴", "请张张嘴");
        }
    }
}
