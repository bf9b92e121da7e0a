package com.evrefen.powerbiz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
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
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppUtil;

import app.client.AppStorage;
import app.client.DebouncedClickListener;
import app.client.Preferences;

import com.brivilin.NCRLib.SmdtCnrKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One activity instance owns all camera, detector and overlay state; the inner classes
 * CameraPreview, CornerDetectTask and FocusOverlay read and write its fields directly rather than
 * receiving them as arguments.
 */
public class ActivityCaptureLand extends Activity {
	static private final String	TAG 				= "ActivityCaptureLand";

	/** intent related definitions **/
	static final String INTENT_CAP_OBJECT 			= "CAP_OBJECT";
	/**
	 * Extras are read with a default of -1, so a missing or negative value keeps the default
	 * m_image_type of 100; onCreate only stores and logs it.
	 */
	static final String INTENT_IMG_TYPE 			= "IMG_TYPE";
	/**
	 * JPEG quality handed to AppUtil.saveCroppedJpeg when the picture is saved; a missing or
	 * negative extra keeps the default of 60.
	 */
	static final String INTENT_IMG_QFACT 			= "IMG_QFACT";
	static final String INTENT_MIN_RESX 			= "MIN_RESX";
	/**
	 * Minimum picture height in pixels that selectPictSize tries to reach; a missing or negative
	 * extra keeps 2400.
	 */
	static final String INTENT_MIN_RESY 			= "MIN_RESY";
	/**
	 * File name joined to the save directory to form m_photo_path; a missing or empty extra keeps
	 * the default name.
	 */
	static final String INTENT_SAVE_NAME 			= "SAVE_NAME";
	/**
	 * Read as the directory to save into, and reused as the result extra key that carries the full
	 * saved file path back to the caller.
	 */
	static final String INTENT_SAVE_PATH 			= "SAVE_PATH";

	/**
	 * Result extra telling the caller whether the detector (true) or the capture button (false)
	 * started the saved capture.
	 */
	static final String INTENT_AUTO_CAPTURE 		= "AUTO_CAPTURE";
	/**
	 * Result extra carrying m_req_lang, the index into LANG_MENU_LIST selected on this screen.
	 */
	static final String INTENT_REQ_LANG 			= "REQ_LANG";
	/**
	 * Result extra key whose value is INTENT_FLAG_PHOTO when the photo button ends the screen, or
	 * "RECAPTURE" when the detector loop ends with m_recapture set.
	 */
	static final String INTENT_FLAG 				= "FLAG";
	static final String INTENT_FLAG_PHOTO 			= "PHOTO";
	/**
	 * Toolbar built in onCreate: item 0 shows the help icon, item 1 toggles the torch, item 2
	 * toggles the focus mode, and item 3 is hidden.
	 */
	public ViewBarTab4 workBar;

	/**
	 * Source of the cap_focus_first, cap_auto_capture and reg_lang_front keys this screen reads;
	 * cap_focus_first is also written when the focus mode is toggled.
	 */
	private Preferences prefs							= null;
	/**
	 * Shows the name of the selected language; set from the preference at start and from the
	 * dialog afterwards.
	 */
	private TextView 	langButton						= null;

	/** Scale and aspect ratio of the crop guide region **/
	private float m_guide_scale 						= 0.20f;
	/**
	 * Both guide values feed computeCropRect: scale is the share of the width cut from each side,
	 * and ratio divides the remaining width to give the height. onCreate replaces them with 0.12
	 * and 1.5208333 when the capture object is not CAPTURE_ADDR.
	 */
	private float m_guide_ratio 						= 1.6590909f;

	/** intent process variables **/
	private String m_file_name 							= "capturejpg.tmp";
	/**
	 * Directory the picture goes to: the app data path by default, replaced by the SAVE_PATH extra
	 * and created by onCreate if it does not exist.
	 */
	private String m_save_path;
	/**
	 * Full output path, rebuilt in onCreate as m_save_path + "/" + m_file_name after the extras
	 * are read, and returned in the result.
	 */
	private String m_photo_path;

	private int m_image_type 							= 100;
	private int m_image_quality 						= 60;
	private int m_min_resy 								= 2400;

	/** Options for Local objects **/
	private boolean m_auto_capture;
	/**
	 * Set by the back key, the quit button and onStop; the detector loop, autofocus_cb and
	 * PictureTakenCallback check it, and the loop's onPostExecute or the picture callback ends the
	 * screen with result 0.
	 */
	private boolean m_quit;
	/**
	 * When set, the detector loop breaks and onPostExecute returns a result carrying the RECAPTURE
	 * flag.
	 */
	private boolean m_recapture;
	/**
	 * Pauses the detector loop without ending it; onCreate clears it.
	 */
	private boolean m_suspended;

	/** language object index */
	private int m_req_lang 								= -1;

	/** Capture object type. */
	public static final int CAPTURE_ADDR 				= 100;
	/**
	 * Capture object type from the CAP_OBJECT extra, -1 when missing. CAPTURE_ADDR keeps the wider
	 * guide, the language button, the dimmed centre box and the exposure compensation step; any
	 * other value narrows the guide and hides those controls.
	 */
	private int m_cap_object 							= -1;

	/**
	 * decorView and uiFlags are filled in onCreate and applied in onWindowFocusChanged, so the
	 * hidden-bar flags come back each time the window regains focus.
	 */
	public View decorView;
	public int uiFlags;

	/**
	 * Same object as this; used where an inner class needs the activity as a Context.
	 */
	private Activity host;
	/**
	 * True while the language dialog is open or applyFocusMode runs; the detector loop and
	 * onPreviewFrame skip their work while it is set.
	 */
	private boolean busy = false;
	/**
	 * Native corner detector obtained in the delayed startup runnable after the camera opens;
	 * releaseCamera closes it with NatDetectCornerClose.
	 */
	private SmdtCnrKit corner_kit = null;

	/** Display Size and camera preview property **/
	private int dsp_width;
	/**
	 * Screen size in pixels from AppUtil.getScreenSize; dsp_width sets the preview frame width and
	 * the zoom between preview and overlay pixels.
	 */
	private int dsp_height;

	/**
	 * preview_size is the camera preview resolution chosen by selectPrevSize; picture_size is the
	 * still resolution, which selectPictSize fills in place and PictureTakenCallback uses to cut
	 * the crop rectangle.
	 */
	private Point preview_size = new Point();
	private Point picture_size = new Point();

	/**
	 * preview_ratio is preview height over width and sets the frame height; preview_zoom is
	 * preview pixels per display pixel and converts overlay coordinates to preview coordinates and
	 * back. Example: a 1280 x 960 preview on a 1920-pixel-wide screen gives ratio 0.75 and zoom
	 * 0.6667.
	 */
	private float preview_ratio = 1.0f;
	private float preview_zoom = 1.0f;

	/** number of stable detections required before auto capture */
	private int stable_count = 0;

	/**
	 * Volatile because the detector thread reads both flags. focusing is true from doAutoFocus
	 * until autofocus_cb or a cancel clears it; focused holds the last focus result and picks the
	 * crosshair colour.
	 */
	private volatile boolean focusing = false;
	private volatile boolean focused = false;

	/**
	 * Number of progress updates that passed the three-frame gate: the first one vibrates, and
	 * once it reaches stable_count an auto capture starts. Reset when the task starts, on
	 * out-of-area updates and on tap focus.
	 */
	private int stay_count = 0;

	private CameraPreview preview;
	private FocusOverlay overlay;

	/**
	 * Opened by openCamera, reopened in surfaceCreated if still null, and released and set to null
	 * by releaseCamera, after which requestAutoFocus, surfaceChanged and makeZoomBitmap return
	 * early.
	 */
	private Camera camera = null;

	/** capture control variables **/
	private static boolean capturing = false;
	/**
	 * capturing marks a capture in progress from the moment focus or a picture is requested;
	 * saving is true while PictureTakenCallback writes the file. Both are static, so every
	 * instance of the activity sees the same values.
	 */
	private static boolean saving = false;
	/**
	 * Set true when the detector starts the capture and false when the capture button does;
	 * returned as AUTO_CAPTURE.
	 */
	private boolean auto_captured = false;
	/**
	 * Tracks whether the torch is on, so the light item knows which flash mode to set next.
	 */
	private boolean torch_flag = false;

	private Context appcontext;

	/**
	 * Runs after each focus attempt, whether it was started by a capture request or by a tap. It
	 * records the result, and when capturing is set it takes the picture whether or not focus
	 * succeeded, unless the screen is quitting or already saving.
	 */
	private AutoFocusCallback autofocus_cb = new AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// getFocusDistances fills three values (near, optimal, far); only the optimal one is
			// logged.
			float[] distances = new float[3];
			camera.getParameters().getFocusDistances(distances);

			log("onAutoFocus():: focused = " + success + " Distance=" + distances[Camera.Parameters.FOCUS_DISTANCE_OPTIMAL_INDEX]);
			focused = success;
			focusing = false;

			// Once quitting, no picture is started; the quit is finished by the detector loop's
			// onPostExecute.
			if (m_quit)
				return;

			if (saving)
				return;

			// The capture button and the detector set capturing before requesting focus, so their
			// focus result leads to takePicture; a tap-to-focus leaves capturing false and only
			// redraws.
			if (capturing) {
				Log.d(TAG, "onAutoFocus():: Try Capture");
				preview.startCapture(shutterCallback, new PictureTakenCallback());
			}

