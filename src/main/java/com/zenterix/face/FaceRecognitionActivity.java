/*
 * Runs a face liveness check on the camera preview, then posts two captured faces to a server and
 * returns the reply through a static result listener. The preview frames flow from a camera opened
 * on a "capture" HandlerThread into a TextureView. A self-reposting runnable on an "inference"
 * HandlerThread copies each frame, detects faces natively, and moves a small state machine from
 * FIND_FACE to LIVE_DETECTION to SERVER_VERIFICATION, parking in FREE while a dialog waits. The
 * lifecycle callbacks must pair startPreview in onResume with stopAll in onPause, onStop and
 * onDestroy. The UI thread, the camera callbacks and the inference loop all share state, minFace,
 * maxFace, samples and the camera fields.
 */
package com.zenterix.face;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import android.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import base.BaseActivity;
import common.BitmapUtils;
import common.Config;
import common.FaceDetection;
import common.LayoutIds;
import common.Localizer;
import common.ViewIds;
import widget.ActionButton;
import widget.AutoFitTextureView;
import widget.FaceOverlayView;

public class FaceRecognitionActivity extends BaseActivity {

    private static final String TAG = FaceRecognitionActivity.class.getName();

    /**
     * Stages of one check; FREE makes the inference loop idle until a dialog button or
     * finishWithResult moves it on, so a finished request is not repeated.
     */
    public enum FaceState { FIND_FACE, LIVE_DETECTION, SERVER_VERIFICATION, FREE }

    /**
     * Chooses which LENS_FACING openCamera searches for; true selects the front lens.
     */
    private boolean frontCamera = true;

    private TextView tipView;
    private AutoFitTextureView previewView;
    private TextView scoreView;
    private ImageView resultImage;
    private View loadingView;
    /**
     * Held in a field so onDestroy can remove the exact instance that initViews registered.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private String lastMessage;
    private Size previewSize;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;

    private HandlerThread captureThread;
    private Handler captureHandler;
    private HandlerThread inferenceThread;
    private Handler inferenceHandler;
    /**
     * Written on the inference thread and read by stopInferenceThread on the UI thread, so a
     * pending request can be disconnected from outside the loop.
     */
    private volatile HttpURLConnection request;

    /**
     * Changed by the inference loop and by dialog buttons on the UI thread; processFrame reads it
     * at the start of each frame to pick its branch.
     */
    public FaceState state;
    /**
     * Recent per-frame samples that FaceChecker inspects for pose, readiness and blinking;
     * resetState replaces the list and trimFrames replaces it after each accepted frame.
     */
    public List<FaceSample> samples;
    /**
     * minFace and maxFace hold clones of the lowest and highest scoring live samples of the
     * current attempt; their images are the two faces sent to the server.
     */
    public FaceSample minFace;
    public FaceSample maxFace;

    /**
     * Set while a camera open is in flight or done, so the surface listener and an onResume that
     * are both ready do not open the camera twice; every failure path and closeCamera clear it.
     */
    private boolean cameraOpening = false;
    /**
     * Held for the whole of each frame's processing, so stopInferenceThread cannot flip detecting
     * in the middle of a frame.
     */
    private final Object lock = new Object();
    private boolean detecting = false;
    /**
     * Cleared once loading the model fails, which stops any further processing attempts in this
     * activity.
     */
    private boolean modelLoaded = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the user holds still in front of the camera.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initViews();
        resetState();

