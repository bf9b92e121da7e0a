package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.client.CapturePortAdapter;
import app.client.AppStorage;
import app.client.TimerIntervalTask;
import app.client.VibrationHelper;

import com.brivilin.NCRLib.SmdtCnrKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/********************************************************************
 * 포터블 단말 imaging 활용 - 사진앨범 사용
 ********************************************************************/
public class ActivityCapturePort extends Activity {

    /**
     * Created in onStart from the storage's native path and closed in releaseCamera once the
     * camera has been released; the detection loop calls it on a background thread.
     */
    public SmdtCnrKit cornerDetector = null;

    /**
     * Created in onStart; it holds the frame, track, inner and guide rectangles, the last detected
     * corners and the progress value that the detection loop and the callbacks update.
     */
    public FocusOverlay overlay;
    public ViewBarTab4More actionBar;
    public ViewBarTool toolBar;

    /**
     * Set true in onStart; while it is false, preview frames are not copied and the detection loop
     * only idles.
     */
    public boolean cameraReady;
    /**
     * Tracks the torch state; only setFlash changes it, and only after setParameters has accepted
     * the new flash mode.
     */
    public boolean flashOn;
    /**
     * Opened in onStart, reopened in surfaceCreated if it is null at that point, and released and
     * set to null by PreviewSurface.releaseCamera.
     */
    public Camera camera;

    /**
     * Its listener is a CapturePortAdapter built on this activity; onStart and
     * finishWithResultCode mark a running task cancelled while holding the task's lock.
     */
    public TimerIntervalTask frameTask;

    /**
     * Set false in onCreate; the detection loop skips every pass while it is true.
     */
    public boolean captureBusy;

    /**
     * Pixel offsets of the capture frame from the overlay's top and left edges, taken from 60dp
     * and 20dp in onStart and read by computeFrameRect.
     */
    public int frameTop;
    public int frameLeft;
    /**
     * Smallest picture height that surfaceCreated prefers when it picks a picture size; the
     * default is 2400 and the MIN_RESY extra can override it.
     */
    public int minPictureHeight;
    /**
     * Preview height divided by screen width, which maps overlay pixels onto the rotated preview
     * bitmap and back; a 600-pixel-high preview on a 1080-pixel-wide screen gives about 0.5556.
     */
    public float zoomRatio;


    public Point deviceSize;
    /**
     * x is the width and y the height of the chosen preview size in the camera's landscape
     * orientation, so y runs across the portrait screen.
     */
    public Point previewSize;
    /**
     * Filled in by surfaceCreated; PhotoSaver divides its width by the preview width to scale the
     * frame into picture pixels.
     */
    public Point pictureSize;

    public String saveName;
    public String savePath;
    /**
     * Always rebuilt in onCreate as savePath + "/" + saveName; PhotoSaver writes here and a
     * successful result returns it as SAVE_PATH.
     */
    public String photoPath;

    public int imageType;
    /**
     * JPEG quality handed to saveCroppedJpeg; the IMG_QFACT extra overrides the default of 50.
     */
    public int jpegQuality;

    /**
     * The overlay's capture frame in view pixels, computed in FocusOverlay.onSizeChanged;
     * PhotoSaver scales it into the coordinates of the taken picture.
     */
    public Rect frameRect;
    /**
     * Height-to-width ratio of the chosen preview size; surfaceCreated accepts only picture sizes
     * whose ratio equals it exactly.
     */
    public float targetRatio;

    public Activity activity;
    public Context appContext;

    /**
     * true when the detection loop started the capture and false when the button did; returned to
     * the caller as AUTO_CAPTURE.
     */
    public boolean autoCapture;
    /**
     * Chosen in surfaceCreated or PreviewSurface.setFocusMode; null means the camera reports no
     * usable mode, in which case requestFocus reports success at once instead of focusing.
     */
    public String  focusMode;

    // frame-loop task synchronizer
    public volatile boolean touchFocus;
    /**
     * Set by doFocus just before autoFocus and cleared by the focus callback or by a cancel; while
     * it is set, the detection loop publishes state 2 instead of examining frames.
     */
    public volatile boolean focusInProgress;
    public volatile boolean focusSuccess;
    /**
     * Set by the capture button or by the detection loop; it stops preview frames from being
     * copied and suspends detection, and is cleared only when a macro focus fails.
     */
    public volatile boolean captureRequested;
    /**
     * true while onPictureTaken writes the file; the detection loop breaks and further picture
     * callbacks return at once.
     */
    public volatile boolean saving;
    /**
     * Set by the cancel button, the back key and onStop; the detection loop breaks on it and
     * onPostExecute then finishes with code 0.
     */
    public volatile boolean exitRequested;
    /**
     * Checked by the detection loop and by onPostExecute, which returns RESULT_CANCELED with
     * FLAG=RECAPTURE when it is set.
     */
    public volatile boolean recaptureRequested;
    /**
     * true while setFocusMode changes the focus mode; preview frames and the detection loop pause
     * meanwhile.
     */
    public volatile boolean modeSwitching;

    public int savedCount;

    /**
     * Count of consecutive detected frames whose corners passed isReady; any miss resets it to 0,
     * and onProgressUpdate ignores updates while it is below 1.
     */
    public int stableFrames;
    /**
     * Counts progress updates while the corners stay ready; the first vibrates and shows 0.1
     * progress, and the second starts an automatic capture.
     */
    public int focusHits;
    /**
     * Counts focus-wait updates during a capture; onProgressUpdate turns it into progress,
     * reaching the 0.9 cap after 41 updates.
     */
    public int progressCount;

    public PreviewSurface previewView;

    /**
     * Sets defaults before onCreate runs; the intent extras read there may replace the name,
     * quality, minimum height and save path.
     */
    public ActivityCapturePort()
    {
        // camera resources
        this.camera         = null;
        this.autoCapture    = false;
        this.focusMode      = null;
        this.cornerDetector = null;

        // naming
        this.saveName = "capture.jpg.tmp";
        this.imageType = 100;
        this.jpegQuality     = 50;
        // With no MIN_RESY extra, surfaceCreated looks for the smallest picture at least 2400
        // pixels high.
        this.minPictureHeight = 2400;

        this.deviceSize = new Point();
        this.previewSize = new Point();
        this.pictureSize = new Point();
        this.targetRatio = 1.0f;
        this.zoomRatio = 1.0f;
        this.frameRect = null;

        this.touchFocus         = false;
        this.focusInProgress    = false;
        this.focusSuccess       = false;
        this.captureRequested   = false;
        this.saving             = false;
        this.exitRequested      = false;
        this.recaptureRequested = false;
        this.modeSwitching      = false;
        this.focusHits = 0;
    }

    /**
     * Shared by the capture button, the automatic capture and touch-to-focus; the checks run in
     * order, so a touch result, an exit or a save in progress stops the callback before any
     * capture decision.
     */
    public Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            focusSuccess = success;
            focusInProgress = false;
            // A touch-to-focus result only refocuses. It clears touchFocus and starts no capture;
            // no touch refocuses while a capture is pending.
            if (touchFocus) {
                touchFocus = false;
                return;
            }

            // The callback can still arrive after the cancel button, the back key or onStop; from
            // then on no picture is taken.
            if (exitRequested) {
                return;
            }
            if (saving) {
                return;
            }

            // A failed focus in macro mode abandons the pending capture: the focus mode is
            // reselected, and the counters and progress are cleared so detection starts over. A
            // failed focus in any other mode still goes on to capture.
            if (focusSuccess == false) {
                if (focusMode != null) {
                    if (focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                        setFocusMode(false);
                        focusHits = 0;
                        captureRequested = false;
                        stableFrames = 0;
                        progressCount = 0;
                        overlay.setProgress(0f);
                        return;
                    }
                }
            }