			// Redraws so the crosshair colour follows the new focused value.
			overlay.invalidate();
		}
	};

	/**
	 * Only logs; passed to takePicture with each capture.
	 */
	private ShutterCallback shutterCallback = new ShutterCallback() {
		@Override
		public void onShutter() {
			log("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! onShutter");
		}
	};

	private void log(String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * Order matters: window flags and requestWindowFeature come before setContentView, views are
	 * looked up after it, and the camera is opened only in a runnable posted 150 ms later, so the
	 * preview and overlay are added after this method returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		torch_flag = false;
		camera = null;

		appcontext = getApplicationContext();
		host = this;
		prefs = Preferences.getInstance(host);

		// The first run stores auto focus as the preferred mode, so applyFocusMode, setFocusMode
		// and surfaceCreated find the key.
		if (!prefs.contains("cap_focus_first"))
			prefs.putBoolean("cap_focus_first", true);

		// With stable_count 1, the second accepted progress update starts the capture: the first
		// (stay_count 1) only vibrates, and the next (stay_count 2 >= 1) requests focus.
		stable_count = 1;
		AppStorage astorage = AppStorage.getInstance2(host);

		// Defaults from the app storage; replaced below once the intent extras are read.
		m_save_path = astorage.getDataPath("");
		m_photo_path = astorage.getDataPath(m_file_name);

		Window frame = getWindow();
		frame.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		frame.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Android requires window features to be requested before setContentView, which comes
		// later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Point rl_size = AppUtil.getScreenSize(appcontext);
		dsp_width = rl_size.x;
		dsp_height = rl_size.y;

		float display_ratio = (float) dsp_width / (float) dsp_height;

		Log.d(TAG, "System Display width=" + dsp_width + " Height=" + dsp_height + " [ " + (float) display_ratio + " ]");

		Intent intent = getIntent();
		m_cap_object = intent.getIntExtra(INTENT_CAP_OBJECT, -1);
		Log.d(TAG, "processIntent():: m_cap_object = " + m_cap_object);

		// Non-address objects get a smaller margin and a squarer guide. On a 1920 x 1080 view,
		// scale 0.12 and ratio 1.5208333 give a 1460 x 960 guide, against 1152 x 694 for the
		// defaults.
		if (m_cap_object != CAPTURE_ADDR) {
			m_guide_scale = 0.12f;
			m_guide_ratio = 1.5208333f;
		}

		/** image param */
		int imgType = intent.getIntExtra(INTENT_IMG_TYPE, -1);

		// Extras default to -1, so a negative value means the caller sent none.
		if (imgType >= 0) {
			m_image_type = imgType;
			Log.d(TAG, "processIntent()::" + INTENT_IMG_TYPE + "=" + m_image_type);
		}

		int quality = intent.getIntExtra(INTENT_IMG_QFACT, -1);

		if (quality >= 0) {
			m_image_quality = quality;
			Log.d(TAG, "processIntent()::" + INTENT_IMG_QFACT + "=" + m_image_quality);
		}

		int minResX = intent.getIntExtra(INTENT_MIN_RESX, -1);

		if (minResX >= 0) {
			Log.d(TAG, "processIntent()::" + INTENT_MIN_RESX + "=" + minResX);
		}

		int minResY = intent.getIntExtra(INTENT_MIN_RESY, -1);

		if (minResY >= 0) {
			m_min_resy = minResY;
			Log.d(TAG, "processIntent()::" + INTENT_MIN_RESY + "=" + m_min_resy);
		}

		String filename = intent.getStringExtra(INTENT_SAVE_NAME);
		// An empty name is treated like a missing one.
		if (filename != null && filename.length() > 0) {
			m_file_name = filename;
		}

		Log.d(TAG, "processIntent()::" + INTENT_SAVE_NAME + "=" + m_file_name);

		String save_path = intent.getStringExtra(INTENT_SAVE_PATH);
		if (save_path != null && save_path.length() > 0) {
			m_save_path = save_path;
			Log.d(TAG, "processIntent()::" + INTENT_SAVE_PATH + "=" + m_save_path);
		}

		m_photo_path = m_save_path + "/" + m_file_name;
		Log.d(TAG, "processIntent(): m_photo_path=" + m_photo_path);

		File saveDir = new File(m_save_path);

		if (!saveDir.isDirectory()) {
			saveDir.mkdirs();
		}

		m_suspended = false;

		decorView = getWindow().getDecorView();

		// Adds hide-navigation, fullscreen and sticky immersive flags to the current visibility;
		// they are applied in onWindowFocusChanged, not here.
		uiFlags = getWindow().getDecorView().getSystemUiVisibility();
			uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
			uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
			uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		setContentView(R.layout.activity_capture_land);

		/***********************************************
		 * Layout settings
		 ***********************************************/
		this.workBar  = (ViewBarTab4) findViewById(R.id.workBar);
		this.workBar.selectedIndex = 0x00FFFFFF;
		// 0x00FFFFFF has zero alpha, so the bar background is fully transparent.
		this.workBar.rootLayout.setBackgroundColor(0x00FFFFFF);
		int padding = AppUtil.dpToPx(this.workBar.context,5);
		this.workBar.rootLayout.setPadding(padding,padding,padding,padding);
		this.workBar.setItem(0, "도움말", 0, R.drawable.ic_title_help);

		this.workBar.setItem(1, "조명", 1, R.drawable.icy_action_flash);

		workBar.setItem(2, "자동", 2, R.drawable.ic_focus_auto);

		this.workBar.items[3].container.setVisibility(View.GONE);

		// Labels turn white and icons are forced to 24 dp on all four items, including the hidden
		// one.
		for (int i = 0; i < 4; i++) {
			this.workBar.items[i].label.setTextColor(0xFFFFFFFF);
		}

		int icon_size = AppUtil.dpToPx(this, 24);
		for (int i = 0; i < 4; i++) {
			ViewGroup.LayoutParams iparam = this.workBar.items[i].icon.getLayoutParams();
			iparam.height = icon_size;
			iparam.width = icon_size;
			this.workBar.items[i].icon.setLayoutParams(iparam);
		}

		this.workBar.setAlpha(1.0f);

		PackageManager pm = getPackageManager();
		// The light item is disabled on devices without a flash.
		boolean hasFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		workBar.setItemEnabled(1, hasFlash);
		// Toolbar taps: index 1 switches the torch and index 2 switches the focus mode.
		workBar.setOnNotify(new ViewBarTab4.OnTab4ItemListener() {

			@Override
			public void onItemClick(View view, int index, boolean rightMove) {
				Parameters camerap;
				switch (index) {
					case 0: {
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
							}
						}, 50);
						break;
					}

					case 1: {
						camerap = camera.getParameters();

						try {
							// Flips between torch and off. torch_flag and the icon change only
							// after setParameters returns, so a thrown exception leaves them as
							// they were.
							camerap.setFlashMode(torch_flag ? Parameters.FLASH_MODE_OFF : Parameters.FLASH_MODE_TORCH);
							camera.setParameters(camerap);

							torch_flag = torch_flag ? false : true;

							if (torch_flag)
								workBar.setItemIcon(1, R.drawable.icb_action_flash);
							else
								workBar.setItemIcon(1, R.drawable.icy_action_flash);
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
					}
					case 2: {
						// false means toggle: applyFocusMode flips the preference and reapplies
						// the camera focus mode.
						applyFocusMode(false);
						break;
					}
				}

			}

		});

		ViewBtnCircle button = (ViewBtnCircle) findViewById(R.id.btnCapture);
		button.setItemSize(64);
		button.setIconMargin(3);
		button.setIconPadding(15);

		button.setItem(0, 0, null);
		button.setIconBackground(R.drawable.shape_circle_white);
		// The button starts a capture by focusing first; autofocus_cb then takes the picture
		// because capturing is set. It is ignored while a capture is already running or when the
		// button reports checked.
		button.setOnNotifyViewBtnCircle((view, index, mesg, checked) -> {
			if (!capturing) {

				if (!checked) {
					this.auto_captured = false;

					capturing = true;
					this.preview.requestAutoFocus(this.autofocus_cb);
				}
			}
		});

		// Ends the screen with result 0 and the PHOTO flag, 50 ms after the debounced click.
		ImageView photo_button = (ImageView) findViewById(R.id.photoBtn);
		photo_button.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setResultAndFinish(999);
					}
				}, 50);
			}
		});

		ImageView quit_button = (ImageView) findViewById(R.id.quitBtn);
		quit_button.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				// Only flags the quit; the detector loop or the picture callback finishes the
				// activity when it next reads the flag.
				m_quit = true;
			}
		});

		langButton = (TextView) findViewById(R.id.langBtn);
		langButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				final Handler handler = new Handler();
				// false opens the selection dialog instead of just loading the saved language.
				handler.postDelayed(() -> showLanguageDialog(false), 50);
			}
		});

		// Non-address captures hide the language button and switch item 3 from GONE to INVISIBLE,
		// so it now keeps its space in the bar.
		if (m_cap_object != CAPTURE_ADDR) {
			this.workBar.items[3].container.setVisibility(View.INVISIBLE);
			langButton.setVisibility(View.INVISIBLE);
		}

		// start camera capture
		final Handler handler = new Handler();
		// Opens the camera after a short delay and builds the preview; a camera that cannot be
		// opened gives a toast and result 0.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (openCamera()) {

					/** build initial objects */
					m_auto_capture = Preferences.getInstance(ActivityCaptureLand.this).getBoolean("cap_auto_capture");

					if (camera != null) {

						AppStorage appstorage = AppStorage.getInstance2(appcontext);
						corner_kit = SmdtCnrKit.getInstance(appstorage.ndkPath);

						busy = false;
						m_quit = false;
						m_recapture = false;

						// Picks the supported preview aspect (height over width) closest to 0.75.
						// Example: 1920 x 1080 (0.5625) and 1280 x 960 (0.75) give 0.75; on a tie
						// the earlier size wins because the test is strict.
						float ratio = 0.75f;
						float most_fit_ratio = 9999.0f;
						List<Size> supported_sizes = camera.getParameters().getSupportedPreviewSizes();

						if (supported_sizes != null) {
							Size psize;
							for (int i = 0; i < supported_sizes.size(); i++) {
								psize = supported_sizes.get(i);
								float preview_ratio = (float) psize.height / (float) psize.width;

								Log.d(TAG, "Ratio Info:: item[" + i + "]: " + " Width=" + psize.width + " Height=" + psize.height + ", [" + preview_ratio + "]");

								float ratio_diff = 0.75f - preview_ratio;
								if (most_fit_ratio > Math.abs(ratio_diff)) {
									most_fit_ratio = Math.abs(ratio_diff);
									ratio = preview_ratio;
								}
							}
						}

						Log.d(TAG, "Select Ratio=" + ratio);
						// The target preview height is a third of the screen height but at least
						// 480: a 1080-pixel screen asks for 480, a 1600-pixel one for 533.
						int req_height = Math.max(480, dsp_height / 3);

						Point prevSize = selectPrevSize(req_height, ratio);

						preview_size = prevSize;

						if (preview_size == null) {
							setResultAndFinish(0);
						}

						// The frame keeps the preview's aspect at full screen width. Example: a
						// 1280 x 960 preview on a 1920-wide screen makes a 1920 x 1440 frame and a
						// preview_zoom of 0.6667.
						preview_ratio = (float) preview_size.y / (float) preview_size.x;
						int frameHeight = (int) ((float) dsp_width * preview_ratio);

						preview_zoom = (float) preview_size.x / (float) dsp_width;

						Log.d(TAG, "FRAME Width=" + dsp_width + " Height=" + frameHeight + " Ratio=" + preview_ratio + ", ZOOM=" + preview_zoom);

						FrameLayout frame = (FrameLayout) findViewById(R.id.viewFrame);

						// Preview and overlay fill this frame, so overlay pixels map to preview
						// pixels by preview_zoom alone.
						ViewGroup.LayoutParams lparam = frame.getLayoutParams();
						lparam.width = dsp_width;
						lparam.height = frameHeight;
						frame.setLayoutParams(lparam);

						/** Preview and Overlay */
						capturing = false;
						// Creating the view registers its surface callbacks; adding it to the
						// frame then leads to surfaceCreated and surfaceChanged, which configure
						// the camera and start detection.
						preview = new CameraPreview(ActivityCaptureLand.this);

						overlay = new FocusOverlay(ActivityCaptureLand.this);
						// Scale and ratio must be set before the overlay is laid out, because
						// onSizeChanged computes the guide from them.
						overlay.o_guide_scale = m_guide_scale;
						overlay.o_guide_ratio = m_guide_ratio;
						frame.addView(preview);
						frame.addView(overlay);
						overlay.bringToFront();
					} else {
						AppUtil.showToast(host, "카메라를 사용할 수 없습니다.", -1, 60);
						setResultAndFinish(0);
					}
				} else {
					AppUtil.showToast(host, "카메라를 지원하지 않습니다.", -1, 60);
					setResultAndFinish(0);
				}
			}
		}, 150);

		// Both run before the camera is open: applyFocusMode(true) only sets the focus icon from
		// the preference, and showLanguageDialog(true) only loads the saved language.
		applyFocusMode(true);
		showLanguageDialog(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}

	/**
	 * The camera key takes the picture at once, without the focus step the capture button uses,
	 * and is ignored while a capture runs. Back only flags the quit and consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			if (!capturing) {
				capturing = true;
				preview.startCapture(shutterCallback, new PictureTakenCallback());
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			m_quit = true;
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Leaving the screen ends it; m_quit is set first so a running detector loop or picture
		// callback also stops.
		m_quit = true;
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Reapplies the immersive flags each time the window regains focus; super is called only
		// when decorView is missing.
		if (decorView != null) {
			if (hasFocus)
				decorView.setSystemUiVisibility(uiFlags);
		} else {
			super.onWindowFocusChanged(hasFocus);
		}
	}

	/**
	 * Sets busy so the detector pauses while settings change. With first_mode it only shows the
	 * icon for the stored preference; otherwise it flips cap_focus_first, shows the new icon and a
	 * toast, and has the preview apply the matching camera focus mode.
	 */
	private void applyFocusMode(boolean first_mode) {
		busy = true;

		boolean focus_first = prefs.getBoolean("cap_focus_first");

		if (focus_first)
			workBar.setItem(2, "자동", 2, R.drawable.ic_focus_auto);
		else
			workBar.setItem(2, "접사", 2, R.drawable.ic_focus_macro);

		if (first_mode) {
			busy = false;
			return;
		}

		if (focus_first) {
			workBar.setItem(2, "접사", 2, R.drawable.ic_focus_macro);
			prefs.putBoolean("cap_focus_first", false);
			AppUtil.showToast(host, "Focus mode is MACRO", 0, 0);
		} else {
			workBar.setItem(2, "자동", 2, R.drawable.ic_focus_auto);
			prefs.putBoolean("cap_focus_first", true);
			AppUtil.showToast(host, "Focus mode is AUTO", 0, 0);
		}

		// setFocusMode reads the preference written just above, so it must come after putBoolean.
		preview.setFocusMode();

		busy = false;
	}

	/*******************************
	 * Open the default camera.
	 * *****************************/
	private boolean openCamera() {
		// Camera.open opens the first back-facing camera and returns null when there is none; it
		// throws when the camera is in use or cannot be opened, which is also reported as false.
		try {
			camera = Camera.open();
		} catch (RuntimeException re) {
			camera = null;
		}

		return camera != null;
	}

	/**
	 * Crops the taken picture to the guide region and saves it.
	 *****************************/
	private class PictureTakenCallback implements PictureCallback {

		/**
		 * Runs once the camera delivers the JPEG. The progress ring is shown full, and the camera
		 * is released before the file is written, which also cancels the detector task and closes
		 * the corner detector.
		 */
		public void onPictureTaken(byte[] data, Camera camera) {
			overlay.setProgress(1.0f);

			// The detector loop that finishes a quit was stopped for the picture, so a quit that
			// came meanwhile is finished here.
			if (m_quit) {
				setResultAndFinish(0);
				return;
			}

			// A second callback that arrives during a save is ignored.
			if (saving)
				return;

			preview.releaseCamera();
			saving = true;

			overlay.invalidate();

			if (data != null) {
				Rect rect = new Rect();
				// The crop applies the overlay guide's scale and ratio to picture_size, so the
				// saved area has the guide's proportions. Example: a 3264 x 2448 picture with the
				// address defaults gives left 652, right 2612 and a 1960 x 1180 crop centred
				// vertically.
				computeCropRect(rect, picture_size.x, picture_size.y, m_guide_scale, m_guide_ratio);

				log("Save Bitmap Info:: " + rect.width() + " x " + rect.height());
				// A zero return from saveCroppedJpeg is treated as failure and ends with result 0.
				if (AppUtil.saveCroppedJpeg(data, rect, m_image_quality, m_photo_path, 0) == 0) {
					log("onPictureTaken:: save Image Error !!");
					saving = false;
					setResultAndFinish(0);
					return;
				}
			}

			saving = false;
			setResultAndFinish(1);
		}
	}

	/******************************
	 * A simple surface view which will be used by the app to provide viewfinder functionality.
	 * ******************************/
	private class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
		private SurfaceHolder surface_holder;
		/**
		 * Created in surfaceCreated, started in surfaceChanged, and cancelled and cleared by
		 * startCapture or releaseCamera.
		 */
		private CornerDetectTask detector_task = null;

		/**
		 * Frame rate range chosen in surfaceCreated and applied in surfaceChanged only when both
		 * values are positive.
		 */
		private int max_fps;
		private int min_fps;

		/**
		 * Preview size the camera accepted, read back in surfaceChanged and used to build the
		 * YuvImage.
		 */
		private int preview_width;
		private int preview_height;

		/** Preview format, most commonly YCbCr (YUV) */
		private int preview_format;

		/** flag indicating that the background task has stopped */
		private volatile boolean detector_stopped = false;
		/**
		 * Frame hand-off between threads: onPreviewFrame sets zoom_avail when it stores a frame,
		 * makeZoomBitmap turns that frame into zoom_bitmap and clears zoom_avail, and the detector
		 * recycles and nulls the bitmap after cropping. zoom_in is true while a bitmap is being
		 * processed.
		 */
		private volatile Bitmap zoom_bitmap = null;
		private volatile boolean zoom_avail = false;
		private volatile boolean zoom_in = false;

		/**
		 * Power-of-two sample size from surfaceChanged, used both as inSampleSize and to divide
		 * preview coordinates into bitmap coordinates.
		 */
		private int zoom_sample;

		/**
		 * Focus mode last applied to the camera; it stays null when surfaceCreated found none of
		 * auto, macro or continuous-picture, in which case focus requests report success at once
		 * and taps are ignored.
		 */
		private String focus_mode = null;
		/**
		 * Set by startCapture so a second call on this preview is refused; onPreExecute clears it.
		 */
		private boolean capture_busy = false;

		/**
		 * Latest copy of a preview frame, written by the camera callback and read by the detector
		 * thread.
		 */
		private byte[] prev_frame = null;

		private int max_focus_area = 0;
		private int max_meter_area = 0;

		/**
		 * Background loop that polls about every 10 ms for a fresh preview frame, runs corner
		 * detection on it and reports a state through publishProgress: 0 for no usable corners, 1
		 * for corners in a capturable place, 2 while focusing.
		 */
		@SuppressLint("StaticFieldLeak")
		private class CornerDetectTask extends AsyncTask<Integer, Integer, Integer> {
			/**
			 * capture_count counts consecutive frames whose corners passed isCaptureableLocation;
			 * timeout_count counts updates spent waiting for focus during a capture and drives the
			 * progress ring.
			 */
			private int capture_count = 0;
			private int timeout_count = 0;

			@SuppressLint("WrongThread")
			protected Integer doInBackground(Integer... params) {

				while (!isCancelled()) {
					/**
					 * Add a little span so the core stays available to the dispatch thread.
					 */
					try {
						Thread.sleep(10);
					} catch (InterruptedException ie) {
						break;
					}

					// busy and m_suspended pause the loop, while quit, recapture and saving end it
					// and lead to onPostExecute.
					if (busy)
						continue;

					if (m_suspended)
						continue;

					if (m_quit)
						break;

					if (m_recapture)
						break;

					if (saving)
						break;

					// While focusing, state 2 lets onProgressUpdate advance the waiting ring.
					if (focusing) {
						publishProgress(2);
						continue;
					}

					if (capturing)
						continue;

					if (!m_auto_capture) {
						publishProgress(0);
						continue;
					}

					// false means no new frame has arrived since the last pass.
					if (!makeZoomBitmap())
						continue;

					int detectResult = 0;

					// zoom_bitmap is null when decoding failed or the format was neither NV21,
					// JPEG nor RGB_565; detectResult then stays 0.
					if (zoom_bitmap == null) {
						zoom_in = false;
					} else {
						zoom_in = true;

						int points[] = {0, 0, 0, 0, 0, 0, 0, 0};

						if (zoom_bitmap != null) {
							Rect cropRect = new Rect();
							// expand_rect is in overlay pixels; multiplying by preview_zoom gives
							// full preview pixels. Example: a left edge of 380 with zoom 0.6667
							// becomes 253.
							Rect inner = overlay.expand_rect;

							/** guide area in preview coordinates */
							cropRect.left = (int) (inner.left * preview_zoom);
							cropRect.top = (int) (inner.top * preview_zoom);

							cropRect.right = (int) (inner.right * preview_zoom);
							cropRect.bottom = (int) (inner.bottom * preview_zoom);

							// cropRect is in full preview pixels; dividing by zoom_sample moves it
							// into the sampled zoom_bitmap, which was decoded with inSampleSize =
							// zoom_sample.
							int crop_width = cropRect.width() / zoom_sample;
							int crop_height = cropRect.height() / zoom_sample;

							// Example: with zoom_sample 16, a 773-pixel-wide guide area becomes a
							// 48-pixel-wide crop starting at column 15.
							Bitmap crop = Bitmap.createBitmap(zoom_bitmap, cropRect.left / zoom_sample, cropRect.top / zoom_sample, crop_width, crop_height);

							// The full sampled bitmap is not needed once the crop exists, so it is
							// freed before detection.
							if (!zoom_bitmap.isRecycled())
								zoom_bitmap.recycle();

							zoom_bitmap = null;

							if (crop != null) {
								// wadj and hadj are the last column and row of the crop and are
								// passed to NatDetectCorner as bounds along with zoom_sample. Only
								// a return of 1 updates the overlay corners from the four x, y
								// pairs written into points.
								int wadj = crop_width - 1;
								int hadj = crop_height - 1;

								detectResult = corner_kit.NatDetectCorner(crop, zoom_sample, points, 0, 0, wadj, hadj);

								log("Trace:: rtn =" + detectResult + " Width=" + crop.getWidth() + " Height=" + crop.getHeight());

								crop.recycle();

								if (detectResult == 1) {
									int scaled[] = new int[8];

									// Points are x, y pairs ordered top-left, top-right,
									// bottom-right, bottom-left. A right-side x (indexes 2 and 4)
									// or bottom-side y (indexes 5 and 7) that reaches the last
									// column or row is moved 4 further out, then every value is
									// divided by preview_zoom.
									for (int i = 0; i < 8; i++) {
										if (2 == i && points[i] >= wadj)
											points[i] += 4;

										if (4 == i && points[i] >= wadj)
											points[i] += 4;

										if (7 == i && points[i] >= hadj)
											points[i] += 4;

										if (5 == i && points[i] >= hadj)
											points[i] += 4;

										scaled[i] = (int) ((float) points[i] / preview_zoom);
									}

									/** corners are x, y pairs in overlay coordinates */
									for (int i = 0; i < 8; i++) {
										if (i % 2 == 0)
											overlay.vrt_corners[i] = scaled[i] + inner.left;
										else
											overlay.vrt_corners[i] = scaled[i] + inner.top;
									}
								}
							}

							zoom_bitmap = null;
							detector_stopped = false;
						}

						zoom_in = false;
					}

					// A failed detection resets the run of good frames, so a capture needs
					// consecutive successes.
					if (detectResult == 0) {
						capture_count = 0;
						publishProgress(0); // out of area
						continue;
					}

					// isCaptureableLocation also sets the overlay message and capture_ready for
					// the next draw.
					if (!overlay.isCaptureableLocation()) {
						capture_count = 0;
						publishProgress(0); // out of area
						continue;
					}

					capture_count++;
					publishProgress(1);
				}

				return 1;
			}

			/**************************
			 * Reset the detection state before the task starts.
			 ***************************/
			@Override
			protected void onPreExecute() {
				capture_count = 0;
				timeout_count = 0;

				// Clearing capture_busy here lets startCapture run again once a new task starts.
				capture_busy = false;
				zoom_in = false;

				stay_count = 0;

				if (zoom_bitmap != null)
					zoom_bitmap.recycle();
				zoom_bitmap = null;

				detector_stopped = false;
			}

			/**
			 * Runs on the UI thread for each publishProgress. Beyond a redraw, nothing happens
			 * until auto capture is on, no quit or recapture is pending, and capture_count has
			 * reached 3.
			 */
			protected void onProgressUpdate(Integer... progress) {
				int state = 0;
				float wait_rate = 0.0f;

				overlay.postInvalidate();

				state = progress[0];

				if (!m_auto_capture)
					return;

				if (m_quit)
					return;

				if (m_recapture)
					return;

				if (capture_count < 3)
					return;

				// During a capture's focus wait, the ring grows by 1/50 per update and stops at
				// 0.9: the 25th update shows 0.5, and the 45th and later show 0.9.
				if (state == 2 && capturing) {
					wait_rate = (float) (++timeout_count / 50.0f);
					wait_rate = Math.min(0.9f, wait_rate);

					log("Wait Focusing timer=" + timeout_count + " [" + wait_rate + "]");

					overlay.setProgress(wait_rate);
					return;
				}

				// stay_count counts every update past the three-frame gate, state 0 included.
				++stay_count;

				if (state != 0) {
					// The first good update shows a small progress mark and gives a 50 ms
					// vibration; later ones start focus and capture, since stable_count is 1.
					if (stay_count == 1) {
						overlay.setProgress(0.1f);
						Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(50);
					} else if (stay_count >= stable_count) {
						String desc = "촬영시작 움직이지 마세요.";
						String title = null;

						overlay.setMessage(true, desc, title);
						// Only one capture request is made; later updates keep showing the message
						// while capturing stays true.
						if (!capturing) {
							auto_captured = true;
							capturing = true;
							timeout_count = 0;
							preview.requestAutoFocus(autofocus_cb);
						}
					}
				} else {
					// An out-of-area state clears both counters and the ring.
					log("Outof Area.....");
					capture_count = 0;
					stay_count = 0;

					overlay.setProgress(0.0f);
					overlay.postInvalidate();
				}

				return;
			}

			/**
			 * Runs when the loop returns normally, not after a cancel, and finishes the screen for
			 * a pending quit or recapture.
			 */
			protected void onPostExecute(Integer result) {
				if (zoom_bitmap != null)
					zoom_bitmap.recycle();

				zoom_bitmap = null;
				detector_stopped = true;

				if (m_quit) {
					setResultAndFinish(0);
				}

				if (m_recapture) {
					Intent data = new Intent();
					data.putExtra(INTENT_FLAG, "RECAPTURE");
					setResult(0, data);
					finish();
				}
			}

			/**
			 * Reached instead of onPostExecute after cancel(true) from startCapture or
			 * releaseCamera, so no result is set here.
			 */
			protected void onCancelled() {
				if (zoom_bitmap != null)
					zoom_bitmap.recycle();

				zoom_bitmap = null;
				detector_stopped = true;
			}
		}

		/********************************
		 * Detection thread needs a copy of the preview frame in a bitmap.
		 ********************************/
		private boolean makeZoomBitmap() {
			// Returns true even when decoding fails and the bitmap is null. The caller then sees
			// detectResult 0 and resets the count.
			boolean exec = m_auto_capture;

			// Each guard returns false without changing state: no camera, no frame, auto capture
			// off, no new frame, a bitmap being processed, or one not yet consumed.
			if (camera == null)
				return false;

			if (this.prev_frame == null)
				return false;

			if (!exec)
				return false;

			if (!zoom_avail)
				return false;

			if (zoom_in)
				return false;

			if (zoom_bitmap != null)
				return false;

			byte[] frame = this.prev_frame;
			int sample = this.zoom_sample;
			Bitmap bitmap = null;

			if (frame != null) {
				int width = this.preview_width;
				int height = this.preview_height;

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = sample;
				opts.inJustDecodeBounds = false;
				opts.inDither = true;
				opts.inPurgeable = true;

				/** YCbCr is preview default format */
				if (this.preview_format == ImageFormat.NV21) {
					YuvImage image = new YuvImage(frame, ImageFormat.NV21, width, height, null);
					ByteArrayOutputStream tmp = new ByteArrayOutputStream();

					// BitmapFactory cannot decode NV21 directly, so the whole frame is compressed
					// in memory to a JPEG at quality 35 and decoded from there with inSampleSize
					// applied.
					image.compressToJpeg(new Rect(0, 0, width, height), 35, tmp);

					try {
						bitmap = BitmapFactory.decodeByteArray(tmp.toByteArray(), 0, tmp.size(), opts);

						try {
							tmp.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					} catch (Exception e) {
						log("MakeZoomBitmap()::decode error");
						e.printStackTrace();
					}
				} else {
					if (this.preview_format == ImageFormat.JPEG || this.preview_format == ImageFormat.RGB_565) {
						log("Type = JPEG, RGB_565");
						try {
							bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length, opts);
						} catch (Exception e) {
							log("MakeZoomBitmap()::decode error");
							e.printStackTrace();
						}
					}
				}
			}

			zoom_bitmap = bitmap;
			// Clearing zoom_avail lets onPreviewFrame store the next frame.
			this.zoom_avail = false;

			return true;
		}

		public CameraPreview(Context context) {
			super(context);

			surface_holder = getHolder();
			surface_holder.addCallback(this);
		}

		protected final ActivityCaptureLand getOwnerActivity() {
			return ActivityCaptureLand.this;
		}

		/**
		 * Cancels the detector task, stops preview callbacks and takes the picture; returns false
		 * when a capture is already under way on this preview or the camera is gone. The results
		 * arrive in the given shutter and picture callbacks.
		 */
		public boolean startCapture(ShutterCallback shutterCallback, PictureCallback photoCallback) {
			if (this.capture_busy)
				return false;

			this.capture_busy = true;

			log("Focus on capture:: >>>>>>>>>>>>>>>>>>");
			if (this.detector_task != null) {
				this.detector_task.cancel(true);
				this.detector_task = null;
			}

			if (CameraPreview.this.getOwnerActivity().camera != null) {
				CameraPreview.this.getOwnerActivity().camera.setPreviewCallback(null);
			}

			if (CameraPreview.this.getOwnerActivity().camera != null) {
				CameraPreview.this.getOwnerActivity().camera.setPreviewCallback(null);
				CameraPreview.this.getOwnerActivity().camera.takePicture(shutterCallback, null, photoCallback);

				return true;
			}

			return false;
		}

		/** apply the focus mode selected in preferences */
		final protected void setFocusMode() {
			log("setFocusMode:: Start");

			Camera camera = getOwnerActivity().camera;

			if (camera == null)
				return;

			Parameters campara;
			campara = camera.getParameters();
			if (campara == null)
				return;

			List<String> focusList = campara.getSupportedFocusModes();
			if (focusList == null)
				return;

			// With cap_focus_first true the order of preference is auto, macro,
			// continuous-picture; otherwise macro comes first. If none is supported, focus_mode
			// keeps its previous value and the parameters are written back unchanged.
			if (Preferences.getInstance(getOwnerActivity().host).getBoolean("cap_focus_first")) {
				if (focusList.contains("auto")) {
					focus_mode = "auto";
					campara.setFocusMode(focus_mode);
				} else if (focusList.contains("macro")) {
					focus_mode = "macro";
					campara.setFocusMode(focus_mode);
				} else if (focusList.contains("continuous-picture")) {
					focus_mode = "continuous-picture";
					campara.setFocusMode(focus_mode);
				}
			} else {
				if (focusList.contains("macro")) {
					focus_mode = "macro";
					campara.setFocusMode(focus_mode);
				} else if (focusList.contains("auto")) {
					focus_mode = "auto";
					campara.setFocusMode(focus_mode);
				} else if (focusList.contains("continuous-picture")) {
					focus_mode = "continuous-picture";
					campara.setFocusMode(focus_mode);
				}
			}

			log("setFocusMode:: " + focus_mode);

			getOwnerActivity().camera.setParameters(campara);
		}

		/** set the default focus area at the view center */
		@SuppressWarnings("deprecation")
		final protected void defaultFocusArea() {

			log("defaultFocusArea()::");

			// The default focus box is a 60 dp square (30 dp on each side) at the view centre; the
			// overlay draws it, and it is mapped into camera area coordinates.
			int w = CameraPreview.this.getWidth();
			int h = CameraPreview.this.getHeight();

			Parameters cameraParams = getOwnerActivity().camera.getParameters();

			this.max_focus_area = cameraParams.getMaxNumFocusAreas();
			this.max_meter_area = cameraParams.getMaxNumMeteringAreas();

			log("maxNumFocusAreas=" + max_focus_area);
			log("maxNumMeteringAreas=" + max_meter_area);

			// Skipped when the camera supports neither focus nor metering areas.
			if ((this.max_focus_area < 1) && (this.max_meter_area < 1)) {
				log("defaultFocusArea():: Skip... Not Supported....");
				return;
			}

			int centerX = w / 2, centerY = h / 2;
			int padding = AppUtil.dpToPx(getOwnerActivity().host, 30);

			CameraPreview.this.getOwnerActivity().overlay.addFocusArea(centerX - padding, centerY - padding, centerX + padding, centerY + padding);

			Rect focusRect = buildFocusRect(true, padding, centerX, centerY, new Point(w, h));

			List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
			focusAreas.add(new Camera.Area(focusRect, 1000));

			log("setAutoFocusArea2 (L,T,R,B)::" + focusRect.left + "," + focusRect.top + "," + focusRect.right + "," + focusRect.bottom);
			setFocusAreas(focusAreas);
		}

		/** execute auto-focus */
		final protected void doAutoFocus(AutoFocusCallback autofocuscb) {
			try {
				log("doFocus:: Try ...");
				// focusing is set before autoFocus so the detector reports state 2 from the start;
				// an exception clears it again and cancels any focus in progress.
				focusing = true;
				getOwnerActivity().camera.autoFocus(autofocuscb);
			} catch (RuntimeException re // protect from
			) // autofocus error
			{
				try {
					log("doFocus:: autoFocus() - error. try cancelAutoFocus()...");
					focusing = false;
					getOwnerActivity().camera.cancelAutoFocus();
				} catch (RuntimeException re2) { // protect cancel always success
					log("doFocus:: cancelAutoFocus() - RuntimeException.");
				}
			}
		}

		/** request auto-focus from out of ActivityCapture */
		public void requestAutoFocus(AutoFocusCallback callback) {
			/** check if the camera has been opened. */
			if (camera == null)
				return;

			if (callback == null)
				return;

			// Any focus still running is cancelled before the new request. With no supported focus
			// mode the view is marked focused and the callback is told so at once.
			if (focus_mode != null) {
				if (focusing) {
					try { // protect cancel always success
						log("requestFocus:: cancelAutoFocus() - try ...");
						focusing = false;
						getOwnerActivity().camera.cancelAutoFocus();
					} catch (RuntimeException re2) {
						log("requestFocus:: cancelAutoFocus() - RuntimeException.");
					}
				}

				this.doAutoFocus(callback);
			} else {
				log("requestFocus::Not supported.");
				getOwnerActivity().focused = true;
				focusing = false;
				callback.onAutoFocus(true, getOwnerActivity().camera);
			}
		}

		/** assign focus/metering area */
		final protected void setFocusAreas(List<Camera.Area> focusArea) {
			Parameters cameraParams = getOwnerActivity().camera.getParameters();
			// Each area type is set only when the camera supports at least one such area, and both
			// use the same list.
			if (cameraParams.getMaxNumFocusAreas() > 0) {
				cameraParams.setFocusAreas(focusArea);
			}

			if (cameraParams.getMaxNumMeteringAreas() > 0) {
				cameraParams.setMeteringAreas(focusArea);
			}

			getOwnerActivity().camera.setParameters(cameraParams);
		}

		/**
		 * With rotated true, x and y swap, and so do the width and height, before a padding box is
		 * clamped to the swapped size and scaled into -1000..1000. Example: a 1920 x 1440 view,
		 * centre (960, 720) and padding 90 give (-125, -94, 125, 93).
		 */
		protected Rect buildFocusRect(boolean rotated, int padding, int x, int y, Point screenSize) {
			int screenWidth, screenHeight;

			if (rotated) {
				screenWidth = screenSize.y;
				screenHeight = screenSize.x;

				int temp = x;
				x = y;
				y = temp;
			} else {
				screenWidth = screenSize.x;
				screenHeight = screenSize.y;
			}

			Rect outRect = new Rect();

			outRect.left = Math.max(x - padding, 0);
			outRect.top = Math.max(y - padding, 0);

			outRect.right = Math.min(x + padding, screenWidth - 1);
			outRect.bottom = Math.min(y + padding, screenHeight - 1);

			/** Focus/Metering area should be in the range -1000..1000. */
			outRect = new Rect((int) ((float) outRect.left * 2000.f / (float) screenWidth) - 1000, (int) ((float) outRect.top * 2000.f / (float) screenHeight) - 1000, (int) ((float) outRect.right * 2000.f / (float) screenWidth) - 1000, (int) ((float) outRect.bottom * 2000.f / (float) screenHeight) - 1000);

			return outRect;
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {

			// Frames are stored only while auto capture is on and nothing else is in progress: not
			// busy, capturing or saving, not after the detector stopped, and not while the last
			// frame is still unconsumed.
			if (!getOwnerActivity().m_auto_capture)
				return;

			if (busy)
				return;

			if (capturing)
				return;

			if (saving)
				return;

			if (detector_stopped)
				return;

			if (zoom_avail)
				return;

			// Only one frame is pending at a time. zoom_avail is set here and cleared by
			// makeZoomBitmap, and frames arriving meanwhile are dropped. The clone keeps the data
			// independent of the array handed to this callback.
			this.prev_frame = new byte[data.length];
			this.prev_frame = data.clone();

			this.zoom_avail = true;
		}

		@Override
		public boolean performClick() {
			return super.performClick();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			// Only an ACTION_DOWN inside outer_rect sets a focus point; touches outside it, or
			// when no focus mode is known, are consumed without effect.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				super.performClick();
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!overlay.outer_rect.contains((int) event.getX(), (int) event.getY()))
					return true;

				if (this.focus_mode == null)
					return true;

				int padding = AppUtil.dpToPx(getOwnerActivity().host, 30);

				Rect focusRect;
				List<Camera.Area> focusAreas;
				// The tap moves the drawn focus box and the camera focus and metering area, resets
				// stay_count so a new stable run is needed, and requests focus through
				// autofocus_cb, which takes a picture only if capturing is already set.
				this.getOwnerActivity().overlay.addFocusArea((int) event.getX() - padding, (int) event.getY() - padding, (int) event.getX() + padding, (int) event.getY() + padding);
				focusRect = buildFocusRect(true, padding, (int) event.getX(), (int) event.getY(), new Point(this.getWidth(), this.getHeight()));
				focusAreas = new ArrayList<Camera.Area>();
				focusAreas.add(new Camera.Area(focusRect, 1000));
				Log.d("FOCUS", "setAutoFocusArea2 (L,T,R,B)::" + focusRect.left + "," + focusRect.top + "," + focusRect.right + "," + focusRect.bottom);

				this.setFocusAreas(focusAreas);

				stay_count = 0;
				focused = false;
				preview.requestAutoFocus(autofocus_cb);
				invalidate();
			}

			return true;

		}

		/************************************
		 * Surface callback
		 ************************************/
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Parameters parameters;

			// No camera is left after a failed surfaceCreated.
			if (camera == null)
				return;

			/** set preview size. */
			parameters = camera.getParameters();
			// preview_size from onCreate takes precedence over the surface size passed in.
			width = preview_size == null ? width : preview_size.x;
			height = preview_size == null ? height : preview_size.y;
			parameters.setPreviewSize(width, height);

			List<int[]> frameRate = parameters.getSupportedPreviewFpsRange();

			if (frameRate != null) {
				int allRange = frameRate.size();
				Log.d(TAG, "[getSupportedPreviewFpsRange]" + allRange);

				int[] rate;
				for (int i = 0; i < allRange; i++) {
					rate = frameRate.get(i);
					Log.d(TAG, "Item [" + i + "]: " + "Min:" + rate[0] + " Max:" + rate[1]);
				}
			}

			// Preferred frame range
			if (min_fps > 0 && max_fps > 0) {
				parameters.setPreviewFpsRange(min_fps, max_fps);
				log("Set PrevFrameRate: MIN=" + min_fps + " MAX=" + max_fps);
			}

			/**
			 * set optimized camera parameter
			 */
			getOwnerActivity().camera.setParameters(parameters);
			Size camSize = parameters.getPreviewSize();
			Size pictSize = parameters.getPictureSize();

			log("Format: " + format);
			log("PreviewSize: Width=" + camSize.width + " Height=" + camSize.height);
			log("PictureSize: Width=" + pictSize.width + " Height=" + pictSize.height);

			// Format, size and frame rate are read back after setParameters so the decoder uses
			// the values the camera accepted.
			preview_format = parameters.getPreviewFormat();

			preview_width = camSize.width;
			preview_height = camSize.height;

			int[] rate = new int[2];
			parameters.getPreviewFpsRange(rate);
			log("PrevFrameRate: MIN=" + rate[0] + " MAX=" + rate[1]);

			/** turn the flash off */
			if (camera != null) {
				// The preview starts with the flash off, which overrides the FLASH_MODE_AUTO set
				// in surfaceCreated.
				Parameters flash_param = camera.getParameters();
				if (flash_param != null) {
					List<String> flist = flash_param.getSupportedFlashModes();
					if (flist != null && flist.contains(Parameters.FLASH_MODE_OFF)) {
						flash_param.setFlashMode(Parameters.FLASH_MODE_OFF);
						camera.setParameters(flash_param);
					}
				}
			}

			preview.defaultFocusArea();

			// zoom_sample is the smallest power of two not below preview_width / 128 in integer
			// division. Example: width 1280 gives 10, so 16; width 640 gives 5, so 8; widths up to
			// 255 give 1.
			int size = 1;

			if (preview_width > 128) {
				int intsize = preview_width / 128;

				while (intsize > size)
					size *= 2;

				log("CornerDetectZoomFactor::Focus Zoom = " + size);
			}

			this.zoom_sample = size;

			// The preview starts before the task so that frames reach onPreviewFrame once the loop
			// begins polling.
			camera.startPreview();

			/** detect start */
			if (detector_task != null) {
				log("surfaceChanged():: Start Background Task");
				// THREAD_POOL_EXECUTOR lets this long loop run alongside other AsyncTasks instead
				// of holding the serial default executor.
				detector_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			}

			detector_stopped = false;
		}

		public void surfaceCreated(SurfaceHolder holder) {
			if (getOwnerActivity().camera == null) {
				getOwnerActivity().camera = Camera.open();
			}

			if (detector_task == null)
				detector_task = new CornerDetectTask();

			try { // attach the preview to the camera.
				// The preview callback feeds onPreviewFrame; if the display cannot be attached,
				// the camera is released and the screen ends with result 0.
				getOwnerActivity().camera.setPreviewCallback(this);
				getOwnerActivity().camera.setPreviewDisplay(surface_holder);

			} catch (IOException ioe) {
				ioe.printStackTrace();

				getOwnerActivity().camera.release();
				getOwnerActivity().camera = null;
				log("Failed to set camera preview display");
				ioe.printStackTrace();
				AppUtil.showToast(host, "카메라를 사용할 수 없습니다.", -1, 60);
				setResultAndFinish(0);
				return;
			}

			Parameters campara = camera.getParameters();

			if (campara == null)
				return;

			log("setInitParameters:: Start");

			List<String> flist = campara.getSupportedFlashModes();
			if (flist != null && flist.contains(Parameters.FLASH_MODE_AUTO)) {
				campara.setFlashMode(Parameters.FLASH_MODE_AUTO);
			}

			// focus_mode is first set here, with the same order of preference as setFocusMode.
			List<String> focusList = campara.getSupportedFocusModes();
			if (focusList != null) {
				if (Preferences.getInstance(getOwnerActivity().host).getBoolean("cap_focus_first")) {
					if (focusList.contains("auto")) {
						focus_mode = "auto";
						campara.setFocusMode(focus_mode);
					} else if (focusList.contains("macro")) {
						focus_mode = "macro";
						campara.setFocusMode(focus_mode);
					} else if (focusList.contains("continuous-picture")) {
						focus_mode = "continuous-picture";
						campara.setFocusMode(focus_mode);
					}
				} else {
					if (focusList.contains("macro")) {
						focus_mode = "macro";
						campara.setFocusMode(focus_mode);
					} else if (focusList.contains("auto")) {
						focus_mode = "auto";
						campara.setFocusMode(focus_mode);
					} else if (focusList.contains("continuous-picture")) {
						focus_mode = "continuous-picture";
						campara.setFocusMode(focus_mode);
					}
				}

				log("setFocusMode:: " + focus_mode);
			}

			// The picture size follows the preview's aspect; see selectPictSize.
			picture_size = selectPictSize(campara, preview_ratio, m_min_resy);

			if (picture_size != null) {
				campara.setPictureSize(picture_size.x, picture_size.y);
			}

			List<int[]> frameRate = campara.getSupportedPreviewFpsRange();

			int[] rate = new int[2];
			rate[0] = 0;
			rate[1] = 0;

			int allRange = frameRate.size();
			int[] fps;

			/** search for the range with the highest minimum rate */
			for (int i = 0; i < allRange; i++) {
				// Example: ranges [15000, 30000] and [30000, 30000] give 30000..30000; when
				// minimums are equal, the first range wins.
				fps = frameRate.get(i);

				if (rate[0] < fps[0]) {
					rate[0] = fps[0];
					rate[1] = fps[1];
				}
			}

			min_fps = rate[0];
			max_fps = rate[1];

			// NV21 previews are what makeZoomBitmap mainly decodes.
			campara.setPreviewFormat(ImageFormat.NV21);
			campara.setPictureFormat(ImageFormat.JPEG);

			try {
				getOwnerActivity().camera.setParameters(campara);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Parameters are read again so the white balance change starts from what the camera
			// accepted.
			campara = camera.getParameters();

			if (campara != null) {
				List<String> list = campara.getSupportedWhiteBalance();

				if (list != null && list.contains("auto")) {
					try {
						campara.setWhiteBalance("auto");
						log("setWhiteBalance:: set=" + campara.getWhiteBalance());

						getOwnerActivity().camera.setParameters(campara);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (m_cap_object == CAPTURE_ADDR) {
				campara = getOwnerActivity().camera.getParameters();
				if (campara != null) {
					try {
						// For address captures, exposure compensation is lowered by a quarter of
						// the minimum's size when the result stays in range. Example: a minimum of
						// -12 and a current value of 0 give a step of 3 and a new value of -3.
						if (campara.isAutoExposureLockSupported()) {
							int max_exposure = 0;
							int min_exposure = 0;
							int current = 0;
							int exp_step = 0;

							max_exposure = campara.getMaxExposureCompensation();
							min_exposure = campara.getMinExposureCompensation();

							current = campara.getExposureCompensation();
							exp_step = Math.abs(min_exposure) / 4;

							log("getMaxExposureCompensation:: curr=" + current + " max=" + max_exposure + " min=" + min_exposure);

							log("getExposureCompensation:: set=" + (current - exp_step) + "(" + exp_step + ")");

							if (current - exp_step >= min_exposure) {
								/** set exposure value */
								campara.setAutoExposureLock(false);
								campara.setExposureCompensation(current - exp_step);
								log("getExposureCompensation:: get=" + campara.getExposureCompensation());
								getOwnerActivity().camera.setParameters(campara);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}


			log("setInitParameters:: End -------------------------------------------------------------------");
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// Frees the camera, the detector task and the corner detector whenever the surface
			// goes away.
			releaseCamera();

			System.gc();
			Runtime.getRuntime().gc();
		}

		/**
		 * The task is cancelled and the preview callback cleared before the camera is stopped and
		 * released. On a second call the camera null check skips the camera work and the detector
		 * close.
		 */
		protected void releaseCamera() {
			if (detector_task != null) {
				detector_task.cancel(true);
				detector_task = null;
			}

			if (surface_holder != null)
				surface_holder.removeCallback(this);

			if (CameraPreview.this.getOwnerActivity().camera != null) {
				CameraPreview.this.getOwnerActivity().camera.setPreviewCallback(null);
				CameraPreview.this.getOwnerActivity().camera.stopPreview();
				CameraPreview.this.getOwnerActivity().camera.release();
				CameraPreview.this.getOwnerActivity().corner_kit.NatDetectCornerClose();
			}

			CameraPreview.this.getOwnerActivity().camera = null;
		}
	}

	/******************************
	 * This is used to draw the focus marks over the viewfinder preview.
	 * ******************************/
	private class FocusOverlay extends View {
		/** Bitmap and canvas to support transparent highlight */
		private Bitmap o_guide_zoom = null;
		/**
		 * o_comp_bitmap holds a black mask with the guide area left clear, which onDraw lays over
		 * the preview at alpha 80. o_guide_zoom is a black box the size of inner_rect, drawn over
		 * the centre for address captures.
		 */
		private Bitmap o_comp_bitmap = null;
		private Canvas o_comp_canvas = null;

		/** where we will place the guide marks. */
		private Rect o_guide_rect = null;

		/**
		 * All three start as copies of the guide: inner_rect is its middle 60%, outer_rect is the
		 * guide shrunk by 8 dp and used for the corner marks and taps, and guided_rect is an
		 * unchanged copy.
		 */
		private Rect inner_rect = null;
		private Rect outer_rect = null;
		private Rect guided_rect = null;

		/**
		 * Detected corners in overlay pixels as x, y pairs clockwise from top-left; written by the
		 * detector thread and read by isCaptureableLocation.
		 */
		private int[] vrt_corners = { -1, 0, 0, 0, 0, 0, 0, 0 };
		private float o_guide_scale;
		private float o_guide_ratio;

		/** guide drawing sizes. */
		private final float o_corner_length = AppUtil.dpToPx(getApplicationContext(),20);
		private final int o_guide_thick = AppUtil.dpToPx(getApplicationContext(),2);
		private final int o_guide_min = AppUtil.dpToPx(getApplicationContext(),1);
		/**
		 * The guide grown by 4 px on each side; the detector crops this area from the preview.
		 */
		private Rect expand_rect = null;
		private Paint paint_b = new Paint();

		private ArrayList<Rect> focus_area = null;
		private String strMessage = null;
		private String subMsg = null;
		private int view_width = 0;
		private int view_height = 0;
		/**
		 * While set, onDraw returns at once instead of drawing again.
		 */
		private boolean drawing = false;

		/**
		 * Fill of the progress ring from 0 to 1; setProgress clamps values above 1.
		 */
		private float progress_rate;
		private Paint capture_msg = null;

		private Paint paint_group;
		private Paint paint_mask;
		private Paint paint_txt;
		private Paint paint_wait;
		private Paint paint_area;
		final private Paint paint_overlay = new Paint();
		private Paint paint_msg_g;

		/**************************
		 * Construct a new view and prepare its paints.
		 * ***********************/
		public FocusOverlay(Context context) {
			super(context);

			paint_group = new Paint();
			paint_group.setStyle(Paint.Style.STROKE);
			paint_group.setStrokeWidth(o_guide_thick);
			paint_group.setColor(Color.WHITE);
			paint_group.setTextSize(20);

			paint_overlay.setStyle(Paint.Style.STROKE);
			paint_overlay.setStrokeWidth(o_guide_thick);
			paint_overlay.setColor(Color.BLACK);
			paint_overlay.setTextSize(20);

			paint_txt = new Paint();
			paint_txt.setStyle(Paint.Style.FILL);
			paint_txt.setColor(Color.WHITE);
			paint_txt.setStrokeWidth(o_guide_thick);
			paint_txt.setTextSize(28);

			paint_wait = new Paint();
			paint_wait.setStyle(Paint.Style.FILL);
			paint_wait.setColor(Color.RED);
			paint_wait.setStrokeWidth(0);
			paint_wait.setTextSize(80);

			paint_area = new Paint();
			paint_area.setStyle(Paint.Style.STROKE);
			paint_area.setStrokeWidth(o_guide_thick);
			paint_area.setColor(Color.CYAN);
			paint_area.setTextSize(20);

			paint_mask = new Paint();
			paint_mask.setStyle(Paint.Style.FILL);
			paint_mask.setColor(Color.BLACK);
			paint_mask.setStrokeWidth(o_guide_thick);
			paint_mask.setTextSize(20);

			paint_msg_g = new Paint();
			paint_msg_g.setStyle(Paint.Style.FILL);
			paint_msg_g.setColor(Color.CYAN);
			paint_msg_g.setStrokeWidth(o_guide_thick);
			paint_msg_g.setTextSize(28);
		}

		/**************************
		 * Size change handler. Reset the guide rectangles. This will also make the overlay bitmaps.
		 * ***********************/
		protected void onSizeChanged(int w, int h, int ww, int wh) {
			view_width = w;
			view_height = h;

			if (o_guide_rect == null) {
				o_guide_rect = new Rect();
			}

			if (expand_rect == null) {
				expand_rect = new Rect();
			}

			// The guide is recomputed from the view size on every size change, and every rectangle
			// derived below follows it.
			computeCropRect(o_guide_rect, view_width, view_height, o_guide_scale, o_guide_ratio);

			expand_rect.set(o_guide_rect);

			int padding = -4;
			expand_rect.inset(padding, padding);

			/** Bitmap to make transparent highlight */
			if (view_width > 0 && view_height > 0) {
				try {
					// The old mask is freed before a new one the size of the view is made.
					if (o_comp_bitmap != null)
						if (!o_comp_bitmap.isRecycled())
							o_comp_bitmap.recycle();

					if (o_comp_canvas != null && o_comp_canvas.getSaveCount() > 1)
						o_comp_canvas.restore();

					Bitmap bitmap = Bitmap.createBitmap(view_width, view_height, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);

					o_comp_bitmap = bitmap;
					o_comp_canvas = canvas;

					o_comp_canvas.drawColor(0x00000000);
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
				}
			}

			/************************
			 * Fill Transparent hole.
			 ************************/
			if (o_comp_canvas != null) {
				// Four black bands above, below, left and right of the guide leave the guide
				// itself transparent.
				Rect bound = new Rect();

				bound.set(0, 0, view_width, o_guide_rect.top);
				o_comp_canvas.drawRect(bound, paint_mask);

				bound.set(0, o_guide_rect.bottom, view_width, view_height);
				o_comp_canvas.drawRect(bound, paint_mask);

				bound.set(0, o_guide_rect.top, o_guide_rect.left, o_guide_rect.bottom);
				o_comp_canvas.drawRect(bound, paint_mask);

				bound.set(o_guide_rect.right, o_guide_rect.top, view_width, o_guide_rect.bottom);
				o_comp_canvas.drawRect(bound, paint_mask);

				if (inner_rect == null) {
					inner_rect = new Rect();
				}

				if (outer_rect == null) {
					outer_rect = new Rect();
				}

				if (guided_rect == null) {
					guided_rect = new Rect();
				}

				inner_rect.set(o_guide_rect);
				outer_rect.set(o_guide_rect);
				guided_rect.set(o_guide_rect);

				int margin = AppUtil.dpToPx(host,2);

				// inner_rect is the middle 60% of the guide; outer_rect is the guide shrunk by 8
				// dp. Example: a 648 x 390 guide gives a 390 x 234 inner_rect.
				inner_rect.inset((int) ((float) guided_rect.width() * 0.2f), (int) ((float) guided_rect.height() * 0.2f));

				outer_rect.inset(margin * 4, margin * 4);

				if (o_guide_zoom != null) {
					o_guide_zoom.recycle();
				}

				o_guide_zoom = Bitmap.createBitmap(inner_rect.width(), inner_rect.height(), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas();
				canvas.setBitmap(o_guide_zoom);
				canvas.drawColor(Color.BLACK);
			}

			invalidate();
		}

		@Override
		protected void onDraw(Canvas o_canvas) {
			super.onDraw(o_canvas);

			if (drawing)
				return;

			drawing = true;
			String strMsg;

			/** Draw highlight display area. */
			if (o_comp_bitmap != null) {
				// The mask is drawn at alpha 80 of 255, so the area outside the guide is dimmed
				// rather than hidden.
				paint_b.setAlpha(80);
				o_canvas.drawBitmap(o_comp_bitmap, 0, 0, paint_b);

				strMsg = "명함을 검정색 배경에 올려좋고 촬영해 주세요";
				paint_msg_g.setTextSize(AppUtil.spToPx(getApplicationContext(),13));
				int width = (int) Math.ceil(paint_msg_g.measureText(strMsg));

				// Centres the instruction over outer_rect, falling back to its left edge when the
				// text is wider; the baseline sits nine guide thicknesses (18 dp) above it.
				int offset = Math.max(0, (outer_rect.width() - width) / 2);
				o_canvas.drawText(strMsg, outer_rect.left + offset, outer_rect.top - o_guide_thick * 9, paint_msg_g);
			}

			/** No data to guide */
			if (o_guide_rect == null) {
				drawing = false;
				return;
			}

			if (strMessage != null && capture_msg != null) {
				drawMessage(o_canvas, 1, outer_rect, capture_msg, strMessage, subMsg);
			}

			if (m_cap_object == CAPTURE_ADDR) {
				if (o_guide_zoom != null) {
					// The centre box is fully transparent once the corners are acceptable, and
					// dimmed at alpha 110 before that.
					if (capture_ready) {
						paint_b.setAlpha(0);
					} else
						paint_b.setAlpha(110);

					o_canvas.drawBitmap(o_guide_zoom, inner_rect.left, inner_rect.top, paint_b);
				}
			}

			// The focus box shows only while a tap focus, not a capture focus, is running.
			if (!capturing && focusing && focus_area != null) {
				paint_area.setStrokeWidth(o_guide_min);

				for (int index = 0; index < focus_area.size(); index++) {
					Rect rect = focus_area.get(index);
					o_canvas.drawRect(rect, paint_area);
				}
			}

			if (!capture_ready) {

				float centerX = 0, centerY = 0;
				float bottomX = 0, bottomY = 0;

				// The crosshair arms reach width/25 from the centre in each direction, for example
				// 46 px for a 1152-pixel guide; they are white when the last focus succeeded and
				// black otherwise.
				if (focused) {
					paint_group.setStrokeWidth(o_guide_thick);
					centerX = o_guide_rect.centerX() - o_guide_rect.width() / 25;
					bottomX = o_guide_rect.centerX() + o_guide_rect.width() / 25;
					centerY = o_guide_rect.centerY() - o_guide_rect.width() / 25;
					bottomY = o_guide_rect.centerY() + o_guide_rect.width() / 25;

					o_canvas.drawLine(centerX, o_guide_rect.exactCenterY(), bottomX, o_guide_rect.exactCenterY(), paint_group);
					o_canvas.drawLine(o_guide_rect.centerX(), centerY, o_guide_rect.centerX(), bottomY, paint_group);
				} else {
					paint_overlay.setStrokeWidth(o_guide_thick);

					centerX = o_guide_rect.centerX() - o_guide_rect.width() / 25;
					bottomX = o_guide_rect.centerX() + o_guide_rect.width() / 25;
					centerY = o_guide_rect.centerY() - o_guide_rect.width() / 25;
					bottomY = o_guide_rect.centerY() + o_guide_rect.width() / 25;

					o_canvas.drawLine(centerX, o_guide_rect.exactCenterY(), bottomX, o_guide_rect.exactCenterY(), paint_overlay);
					o_canvas.drawLine(o_guide_rect.centerX(), centerY, o_guide_rect.centerX(), bottomY, paint_overlay);
				}

				if (m_cap_object == CAPTURE_ADDR) {
					strMsg = "안내선 안에 오도록 해주세요";
					drawMessage(o_canvas, 0, outer_rect, paint_txt, strMsg, null);
				}
			}

			// progress_rate maps to a clockwise sweep from the 3 o'clock position, so 0.5 draws
			// half the circle. The circle has radius o_corner_length and is centred on outer_rect.
			if (capture_ready && progress_rate > 0.0f) {
				float sweep_begin = 0.0f;
				float sweep_angle = progress_rate;
				sweep_angle *= 360;

				RectF rot_rect = new RectF();

				int centerX = outer_rect.centerX();
				int centerY = outer_rect.centerY();

				rot_rect.left = centerX - o_corner_length;
				rot_rect.top = centerY - o_corner_length;
				rot_rect.right = centerX + o_corner_length;
				rot_rect.bottom = centerY + o_corner_length;

				paint_overlay.setStrokeWidth(o_guide_thick);
				paint_group.setAlpha(255);
				paint_wait.setAlpha(255);

				paint_group.setStrokeWidth(o_guide_thick);
				o_canvas.drawCircle(rot_rect.centerX(), rot_rect.centerY(), o_corner_length, paint_group);
				o_canvas.drawArc(rot_rect, sweep_begin, sweep_angle, true, paint_wait);
			}

			// The ready state uses cyan side lines, otherwise black; the rectangle underneath is
			// white in both.
			if (capture_ready) {
				paint_area.setStrokeWidth(o_guide_thick);
				paint_group.setStrokeWidth(o_guide_thick);
				drawCornerMarks(o_canvas, outer_rect, paint_area, paint_group);
			} else {
				paint_overlay.setStrokeWidth(o_guide_thick);
				paint_group.setStrokeWidth(o_guide_thick);
				drawCornerMarks(o_canvas, outer_rect, paint_overlay, paint_group);
			}

			drawing = false;
		}

		public void addFocusArea(int le, int top, int right, int bottom) {
			if (focus_area == null)
				focus_area = new ArrayList<Rect>();
			// Only the latest focus area is drawn.
			focus_area.clear();

			Rect rt = new Rect();
			rt.set(le, top, right, bottom);

			focus_area.add(rt);
		}

		/********************************
		 * Draw the guide rectangle with a line on each side, shortened at the corners.
		 *
		 * @param canvas canvas to draw on
		 * @param rect guide rectangle
		 * @param paint_area paint of the side lines
		 * @param paint paint of the rectangle
		 ********************************/
		protected void drawCornerMarks(Canvas canvas, Rect rect, Paint paint_area, Paint paint) {
			// With mark at 16 dp, the side lines cover all but the 16 dp nearest each corner, so
			// the rectangle's own paint shows as corner brackets.
			int mark = o_guide_thick * 8;

			// Rectangle
			canvas.drawRect(rect, paint);

			canvas.drawLine(rect.left + mark, rect.top, rect.right - mark, rect.top, paint_area);
			canvas.drawLine(rect.left + mark, rect.bottom, rect.right - mark, rect.bottom, paint_area);
			canvas.drawLine(rect.left, rect.top + mark, rect.left, rect.bottom - mark, paint_area);
			canvas.drawLine(rect.right, rect.top + mark, rect.right, rect.bottom - mark, paint_area);
		}

		/************************
		 * Draw a message inside the given rectangle.
		 *
		 * @param canvas canvas to draw on
		 * @param state 0 to draw at the top, 1 to draw at the bottom
		 * @param view_rect rectangle the message belongs to
		 ************************/
		private void drawMessage(Canvas canvas, int state, Rect view_rect, Paint paint, String msg, String help) {

			float xpos = 0;
			float ypos = 0;

			if (msg == null)
				return;

			switch (state) {
				// message on a capture rect
				case 0: {
					paint.setStrokeWidth(o_guide_thick);
					paint.setTextSize(AppUtil.spToPx(getApplicationContext(),14));

					int width = (int) Math.ceil(paint.measureText(msg));

					xpos = view_rect.centerX() - width / 2;
					// The measured width of one full-width character stands in for a line height
					// when placing the text.
					ypos = view_rect.top + (int) (paint.measureText("명") * 1.7f);

					break;
				}

				// message on a capture guide rect
				case 1: {
					paint.setStrokeWidth(o_guide_thick);
					paint.setTextSize(AppUtil.spToPx(getApplicationContext(),14));

					int width = (int) Math.ceil(paint.measureText(msg));

					// With a non-empty help line, the main message moves up to 2.5 character
					// widths above the bottom and help takes the lower line at 1.1.
					if (help != null && help.length() > 0) {
						xpos = view_rect.centerX() - width / 2;
						ypos = view_rect.bottom - (int) (paint.measureText("명") * 2.5f);

						canvas.drawText(msg, xpos, ypos, paint);

						width = (int) Math.ceil(paint.measureText(help));
						xpos = view_rect.centerX() - width / 2;
						ypos = view_rect.bottom - (int) (paint.measureText("명") * 1.1f);

						canvas.drawText(help, xpos, ypos, paint);
					} else {
						xpos = view_rect.centerX() - width / 2;
						ypos = view_rect.bottom - (int) (paint.measureText("명") * 1.1f);

						canvas.drawText(msg, xpos, ypos, paint);
					}

					return;
				}

				default:
					return;
			}

			canvas.drawText(msg, xpos, ypos, paint);

			return;
		}

		/**
		 * Written by isCaptureableLocation on the detector thread and read by onDraw to switch the
		 * look of the guide.
		 */
		private boolean capture_ready = false;

		/************************
		 * Check that the detected corners lie between the inner and outer guide rectangles
		 * and cover enough of the guide, and show the matching message.
		 ************************/
		public boolean isCaptureableLocation() {
			capture_ready = false;

			// Default message, kept when a corner sits inside inner_rect or the size check fails.
			String msg = "카메라를 좀 더 가까이 해주세요.";
			int[] w = vrt_corners;

			// Capture needs all four corners outside inner_rect and all four inside outer_rect.
			// The card must ring the centre without reaching the guide edge.
			if (!inner_rect.contains(w[0], w[1]) && !inner_rect.contains(w[6], w[7])
					&& !inner_rect.contains(w[2], w[3]) && !inner_rect.contains(w[4], w[5])) {
				if (outer_rect.contains(w[0], w[1]) && outer_rect.contains(w[6], w[7])
						&& outer_rect.contains(w[2], w[3]) && outer_rect.contains(w[4], w[5])) {
					int outside = 0;

					if (!guided_rect.contains(w[0], w[1]))
						outside++;

					if (!guided_rect.contains(w[2], w[3]))
						outside++;

					if (!guided_rect.contains(w[6], w[7]))
						outside++;

					if (!guided_rect.contains(w[4], w[5]))
						outside++;

					if (outside > 0) {
						if (outside == 4)
							setMessage(false, "경계를 검출할 수 없습니다.", "");
						else
							setMessage(false, "촬영범위 밖에 위치합니다.", null);

						return capture_ready;
					}

					// Widths and heights are taken from opposite corner pairs, and the smaller of
					// each is checked.
					int top_width = w[2] - w[0];
					int bottom_width = w[4] - w[6];
					int min_height = Math.min(w[7] - w[1], w[5] - w[3]);
					int min_width = Math.min(top_width, bottom_width);

					float height_rate = (float) min_height / outer_rect.height();
					float width_rate = (float) min_width / outer_rect.width();

					// The narrower side must cover at least 55% of outer_rect's width, and the
					// shorter side at least 35% of its height. Example: with outer_rect 600 x 360
					// the sides need at least 330 and 126 px.
					if (width_rate < 0.55f || height_rate < 0.35f) {
						setMessage(false, msg, null);
						return capture_ready;
					}

					// Both ratios must also stay below 0.95; a card filling almost all of
					// outer_rect falls back to the default message.
					if (width_rate < 0.95f && width_rate >= 0.55f && height_rate < 0.95f && height_rate >= 0.35f) {
						log("isCaptureableLocation:: OK.");
						setMessage(true, "자동 촬영을 시작합니다.", null);
						capture_ready = true;
						return true;
					}

					log("isCaptureableLocation::Invalid Size");
					setMessage(false, msg, null);
				} else {
					// A corner outside outer_rect swaps in the out-of-range message.
					msg = "범위를 벗어났습니다.";
				}
			}

			setMessage(false, msg, null);
			capture_ready = false;

			return false;
		}

		/** set capture frame message */
		public void setMessage(boolean capture, String msg, String help) {
			// Stores the text for the next draw; onDraw shows it only when both the text and the
			// paint are set.
			capture_msg = paint_msg_g;
			this.strMessage = msg;
			this.subMsg = help;
		}

		/**
		 * Values above 1 are clamped; lower values are stored as given.
		 */
		public void setProgress(float rate) {
			progress_rate = rate;

			if (progress_rate > 1.0f)
				progress_rate = 1.0f;
		}
	}

	/**
	 * Cuts scale × width from each side, derives the height from the remaining width divided by
	 * ratio, and centres it vertically; a null rect is left alone. Example: width 1920, height
	 * 1080, scale 0.2 and ratio 1.6590909 give left 384, right 1536, height 694, top 193 and
	 * bottom 887.
	 */
	public void computeCropRect(Rect guide_rect, int width, int height, float scale, float ratio) {
		if (guide_rect != null) {
			int gw, gh;

			// Horizontal
			gw = (int) ((float) width * scale);
			guide_rect.left = gw;
			guide_rect.right = width - gw;

			// Vertical.
			gh = (int) (((float) guide_rect.right - guide_rect.left) / ratio);

			int offset = height / 2;
			guide_rect.top = offset - gh / 2;
			guide_rect.bottom = offset + gh / 2;
		}
	}

	/**
	 * Builds the result: 0 returns RESULT_CANCELED with no extras, 1 returns RESULT_OK (-1) with
	 * the auto flag, language index and saved path, and 999 returns RESULT_CANCELED with the PHOTO
	 * flag.
	 */
	private void setResultAndFinish(int item) {
		Intent data = new Intent();
		int result = 0;

		switch (item) {
			case 0: {
				break;
			}

			// return the saved picture
			case 1: {
				data.putExtra(INTENT_AUTO_CAPTURE, auto_captured);
				data.putExtra(INTENT_REQ_LANG, m_req_lang);
				data.putExtra(INTENT_SAVE_PATH, m_photo_path);

				result = -1;
				break;
			}

			// capture cancelled, then return flag for photo.
			case 999: {
				data.putExtra(INTENT_FLAG, INTENT_FLAG_PHOTO);
			}
		}

		setResult(result, data);
		finish();
	}

	/** language dropdown menu */
	final protected String[] LANG_MENU_LIST = new String[] { "영어", "유럽공통", "한국어", "중국어", "일본어", };

	/**
	 * With disp_first it only loads the saved language index (default 2) from reg_lang_front into
	 * m_req_lang and the button text. Otherwise it opens a single-choice list with the current
	 * index checked.
	 */
	private void showLanguageDialog(boolean disp_first) {
		if (disp_first) {
			int langId = Integer.parseInt("2");
			String langName = prefs.getString("reg_lang_front");

			if (langName != null && langName.length() > 0)
				langId = Integer.parseInt(langName);

			m_req_lang = langId;
			langButton.setText(LANG_MENU_LIST[langId]);
			return;
		}

		AlertDialog.Builder dialog;
		dialog = new AlertDialog.Builder(ActivityCaptureLand.this);
		dialog.setTitle("언어선택");

		dialog.setSingleChoiceItems(LANG_MENU_LIST, m_req_lang, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				m_req_lang = which;
				langButton.setText(LANG_MENU_LIST[which]);
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				busy = false;
			}
		});

		// busy is set just before show so the detector pauses while the dialog covers the preview;
		// the dismiss listener clears it.
		busy = true;
		dialog.show();
	}

	/**
	 * Among sizes whose height over width equals ratio exactly, the nearest height above
	 * req_height wins, then the nearest at or below it; with no match it falls back to 640 x 480.
	 * Example: req 480 with 640 x 480, 800 x 600 and 1280 x 960 (all 0.75) picks 800 x 600,
	 * because a larger size is preferred over an exact one.
	 */
	private Point selectPrevSize(int req_height, float ratio) {
		String strSize = String.valueOf(req_height);

		Log.d(TAG, "selectPrevSize():: req_height=" + strSize + " ratio=" + ratio);

		if (camera == null)
			return null;

		List<Size> sup_prev_size = camera.getParameters().getSupportedPreviewSizes();

		Point target = new Point();
		Size item;

		int minDiff = 9999;
		int plusDiff = 9999;

		Size minObj = null;
		Size plusObj = null;

		float prev_ratio;

		/***** search real matched item from candidate. *****/
		int h = req_height;

		for (int i = 0; i < sup_prev_size.size(); i++) {
			item = sup_prev_size.get(i);
			prev_ratio = (float) item.height / (float) item.width;

			Log.d(TAG, "prev item[" + i + "]: " + " Width=" + item.width + " Height=" + item.height + ", [" + prev_ratio + "]");

			// Exact comparison matches here because onCreate computed ratio the same way from the
			// same supported list.
			if (ratio != prev_ratio)
				continue;

			if (item.height <= h) {
				int diff = (h - item.height);
				if (minDiff > diff) {
					minDiff = diff;
					minObj = item;
				}
			} else {
				int diff = (item.height - h);
				if (plusDiff > diff) {
					plusDiff = diff;
					plusObj = item;
				}
			}
		}

		if (plusObj != null) {
			target.x = plusObj.width;
			target.y = plusObj.height;
		} else if (minObj == null) {
			target.x = 640;
			target.y = 480;
		} else {
			target.x = minObj.width;
			target.y = minObj.height;
		}

		Log.d(TAG, "selectPrevSize():: Width=" + target.x + " Height=" + target.y);

		return target;
	}

	/**
	 * Among sizes of exactly this ratio, takes the smallest height at or above min_res, else the
	 * widest; with none of this ratio, the camera's current size. The result is written into
	 * picture_size itself. Example: 4000 x 3000, 3264 x 2448
	 * and 2592 x 1944 with min_res 2400 give 3264 x 2448.
	 */
	private Point selectPictSize(Parameters params, float ratio, int min_res) {
		Point target = null;
		float prev_ratio;
		int bestfit_w;
		int bestfit_h;
		int minDiff = 999999;
		Size minObj = null;
		bestfit_w = bestfit_h = 0;
		Size item;

		List<Size> sup_pict_size = params.getSupportedPictureSizes();
		if (sup_pict_size != null) {
			log("selectPictSize():: Target Ratio = " + ratio + ", m_pictMinResY=" + min_res);

			/** select optimzed picture size. */
			for (int i = 0; i < sup_pict_size.size(); i++) {
				item = sup_pict_size.get(i);

				if (item != null) {
					prev_ratio = (float) item.height / (float) item.width;
					log("Pict Item[" + i + "]: " + ":: Width=" + item.width + " Height=" + item.height + " [" + prev_ratio + "]");

					// Picture sizes match only when their ratio equals the preview's exactly, for
					// example 960/1280 and 2448/3264, which both give 0.75.
					if (ratio == prev_ratio) {
						if (bestfit_w < item.width) {
							bestfit_w = item.width;
							bestfit_h = item.height;
						}

						int diff = item.height - min_res;

						if (diff >= 0) {
							if (minDiff > diff) {
								minObj = item;
								minDiff = diff;
							}
						}
					}
				}
			}

			if (minObj != null) {
				target = picture_size;
				target.x = minObj.width;
				target.y = minObj.height;
			} else if (bestfit_w != 0) {
				target = picture_size;
				target.x = bestfit_w;
				target.y = bestfit_h;
			} else {
				target = picture_size;
				target.x = params.getPictureSize().width;
				target.y = params.getPictureSize().height;
			}

			if (picture_size != null)
				log("selectPictSize():: Result  Width=" + picture_size.x + " Height=" + picture_size.y);

			return picture_size;
		}

		return target;
	}
}