        // Only asks; the camera is opened by startPreview in onResume whether or not permission is
        // granted yet, and a failed open just logs.
        if (!hasCameraPermission()) {
            requestCameraPermission();
        }
    }

    @Override
    public void onResume() {
        // Threads are created here and torn down by stopAll in onPause, so each resume starts
        // fresh threads and a fresh camera open.
        startPreview();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The inference thread is joined inside stopAll before the native side is released, so no
        // frame is still using it.
        stopAll();
        previewView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        DlibNative.release();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // onPause, onStop and onDestroy each call stopAll; repeated calls do no harm because every
        // step checks for null first.
        stopAll();
        super.onStop();
    }

    @Override
    public void onPause() {
        stopAll();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Super is not called, so back only leaves through cancelVerification and is ignored while
        // a verification is under way.
        cancelVerification();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches requestCameraPermission; nothing happens for other codes or when
        // permission was granted.
        if (requestCode == 1 && !hasCameraPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlertDialog.Builder builder;
            // When no rationale is to be shown, asking again would not bring up the system dialog,
            // so the only choice offered ends the activity with PERMISSION_REJECTED.
            if (!this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(Localizer.localize("无法启动相机"));
                builder.setMessage(Localizer.localize("请查看当前应用是否有访问相机的权限,或返回重试"));
                builder.setPositiveButton(Localizer.localize("我知道了"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(FaceResult.PERMISSION_REJECTED, "");
                    }
                });
            }
            else if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Here the user can be asked again, so the dialog offers a new request or ends
                // with PERMISSION_CANCELLED.
                builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setTitle(Localizer.localize("提示"));
                builder.setMessage(Localizer.localize("请开启相机权限"));
                builder.setPositiveButton(Localizer.localize("去开启"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestCameraPermission();
                    }
                });
                builder.setNegativeButton(Localizer.localize("取消"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(FaceResult.PERMISSION_CANCELLED,"");
                    }
                });
            }
            else {
                // Leaves without showing a dialog; builder stays unset on this path.
                return;
            }
            builder.show();
        }
    }

    private void initViews() {
        setContentView(LayoutIds.MAIN);

        FrameLayout content = findViewById(ViewIds.CONTENT);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;

        // The preview box is a square 70 percent of the screen width; on a 1080 px wide screen it
        // is 756 by 756 px, which openCamera then passes to chooseOptimalSize.
        Config.previewWidth = (int)(screenWidth * 0.7f);
        Config.previewHeight = Config.previewWidth;

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(linearLayout);

        {
            // The button cancels through the same checks as back, so it does nothing during server
            // verification.
            ActionButton button = new ActionButton(this, dp(60),dp(60));
            button.setOnButtonClickListener(new ActionButton.OnButtonClickListener() {
                @Override
                public void onButtonClick() {
                    cancelVerification();
                }
            });
            linearLayout.addView(button);
        }

        tipView = new TextView(this);
        tipView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        tipView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tipView.setPadding(0,0,0,dp(20));
        tipView.setTextSize(dp(8));
        tipView.setTextColor(Color.BLACK);
        tipView.setText("");
        linearLayout.addView(tipView);

        {
            // Both child layouts below go into this FrameLayout and overlap, which places the
            // overlay and result image on top of the preview.
            FrameLayout frameLayout = new FrameLayout(this);
            frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.addView(frameLayout);
            {
                LinearLayout rootLayout = new LinearLayout(this);
                rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                rootLayout.setGravity(Gravity.CENTER);
                frameLayout.addView(rootLayout);
                // textureView
                previewView = new AutoFitTextureView(this);
                previewView.setId(View.generateViewId());
                previewView.setLayoutParams(new LinearLayout.LayoutParams(Config.previewWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
                rootLayout.addView(previewView);
            }

            {
                LinearLayout rootLayout = new LinearLayout(this);
                rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                rootLayout.setGravity(Gravity.CENTER);
                frameLayout.addView(rootLayout);

                FrameLayout textureContainer = new FrameLayout(this);
                // Before the first layout pass the preview reports a width and height of 0, so the
                // container starts empty and the global layout listener sizes it once the preview
                // is measured.
                textureContainer.setLayoutParams(new LinearLayout.LayoutParams(previewView.getWidth(), previewView.getHeight()));

                layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Setting LayoutParams requests another layout pass, so they are set only
                        // when the preview size differs; otherwise every pass would start the next.
                        if (textureContainer.getLayoutParams().width == previewView.getWidth() &&
                                textureContainer.getLayoutParams().height == previewView.getHeight()) return;
                        // Update the LayoutParams of the container view
                        textureContainer.getLayoutParams().width = previewView.getWidth();
                        textureContainer.getLayoutParams().height = previewView.getHeight();
                        textureContainer.setLayoutParams(textureContainer.getLayoutParams());
                    }
                };
                // Add the listener to the previewView
                previewView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

                // The container holds the overlay and, when scores are shown, the result image, so
                // both cover exactly the preview's area.
                rootLayout.addView(textureContainer);
                // maskView
                FaceOverlayView overlayView = new FaceOverlayView(this);
                overlayView.setId(View.generateViewId());
                overlayView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                textureContainer.addView(overlayView);

                // resultImage
                if (Config.showScore) {
                    // resultImage exists only when showScore is set, and processFrame touches it
                    // only under the same flag.
                    resultImage = new ImageView(this);
                    resultImage.setId(View.generateViewId());
                    resultImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
                    textureContainer.addView(resultImage);
                }
            }
        }

        scoreView = new TextView(this);
        scoreView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        scoreView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        scoreView.setTextSize(dp(8));
        scoreView.setTextColor(Color.BLACK);
        scoreView.setText("");
        linearLayout.addView(scoreView);

        // Colors the whole window, not only the content frame.
        getWindow().getDecorView().setBackgroundColor(Config.backgroundColor);
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels with the display metrics; at a density of
        // 3, dp(60) gives 180.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, this.getResources().getDisplayMetrics());
    }
    private void cancelVerification() {
        // Cancelling is refused while the server request runs and while the loading overlay is on
        // screen, which showLoading adds as soon as verification starts.
        if (state != FaceState.SERVER_VERIFICATION && loadingView == null) {
            finishWithResult(FaceResult.CANCELLED, "");
        }
    }

    private void resetState() {
        // Returns to the first stage and drops all collected samples and both tracked faces.
        state = FaceState.FIND_FACE;
        samples = new ArrayList<>();
        minFace = null;
        maxFace = null;
    }

    private void startPreview() {
        // Both threads must exist before openCamera, which posts to captureHandler, and before the
        // first inference pass.
        startCaptureThread();
        startInferenceThread();
        if (previewView.isAvailable()) {
            openCamera();
        } else {
            // When the surface is not ready yet the camera is opened from the availability
            // callback; the cameraOpening flag stops a second open.
            previewView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    openCamera();
                }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return true;
                }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    private void stopAll() {
        // The camera is closed first so the inference loop sees cameraDevice null and skips work,
        // then both threads are stopped and joined.
        closeCamera();
        releaseCaptureThread();
        stopInferenceThread();
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        // Returns at once while an earlier open is still running or the camera is already open.
        if (cameraOpening) return;
        cameraOpening = true;

        CameraManager manager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
        String cameraId = null;
        try {
            // Takes the first camera whose lens faces the chosen way; cameras without a
            // LENS_FACING value are skipped.
            for (String camId : manager.getCameraIdList()) {
                CameraCharacteristics chars = manager.getCameraCharacteristics(camId);
                Integer facing = chars.get(CameraCharacteristics.LENS_FACING);
                if (frontCamera ? (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) :
                        (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    cameraId = camId;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            cameraOpening = false;
            Log.e(TAG, "启动图片捕获异常 ", e);
            return;
        }
        // With no camera of the wanted facing there is nothing to open; the screen stays up and
        // the close button still cancels, as after the other camera failures below.
        if (cameraId == null) {
            cameraOpening = false;
            Log.e(TAG, "no camera with the wanted facing");
            return;
        }

        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // Picks an output size for a SurfaceTexture near the square preview box; the same size
            // is later used for the texture buffer and the ImageReader.
            previewSize = BitmapUtils.chooseOptimalSize(
                    map.getOutputSizes(SurfaceTexture.class),
                    Config.previewWidth,
                    Config.previewHeight
            );
            Log.d("mPreviewSize", String.valueOf(previewSize));
            // Camera output sizes are given with the sensor's orientation, so in portrait the
            // width and height are swapped; a 1280x720 size becomes a 720:1280 ratio.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                previewView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
            }
            else {
                previewView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
            }

            final String finalCameraId = cameraId;
            // Posting through the view runs the rest on the UI thread after pending layout work,
            // where captureHandler can be checked against a stopAll that happened in between.
            previewView.post(new Runnable() {
                @Override
                public void run() {
                    // stopAll has already released the capture thread, so the open is abandoned
                    // and the flag is cleared for the next resume.
                    if (captureHandler == null) {
                        cameraOpening = false;
                        return;
                    }

                    captureHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The open runs on the capture thread and its callbacks are
                                // delivered on captureHandler, so createCaptureSession also runs
                                // on that thread.
                                manager.openCamera(finalCameraId, new CameraDevice.StateCallback() {
                                    @Override
                                    public void onOpened(@NonNull CameraDevice camera) {
                                        // Setting cameraDevice also lets the inference loop start
                                        // processing frames.
                                        cameraDevice = camera;
                                        createCaptureSession();
                                    }
                                    @Override
                                    public void onDisconnected(@NonNull CameraDevice camera) {
                                        // A disconnected or failed device is closed and forgotten,
                                        // and the flag is cleared so a later startPreview can open
                                        // it again.
                                        camera.close();
                                        cameraDevice = null;
                                        cameraOpening = false;
                                    }
                                    @Override
                                    public void onError(@NonNull CameraDevice camera, int error) {
                                        Log.e(TAG, "打开相机错误 =  " + error);
                                        camera.close();
                                        cameraDevice = null;
                                        cameraOpening = false;
                                    }
                                }, captureHandler);
                            } catch (CameraAccessException | SecurityException e) {
                                cameraOpening = false;
                                Log.e(TAG, "启动图片捕获异常 ", e);
                            }
                        }
                    });
                }
            });
        } catch (CameraAccessException | SecurityException e) {
            cameraOpening = false;
            Log.e(TAG, "启动图片捕获异常 ", e);
        }
    }

    private void createCaptureSession() {
        try {
            // The texture buffer is set to previewSize so the preview frames match the size chosen
            // in openCamera.
            SurfaceTexture texture = previewView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);

            // Only the preview surface is a target of the repeating request built from this
            // builder.
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);

            // JPEG ImageReader at the preview size, holding at most 10 images; its surface is part
            // of the session's outputs.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.JPEG, 10);
            // With a null handler the session callbacks use the calling thread's looper, which
            // here is the capture thread that delivered onOpened.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Log.e(TAG, "onConfigureFailed ");
                }

                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The device may have been closed by stopAll while configuration was pending;
                    // the session is then not kept. If stopAll closes it during the lines below,
                    // the local session refuses the request with IllegalStateException.
                    if (cameraDevice == null) return;

                    captureSession = session;
                    try {
                        // Continuous autofocus and auto exposure with automatic flash are added
                        // only once the session exists, before the request is built.
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        CaptureRequest previewRequest = builder.build();
                        // The repeating request streams the preview into the TextureView until the
                        // session is closed; the callbacks only log.
                        session.setRepeatingRequest(previewRequest, new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
                                super.onCaptureFailed(session, request, failure);
                                Log.d(TAG, "onCaptureFailed = " + failure.getReason());
                            }
                            @Override
                            public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
                                super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
                                Log.d(TAG, "onCaptureSequenceCompleted");
                            }

                            @Override
                            public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
                                super.onCaptureProgressed(session, request, partialResult);
                            }
                        }, captureHandler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        Log.e(TAG, "onConfigured exception ", e);
                    }
                }
            }, null);
        } catch (CameraAccessException e) {
            Log.e(TAG, "创建捕获图片session异常 ", e);
        }
    }

    private void closeCamera() {
        // Session, then device, then reader are closed and set to null, so calling this again
        // finds nothing left to close.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        // Cleared last so the next openCamera is not blocked by an earlier attempt.
        cameraOpening = false;
    }

    private void startCaptureThread() {
        // A new thread per start; releaseCaptureThread ends it on stop.
        captureThread = new HandlerThread("capture");
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());
    }

    private void releaseCaptureThread() {
        try {
            if (captureThread != null) {
                // quitSafely lets messages already due run before the looper ends, and join waits
                // until the thread has finished.
                captureThread.quitSafely();
                captureThread.join();
            }
            captureThread = null;
            captureHandler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startInferenceThread() {
        inferenceThread = new HandlerThread("inference");
        inferenceThread.start();
        inferenceHandler = new Handler(inferenceThread.getLooper());

        synchronized (lock) {
            // Set under the lock the runnable holds, so the flag changes only between frames.
            detecting = true;
        }

        // Starts the loop; the runnable reposts itself after each pass.
        inferenceHandler.post(inferenceRunnable);
    }

    /**
     * Joining here waits for the frame in progress; a server request in progress is disconnected
     * first, so the join does not wait out its timeouts.
     */
    private void stopInferenceThread() {
        try {
            // Copied to a local so the field cannot change between the null check and the
            // disconnect.
            HttpURLConnection request = this.request;
            if (request != null) request.disconnect();
            if (inferenceThread != null) {
                inferenceThread.quitSafely();
                inferenceThread.join();
            }
            // Clearing these makes the runnable's repost check fail if it still runs.
            inferenceThread = null;
            inferenceHandler = null;

            synchronized (lock) {
                // Taken after the join, once no frame can still be holding the lock.
                detecting = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable inferenceRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                // Frames are processed only while detecting is set, the camera is open and the
                // model has not failed; otherwise the pass does nothing and the loop keeps
                // polling.
                if (detecting && getApplicationContext() != null && cameraDevice != null && modelLoaded) {
                    // Called before each frame; a false result finishes the activity with FAILED
                    // and returns without reposting, which ends the loop.
                    if (!DlibNative.loadModel(FaceRecognitionActivity.this)) {
                        modelLoaded = false;
                        Log.e(TAG, "模型加载失败");
                        finishWithResult(FaceResult.FAILED, "");
                        return;
                    }
                    FaceRecognitionActivity.this.processFrame();
                }
            }

            // Reposts only while both threads and handlers are set; stopAll clears them, which
            // ends the loop.
            if (inferenceThread != null && inferenceHandler != null && captureHandler != null && captureThread != null) {
                inferenceHandler.post(inferenceRunnable);
            }
        }
    };

    private void processFrame() {
        // Copies the current preview contents from the TextureView before the state is checked.
        Bitmap bitmap = previewView.getBitmap();

        try {
            if (this.state == FaceState.FREE) {
                // Idles with a short sleep so the loop does not spin at full speed while a dialog
                // waits.
                Thread.sleep(2);
                return;
            }
            if (this.state == FaceState.SERVER_VERIFICATION) {
                try {
                    // The overlay stays up during the request, which also keeps cancelVerification
                    // from finishing.
                    this.showLoading();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // Both face images go into one body, the minimum-score face first; the int
                    // returned for the first image goes into the URL.
                    int firstImageSize = BitmapUtils.writeImage(minFace.image, baos);
                    BitmapUtils.writeImage(maxFace.image, baos);
                    byte[] faces = baos.toByteArray();

                    // The URL is serverUrl, projectId and that first value joined with slashes.
                    URL url = new URL(Config.serverUrl + "/" + Config.projectId + "/" + firstImageSize);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Published so stopInferenceThread can disconnect it while the thread is
                    // blocked in a read.
                    request = connection;
                    // Connecting may take up to 2 seconds and each read up to 10 seconds before an
                    // exception sends control to the catch block.
                    connection.setConnectTimeout(2 * 1000);
                    connection.setReadTimeout(10 * 1000);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "image/jpeg");
                    connection.setRequestProperty("Content-Length", String.valueOf(faces.length));
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(faces);
                    outputStream.close();
                    // Only status 200 counts as success; any other code leads to the retry dialog
                    // below.
                    if(connection.getResponseCode()==HttpURLConnection.HTTP_OK) {
                        InputStream is =connection.getInputStream();
                        byte[] buffer = new byte[1024];
                        int length = -1;
                        ByteArrayOutputStream response = new ByteArrayOutputStream();
                        while((length =is.read(buffer)) != -1) {
                            // The bytes are decoded once all are in, so a multi-byte UTF-8
                            // character split across two 1024 byte reads stays whole.
                            response.write(buffer, 0, length);
                        }
                        is.close();
                        // The full body is decoded as UTF-8 and passed unchanged to the listener
                        // with SUCCESS.
                        String resultString = response.toString("UTF-8");
                        Log.d(TAG, "请求成功:" + resultString);
                        hideLoading();

                        finishWithResult(FaceResult.SUCCESS, resultString);
                    } else {
                        Log.d(TAG, "请求失败");
                        hideLoading();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FaceRecognitionActivity.this.hideLoading();

                                AlertDialog.Builder builder = new AlertDialog.Builder(FaceRecognitionActivity.this);
                                builder.setCancelable(false);
                                builder.setTitle(Localizer.localize("提示"));
                                builder.setMessage(Localizer.localize("识别失败,是否重试"));

                                builder.setPositiveButton(Localizer.localize("重试"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry after a non-200 reply restarts detection from
                                        // FIND_FACE instead of resending the same pair.
                                        FaceRecognitionActivity.this.state = FaceState.FIND_FACE;
                                    }
                                });
                                builder.setNegativeButton(Localizer.localize("取消"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishWithResult(FaceResult.CANCELLED, "");
                                    }
                                });
                                builder.show();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.d(TAG, "请求出错");
                    e.printStackTrace();
                    // stopAll closed the camera and cut the request off: SERVER_VERIFICATION stays,
                    // so the same two faces are sent again once the screen resumes.
                    if (cameraDevice == null) return;
                    this.state = FaceState.FREE;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FaceRecognitionActivity.this.hideLoading();

                            AlertDialog.Builder builder = new AlertDialog.Builder(FaceRecognitionActivity.this);
                            builder.setCancelable(false);
                            builder.setTitle(Localizer.localize("提示"));
                            builder.setMessage(Localizer.localize("请求失败,是否重试"));

                            builder.setPositiveButton(Localizer.localize("重试"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry after an exception resends the same minFace and
                                    // maxFace images on the next loop pass.
                                    FaceRecognitionActivity.this.state = FaceState.SERVER_VERIFICATION;
                                }
                            });
                            builder.setNegativeButton(Localizer.localize("取消"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishWithResult(FaceResult.CANCELLED, "");
                                }
                            });
                            builder.show();
                        }
                    });
                } finally {
                    // Runs on every path, including the early return for a closed camera.
                    if (request != null) request.disconnect();
                }

                // Whatever the outcome, bar a request cut off by stopAll, the loop waits in FREE
                // until a dialog button or finishWithResult changes things, so the request is never
                // sent twice on its own.
                this.state = FaceState.FREE;
                return;
            }
            // 推理线程
            long startTs = System.currentTimeMillis();
            // Frames are scaled with 300 as the size limit before detection.
            int maxEdge = 300;
            Bitmap frame = BitmapUtils.scaleBitmap(bitmap, maxEdge);
            // 推理
            FaceDetection[] detections = DlibNative.detect(frame);
            // fps-30 sleep 33ms
            long elapsed = System.currentTimeMillis() - startTs;
            // Pads each pass to at least 33 ms, about 30 frames a second; a pass that took 20 ms
            // sleeps 13 ms more.
            if (elapsed < 33) Thread.sleep(33 - elapsed);

            float score = 0;
            // detect
            if (detections != null && detections.length > 0) {
                // Starts from the first detection and switches to any wider one that has 29
                // landmarks; with widths 80 and 120 and full landmarks the 120 face is used.
                FaceDetection detection = detections[0];
                for (FaceDetection item : detections) {
                    if (item.landmarks != null &&
                            item.landmarks.length == 29 &&
                            item.bounds.width() > detection.bounds.width()) {
                        detection = item;
                    }
                }

                // The shorter edge of the scaled frame is passed to FaceSample as both size
                // arguments.
                int minEdge = Math.min(frame.getWidth(), frame.getHeight());
                FaceSample current = new FaceSample(frame, detection, minEdge, minEdge);
                samples.add(current);
                score = current.score;

                // The pose is judged on the whole sample history, with the new sample already
                // added.
                FaceSample.Status status = FaceChecker.checkPose(samples);
                if (status == FaceSample.Status.OK) {
                    if (state == FaceState.FIND_FACE) {
                        this.showMessage(Localizer.localize("请正对摄像头"));
                        // check state
                        if (FaceChecker.isReady(samples) && current.isLive()) {
                            // Both tracked faces start from the same clone, so later frames can
                            // only widen the score range.
                            this.minFace = current.clone();
                            this.maxFace = current.clone();
                            state = FaceState.LIVE_DETECTION;
                        }
                        // clear
                        else {
                            this.minFace = null;
                            this.maxFace = null;
                        }
                    }
                    else if (state == FaceState.LIVE_DETECTION) {
                        // From here the per-sample status of this frame decides the prompt and, at
                        // the end, whether the attempt is kept.
                        status = current.status;
                        if (current.isLive()) {
                            if (this.minFace == null) this.minFace = current.clone();
                            if (this.maxFace == null) this.maxFace = current.clone();
                            if (this.minFace.score > current.score) this.minFace = current.clone();
                            if (this.maxFace.score < current.score) this.maxFace = current.clone();
                            // When the two tracked faces' widths differ by more than
                            // MAX_WIDTH_SPREAD, tracking restarts from this frame and the history
                            // is cleared.
                            if (Math.abs(minFace.detection.bounds.width() - maxFace.detection.bounds.width()) > FaceChecker.MAX_WIDTH_SPREAD) {
                                minFace = current.clone();
                                maxFace = current.clone();
                                samples.clear();
                            }
                            this.showMessage(Localizer.localize("请张张嘴"));
                            // Needs a low score at or under CLOSED_MOUTH_SCORE and a high score
                            // above OPEN_MOUTH_SCORE within the same attempt.
                            if (minFace.score <= FaceChecker.CLOSED_MOUTH_SCORE && maxFace.score > FaceChecker.OPEN_MOUTH_SCORE) {
                                if(FaceChecker.hasBlinked(samples, minFace, maxFace)) {
                                    // showLoading is called here at once, so the cancel button is
                                    // refused from this frame on.
                                    this.state = FaceState.SERVER_VERIFICATION;
                                    showLoading();
                                }
                                else {
                                    // clear
                                    minFace = current.clone();
                                    // Without a blink the range is reset to this frame and the
                                    // history keeps only that one sample.
                                    maxFace = current.clone();
                                    samples.clear();
                                    samples.add(minFace);
                                }
                            }
                        }
                        else {
                            showFaceTip(status);
                        }
                    }
                }
                else {
                    showFaceTip(status);
                }

                // A usable frame keeps the history after trimFrames; any other status drops the
                // whole attempt.
                if (status == FaceSample.Status.OK || status == FaceSample.Status.NONE) {
                    samples = FaceChecker.trimFrames(samples);
                }
                // clear
                else {
                    this.resetState();
                }
            }
            // no face
            else {
                this.showMessage(Localizer.localize("请正对摄像头"));
                // A frame without any detection also drops all progress, so the face must stay in
                // view throughout.
                this.resetState();
            }

            if (Config.showScore) {
                // A copy is needed because the Runnable can only read an effectively final value.
                float finalScore = score;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scoreView.setText(String.format(Locale.US, "score: %.02f", finalScore));

                            if (detections == null) {
                                resultImage.setVisibility(View.INVISIBLE);
                            }
                            else {
                                resultImage.setVisibility(View.VISIBLE);
                                // The detections are drawn on a bitmap sized like the scaled
                                // frame, so their coordinates match the frame they were found in.
                                Bitmap drawFrame = BitmapUtils.drawFaces(frame.getWidth(), frame.getHeight(), detections);
                                resultImage.setImageBitmap(drawFrame);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFaceTip(FaceSample.Status status) {
        String message;
        // Statuses without their own prompt fall back to the same text as OFF_CENTER_POINT.
        if (status == FaceSample.Status.OFF_CENTER_POINT) {
            message = Localizer.localize("请正对摄像头");
        }
        else if (status == FaceSample.Status.TOO_LARGE) {
            message = Localizer.localize("请离远一点");
        }
        else if (status == FaceSample.Status.TOO_SMALL) {
            message = Localizer.localize("请靠近一点");
        }
        else if (status == FaceSample.Status.NO_KEY_POINTS) {
            message = Localizer.localize("人脸不清晰");
        }
        else {
            message = Localizer.localize("请正对摄像头");
        }
        this.showMessage(message);
    }

    private void showMessage(String message) {
        // Skips repeats so the UI thread is not sent the same text about 30 times a second;
        // lastMessage is only used on the inference thread.
        if (this.lastMessage != null && this.lastMessage.equals(message)) return;
        this.lastMessage = message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tipView.setText(message);
            }
        });
    }

    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Uses request code 1, which onRequestPermissionsResult checks for; below API 23
            // nothing is requested.
            this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    private boolean hasCameraPermission() {
        // Below API 23 permissions are granted at install time, so the check counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread, so a second call while the overlay is shown adds
                // nothing.
                if (loadingView != null) return;
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                loadingView = li.inflate(LayoutIds.LOADING,null);
                FrameLayout root = FaceRecognitionActivity.this.findViewById(ViewIds.ROOT);
                root.addView(loadingView);

                ImageView loadingImage = loadingView.findViewById(ViewIds.LOADING_IMAGE);
                // The loading image's background must be an AnimationDrawable for this cast to
                // hold.
                AnimationDrawable animation = (AnimationDrawable)loadingImage.getBackground();
                animation.start();
            }
        });
    }

    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Safe to call twice, as the non-200 path does; the second call finds loadingView
                // null.
                if (loadingView != null) {
                    FrameLayout root = FaceRecognitionActivity.this.findViewById(ViewIds.ROOT);
                    root.removeView(loadingView);
                    loadingView = null;
                }
            }
        });
    }

    // finish with listener
    private void finishWithResult(int resultCode, String resultMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is read on the UI thread just before finishing; with no listener
                // set the activity still finishes, which triggers stopAll through the lifecycle
                // callbacks.
                FaceResult.ResultListener listener = FaceResult.listener;
                if (listener != null) listener.onResult(resultCode, resultMessage);
                // 结束
                FaceRecognitionActivity.this.finish();
            }
        });
    }
}
