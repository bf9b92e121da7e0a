package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.client.DisplaySizes;
import app.client.NetworkUtil;
import app.client.Preferences;
import app.client.CountdownTask;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class ActivityWebview extends Activity {

	// --------------------------------------------------------------------------------
	// 1. 클래스 필드 선언
	// --------------------------------------------------------------------------------
	public Activity activity;
	public ViewBarTool topBar;
	public ViewBarTab4 tabBar;
	public ExtWebview webView;
	/**
	 * loading is true from onPageStarted until onPageFinished or onReceivedError, and
	 * setProgressVisible reads it before hiding the dialog. timedOut becomes true when the
	 * 5-second countdown from toolbar button 2 ends, and every page finish or error resets it to
	 * false.
	 */
	public boolean loading, timedOut = false;
	public String url = null, userId = null, userPassword = null;
	/**
	 * Once created, this field is never set back to null, so setProgressVisible builds and shows a
	 * dialog at most once per activity instance.
	 */
	public Dialog progressDialog = null;

	// --------------------------------------------------------------------------------
	// 2. 이벤트 리스너
	// --------------------------------------------------------------------------------
	public class ScrollHandler implements ExtWebview.ScrollCallback {
		@Override
		public void onScrollDirection(int direction) {
			// onNavigationChanged runs for direction 2 only while the countdown has not expired,
			// and for any other direction only after it has expired. For example, direction 1 with
			// timedOut false is ignored.
			if (
				(direction == 2 && !timedOut) ||
				(direction != 2 && timedOut)
			) onNavigationChanged();
		}
	}

	public ExtWebview.ScrollCallback scrollListener = new ScrollHandler();

	public class PageClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			logDebug(ActivityWebview.this, "onPageFinished::URL=" + url);
			loading = false;
			// The dialog is hidden 100 ms later, and setProgressVisible checks loading again at
			// that moment, so a redirect that starts a new page within that window keeps the
			// dialog up.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					setProgressVisible(ActivityWebview.this, false);
				}
			}, 100);
			// Called after the page commits so that canGoBack and canGoForward reflect the new
			// history entry.
			updateNavButtons(ActivityWebview.this);
			timedOut = false;
			onNavigationChanged();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			logDebug(ActivityWebview.this, "onPageStarted::URL=" + url);
			loading = true;
			setProgressVisible(ActivityWebview.this, true);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			logDebug(ActivityWebview.this, "onReceivedError() errorCode=" + errorCode);
			onStateChanged();
			onStateChanged();
			loading = false;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					setProgressVisible(ActivityWebview.this, false);
				}
			}, 100);
			updateNavButtons(ActivityWebview.this);
			timedOut = false;
			onNavigationChanged();
			// For an unsupported scheme the state is reset, but the view is not stopped or cleared
			// and no toast appears, so the current page stays as it is.
			if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) return;
			try {
				webView.stopLoading();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				webView.clearView();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			int networkType = NetworkUtil.getNetworkType(getApplicationContext());
			// Network type 0 is treated as offline, the same test onCreate uses. Otherwise the
			// toast shows the WebView error code in brackets followed by its description.
			String msg = networkType == 0 ? "네트워크에 접속할 수 없습니다,\n네트워크 연결 상태를 확인해 주세요" : "[" + errorCode + "]" + description;
			AppUtil.showToast(activity, msg, -1, 150);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			logDebug(ActivityWebview.this, "shouldOverrideUrlLoading::URL=" + url);
			// tel: links are absorbed: loading stops and true is returned, so nothing else handles
			// the link.
			if (url.startsWith("tel:")) {
				view.stopLoading();
				return true;
			} else if (url.startsWith("intent://")) {
				view.stopLoading();
				try {
					Context context = view.getContext();
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					if (intent != null) {
						// Adding the BROWSABLE category and clearing the component and selector
						// limits the launch to activities that accept links from a browser,
						// instead of a component named directly in the URL.
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						// resolveActivity returns null when no installed app can take the intent;
						// in that case the store fallback below is tried.
						if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
							context.startActivity(intent); //해당 Intent를 처리할 수 있는 앱이 있음 > 실행함
						} else {
							String package_name = intent.getPackage();
							final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name));
							// If the URI names no package, no prompt appears and the link is
							// dropped after loading has been stopped.
							if (package_name != null) {
								onStateChanged();
								new AlertDialog.Builder(view.getContext())
								.setTitle("앱을 실행할 수 없습니다")
								.setMessage("앱 스토어로 이동 하시겠습니까 ?")
								.setPositiveButton("예", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int i) {
										startIntentAction(context, marketIntent, dialog, i);
									}
								})
								.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int i) {
										ignoreClick(dialog, i);
									}
								})
								.create()
								.show();
							}
						}
					}
				} catch (URISyntaxException ex) {
					String err = "Error:" + ex;
					onStateChanged();
				}
				return true;
			}
			// Every other URL is loaded in this same WebView, and true is returned so the system
			// never hands it to an external browser.
			view.loadUrl(url);
			return true;
		}

	}

	public class ChromeClient extends WebChromeClient {
		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
			// A window.close() from the page closes the whole activity.
			finish();
		}

		@Override
		@SuppressLint("SetJavaScriptEnabled")
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
			logDebug(ActivityWebview.this, "onCreateWindow::");
			// A popup request gets a fresh WebView with DOM storage, JavaScript, file and content
			// access enabled, and it is handed back through the WebViewTransport carried in
			// resultMsg. Here it is not added to any layout and is given no WebViewClient.
			WebView newWebView = new WebView(view.getContext());
			WebSettings settings = newWebView.getSettings();
			settings.setDomStorageEnabled(true);
			settings.setJavaScriptEnabled(true);
			settings.setAllowFileAccess(true);
			settings.setAllowContentAccess(true);
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			logDebug(ActivityWebview.this, "onJsAlert::message=" + message);
			// Alerts are confirmed at once and never shown, so the page script continues as if the
			// user had dismissed them.
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(final WebView view, String url, String message, final JsResult result) {
			logDebug(ActivityWebview.this, "<<<<<<<<<<<< onJsConfirm::message=" + message);
			// Every way out of the dialog resolves the JsResult (yes confirms, no cancels, and the
			// back key cancels through the cancel listener), so the page's confirm() never waits
			// for ever.
			new AlertDialog.Builder(view.getContext())
			.setTitle("확인")
			.setMessage(message)
			.setPositiveButton("예", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					result.confirm();
				}
			})
			.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int i) {
					result.cancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			})
			.create()
			.show();
			return true;
		}

		@Override
		public void onProgressChanged(
			WebView view,
			int newProgress
		) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onShowCustomView(
			View view,
			CustomViewCallback callback
		) {
			super.onShowCustomView(view, callback);
		}
	}
	
	public ViewBarTool.OnToolButtonListener toolBarListener = new ViewBarTool.OnToolButtonListener() {
		@Override
		public void onButtonClick(View v, int buttonIndex) {
			// Index 2 is disabled in onCreate and index 1 is hidden, so in normal use only index 0
			// reaches here.
			switch (buttonIndex) {
			case 0:
				finishCancelled(ActivityWebview.this);
				break;
			case 1:
				break;
			case 2:
				timedOut = false;
				// Each press starts a new 5000 ms CountdownTask. When it finishes, timedOut
				// becomes true, which changes which scroll direction triggers onNavigationChanged.
				CountdownTask timer = new CountdownTask();
				timer.start(5 * 1000L);
				timer.listener = new CountdownTask.ProgressListener() {
					@Override
					public void onFinish(int aTimeLeft) {
						timedOut = true;
					}
					@Override
					public void onProgress(int aTimeLeft, int aTimeSpan) {
					}
				};
				break;
			}
		}

		@Override
		public void onButtonLongClick(View v, int buttonIndex) {
			switch (buttonIndex) {
			case 0:
				AppUtil.showToast(activity, "작업을 취소하고 이전 화면으로 전환합니다.", -1, 60);
				break;
			case 1:
				break;
			case 2:
				AppUtil.showToast(activity, "타이틀을 보이지 않게 합니다,", -1, 60);
				break;
			}
		}
	};

	public ViewBarTab4.OnTab4ItemListener tabBarListener = new ViewBarTab4.OnTab4ItemListener() {
		@Override
		public void onItemClick(View view, int itemIndex, boolean itemLong) {
		}
	};

	// --------------------------------------------------------------------------------
	// 3. 라이프 사이클 이벤트
	// --------------------------------------------------------------------------------
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onStateChanged();
		// Text sizes come from the info_text_size preference before the layout is inflated,
		// because the topBar styles below read DisplaySizes.
		DisplaySizes.initSizes(this, Preferences.getInstance(ActivityWebview.this).getBoolean("info_text_size"));
		AppUtil.setupWindow(ActivityWebview.this);
		activity = ActivityWebview.this;
		setContentView(R.layout.activity_webview);
		progressDialog = null;
		topBar = ((ViewBarTool) findViewById(R.id.topBar));
		topBar.setBarColor(Color.WHITE);
		topBar.setTitleTextStyle(DisplaySizes.textMaxSize, true);
		topBar.setSubTextStyle(DisplaySizes.textMinSize, false);
		topBar.setButtonIcon(0, R.drawable.icb_nav_goleft);
		topBar.titleText.setTextColor(Color.BLACK);
		topBar.subText.setTextColor(Color.BLACK);
		topBar.setButtonVisible(1, false);
		topBar.setButtonEnabled(2, false);
		topBar.setOnNotify(toolBarListener);
		topBar.titleText.setText("");
		tabBar = ((ViewBarTab4) findViewById(R.id.tabBar));
		tabBar.barColor = 0xfff2f2f2;
		tabBar.rootLayout.setBackgroundColor(0xfff2f2f2);
		// The loop expects the tab bar to have at least four items.
		for (int i = 0; i < 4; i++) {
			tabBar.items[i].label.setTextColor(0xff202020);
		}
		tabBar.setOnNotify(tabBarListener);
		// The tab bar is hidden, but updateNavButtons still enables and disables its items after
		// each load.
		tabBar.setVisibility(View.GONE);
		webView = ((ExtWebview) findViewById(R.id.webView));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new ChromeClient());
		webView.setWebViewClient(new PageClient());
		webView.setOnScrollChangedCallback(scrollListener);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setSupportZoom(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollbarFadingEnabled(true);
		webView.getSettings().setAllowFileAccess(true);

		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setAppCachePath(appCachePath);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Passing true also removes the disk cache, so each opening starts with an empty cache.
		webView.clearCache(true);

		Intent intent = getIntent();
		String title = intent.getStringExtra("<TITLE>");
		String href = intent.getStringExtra("<URL>");
		userId = intent.getStringExtra("<UID>");
		userPassword = intent.getStringExtra("<PWD>");
		// Addresses shorter than three characters count as absent; for example, "ab" becomes null.
		if (href != null && href.length() < 3)
			href = null;

		onStateChanged();
		onStateChanged();
		onStateChanged();
		url = null;
		if (href != null) url = href.trim();
		topBar.titleText.setText(title);
		if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
			url = "https://" + url;
		}
		int networkType = NetworkUtil.getNetworkType(getApplicationContext());
		if (networkType == 0) {
			webView.setBackgroundColor(0xff4f4f4f);
			String msg = "네트워크에 접속할 수 없습니다," + "\n" + "네트워크 연결 상태를 확인해 주세요";
			AppUtil.showToast(activity, msg, -1, 150);
			finish();
		} else {
			webView.setBackgroundColor(Color.WHITE);
			try {
				// URLEncoder form-encodes each value, so "a b&c" becomes "a+b%26c". Both the UID
				// and PWD extras must be present, because encode rejects null.
				String userData =
					"uid=" + URLEncoder.encode(userId, "UTF-8") +
					"&pwd=" + URLEncoder.encode(userPassword, "UTF-8");
				onStateChanged();
				onStateChanged();
				// postUrl sends the body as a form POST. The encoded string is ASCII, so the
				// charset of getBytes does not change the bytes.
				webView.postUrl(url, userData.getBytes());
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history. Only on the first page does it set
		// RESULT_CANCELED and close.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
		return false;
	}

	@Override
	public void finish() {
		super.finish();
		// The slide-right exit animation is applied after every finish, including finishCancelled
		// and onCloseWindow.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	// --------------------------------------------------------------------------------
	// 4. 클래스 함수/유틸 함수
	// --------------------------------------------------------------------------------
	public static void finishCancelled(ActivityWebview activity) {
		activity.setResult(RESULT_CANCELED, new Intent());
		activity.finish();
	}

	public static void logDebug(ActivityWebview activity, String msg) {
		activity.onStateChanged();
	}

	public final void onStateChanged() {
	}

	// Called on scroll transitions and after page loads; currently does nothing.
	public final void onNavigationChanged() {
	}

	public static void updateNavButtons(ActivityWebview activity) {
		boolean canBack = activity.webView.canGoBack();
		boolean canForward = activity.webView.canGoForward();
		// Item 0 (reload) and item 3 are always enabled. Items 1 and 2 follow the WebView back and
		// forward history.
		boolean canReload = true;
		activity.tabBar.setItemEnabled(0, canReload);
		activity.tabBar.setItemEnabled(1, canBack);
		activity.tabBar.setItemEnabled(2, canForward);
		activity.tabBar.setItemEnabled(3, true);
	}

	public static void setProgressVisible(ActivityWebview activity, boolean visible) {
		if (visible) {
			// A dialog is built only when none exists and the activity is not finishing, because
			// showing a dialog on a finishing activity's window can fail.
			if (activity.progressDialog == null) {
				if (!activity.isFinishing()) {
					Dialog newDialog = new Dialog(activity, R.style.NewDialog);
					ProgressBar progressBar = new ProgressBar(activity);
					newDialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					activity.progressDialog = newDialog;
					activity.progressDialog.show();
				}
			}
		} else {
			// A hide request is ignored while a page is still loading.
			if (!activity.loading)
				if (activity.progressDialog != null)
					activity.progressDialog.dismiss();
		}
	}

	public static void startIntentAction(Context context, Intent intent, DialogInterface dialog, int i) {
		// Starts the store intent from the alert's context once the user agrees.
		context.startActivity(intent);
	}

	public static void ignoreClick(DialogInterface dialog, int i) {
		// ignore
	}
}
