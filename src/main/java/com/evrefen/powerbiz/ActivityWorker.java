/*
 * Main menu screen. onCreate shows the user name stored in the local database, sets the title
 * frame's height to 30% of the screen width and wires four menu tiles. Each tile click is
 * debounced and delayed slightly, then opens either ActivityWebview (with a title, a portal
 * address and session credentials) or the card list screen. The gear button opens a popup menu
 * whose choices LogoutListener handles. Back must be pressed twice within two seconds to close the
 * screen.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.client.LogoutListener;
import app.client.DisplaySizes;
import app.client.PopupMenu;
import app.client.Preferences;
import app.client.LocalDb;
import app.client.SessionStore;
import app.client.DebouncedClickListener;

public class ActivityWorker extends Activity {

	// --------------------------------------------------------------------------------
	// 1. 클래스 필드 선언
	// --------------------------------------------------------------------------------
	public Activity activity;
	public RelativeLayout titleFrame;
	public TextView userLabel;
	/**
	 * Uptime of the previous back press. It starts at 0, so a first press only arms the exit and
	 * shows the hint.
	 */
	public long lastBackPressTime;

	// --------------------------------------------------------------------------------
	// 2. 이벤트 리스너
	// --------------------------------------------------------------------------------
	public ViewBarTool.OnToolButtonListener toolBarListener = new ViewBarTool.OnToolButtonListener() {
		@Override
		public void onButtonClick(View v, int buttonIndex) {
			// onCreate hides buttons 0 and 1, so the gear icon at index 2 is the only visible
			// button that acts here.
			switch (buttonIndex) {
			case 0:
				finishWithOk(ActivityWorker.this);
				break;
			case 1:
				break;
			case 2:
				showPopupMenu(ActivityWorker.this, v);
				break;
			}
		}

		@Override
		public void onButtonLongClick(View v, int buttonIndex) {
		}
	};

	// --------------------------------------------------------------------------------
	// 3. 라이프 사이클 이벤트
	// --------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		DisplaySizes.initSizes(ActivityWorker.this, Preferences.getInstance(ActivityWorker.this).getBoolean("info_text_size"));
		AppUtil.setupWindow(ActivityWorker.this);
		activity = ActivityWorker.this;
		setContentView(R.layout.activity_worker);
		userLabel = ((TextView) findViewById(R.id.user));
		LocalDb localDb = LocalDb.getInstance(activity);
		// The name is read from the TBL_SYS_CONF key/value table. If rawQuery throws, the error is
		// logged and cursor stays null.
		String sql = "SELECT DATA FROM TBL_SYS_CONF WHERE KEY=" + LocalDb.quote("<USER_NAME>", false);
		Cursor cursor = null;
		try {
			cursor = localDb.database.rawQuery(sql, null);
		} catch (Exception ex) {
			Log.d("DbSqlLiteInfo", "rawQuery():: Exception, sql=" + sql);
			Log.e("DbSqlLiteInfo", "Exception in executeQuery", ex);
		}
		String userName;
		if (cursor != null) {
			// Only the first row is used. No row, or a failed query, gives an empty name, so the
			// label shows only the prefix.
			userName = cursor.moveToNext() ? cursor.getString(0) : "";
			cursor.close();
		} else {
			userName = "";
		}
		userName = "사용자: " + userName;
		userLabel.setText(userName);

		titleFrame = ((RelativeLayout) findViewById(R.id.titleFrame));
		ViewBarTool topBar = ((ViewBarTool) findViewById(R.id.toolBar));
		topBar.setBarColor(Color.TRANSPARENT);
		topBar.titleText.setTextColor(Color.BLACK);
		topBar.setOnNotify(toolBarListener);
		topBar.setButtonIcon(2, R.drawable.icb_action_gear);
		topBar.setButtonVisible(1, false);
		topBar.setButtonVisible(0, false);
		topBar.setBottomLineVisible(true);
		topBar.titleText.setText("");

		TextView labelHello = ((TextView) findViewById(R.id.infoMain));
		// The greeting uses twice the mid text size, in dp units.
		labelHello.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize * 2);

		((RelativeLayout) findViewById(R.id.item00)).setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(final View button)
			{
				final Handler handler = new Handler();
				// The page opens from a Runnable posted 20 ms later. It checks isDestroyed and
				// isFinishing again because the activity may close in between.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isDestroyed() && !isFinishing()) openPaymentPage(ActivityWorker.this);
					}
				}, 20);
			}
		});

		((RelativeLayout) findViewById(R.id.item01)).setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(final View button)
			{
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isDestroyed() && !isFinishing()) openSalesPage(ActivityWorker.this);
					}
				}, 10);
			}
		});

		((RelativeLayout) findViewById(R.id.item02)).setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(final View button)
			{
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isDestroyed() && !isFinishing()) openWorkPage(ActivityWorker.this);
					}
				}, 10);
			}
		});

		((RelativeLayout) findViewById(R.id.item03)).setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(final View button)
			{
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isDestroyed() && !isFinishing()) openCardListPage(ActivityWorker.this);
					}
				}, 10);
			}
		});
		Point size = AppUtil.getScreenSize(activity);
		ViewGroup.LayoutParams frameParams = titleFrame.getLayoutParams();
		// The height is 30% of the screen width, truncated to an int; for example, a width of 1080
		// px gives a height of 324 px.
		int topHeight = ((int) (size.x * 0.3));
		frameParams.height = topHeight;
		titleFrame.setLayoutParams(frameParams);
		onStateChanged();
		getIntent();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onStateChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		onStateChanged();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	@Override
	public void onResume() {
		onStateChanged();
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A second press within 2000 ms of the previous one closes the screen. Otherwise the
			// time is recorded and the hint is shown. Back is consumed in both cases.
			if ((SystemClock.uptimeMillis() - lastBackPressTime) < 2000) {
				finish();
			} else {
				lastBackPressTime = SystemClock.uptimeMillis();
				AppUtil.showToast(activity, "한번 더 누르면 종료합니다.", Gravity.NO_GRAVITY, 0);
			}
			return true;
		}
		return false;
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	// --------------------------------------------------------------------------------
	// 4. 클래스 함수/유틸 함수
	// --------------------------------------------------------------------------------
	public final void onStateChanged() {
	}

	/**
	 * Sets RESULT_OK for the caller before closing and always returns true.
	 */
	public static boolean finishWithOk(ActivityWorker activity) {
		activity.setResult(RESULT_OK, new Intent());
		activity.finish();
		return true;
	}

	public static void showPopupMenu(ActivityWorker activity, View anchor) {
		// Item ids 0 (logout) and 1 (settings) are what LogoutListener receives.
		PopupMenu popupMenu = new PopupMenu(activity);
		popupMenu.addItem(0, "로그아웃", null, R.drawable.icb_action_user, false);
		popupMenu.addItem(1, "앱 설정", null, R.drawable.icb_action_settings, false);
		popupMenu.fillColor = Color.BLACK;
		popupMenu.popupWidth = AppUtil.dpToPx(popupMenu.context, 150);
		popupMenu.show(anchor, 1, null);
		popupMenu.listener = new LogoutListener(activity);
	}

	public static void openPaymentPage(ActivityWorker activity) {
		// activity.activity is the same instance, assigned in onCreate.
		if (activity.activity.isFinishing()) return;
		if (activity.activity.isDestroyed()) return;
		Intent intent;
		String preUrl = "https://portal.example";
		SessionStore session = new SessionStore(activity.activity);
		// Credentials come from SessionStore and reach ActivityWebview as the UID and PWD extras,
		// which it form-encodes and POSTs.
		String userId = session.getValue("<USER_UID>");
		String userPw = session.getValue("<USER_PWD>");
		intent = new Intent(activity.activity, ActivityWebview.class);
		intent.putExtra("<TITLE>", "전자결제");
		intent.putExtra("<URL>", preUrl + "//mobile/report_main.php");
		intent.putExtra("<UID>", userId);
		intent.putExtra("<PWD>", userPw);
		// The payment and sales pages share request code 11002, and onActivityResult does not tell
		// the codes apart.
		activity.startActivityForResult(intent, 11002);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public static void openSalesPage(ActivityWorker activity) {
		if (activity.activity.isFinishing()) return;
		if (activity.activity.isDestroyed()) return;
		Intent intent;
		String preUrl = "https://portal.example";
		SessionStore session = new SessionStore(activity.activity);
		String userId = session.getValue("<USER_UID>");
		String userPw = session.getValue("<USER_PWD>");
		intent = new Intent(activity.activity, ActivityWebview.class);
		intent.putExtra("<TITLE>", "영업관리");
		intent.putExtra("<URL>", preUrl + "//mobile/sales_main.php");
		intent.putExtra("<UID>", userId);
		intent.putExtra("<PWD>", userPw);
		activity.startActivityForResult(intent, 11002);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public static void openWorkPage(ActivityWorker activity) {
		if (activity.activity.isFinishing()) return;
		if (activity.activity.isDestroyed()) return;
		Intent intent;
		String preUrl = "https://portal.example";
		SessionStore session = new SessionStore(activity.activity);
		String userId = session.getValue("<USER_UID>");
		String userPw = session.getValue("<USER_PWD>");
		intent = new Intent(activity.activity, ActivityWebview.class);
		intent.putExtra("<TITLE>", "업무관리");
		intent.putExtra("<URL>", preUrl + "//mobile/work_main.php");
		intent.putExtra("<UID>", userId);
		intent.putExtra("<PWD>", userPw);
		// Request code 11004 marks the work page.
		activity.startActivityForResult(intent, 11004);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public static void openCardListPage(ActivityWorker activity) {
		if (activity.activity.isFinishing()) return;
		if (activity.activity.isDestroyed()) return;
		Intent intent;
		// The card list screen opens with no extras and request code 11001.
		intent = new Intent(activity.activity, ActivityNCardList.class);
		activity.startActivityForResult(intent, 11001);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