            // captureSync's focusDone guard lets only the first focus result take a picture per
            // detection run, even if several callbacks arrive.
            if (captureRequested) {
                logMessage(ActivityCapturePort.this,"onAutoFocus():: Try Capture");
                // Progress is shown at 0.95 while the picture is taken; PhotoSaver later sets it
                // to 1.
                overlay.setProgress(0.95f);
                previewView.captureSync(
                        shutterCallback,
                        new PhotoSaver());
            }
            // apply focus result on overlay
            overlay.invalidate();
        }
    };

    /**
     * Called by the camera at the moment of exposure; it only keeps the progress at 0.95 and logs
     * the event.
     */
    public Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            overlay.setProgress(0.95f);
            logMessage(ActivityCapturePort.this,"!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! onShutter");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide-in animation for the opening; finish() plays the opposite pair.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        this.activity = this;
        this.frameTask = null;
        this.camera = null;
        this.appContext  = ActivityCapturePort.this.getApplicationContext();
        this.flashOn = false;

        // The storage's data path gives default save locations; SAVE_PATH and SAVE_NAME below may
        // replace them.
        AppStorage dp = AppStorage.getInstance2(ActivityCapturePort.this);
        this.savePath  = dp.getDataPath("");
        this.photoPath = dp.getDataPath(this.saveName);

        // no title bar
        Window window = getWindow();
        // requestWindowFeature has to run before setContentView, which comes further down.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // activity was assigned this just above, so this block always runs and gives the status
        // bar an opaque black background.
        if (activity != null) {
            Window w = activity.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(0xFF000000);
        }

        Point size = AppUtil.getScreenSize(appContext);
        this.deviceSize.x = size.x;
        this.deviceSize.y = size.y;

        // get intent parameters (have default value)
        Intent intent = getIntent();
        // Each numeric extra defaults to -1, so a missing or negative value keeps the constructor
        // default, while 0 is accepted.
        int param = 0;

        param = intent.getIntExtra("IMG_TYPE", -1);
        if (param >= 0) {
            this.imageType = param;
            Log.d("ActivityCapturePort", "processIntent()::IMG_TYPE=" + this.imageType);
        }
        param = intent.getIntExtra("IMG_QFACT", -1);
        if (param >= 0) {
            this.jpegQuality = param;
            Log.d("ActivityCapturePort", "processIntent()::IMG_QFACT=" + this.jpegQuality);
        }
        // MIN_RESX is only logged; it changes no field.
        param = intent.getIntExtra("MIN_RESX", -1);
        if (param >= 0)
            Log.d("ActivityCapturePort","processIntent()::MIN_RESX="+param);
        param = intent.getIntExtra("MIN_RESY", -1);
        if (param >= 0) {
            this.minPictureHeight = param;
            Log.d("ActivityCapturePort", "processIntent()::MIN_RESY=" + this.minPictureHeight);
        }

        String str = null;
        str = intent.getStringExtra("SAVE_NAME");
        // A null or empty SAVE_NAME keeps the current name.
        if ((null != str) && (str.length() > 0))
            this.saveName = str;

        Log.d("ActivityCapturePort","processIntent()::SAVE_NAME="+ this.saveName);

        str = intent.getStringExtra("SAVE_PATH");
        if ((null != str) && (str.length() > 0)) {
            this.savePath = str;
            Log.d("ActivityCapturePort","processIntent()::SAVE_PATH="+this.savePath);
        }

        // For example, SAVE_PATH "/data/x" and SAVE_NAME "a.jpg" give "/data/x/a.jpg".
        this.photoPath = this.savePath + "/"+ this.saveName;
        Log.d("ActivityCapturePort","processIntent(): m_photo_path="+this.photoPath);

        {
            // Creates the save directory, including any missing parents, when it is not yet a
            // directory.
            File myDir = new File(this.savePath);
            if (!myDir.isDirectory()) myDir.mkdirs();
        }

        captureBusy     = false;
        setContentView(R.layout.activity_capture_port);

        toolBar = (ViewBarTool) findViewById(R.id.toolBar);

        //촬영전
        toolBar.setButtonIcon(0, R.drawable.ic_title_cancel);
        // Button 0 cancels, button 1 switches the focus mode, and button 2 has no action in the
        // listener below.
        toolBar.setButtonIcon(1, R.drawable.ic_focus_auto);
        toolBar.setButtonIcon(2, R.drawable.ic_title_help);
        toolBar.titleText.setText("");
        toolBar.setBarColor(0x00FFFFFF);
        toolBar.setButtonPadding(0, 5);
        toolBar.setButtonPadding(1, 5);
        toolBar.setButtonPadding(2, 5);
        toolBar.setButtonAlpha(0, 0.5f);
        toolBar.setButtonAlpha(1, 0.5f);
        toolBar.setButtonAlpha(2, 0.5f);

        toolBar.setBottomLineVisible(false);
        toolBar.setOnNotify(new ViewBarTool.OnToolButtonListener() {

            @Override
            public void onButtonClick(View v, int which) {
                switch (which) {
                    // Cancel only sets exitRequested; the detection loop sees it, breaks, and
                    // onPostExecute finishes with code 0.
                    case 0:
                        //취소클릭
                        exitRequested = true;
                        break;
                    case 1:
                        // Passing false takes the branch that shows the macro icon and reselects
                        // the camera's focus mode.
                        setFocusMode(false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onButtonLongClick(View v, int which) {
            }
        });

        actionBar = (ViewBarTab4More) findViewById(R.id.actionBar);
        // Item 0 opens the photo album and item 4 switches the torch; items 1 to 3 are disabled.
        actionBar.setItem(0, "사진앨범", 0, R.drawable.icb_action_picture);
        actionBar.setItem(4, "조명", 4, R.drawable.icy_action_flash);
        actionBar.setItemEnabled(1, false);
        actionBar.setItemEnabled(2, false);
        actionBar.setItemEnabled(3, false);

        //액션바 백그라운드 초기화
        actionBar.barColor = 0x00FFFFFF;
        actionBar.rootLayout.setBackgroundColor(0x00FFFFFF);
        actionBar.topLine.setBackgroundColor(0xFFE0E0E0);
        actionBar.topLine.setVisibility(View.VISIBLE);

        //액션바 텍스트 색상 초기화
        for (int i = 0; i < 5; i++)
            actionBar.items[i].label.setTextColor(0xFF000000);

        actionBar.setIconSize(appContext, 28);
        actionBar.setItemTextSize(13.0f);

        //플래쉬 기능 있는지 체크
        boolean hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Without a flash the torch item becomes unclickable, is marked disabled and is drawn at
        // half alpha.
        actionBar.items[4].container.setClickable(hasFlash);
        actionBar.items[4].enabled = hasFlash;
        actionBar.items[4].icon.setImageAlpha(hasFlash ? 255 : 128);
        //actionBar 포토앨범 , flash_off
        actionBar.setOnNotify(new ViewBarTab4More.OnTab4MoreItemListener() {
            @Override
            public void onItemClick(
                    View v,
                    int which,
                    boolean enabled) {

                switch (which) {
                    //사진앨범
                    case 0:
                        // The album choice finishes with code 999 after 50 ms, which returns
                        // RESULT_CANCELED with FLAG=PHOTO.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finishWithResultCode(999);
                            }
                        }, 50);
                        break;
                    //조명
                    case 4:
                        // false means toggle, unlike the forced off that onStart uses.
                        setFlash(false);
                        break;

                }
            }
        });


        //촬영버튼
        ViewBtnCircle btnCapture = (ViewBtnCircle) findViewById(R.id.btnCapture);
        // The size, margin and padding values are in dp.
        btnCapture.setItemSize(62);	//원의크기 62dpi 설정
        btnCapture.setIconMargin(3);    //원내 아이콘 마진 3dpi
        btnCapture.setIconPadding(10);

        btnCapture.setItem(0, -1, null);
        btnCapture.setIconBackground(R.drawable.shape_circle_black_norm);

        //이벤트처리
        btnCapture.setOnNotifyViewBtnCircle((v, id, text, selected) -> {
            // A press while a capture is pending is ignored; otherwise the capture is marked as
            // manual and the focus callback takes the picture once focus ends.
            if (!captureRequested) {
                autoCapture = false;
                captureRequested = true;
                // The focus asked for now is the capture's, even if it replaces a touch's focus.
                touchFocus = false;
                if (previewView != null) {
                    VibrationHelper.vibrate(appContext, 30);
                    previewView.requestFocus(autoFocusCallback);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ActivityCapturePort","onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean cameraAvailable = false;
        Log.d("ActivityCapturePort","onStart");

        // check camera
        try {
            // Camera.open throws RuntimeException when the camera cannot be opened, which counts
            // as no camera here.
            this.camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            if (this.camera != null) cameraAvailable = true;
        } catch (RuntimeException e1) {
            e1.printStackTrace();
            this.camera = null;
        }
        // Without a camera a toast is shown and the activity finishes with code 0 before any view
        // is built.
        if (!cameraAvailable) {
            AppUtil.showToast(activity, "카메라를 지원하지 않습니다.", -1, 60);
            finishWithResultCode(0);
            return;
        }

        this.savedCount = 0;

        // layout management
        this.frameTop = AppUtil.dpToPx(activity, 60);
        // These margins decide where computeFrameRect places the capture frame on the overlay.
        this.frameLeft = AppUtil.dpToPx(activity, 20);

        this.cameraReady = true;
        this.cornerDetector = SmdtCnrKit
                .getInstance(AppStorage.getInstance2(appContext).ndkPath);

        this.modeSwitching = false;
        this.exitRequested = false;

        StringBuilder sb = null;
        sb = new StringBuilder();
        sb.append("FRAME ").append("m_dev_width=").append(this.deviceSize.x);
        sb.append(" Height=").append(this.deviceSize.y);
        Log.d("ActivityCapturePort", sb.toString());

        float trg_ratio = 0.75f;

        {
            // --------------------------------------- Select Target Preview Ratio
            Camera.Size prev_size = null;
            // Picks the supported preview ratio closest to 0.75, with the ratio taken as height
            // over width; with 1280x720 (0.5625) and 640x480 (0.75) the result is 0.75. The strict
            // comparison keeps the first of equally close ratios.
            List<Camera.Size> preview_sizes = null;
            if (this.camera != null) {
                Camera.Parameters params = this.camera.getParameters();
                preview_sizes = params.getSupportedPreviewSizes();
                if (preview_sizes != null) {
                    float ds = 9999.0f;
                    float trg = 0.75f;
                    for (int i = 0; i < preview_sizes.size(); i++) {
                        prev_size = preview_sizes.get(i);
                        float px = prev_size.height;
                        float py = prev_size.width;
                        float r = (px / py);
                        sb = new StringBuilder();
                        sb.append("Ratio Info:: ").append("item[").append(i).append("]: ");
                        sb.append(" Width=").append(prev_size.width);
                        sb.append(" Height=").append(prev_size.height);
                        sb.append(", [").append(r).append("]");
                        Log.d("ActivityCapturePort", sb.toString());

                        if (ds > Math.abs(0.75f - r)) {
                            ds = Math.abs(0.75f - r);
                            trg = r;
                        }
                    }
                    trg_ratio = trg;
                }
                Log.d("ActivityCapturePort", "Select Ratio=" + trg_ratio);
            }
        }

        {
            // --------------------------------------- Select Preview Size
            int req_height = Math.max(480, this.deviceSize.x / 3);

            // The wanted height is max(480, screen width / 3): 480 on a 1080-pixel-wide screen and
            // 600 on an 1800-pixel-wide one.
            Camera.Size prev_size = null;
            List<Camera.Size> preview_sizes = null;

            sb = new StringBuilder();
            sb.append("selectPrevSize()::");
            sb.append(" req_height=").append(req_height);
            sb.append(" ratio=").append(trg_ratio);
            Log.d("ActivityCapturePort", sb.toString());

            if (this.camera != null) {
                Point size = new Point();
                Camera.Parameters params = this.camera.getParameters();
                preview_sizes = params.getSupportedPreviewSizes();
                int ds1 = 9999; // delta1
                int ds2 = 9999; // delta2
                Camera.Size size1 = null; // max-bound
                Camera.Size size2 = null; // mid-bound
                for (int i = 0; i < preview_sizes.size(); i++) {
                    prev_size = preview_sizes.get(i);
                    float px = prev_size.height;
                    float py = prev_size.width;
                    float r = (px / py);
                    sb = new StringBuilder();
                    sb.append("prev ").append("item[").append(i).append("]: ");
                    sb.append(" Width=").append(prev_size.width);
                    sb.append(" Height=").append(prev_size.height);
                    sb.append(", [").append(r).append("]");
                    Log.d("ActivityCapturePort", sb.toString());

                    // Only sizes whose ratio equals the selected one exactly take part; size1
                    // becomes the tallest height at or below the wanted height, and size2 the
                    // lowest height above it.
                    if (r == trg_ratio) {
                        if (prev_size.height <= req_height) {
                            if (ds1 > (req_height - prev_size.height)) {
                                ds1 = (int) (req_height - prev_size.height);
                                size1 = prev_size;
                            }
                        } else {
                            if (ds2 > (prev_size.height - req_height)) {
                                ds2 = (int) (prev_size.height - req_height);
                                size2 = prev_size;
                            }
                        }
                    }
                }

                // A size above the wanted height wins over one below it. With the wanted height
                // 480 and 640x480, 800x600 and 1280x960 all at 0.75, the result is 800x600; when
                // no size matches, 640x480 is used.
                if (size2 != null) {
                    size.x = size2.width;
                    size.y = size2.height;
                } else if (size1 != null) {
                    size.x = size1.width;
                    size.y = size1.height;
                } else {
                    size.x = 640;
                    size.y = 480;
                }

                sb = new StringBuilder();
                sb.append("selectPrevSize()::");
                sb.append(" Width=").append(size.x);
                sb.append(" Height=").append(size.y);
                Log.d("ActivityCapturePort", sb.toString());

                this.previewSize = size;
            } else
                this.previewSize = null;

            // previewSize is null only when no camera is open, and then the activity closes with
            // code 0.
            if (this.previewSize == null) {
                AppUtil.showToast(activity,
                        "카메라를 사용할 수 없습니다.",
                        -1, 60);
                finishWithResultCode(0);
            } else {
                // With an 800x600 preview on a 1080-pixel-wide screen, targetRatio is 0.75, the
                // frame height 1440 and zoomRatio 600/1080 ≈ 0.5556; the view frame is sized to
                // screen width by frame_height so that the preview fills it.
                this.targetRatio = (this.previewSize.y /
                        (float) this.previewSize.x);
                int frame_height = (int) (this.deviceSize.x /
                        this.targetRatio);

                // zoom preview
                this.zoomRatio = ((float) this.previewSize.y / this.deviceSize.x);

                sb = new StringBuilder();
                sb.append("FRAME ").append("Width=").append(this.deviceSize.x);
                sb.append(" Height=").append(frame_height);
                sb.append(" Ratio=").append(this.targetRatio);
                sb.append(", ZOOM=").append(this.zoomRatio);
                Log.d("ActivityCapturePort", sb.toString());

                LinearLayout viewLayout = (LinearLayout) findViewById(R.id.viewLayout);
                ViewGroup.LayoutParams lp = viewLayout.getLayoutParams();
                lp.width = this.deviceSize.x;
                viewLayout.setLayoutParams(lp);

                FrameLayout viewFrame = (FrameLayout) findViewById(R.id.viewFrame);

                lp = viewFrame.getLayoutParams();
                lp.width = this.deviceSize.x;
                lp.height = frame_height;
                viewFrame.setLayoutParams(lp);

                // 기타 세팅 ------------------------------------------------------------
                this.captureRequested = false;

                // The preview goes in first and the overlay above it, so the mask, guide and
                // corners are drawn over the camera image.
                this.previewView = new PreviewSurface(this);
                this.overlay = new FocusOverlay(this);
                // computeFrameRect divides the frame width by this value to get the frame height.
                this.overlay.scale = 1.7380954f;

                viewFrame.addView(this.previewView);
                viewFrame.addView(this.overlay);
                this.overlay.bringToFront();

                // set default on start
                setFlash(true);

                // Marks any earlier task cancelled before a new one replaces it, for example when
                // onStart runs again after the activity becomes visible again.
                if (this.frameTask != null) {
                    synchronized (this.frameTask) {
                        if (this.frameTask.running) {
                            this.frameTask.cancelled = true;
                        }
                    }
                }
                this.frameTask = new TimerIntervalTask();
                this.frameTask.listener = new CapturePortAdapter(this);
                if (this.frameTask.running) {
                    this.frameTask.cancelled = true;
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                    }
                }
                // The task runs on the shared thread pool, and its adapter listener is bound to
                // this activity.
                this.frameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new Long[]{Math.max(100L, 1000L), 120L, null});
            }
        }

        // true only resets the focus icon and clears modeSwitching; the focus mode itself is
        // chosen later in surfaceCreated.
        setFocusMode(true);
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse of the slide used in onCreate.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {

        super.onStop();
        // Leaving the screen ends the detection loop and the activity through onPostExecute; the
        // camera itself is released when the surface is destroyed.
        exitRequested = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * With width 1080, frameLeft 60, frameTop 180 and ratio 1.7380954, the frame is left 60, right
     * 1020, height (int)(961 / 1.7380954) = 552, top 180 and bottom 732.
     */
    public static Rect computeFrameRect(ActivityCapturePort port, int width, float ratio) {
        Rect rect = new Rect();
        rect.left = port.frameLeft;
        rect.right = width - port.frameLeft;
        int height = (int) ((rect.right - rect.left + 1) / ratio);
        rect.top = port.frameTop;
        rect.bottom = rect.top + height;
        return rect;
    }

    /**
     * Each edge is multiplied and then truncated, so the result can shrink by up to one pixel per
     * edge; PhotoSaver chains two calls of it.
     */
    public final Rect scaleRect(Rect rect, float scale) {
        Rect result = new Rect();
        result.left = (int) (rect.left * scale);
        result.top = (int) (rect.top * scale);
        result.right = (int) (rect.right * scale);
        result.bottom = (int) (rect.bottom * scale);
        return result;
    }

    /**
     * modeSwitching stays true until the mode is applied, which keeps frame copying and detection
     * away from the camera meanwhile.
     */
    public final void setFocusMode(boolean auto) {
        this.modeSwitching = true;
        toolBar.setButtonIcon(1, R.drawable.ic_focus_auto);
        if (auto) {
            this.modeSwitching = false;
            return;
        }
        // Only the false path reaches here, and it calls previewView.setFocusMode, which prefers
        // AUTO over MACRO and then sets continuous-picture focus if the camera supports it.
        toolBar.setButtonIcon(1, R.drawable.ic_focus_macro);

        AppUtil.showToast(activity, "Focus mode is MACRO.", -1, 100);

        this.previewView.setFocusMode();
        this.modeSwitching = false;
    }

    /**
     * forceOff true forces the flash off, as at preview start; false toggles between off and
     * torch. flashOn changes only after setParameters succeeded, and the icon follows it.
     */
    public final void setFlash(boolean forceOff)
    {
        // Without a camera neither flashOn nor the icon change.
        if (this.camera == null) return;

        Camera.Parameters p = this.camera.getParameters();
        if (forceOff) {
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            // Here setParameters is outside the try, so an exception from it reaches the caller,
            // and flashOn keeps its old value.
            this.camera.setParameters(p);
            this.flashOn = false;
        } else {
            try {
                if (this.flashOn) {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                } else {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }
                this.camera.setParameters(p);
                this.flashOn = !this.flashOn;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The icon is set on both paths, so after a failed toggle it still shows the current
        // state.
        if (this.flashOn)
            actionBar.setItemIcon(4, R.drawable.icb_action_flash);
        else
            actionBar.setItemIcon(4, R.drawable.icy_action_flash);
    }


    /**
     * Serves as the preview display and the frame source, and also drives focus; its
     * FrameDetectTask runs the detection loop that decides when to capture automatically.
     */
    public class PreviewSurface extends SurfaceView implements
            SurfaceHolder.Callback, Camera.PreviewCallback {

        public SurfaceHolder surfaceHolder;

        // For detect
        public FrameDetectTask detectTask = null;

        /**
         * Cleared by surfaceChanged, by onPreExecute and after each crop, and set true when the
         * detection task ends; onPreviewFrame copies frames only while it is false.
         */
        public volatile boolean processing = false;
        /**
         * The rotated, downsampled preview frame that decodeFrameBitmap produces and the detection
         * loop crops; decodeFrameBitmap makes no new one while this is still set.
         */
        public volatile Bitmap zoomBitmap = null;
        /**
         * One-slot handoff: onPreviewFrame sets it after copying a frame and decodeFrameBitmap
         * clears it after using the frame, so at most one frame waits at a time.
         */
        public volatile boolean frameReady = false;
        public volatile boolean decoding = false;

        /**
         * Makes captureSync take at most one picture; onPreExecute resets it when a new detection
         * task starts.
         */
        public boolean focusDone = false;

        /**
         * BitmapFactory sample size for detection frames, set in surfaceChanged from the preview
         * height.
         */
        public int zoomFactor;
        public int fpsMin;
        public int fpsMax;
        public byte[] previewData = null;
        public int previewWidth;
        public int previewHeight;
        public int previewFormat;

        /**
         * Stops detection and the preview callback but keeps the camera open, so the picture from
         * takePicture can still arrive.
         */
        public void stopFrameTask() {
            if (this.detectTask != null) {
                this.detectTask.cancel(true);
                this.detectTask = null;
            }

            Camera cam = ActivityCapturePort.this.camera;
            if (cam != null)
                cam.setPreviewCallback(null);
        }

        /**
         * Cancels detection, then removes the holder callback, detaches the preview callback,
         * stops the preview and releases the camera in that order; the corner detector is closed
         * only when a camera was present.
         */
        public void releaseCamera() {
            if (this.detectTask != null) {
                this.detectTask.cancel(true);
                this.detectTask = null;
            }
            if (this.surfaceHolder != null) {
                this.surfaceHolder.removeCallback(this);
            }
            Camera cam = ActivityCapturePort.this.camera;
            if (cam != null) {
                cam.setPreviewCallback(null);
                cam.stopPreview();
                cam.release();
                ActivityCapturePort.this.cornerDetector.NatDetectCornerClose();
            }
            // After this, camera-dependent methods such as setFlash, setFocusAreas and
            // requestFocus return at once.
            ActivityCapturePort.this.camera = null;
        }

        /**
         * focusMode is cleared here and chosen again once the surface exists.
         */
        public PreviewSurface(Context context) {
            super(context);
            focusMode = null;

            this.surfaceHolder = getHolder();
            this.surfaceHolder.addCallback(this);
        }

        /**
         * Opens the default camera when onStart's camera is gone, and rotates the display by 90
         * degrees for the portrait layout.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (ActivityCapturePort.this.camera == null)
                ActivityCapturePort.this.camera = Camera.open();
            ActivityCapturePort.this.camera.setDisplayOrientation(90);

            try {
                ActivityCapturePort.this.camera.setPreviewCallback(this);
                ActivityCapturePort.this.camera.setPreviewDisplay(this.surfaceHolder);
            } catch (IOException e) {
                // When the display cannot be attached, the camera is released and the parameter
                // setup below is skipped.
                ActivityCapturePort.this.camera.release();
                ActivityCapturePort.this.camera = null;
                e.printStackTrace();
            }

            if (ActivityCapturePort.this.camera != null) {
                Camera.Parameters p = ActivityCapturePort.this.camera.getParameters();
                if (p == null)
                    return;

                logMessage(ActivityCapturePort.this,"setInitParameters:: Start -------------------------------------------------------------------");
                // The flash starts off when the camera supports an off mode.
                List<String> modes = p.getSupportedFlashModes();
                if (modes != null) {
                    if (modes.contains(Camera.Parameters.FLASH_MODE_OFF))
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }

                List<String> list = p.getSupportedFocusModes();
                if (list != null) {
                    // focusMode records the first supported mode of AUTO, MACRO and
                    // CONTINUOUS_PICTURE; the parameter is then switched to continuous picture
                    // whenever it is supported, and requestFocus later puts focusMode back before
                    // each autoFocus.
                    if (list.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                        p.setFocusMode(focusMode);
                    } else if (list.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                        focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
                        p.setFocusMode(focusMode);
                    } else if (list.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                        p.setFocusMode(focusMode);
                    }
                    logMessage(ActivityCapturePort.this,"setFocusMode:: "+focusMode);
                    if (list.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    }
                    ActivityCapturePort.this.camera.setParameters(p);
                }

                // Antibanding is only read and logged.
                list = p.getSupportedAntibanding();
                if (list != null) {
                    if (list.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
                        String defaultAB = p.getAntibanding();
                        logMessage(ActivityCapturePort.this,"setAntibanding:: defalut="+defaultAB);
                    }
                }

                List<Camera.Size> sizes = p.getSupportedPictureSizes();
                if (sizes != null) {
                    // cs[0] collects the tallest size with the target ratio, and cs[1] the size of
                    // that ratio whose height is at or above minPictureHeight by the smallest
                    // margin.
                    Camera.Size[] cs = {null, null};
                    logMessage(ActivityCapturePort.this,"selectPictSize():: "
                            + "Target Ratio = " + targetRatio
                            + ", m_pictMinResY=" + minPictureHeight);
                    int i = 0;
                    int c = sizes.size();
                    int minvalue = 999999; // MININUM POSITIVE
                    for (i = 0; i < c; i++) {
                        if (sizes.get(i) == null) continue;

                        float px = sizes.get(i).height;
                        float py = sizes.get(i).width;
                        float r = px / py;

                        StringBuilder sb1 = new StringBuilder();
                        sb1.append("Pict ").append("Item[").append(i).append("]: :: ");
                        sb1.append("Width=").append(sizes.get(i).width);
                        sb1.append(" Height=").append(sizes.get(i).height);
                        sb1.append(" [").append(r).append("]");
                        logMessage(ActivityCapturePort.this,sb1.toString());

                        if (targetRatio == r) {
                            if (cs[0] == null) {
                                // target standard ratio
                                cs[0] = sizes.get(i);
                            } else {
                                if ((cs[0].height < sizes.get(i).height)) {
                                    cs[0] = sizes.get(i);
                                }
                            }

                            // Heights below the minimum are left out of the cs[1] search but can
                            // still be cs[0].
                            int delt = (sizes.get(i).height - ActivityCapturePort.this.minPictureHeight);
                            if (delt < 0)
                                continue;
                            if (minvalue > delt) {
                                minvalue = delt;
                                cs[1] = sizes.get(i);
                            }
                        }
                    }

                    // Example with minPictureHeight 2400 and same-ratio heights 1536, 2448 and
                    // 3000: cs[1] is 2448 (delta 48) and wins. When no height reaches the minimum,
                    // the tallest one, cs[0], is used; with none of the ratio, the camera's
                    // current size is kept.
                    if (cs[1] != null) {
                        // The picture size chosen here is what PhotoSaver's sy factor refers to.
                        pictureSize.x = cs[1].width;
                        pictureSize.y = cs[1].height;
                        logMessage(ActivityCapturePort.this,"selectPictSize()::"
                                + " Result " + " Width=" + pictureSize.x
                                + " Height=" + pictureSize.y);
                    } else if (cs[0] != null) {
                        pictureSize.x = cs[0].width;
                        pictureSize.y = cs[0].height;
                        logMessage(ActivityCapturePort.this,"selectPictSize()::"
                                + " Result " + " Width=" + pictureSize.x
                                + " Height=" + pictureSize.y);
                    } else
                        pictureSize.set(p.getPictureSize().width, p.getPictureSize().height);
                } else
                    pictureSize.set(p.getPictureSize().width, p.getPictureSize().height);

                if (pictureSize != null)
                    p.setPictureSize(pictureSize.x, pictureSize.y);

                // Picks the range with the highest lower bound, with ties keeping the first;
                // [15000,30000] and [30000,30000] give 30000 and 30000. The values are frames per
                // second times 1000.
                List<int[]> ranges = p.getSupportedPreviewFpsRange();
                int[] rangeMax = {0, 0};
                int j, ic = ranges.size();
                for (j = 0; j < ic; j++) {
                    int[] range = ranges.get(j);
                    if (rangeMax[0] < range[0]) {
                        rangeMax[0] = range[0];
                        rangeMax[1] = range[1];
                    }
                }
                this.fpsMin = rangeMax[0];
                this.fpsMax = rangeMax[1];
                // NV21 is the preview format decodeFrameBitmap handles through YuvImage, and JPEG
                // is the format PhotoSaver crops.
                p.setPreviewFormat(ImageFormat.NV21);
                p.setPictureFormat(ImageFormat.JPEG);

                // A rejected parameter set is only logged, leaving the camera's own sizes and
                // formats in force.
                try {
                    ActivityCapturePort.this.camera.setParameters(p);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Parameters are read again so that white balance is changed on what the camera
                // accepted.
                p = ActivityCapturePort.this.camera.getParameters();
                if (p != null) {
                    list = p.getSupportedWhiteBalance();
                    if (list != null) {
                        if (list.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                            try {
                                p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                                logMessage(ActivityCapturePort.this,"setWhiteBalance:: set="+p.getWhiteBalance());

                                ActivityCapturePort.this.camera.setParameters(p);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Lowers exposure by a quarter of the minimum's magnitude: with min -12 and
                // current 0 it sets -3, and it changes nothing if the result would fall below the
                // minimum.
                p = ActivityCapturePort.this.camera.getParameters();
                if (p != null) {
                    try {
                        if (p.isAutoExposureLockSupported()) {
                            int m = p.getMaxExposureCompensation();
                            int n = p.getMinExposureCompensation();
                            int v = p.getExposureCompensation();
                            int u = Math.abs(n) / 4;
                            logMessage(ActivityCapturePort.this,"getMaxExposureCompensation:: curr="+v+ " max="+m+" min="+n);
                            logMessage(ActivityCapturePort.this,"getExposureCompensation:: set="+(v-u)+ "("+u+")");

                            v = v - u;
                            if (v >= n) {
                                p.setAutoExposureLock(false);
                                p.setExposureCompensation(v);
                                logMessage(ActivityCapturePort.this,"getExposureCompensation:: get="+p.getExposureCompensation());

                                ActivityCapturePort.this.camera.setParameters(p);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                logMessage(ActivityCapturePort.this,"setInitParameters:: End -------------------------------------------------------------------");
            }
        }

        // only called when destroyed
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Releases the camera and closes the detector; from then on the activity holds no
            // camera until onStart opens one again.
            releaseCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {

            // Without a camera, for example after surfaceCreated failed to attach the display, the
            // preview is not started.
            if (ActivityCapturePort.this.camera == null)
                return;

            Camera.Parameters params = ActivityCapturePort.this.camera.getParameters();
            if (params == null) {
                AppUtil.showToast(activity, "카메라를 사용할 수 없습니다.", -1, 60);
                finishWithResultCode(0);
                return;
            }

            // The preview size chosen in onStart overrides the surface dimensions whenever it
            // exists.
            int pre = width;
            int prh = height;
            if (previewSize != null) {
                pre = previewSize.x;
                prh = previewSize.y;
            }
            params.setPreviewSize(pre, prh);

            List<int[]> fps_list = params.getSupportedPreviewFpsRange();
            ActivityCapturePort.this.formatFPSInfo(fps_list);

            // The frame-rate range is set only when surfaceCreated found one with positive bounds.
            if ((fpsMin > 0) && (fpsMax > 0)) {
                params.setPreviewFpsRange(fpsMin, fpsMax);
                logMessage(ActivityCapturePort.this,"Set PrevFrameRate: MIN=" + fpsMin + " MAX="+ fpsMax);
            }

            ActivityCapturePort.this.camera.setParameters(params);

            Camera.Size si = params.getPreviewSize();
            Camera.Size so = params.getPictureSize();
            if ((si != null) && (so != null)) {
                StringBuilder sb = null;
                sb = new StringBuilder();
                sb.append("Format: ").append(format);
                logMessage(ActivityCapturePort.this,sb.toString());

                sb = new StringBuilder();
                sb.append("PreviewSize: ").append("Width=").append(si.width);
                sb.append(" Height=").append(si.height);
                logMessage(ActivityCapturePort.this,sb.toString());

                sb = new StringBuilder();
                sb.append("PictureSize: ").append("Width=").append(so.width);
                sb.append(" Height=").append(so.height);
                logMessage(ActivityCapturePort.this,sb.toString());

                // Format and size are stored for decodeFrameBitmap, which needs them to rebuild
                // the NV21 frame.
                this.previewFormat = params.getPreviewFormat();
                this.previewWidth = si.width;
                this.previewHeight = si.height;

                int[] range = new int[2];
                params.getPreviewFpsRange(range);
                sb = new StringBuilder();
                sb.append("PrevFrameRate: ").append("MIN=").append(range[0]);
                sb.append(" MAX=").append(range[1]);
                logMessage(ActivityCapturePort.this,sb.toString());
            } else {
                AppUtil.showToast(activity,
                        "카메라를 사용할 수 없습니다.",
                        -1, 60);
                finishWithResultCode(0);
                return;
            }
            // The default focus area is centered on this view, which is laid out by the time the
            // surface changes.
            ActivityCapturePort.this.previewView.defaultFocusArea();

            // sample size for the corner detector: power of two for each 128 px of preview height
            int zoom;
            // Rounds height / 128 up to a power of two: heights 480 and 600 give 4, and 720 gives
            // 8.
            if (si.height > 128) {
                int v = si.height / 128;
                zoom = 1;
                while (v > zoom)
                    zoom *= 2;
                logMessage(ActivityCapturePort.this,"CornerDetectZoomFactor::Focus Zoom = "+ zoom);
            } else {
                zoom = 1;
            }
            this.zoomFactor = zoom;

            // -------------------------------------------------------------
            ActivityCapturePort.this.camera.startPreview();
            // -------------------------------------------------------------

            AsyncTask task = this.detectTask;
            // Any earlier detection task is cancelled before the new one starts, so only one loop
            // reads the shared frame slot.
            if (task != null) {
                task.cancel(true);
            }
            this.detectTask = new FrameDetectTask();
            this.detectTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});

            // Cleared last, so that frames are copied only after the preview and the new task are
            // running.
            processing = false;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames are copied only when no capture, save or mode switch is under way and the
            // previous frame has been used, so the slot is never overwritten mid-decode.
            if (ActivityCapturePort.this.cameraReady &&
                    (!ActivityCapturePort.this.modeSwitching)) {
                if ((!ActivityCapturePort.this.captureRequested) &&
                        (!ActivityCapturePort.this.saving) &&
                        (!processing) && (!frameReady)) {
                    this.previewData = new byte[data.length];
                    this.previewData = data.clone();
                    this.frameReady = true;
                }
            }
        }

        /**
         * Chooses AUTO, else MACRO, as focusMode, and then sets the camera to continuous picture
         * whenever it supports it; with no camera, no parameters or no mode list it changes
         * nothing.
         */
        public void setFocusMode() {
            logMessage(ActivityCapturePort.this, "setFocusMode:: Start");
            Camera cam = ActivityCapturePort.this.camera;
            if (cam == null) return;

            Camera.Parameters p = cam.getParameters();
            if (p == null) return;

            focusMode = p.getFocusMode();
            List<String> list = p.getSupportedFocusModes();
            if (list == null) return;

            if (list.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                p.setFocusMode(focusMode);
            } else if (list.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
                p.setFocusMode(focusMode);
            }
            logMessage(ActivityCapturePort.this, "setFocusMode:: " + focusMode);
            if (list.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            ActivityCapturePort.this.camera.setParameters(p);
        }

        /**
         * Puts a 60dp focus and metering square at the center of the preview on both the overlay
         * and the camera, provided a focus mode exists and the camera supports at least one focus
         * or metering area.
         */
        public void defaultFocusArea() {
            logMessage(ActivityCapturePort.this,"defaultFocusArea()::");
            if (focusMode == null) {
                logMessage(ActivityCapturePort.this,"defaultFocusArea():: Not supported.");
                return;
            }
            Camera.Parameters p = ActivityCapturePort.this.camera.getParameters();
            int maxNumFocus = p.getMaxNumFocusAreas();
            int maxNumMeter = p.getMaxNumMeteringAreas();
            logMessage(ActivityCapturePort.this,"maxNumFocusAreas="+maxNumFocus);
            logMessage(ActivityCapturePort.this,"maxNumMeteringAreas="+maxNumMeter);

            if ((maxNumFocus < 1) && (maxNumMeter < 1))
            {
                logMessage(ActivityCapturePort.this,"defaultFocusArea():: Skip... Not Supported....");
                return;
            }

            int cx = this.getWidth() / 2;
            int cy = this.getHeight() / 2;
            int area_half = AppUtil.dpToPx(owner().activity, 30);
            owner().overlay.addFocusArea(true,
                    cx - area_half, cy - area_half,
                    cx + area_half, cy + area_half);
            Point pt = new Point(this.getWidth(),this.getHeight());
            Rect  rect = buildFocusRect(area_half,cx,cy,pt);
            List<Camera.Area> focusAreas = new ArrayList<>();
            // 1000 is the largest weight the camera area API accepts.
            focusAreas.add(new Camera.Area(rect, 1000));
            logMessage(ActivityCapturePort.this,
                    "setAutoFocusArea2 (L,T,R,B)::"
                    + rect.left + ","
                    + rect.top  + ","
                    + rect.right + ","
                    + rect.bottom);
            setFocusAreas(focusAreas);
        }

        /**
         * focusInProgress is set before autoFocus so the detection loop pauses at once; if
         * autoFocus throws, the flag is cleared and the focus is cancelled, and the callback is
         * then not called.
         */
        public final void doFocus(Camera.AutoFocusCallback cb) {
            try {
                logMessage(ActivityCapturePort.this,"doFocus:: Try ...");
                focusInProgress = true;
                ActivityCapturePort.this.camera.autoFocus(cb);
            } catch (RuntimeException e) {
                try {
                    logMessage(ActivityCapturePort.this,"doFocus:: autoFocus() - error. try cancelAutoFocus()...");

                    focusInProgress = false;
                    ActivityCapturePort.this.camera.cancelAutoFocus();
                } catch (RuntimeException e1) {
                    logMessage(ActivityCapturePort.this,"doFocus:: cancelAutoFocus() - RuntimeException.");
                }
            }
        }

        /**
         * Puts focusMode back into the parameters, since surfaceCreated and setFocusMode may have
         * left the camera on continuous picture, cancels any focus in flight, and then starts a
         * new one.
         */
        public void requestFocus(Camera.AutoFocusCallback cb)
        {
            Camera.AutoFocusCallback theCallback = cb;
            Camera cam = ActivityCapturePort.this.camera;
            if (cam != null) {
                Camera.Parameters p = cam.getParameters();
                if ((p != null) && (focusMode != null))
                {
                    String f = p.getFocusMode();
                    if (!f.equalsIgnoreCase(focusMode)) {
                        p.setFocusMode(focusMode);
                    }
                    ActivityCapturePort.this.camera.setParameters(p);
                }
            }

            if (ActivityCapturePort.this.camera == null) return;
            if (theCallback == null) return;

            if (focusMode != null) {
                if (focusInProgress) {
                    try {
                        logMessage(ActivityCapturePort.this,"requestFocus:: cancelAutoFocus() - try ...");
                        focusInProgress = false;
                        ActivityCapturePort.this.camera.cancelAutoFocus();
                    } catch (RuntimeException e) {
                        logMessage(ActivityCapturePort.this,"requestFocus:: cancelAutoFocus() - RuntimeException.");
                    }
                }
                doFocus(theCallback);
            } else {
                logMessage(ActivityCapturePort.this,"requestFocus::Not supported.");
                // With no usable focus mode, focus counts as done at once and the callback is
                // told so.
                focusSuccess = true;
                // The caller's callback runs synchronously here, so a pending capture takes its
                // picture at once.
                focusInProgress = false;
                theCallback.onAutoFocus(true, ActivityCapturePort.this.camera);
            }
        }

        /**
         * Each area kind is set only when the camera supports at least one of it; the same list
         * serves for focus and metering.
         */
        public final void setFocusAreas(List<Camera.Area> areas)
        {

            Camera cam = owner().camera;
            if (cam == null) return;

            Camera.Parameters cp = cam.getParameters();
            if (cp == null) return;

            int n = 0;
            n = cp.getMaxNumFocusAreas();
            if (n > 0) {
                cp.setFocusAreas(areas);
            }
            n = cp.getMaxNumMeteringAreas();
            if (n > 0) {
                cp.setMeteringAreas(areas);
            }
            cam.setParameters(cp);
        }

        /**
         * Polls every 10 ms: while paused it only continues, and it breaks on exit, recapture or
         * save. For each decoded frame it runs the corner detector and publishes 0 for no usable
         * corners, 1 for ready corners or 2 while focus is running.
         */
        @SuppressLint("StaticFieldLeak")
        public class FrameDetectTask extends AsyncTask {

            @SuppressLint("WrongThread")
            @Override
            public Object doInBackground(Object[] p) {
                // frameResult keeps the last detector result between passes, and stays 0 when
                // decoding produced no bitmap.
                int frameResult = 0;
                int detectResult;
                boolean ok;
                while (!isCancelled()) {

                    // An interrupt, as from cancel(true), ends the loop at once.
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }

                    if (modeSwitching) continue;
                    if (captureBusy) continue;
                    if (!cameraReady) continue;

                    if (exitRequested) break;
                    if (recaptureRequested) break;
                    if (saving) break;

                    // Focus waits take priority over detection, so the progress display can
                    // advance during a capture's focus.
                    if (focusInProgress) {
                        this.publishProgress(2); // waiting for focusing
                        continue;
                    }
                    if (captureRequested) continue;

                    // false means no new frame was taken, so the loop polls again without changing
                    // any state.
                    if (!decodeFrameBitmap())
                        continue;

                    if (zoomBitmap == null) {
                        frameResult = 0;
                        decoding = false;
                    }
                    else
                    {
                        decoding = true;
                        int[] detected = new int[8];
                        for (int i=0; i<8; i++)
                            detected[i] = 0;

                        detectResult = 0;
                        if ( zoomBitmap != null )
                        {
                            // Track rectangle × zoomRatio gives preview-bitmap pixels, and ÷
                            // zoomFactor gives the sampled bitmap. With track (56,176,1024,736),
                            // zoomRatio 0.5556 and zoomFactor 4, cropRect is (31,97,568,408) and
                            // the crop starts at (7,24) with size 134x77.
                            Rect track = owner().overlay.trackRect;
                            Rect cropRect = new Rect();
                            cropRect.left   = (int)(track.left   * zoomRatio);
                            cropRect.top    = (int)(track.top    * zoomRatio);
                            cropRect.right  = (int)(track.right  * zoomRatio);
                            cropRect.bottom = (int)(track.bottom * zoomRatio);
                            int wid = cropRect.width()/zoomFactor;
                            int hei = cropRect.height()/zoomFactor;
                            Bitmap crop = Bitmap.createBitmap(zoomBitmap,
                                    cropRect.left/zoomFactor, cropRect.top/zoomFactor, wid, hei);
                            // The frame bitmap is dropped right after cropping, so
                            // decodeFrameBitmap can deliver the next frame.
                            if (!zoomBitmap.isRecycled())
                                zoomBitmap.recycle();
                            zoomBitmap = null;

                            if (crop != null) {
                                int right = wid - 1;
                                int bottom = hei - 1;
                                // The detector gets the crop, the sample factor and the crop's
                                // inclusive right and bottom bounds, and fills detected with four x,y
                                // pairs. Only a return of 1 counts as a detection. isReady reads
                                // the pairs as top-left, top-right, bottom-right, bottom-left.
                                detectResult = owner().cornerDetector.NatDetectCorner(
                                        crop,
                                        zoomFactor, detected, 0, 0, right, bottom);

                                crop.recycle();

                                if (detectResult == 1) {
                                    // Corner PROCESSING POINT
                                    FocusOverlay overlay = owner().overlay;
                                    int[] scaled = new int[8];
                                    for (int i=0; i<8; i++) {
                                        // X of top-right and bottom-right, and y of bottom-left
                                        // and bottom-right, are moved 4 pixels outward when they
                                        // reach the crop's far edge; then each value is divided by
                                        // zoomRatio.
                                        if (i == 2) if (detected[i] >= right) detected[i] += 4;
                                        if (i == 4) if (detected[i] >= right) detected[i] += 4;
                                        if (i == 7) if (detected[i] >= bottom) detected[i] += 4;
                                        if (i == 5) if (detected[i] >= bottom) detected[i] += 4;
                                        // Only zoomRatio is undone here, not zoomFactor, so detected is
                                        // taken to be at preview scale already.
                                        scaled[i] = (int)(detected[i] / zoomRatio);
                                    }

                                    // Adding the track origin moves the corners back into overlay
                                    // view pixels; without a detection the previous corners stay
                                    // as they are.
                                    int cropLeft = track.left;
                                    int cropTop = track.top;

                                    for (int i=0; i<8; i++) {
                                        if ((i%2)==0)
                                            overlay.corners[i]=scaled[i]+cropLeft;
                                        else
                                            overlay.corners[i]=scaled[i]+cropTop;
                                    }
                                }
                            }
                            zoomBitmap = null;
                            processing = false;
                        }
                        frameResult = detectResult;
                        decoding = false;
                    }
                    // No detection resets stability and reports 0.
                    if (frameResult==0) {
                        owner().stableFrames = 0;
                        publishProgress(0);
                        continue;
                    }

                    // isReady also sets the hint text and autoCaptureArmed that onDraw shows.
                    ok = owner().overlay.isReady();
                    if (!ok) {
                        owner().stableFrames = 0;
                        this.publishProgress(0);
                        continue;
                    }

                    owner().stableFrames++;
                    this.publishProgress(1);
                }

                // for fast cancel
                publishProgress(0);
                // A final 0 is published as the loop ends.
                return (Integer)1;
            }

            @Override
            public void onPostExecute(Object result) {
                if (zoomBitmap != null)
                    zoomBitmap.recycle();
                zoomBitmap = null;
                // Runs on the UI thread after a normal end; processing true stops frame copying,
                // and then the flags decide whether the activity closes as cancelled or returns
                // RECAPTURE.
                processing = true;
                if (exitRequested) {
                    finishWithResultCode(0);
                }
                if (recaptureRequested) {
                    Intent intent = new Intent();
                    intent.putExtra("FLAG", "RECAPTURE");
                    ActivityCapturePort.this.setResult(RESULT_CANCELED, intent);
                    ActivityCapturePort.this.finish();
                }
            }

            @Override
            public void onPreExecute() {
                // Each new task starts with a clean state for detection, focus and capture.
                touchFocus     = false;
                owner().stableFrames = 0;
                owner().progressCount = 0;
                focusDone = false;
                decoding = false;
                owner().focusHits = 0;
                if (zoomBitmap != null) { zoomBitmap.recycle(); }
                zoomBitmap = null;
                processing = false;
            }

            @Override
            public void onProgressUpdate(Object[] p) {
                overlay.postInvalidate();
                int flag = (int)p[0];

                if (exitRequested) return;
                if (recaptureRequested) return;
                if (owner().stableFrames < 1) return;
                if (touchFocus) return;

                if ((flag==2) && captureRequested)
                {
                    owner().progressCount++;
                    float progress = Math.min(0.9f, owner().progressCount/45.0f);
                    owner().overlay.setProgress(progress);
                }
                else
                {
                    owner().focusHits++;
                    if (flag==0) {
                        logMessage(ActivityCapturePort.this,"Outof Area.....");
                        owner().stableFrames = 0;
                        owner().focusHits      = 0;
                        // update progress-bar
                        owner().overlay.setProgress(0);
                        owner().overlay.postInvalidate();
                    }
                    else if (owner().focusHits==1) {
                        owner().overlay.setProgress(0.1f);
                        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(50);
                    }
                    else if (owner().focusHits>1)
                    {
                        owner().overlay.setHint(true,
                                "촬영시작 움직이지 마세요.",
                                null);
                        // The automatic capture uses the same callback as the button, with
                        // autoCapture set so the result reports it.
                        if ((!captureRequested)) {
                            autoCapture = true;
                            captureRequested = true;
                            owner().progressCount = 0;
                            previewView.requestFocus(autoFocusCallback);
                        }
                    }
                }
            }

            @Override
            public void onCancelled() {
                // A task cancelled by captureSync ends here instead of in onPostExecute, so
                // cancellation alone never finishes the activity.
                if (zoomBitmap != null)
                    zoomBitmap.recycle();
                zoomBitmap = null;
                processing = true;
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only a press inside the guide frame refocuses; the release is passed to
            // performClick.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                super.performClick();
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {

                if (!overlay.guideRect.contains((int) event.getX(), (int) event.getY())) {
                    return true;
                }

                // A capture waiting for its focus keeps it; the touch does not refocus.
                if (focusMode == null || captureRequested) {
                    return true;
                }

                // The touched point becomes the center of a 60dp focus square, drawn on the
                // overlay and mapped into camera area space.
                int area_half = AppUtil.dpToPx(activity, 30);
                int cx = (int) event.getX();
                int cy = (int) event.getY();

                PreviewSurface pv = previewView;
                Point pt = new Point(getWidth(),getHeight());
                overlay.addFocusArea(true,
                        cx - area_half, cy - area_half,
                        cx + area_half, cy + area_half);
                Rect  rect = pv.buildFocusRect(area_half,cx,cy,pt);
                List<Camera.Area> focusAreas = new ArrayList<>();
                focusAreas.add(new Camera.Area(rect, 1000));
                Log.d("FOCUS",
                        "setAutoFocusArea2 (L,T,R,B)::"
                                + rect.left + ","
                                + rect.top  + ","
                                + rect.right + ","
                                + rect.bottom);
                pv.setFocusAreas(focusAreas);

                focusHits = 0;
                focusSuccess = false;
                // touchFocus makes the callback only refocus; it is cleared when the result
                // arrives, or when the capture button takes over.
                touchFocus = true;
                previewView.requestFocus(autoFocusCallback);
                invalidate();
            }

            return true;
        }

        // maps a view-space square into the camera area space (-1000..1000), axes swapped for the 90° rotated preview
        public Rect buildFocusRect(int hfsize, int cx, int cy, Point pt)
        {
            // Clamps the square to the view first. With a 1080x1440 view, center (540,720) and
            // half size 90, the result is (-125,-166,125,166).
            int ntop = Math.max(cy - hfsize, 0);
            int nleft = Math.max(cx - hfsize, 0);
            int nbottom = Math.min(cy + hfsize, pt.y-1);
            int nright = Math.min(cx + hfsize, pt.x-1);
            return new Rect((int) (ntop * 2000.0f / pt.y) - 1000,
                    (int) (nleft * 2000.0f / pt.x) - 1000,
                    (int) (nbottom * 2000.0f / pt.y) - 1000,
                    (int) (nright * 2000.0f / pt.x) - 1000);
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        private ActivityCapturePort owner()
        {
            return ActivityCapturePort.this;
        }

        /**
         * The first call takes the picture, detaches the preview callback and cancels the
         * detection loop; later calls return false without touching the camera.
         */
        private boolean captureSync(Camera.ShutterCallback shutter, Camera.PictureCallback cb) {
            if (this.focusDone)
                return false;
            this.focusDone = true;

            if (ActivityCapturePort.this.camera != null) {
                Log.d("ActivityCapturePort","Focus on capture:: >>>>>>>>>>>>>>>>>>");
                ActivityCapturePort.this.camera.takePicture(shutter, null, cb);
                ActivityCapturePort.this.camera.setPreviewCallback(null);
            }
            stopFrameTask();
            return true;
        }

        /**
         * Returns true whenever it consumed a waiting frame, even if decoding failed and
         * zoomBitmap stays null, which the loop then treats as no detection.
         */
        private boolean decodeFrameBitmap()
        {
            if (ActivityCapturePort.this.camera == null) return false;
            if (this.previewData == null) return false;
            if (!cameraReady) return false;
            if (!frameReady) return false;
            if (decoding) return false;
            if (zoomBitmap != null) return false;

            int original_w	= this.previewWidth;
            int original_h = this.previewHeight;
            final byte[] data = this.previewData;
            Rect	rect = null;
            Bitmap decoded = null;
            Bitmap result = null;

            BitmapFactory.Options op = new BitmapFactory.Options();
            // Decoding with the power-of-two sample size shrinks each side by zoomFactor, so an
            // 800x600 preview at factor 4 becomes 200x150 and 150x200 after rotation.
            op.inSampleSize = this.zoomFactor;
            op.inJustDecodeBounds = false;
            op.inDither = true;
            op.inPurgeable = true;

            if (this.previewFormat == ImageFormat.NV21) {
                YuvImage image = new YuvImage(data, ImageFormat.NV21, original_w, original_h, null);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                rect = new Rect(0, 0, original_w, original_h);
                // The whole frame is compressed at quality 16 because the result serves only
                // detection.
                image.compressToJpeg(rect, 16, outputStream);
                try {
                    decoded = BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0,
                            outputStream.size(), op);
                    if (decoded != null) {
                        result = AppUtil.rotateBitmap(
                                decoded, 90);
                        decoded.recycle();
                    }
                }
                catch (Exception e) {
                    result = null;
                    logMessage(ActivityCapturePort.this,"MakeZoomBitmap()::decode error");
                    e.printStackTrace();
                }
                finally
                {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else
            if ((this.previewFormat == ImageFormat.JPEG) ||
                    (this.previewFormat == ImageFormat.RGB_565)) {
                logMessage(ActivityCapturePort.this,"Type = JPEG, RGB_565");
                try {
                    decoded = BitmapFactory.decodeByteArray(data, 0, data.length, op);
                    if (decoded != null) {
                        result = AppUtil.rotateBitmap(
                                decoded, 90);
                        decoded.recycle();
                    }
                }
                catch (Exception e) {
                    logMessage(ActivityCapturePort.this,"MakeZoomBitmap()::decode error");
                    e.printStackTrace();
                }
            }
            this.zoomBitmap = result;
            // Clearing frameReady lets onPreviewFrame fill the slot again.
            this.frameReady = false;
            return true;
        }
    }

    /**
     * Receives the JPEG from takePicture, releases the camera, crops the image to the capture
     * frame, saves it to photoPath and finishes with the save result.
     */
    public class PhotoSaver implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (exitRequested) return;
            if (saving) return;

            saving = true;
            overlay.setProgress(1f);
            // The camera is released before the slower save, and saving keeps late callbacks out.
            previewView.releaseCamera();
            overlay.invalidate();

            logMessage(ActivityCapturePort.this,"Save Start................");
            int result;
            if (data != null) {
                // frameRect × sx gives preview pixels and × sy gives picture pixels. With frame
                // (60,180,1020,732), sx 0.5556 and sy 4.08, this yields (134,408,2309,1656), which
                // the swap turns into (408,134,1656,2309) for the landscape JPEG.
                float sx = ((float)previewSize.y / deviceSize.x);
                float sy = ((float)pictureSize.x / previewSize.x);
                Rect capTrack = scaleRect(scaleRect(frameRect, sx), sy);
                Rect captFrame = new Rect(capTrack.top, capTrack.left, capTrack.bottom, capTrack.right);

                // Only a result of 1 makes finishWithResultCode return RESULT_OK with the path.
                result = AppUtil.saveCroppedJpeg(data,
                            captFrame,
                            jpegQuality,
                            photoPath,
                            90);
                savedCount++;
            } else result = 0;

            logMessage(ActivityCapturePort.this,"Save End................");
            // The flag is cleared before finishing, so a late picture callback is no longer
            // refused by it.
            saving = false;
            finishWithResultCode(result);
        }
    }

    /**
     * Draws the dimmed mask around the capture frame, the guide box, the detected corners, focus
     * boxes, hint text and the progress pie, and judges from the corners whether a capture may
     * start.
     */
    public class FocusOverlay extends View {

        /**
         * Full-view bitmap painted black outside frameRect and transparent inside; onDraw draws it
         * at half alpha.
         */
        public Bitmap overlayBitmap = null;
        public Bitmap maskBitmap = null;
        public Canvas maskCanvas = null;
        /**
         * frameRect grown by 4 pixels on every side; the detection loop crops this area of each
         * frame.
         */
        public Rect trackRect = null;
        /**
         * frameRect shrunk by a quarter of its size on each side; isReady requires every corner
         * outside it.
         */
        public Rect innerRect = null;
        /**
         * frameRect shrunk by 8dp per side; isReady requires every corner inside it, and touches
         * outside it are ignored.
         */
        public Rect guideRect = null;
        public Rect baseRect = null;
        /**
         * Four x,y pairs in the order top-left, top-right, bottom-right, bottom-left; the -1 keeps
         * the first corner out of the guide until the first detection.
         */
        public int[] corners = {-1, 0, 0, 0, 0, 0, 0, 0};
        /**
         * Fraction of the pie drawn while armed, capped at 1 by setProgress.
         */
        public float progress;
        public Paint bitmapPaint;
        public Paint textPaint;
        public Paint guidePaint;
        public Paint shadowPaint;
        public Paint progressPaint;
        public Paint focusAreaPaint;
        public Paint maskPaint;
        public Paint cornerPaint;
        public float scale;
        public ArrayList<Rect> focusAreas;
        public String hintText;
        public String subHintText;
        public int viewWidth;
        public int viewHeight;

        public final float progressRadius = AppUtil.dpToPx(
                getApplicationContext(), 25);
        public final int thickStroke = AppUtil.dpToPx(
                getApplicationContext(), 3);
        public final int strokeWidth = AppUtil.dpToPx(
                getApplicationContext(), 2);
        public final int thinStroke = AppUtil.dpToPx(
                getApplicationContext(), 1);

        /**
         * Set by isReady; while true, onDraw shows the pie and draws the guide with the cyan
         * paint.
         */
        public boolean autoCaptureArmed;
        /**
         * Keeps onDraw from running inside itself.
         */
        public boolean drawing;

        /**
         * reset true replaces the list; onDraw shows these boxes only while a focus is in
         * progress.
         */
        public void addFocusArea(boolean reset, int left, int top, int right, int bottom) {
            if ((focusAreas == null) || reset)
                focusAreas = new ArrayList<>();
            Rect rect = new Rect();
            rect.set(left, top, right, bottom);
            focusAreas.add(rect);
        }

        public FocusOverlay(Context context) {
            super(context);
            hintText = null;
            subHintText = null;
            focusAreas = null;

            bitmapPaint = new Paint();
            progress = 0f;
            viewWidth = 0;
            viewHeight = 0;
            drawing = false;
            autoCaptureArmed = false;
            textPaint = null;

            guidePaint = new Paint();
            guidePaint.setStyle(Paint.Style.STROKE);
            guidePaint.setStrokeWidth(strokeWidth);
            guidePaint.setColor(0xFFFFFFFF);
            guidePaint.setTextSize(20.0f);

            shadowPaint = new Paint();
            shadowPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setStrokeWidth(strokeWidth);
            shadowPaint.setColor(Color.BLACK);
            shadowPaint.setTextSize(20.0f);

            Paint shadPain = new Paint();
            shadPain.setStyle(Paint.Style.FILL);
            shadPain.setColor(Color.WHITE);
            shadPain.setStrokeWidth(strokeWidth);
            shadPain.setTextSize(28.0f);

            progressPaint = new Paint();
            progressPaint.setStyle(Paint.Style.FILL);
            progressPaint.setColor(Color.RED);
            progressPaint.setStrokeWidth(0);
            progressPaint.setTextSize(80.0f);

            focusAreaPaint = new Paint();
            focusAreaPaint.setStyle(Paint.Style.STROKE);
            focusAreaPaint.setStrokeWidth(strokeWidth);
            focusAreaPaint.setColor(Color.CYAN);
            focusAreaPaint.setTextSize(20.0f);

            maskPaint = new Paint();
            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setColor(Color.BLACK);
            maskPaint.setStrokeWidth(strokeWidth);
            maskPaint.setTextSize(20.0f);

            cornerPaint = new Paint();
            cornerPaint.setStyle(Paint.Style.FILL);
            cornerPaint.setColor(Color.CYAN);
            cornerPaint.setStrokeWidth(strokeWidth);
            cornerPaint.setTextSize(28.0f);
        }

        /**
         * Stores the main hint drawn by onDraw in the corner paint; the sub hint is always
         * cleared, so onDraw takes its single-line branch.
         */
        public void setHint(boolean canCapture, String mainHint, String subHint) {
            this.textPaint = cornerPaint;
            this.hintText = mainHint;
            this.subHintText = null;
        }

        /**
         * Values above 1 are capped, so 1.2 is stored as 1.
         */
        public void setProgress(float r)
        {
            this.progress = r;
            if (this.progress > 1.0f)
                this.progress = 1.0f;
        }

        // true when all four detected corners lie in the guide frame, outside the inner area, and fill it enough
        public boolean isReady()
        {
            // With a 912x504 guide, a minimum width of 600 (0.66) and a minimum height of 300
            // (0.60), it arms; a width ratio below 0.55, a height ratio below 0.35, or either at
            // 0.95 or more, returns false with the closer hint.
            autoCaptureArmed = false;
            if (!innerRect.contains(corners[0], corners[1])
                    && !innerRect.contains(corners[6], corners[7])
                    && !innerRect.contains(corners[2], corners[3])
                    && !innerRect.contains(corners[4], corners[5])
                    && guideRect.contains(corners[0], corners[1])
                    && guideRect.contains(corners[6], corners[7])
                    && guideRect.contains(corners[2], corners[3])
                    && guideRect.contains(corners[4], corners[5])) {
                int topWidth = corners[2] - corners[0];
                int bottomWidth = corners[4] - corners[6];
                int minHeight = Math.min(corners[7] - corners[1], corners[5] - corners[3]);
                int minWidth = Math.min(topWidth, bottomWidth);
                float heightRatio = (float) minHeight / guideRect.height();
                float widthRatio = (float) minWidth / guideRect.width();
                if ((widthRatio < 0.55f) || (heightRatio < 0.35f)) {
                    setHint(false, "카메라를 좀 더 가까이 해주세요.", null);
                    return autoCaptureArmed;
                }
                if ((widthRatio < 0.95f) && (widthRatio >= 0.55f)
                        && (heightRatio < 0.95f) && (heightRatio >= 0.35f)) {
                    setHint(true, "자동 촬영을 시작합니다.", null);
                    autoCaptureArmed = true;
                    return true;
                }
                setHint(false, "카메라를 좀 더 가까이 해주세요.", null);
                return false;
            }
            setHint(false, "카메라를 좀 더 가까이 해주세요.", null);
            autoCaptureArmed = false;
            return false;
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            viewWidth = w;
            viewHeight = h;
            // With width 1080 and 3x density, frameRect becomes (60,180,1020,732), trackRect
            // (56,176,1024,736), innerRect (300,318,780,594) and guideRect (84,204,996,708).
            frameRect = computeFrameRect(ActivityCapturePort.this, w, scale);

            this.trackRect = new Rect();
            this.trackRect.set(frameRect);
            this.trackRect.inset(-4, -4);

            if (viewWidth > 0) {
                if (viewHeight > 0) {
                    try {
                        if (overlayBitmap != null && !overlayBitmap.isRecycled())
                            overlayBitmap.recycle();
                        // Any save left on the previous canvas is restored before the canvas is
                        // replaced.
                        if (maskCanvas != null && maskCanvas.getSaveCount() > 1)
                            maskCanvas.restore();
                        overlayBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                        maskCanvas = new Canvas(overlayBitmap);
                        maskCanvas.drawColor(Color.TRANSPARENT);
                    }
                    catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // The four bands above, below, left and right of frameRect are filled black; frameRect
            // itself stays transparent.
            if (maskCanvas != null) {
                Rect rect = new Rect();
                rect.set(0, 0, viewWidth, frameRect.top);
                maskCanvas.drawRect(rect, maskPaint);
                rect.set(0, frameRect.bottom, viewWidth, viewHeight);
                maskCanvas.drawRect(rect, maskPaint);
                rect.set(0, frameRect.top, frameRect.left, frameRect.bottom);
                maskCanvas.drawRect(rect, maskPaint);
                rect.set(frameRect.right, frameRect.top, viewWidth, frameRect.bottom);
                maskCanvas.drawRect(rect, maskPaint);

                if (innerRect == null)
                    innerRect = new Rect();
                if (guideRect == null)
                    guideRect = new Rect();
                if (baseRect == null)
                    baseRect = new Rect();
                innerRect.set(frameRect);
                guideRect.set(frameRect);
                baseRect.set(frameRect);
                int frameMargin = AppUtil.dpToPx(activity, 2);
                // Each side moves in by 25% of the frame size, leaving the middle half of the
                // frame in each direction.
                innerRect.inset(
                        (int) (baseRect.width() * 0.25f),
                        (int) (baseRect.height() * 0.25f)
                );
                guideRect.inset(frameMargin * 4, frameMargin * 4);
                if (maskBitmap != null) maskBitmap.recycle();
                maskBitmap = Bitmap.createBitmap(innerRect.width(),
                        innerRect.height(), Bitmap.Config.ARGB_8888);
                Canvas maskCanvas = new Canvas();
                maskCanvas.setBitmap(maskBitmap);
                maskCanvas.drawColor(Color.WHITE);
            }
            invalidate();
        }

        /**
         * Layers in order: the dimmed mask, the hint text, the corners, the focus boxes or the
         * crosshair, and the guide with or without the progress pie.
         */
        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (drawing) return;
            drawing = true;

            if (overlayBitmap != null) {
                bitmapPaint.setAlpha(128);
                canvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);
            }

            if (frameRect == null) {
                drawing = false;
                return;
            }

            Rect rect = guideRect;
            // The hint sits just above the guide's bottom edge, centered, with the width of one
            // glyph serving as the line height.
            if ((hintText != null) && (textPaint != null)) {
                Paint paint = textPaint;
                String hint = hintText;
                String subHint = subHintText;
                if (hint != null) {
                    paint.setStrokeWidth(strokeWidth);
                    paint.setTextSize(AppUtil.spToPx(
                            getApplicationContext(), 14));
                    int ypos;
                    int xpos;
                    if ((subHint != null) && (subHint.length() > 0)) {
                        xpos = (int) Math.ceil(paint.measureText(hint));
                        ypos = rect.bottom - (int) (paint.measureText("명") * 2.5f);
                        canvas.drawText(hint, rect.centerX() - (xpos >> 1), ypos, paint);
                        xpos = (int) Math.ceil(paint.measureText(subHint));
                        ypos = rect.bottom - (int) (paint.measureText("명") * 1.1f);
                        canvas.drawText(subHint, rect.centerX() - (xpos >> 1), ypos, paint);
                    } else {
                        xpos = (int) Math.ceil(paint.measureText(hint));
                        ypos = rect.bottom - (int) (paint.measureText("명") * 1.1f);
                        canvas.drawText(hint, rect.centerX() - (xpos >> 1), ypos, paint);
                    }
                }
            }

            if (!captureRequested) {
                // draw corners --------------------------------------------------------
                float radius = AppUtil.dpToPx(appContext, 3);
                // Each corner is drawn only while it lies strictly inside its own sides of the
                // guide, and none are drawn once a capture is pending.
                if ((corners[0] > guideRect.left) && (corners[1] > guideRect.top))
                    canvas.drawCircle(corners[0], corners[1], radius, cornerPaint);
                if ((corners[2] < guideRect.right) && (corners[3] > guideRect.top) )
                    canvas.drawCircle(corners[2], corners[3], radius, cornerPaint);
                if ((corners[6] > guideRect.left) && (corners[7] < guideRect.bottom))
                    canvas.drawCircle(corners[6], corners[7], radius, cornerPaint);
                if ((corners[4] < guideRect.right) && (corners[5] < guideRect.bottom))
                    canvas.drawCircle(corners[4], corners[5], radius, cornerPaint);
            }

            // Focus boxes replace the center crosshair while a focus is running.
            if (!captureRequested && focusInProgress && focusAreas != null )
            {
                focusAreaPaint.setStrokeWidth(thinStroke);
                for (int i=0; i<focusAreas.size(); i++)
                    canvas.drawRect(focusAreas.get(i), focusAreaPaint);
            }
            else {
                if (!captureRequested) {
                    guidePaint.setStrokeWidth(strokeWidth);
                    canvas.drawLine((frameRect.centerX() - (thinStroke * 8)),
                            (frameRect.exactCenterY()),
                            (frameRect.centerX() + (thinStroke * 8)),
                            (frameRect.exactCenterY()),
                            guidePaint);
                    canvas.drawLine((frameRect.centerX()),
                            (frameRect.centerY() - (thinStroke * 8)),
                            (frameRect.centerX()),
                            (frameRect.centerY() + (thinStroke * 8)),
                            guidePaint);
                }
            }

            // The pie starts at 0 degrees and sweeps 360 × progress, so 0.1 draws 36 degrees.
            if (autoCaptureArmed) {
                if (progress > 0f) {
                    Rect src = guideRect;
                    RectF pie = new RectF();
                    float startAngle = 0f * 360f;
                    float progress = (360f * this.progress) + startAngle;

                    pie.left = src.centerX() - progressRadius;
                    pie.top = src.centerY() - progressRadius;
                    pie.right = src.centerX() + progressRadius;
                    pie.bottom = src.centerY() + progressRadius;

                    shadowPaint.setStrokeWidth(thickStroke);
                    guidePaint.setAlpha(0xFF);
                    progressPaint.setAlpha(0xFF);
                    guidePaint.setStrokeWidth(thickStroke);
                    canvas.drawCircle(pie.centerX(), pie.centerY(), progressRadius, guidePaint);
                    canvas.drawArc(pie, startAngle, progress, true, progressPaint);
                }

                rect = guideRect;
                focusAreaPaint.setStrokeWidth(strokeWidth);
                guidePaint.setStrokeWidth(strokeWidth);
                drawGuide(canvas, rect, focusAreaPaint, guidePaint);
            } else {
                rect = guideRect;
                shadowPaint.setStrokeWidth(strokeWidth);
                guidePaint.setStrokeWidth(strokeWidth);
                drawGuide(canvas, rect, shadowPaint, guidePaint);
            }
            drawing = false;
        }

        public final void drawGuide(Canvas canvas, Rect rect, Paint paint,
                               Paint paint2) {

            // Draws the whole rectangle in paint2 and then the middle of each side in paint,
            // leaving strokeWidth × 8 at each end, so the corners keep paint2's color.
            int m = strokeWidth * 8;
            canvas.drawRect(rect, paint2);
            canvas.drawLine(rect.left + m, rect.top, rect.right - m, rect.top,
                    paint);
            canvas.drawLine(rect.left + m, rect.bottom, rect.right - m,
                    rect.bottom, paint);
            canvas.drawLine(rect.left, rect.top + m, rect.left, rect.bottom - m,
                    paint);
            canvas.drawLine(rect.right, rect.top + m, rect.right, rect.bottom
                    - m, paint);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only sets exitRequested; the activity closes when the detection loop notices it.
        // Other keys return false without reaching the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitRequested = true;
            return true;
        }
        return false;
    }

    /**
     * Logs each supported frame-rate range and returns their count, or -1 for a null list.
     */
    private int formatFPSInfo(List<int[]> fpsList) {
        if (fpsList == null) return -1;
        int count = fpsList.size();
        logMessage(ActivityCapturePort.this,"[getSupportedPreviewFpsRange]" + count);
        for (int i = 0; i < count; i++) {
            int[] fps_data = fpsList.get(i);
            logMessage(ActivityCapturePort.this,"Item [" + i + "]: Min:" + fps_data[0]
                    + " Max:" + fps_data[1]);
        }
        return count;
    }

    /**
     * The parent argument is not used; every message goes to the debug log under this class's tag.
     */
    public static void logMessage(ActivityCapturePort parent, String message) {
        Log.d("ActivityCapturePort", message);
    }

    /**
     * Marks a running frame task cancelled, then sets the result: code 1 gives RESULT_OK with
     * AUTO_CAPTURE and SAVE_PATH, 999 gives RESULT_CANCELED with FLAG=PHOTO, and every other code
     * gives RESULT_CANCELED with an empty intent.
     */
    public final void finishWithResultCode(int code) {

        if (this.frameTask != null) {
            synchronized (this.frameTask) {
                if (this.frameTask.running)
                    this.frameTask.cancelled = true;
            }
        }

        Intent rt = new Intent();
        if (code == 1) {
            rt.putExtra("AUTO_CAPTURE", autoCapture);
            rt.putExtra("SAVE_PATH", photoPath);
            setResult(Activity.RESULT_OK, rt);
        } else {
            if (code == 999)
                rt.putExtra("FLAG", "PHOTO");
            setResult(RESULT_CANCELED, rt);
        }
        finish();
    }
}
