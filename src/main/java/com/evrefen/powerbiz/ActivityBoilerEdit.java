/*
 * Screen for editing one memo text and saving it to the server. onCreate reads the memo and record
 * id from the starting Intent and loads the memo into a single item named "<TAG_CONTS>". saveMemo
 * sends that item back through ApiClient.updateMember. The back button, the hardware back key and
 * the save button all lead either to confirmExit or to saveMemo. The screen ends through
 * finishWithDirty, which returns a "<DIRTY>" flag that is true only after the server answered
 * "OK".
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import app.client.ApiClient;
import app.client.MessageDialog;
import app.client.DisplaySizes;
import app.client.SharedState;
import app.client.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBoilerEdit extends Activity {
	/**
	 * Record id from the "<INFO_ID>" extra, sent unchanged as "rec_id" in the update request.
	 */
	public String infoId;

	public Activity activity;
    public ViewGroupMemo memoView;
    public ViewBarTool toolBar;

	/**
	 * Becomes true only in the success branch of saveMemo and is then returned to the caller as
	 * "<DIRTY>".
	 */
	public boolean dirty;
	
	/**
	 * The message is not used; the only effect is a call to reset.
	 */
	public static void logDebug(ActivityBoilerEdit me, String mesg) {
		me.reset();
	}
	
	public static void onToolBarBack(ActivityBoilerEdit me) {
		me.confirmExit();
	}
	
	public static void onToolBarSave(ActivityBoilerEdit me) {
		me.saveMemo();
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right); // 닫힘 에니메이션 
	}

    /**
     * Always reports RESULT_OK, so the caller has to read the "<DIRTY>" extra to learn whether
     * anything was saved.
     */
    public final void finishWithDirty(boolean dirty) {
        Intent data = new Intent();
        data.putExtra("<DIRTY>", dirty);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		String mesg = "onActivityResult::resultCode=" + resultCode + " requestCode=" + requestCode + " data=" + data;
		logDebug(this, mesg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left); // 열림 에니메이션
		
		reset();

		dirty = false;
		activity = this;

        SharedState.getInstance().init();
        
        DisplaySizes.initSizes(this, Preferences.getInstance(this).getBoolean("info_text_size"));
        AppUtil.setupWindow(this);

        // Has to run before setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_boilerplate);

        this.memoView = (ViewGroupMemo)findViewById(R.id.memoView);
        this.memoView.setBackgroundColor(16776960);
        this.memoView.itemTextSize = DisplaySizes.textMidSize;
        this.memoView.labelTextSize = DisplaySizes.textMaxSize;
        this.memoView.hintColor = Color.BLACK;
        this.memoView.textColor = Color.BLACK;
        
        this.toolBar = (ViewBarTool)findViewById(R.id.toolBar);
        this.toolBar.setOnNotify(this.toolBarListener);

		String title = "메모보기";
		this.toolBar.titleText.setText(title);
        this.toolBar.setTitleTextStyle(DisplaySizes.textMaxSize + 2, true);
		this.toolBar.setBarColor(Color.WHITE);
		this.toolBar.titleText.setTextColor(Color.BLACK);
		this.toolBar.subText.setTextColor(Color.BLACK);

		// Button slots: 0 is back and 2 is save. Slot 1 is hidden, and save starts visible but
		// disabled.
		this.toolBar.setButtonIcon(0, R.drawable.icb_nav_goleft);
		this.toolBar.setButtonIcon(2, R.drawable.icb_action_save);
		this.toolBar.setButtonVisible(1, false);
		this.toolBar.setButtonVisible(2, true);
		this.toolBar.setButtonEnabled(2, false);

        // 메모뷰 리스너 등록
        this.memoView.setOnNotify(new MemoHandler());

        Intent intent = this.getIntent();
		// If the extra is absent, text is null and goes to the memo view as is.
		String text = intent.getStringExtra("<MEMO>");
		this.infoId = intent.getStringExtra("<INFO_ID>");

        this.memoView.clearMemo();
        // The item name "<TAG_CONTS>" has to match the name saveMemo uses when it reads the text
        // back.
        this.memoView.makeMemoItemWithName(text, "<TAG_CONTS>", "");
        this.memoView.setFocusWithName("<TAG_CONTS>");
        // Opens the memo as editable and not locked.
        switchMemoViewMode(true, false);
        this.memoView.itemLayout.requestFocus();
	}

    /**
     * Only ids 0 and 2 are handled; any other button id is ignored.
     */
    public ViewBarTool.OnToolButtonListener toolBarListener = new ViewBarTool.OnToolButtonListener() {
        @Override
        public void onButtonClick(View v, int id) {
            switch (id) {
                case 0: // 뒤로가기
                    ActivityBoilerEdit.onToolBarBack(ActivityBoilerEdit.this);
                    break;

                case 2: // 저장
                    ActivityBoilerEdit.onToolBarSave(ActivityBoilerEdit.this);
                    break;
            }
        }

        @Override
        public void onButtonLongClick(View v, int id) {
        }
    };

    /**
     * An unchanged memo closes at once with dirty=false. Otherwise the user is asked to save,
     * using dialog id 100.
     */
    public final void confirmExit() {
        if(!this.memoView.isDirty()) {
            finishWithDirty(false);
            return;
        }

        final MessageDialog messageBox = new MessageDialog(this);
        String desc = "내용이 변경되었습니다.";
        String mesg = "변경된 내용을 저장하시겠습니까 ?";
        messageBox.show(100, "저장", desc, mesg);
        messageBox.resultListener = new MessageDialog.ResultListener() {
            @Override
            public void onResult(int button, String message) {
                // Button 1 saves, and the screen closes when the server accepts the save; any other
                // button closes without saving.
                if (button == 1) {
                    saveMemo();
                } else {
                    finishWithDirty(false);
                }
            }
        };
    }

	/**
	 * The request runs asynchronously. The screen closes only when the reply's "RESULT" is "OK". A
	 * failure or a parse error shows a toast and leaves the editor open, so the user can retry.
	 */
	public final void saveMemo() {
        reset();

		// 업데이트 정보 구성하기
		ContentValues infos = new ContentValues();
		infos.put("rec_id" , this.infoId);
		
		String value = memoView.getMemoStringWithName("<TAG_CONTS>");
		// Converts the memo text with safeString before sending, so a missing memo does not reach
		// ContentValues unconverted.
		infos.put("memo" 		, AppUtil.safeString(value));

		// No options are sent with this update.
		ContentValues options = new ContentValues();
		
		ApiClient httpClient = new ApiClient();
        // The callback has to be attached before updateMember is called, or the reply would have
        // no handler.
        httpClient.apiCallback = new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                logDebug(ActivityBoilerEdit.this, "doUpdateInfo::result=" + result);

                // Shown only when the reply lacks "RESULT" or "MESG" and getString throws.
                String errorMesg = "서버에 연결할 수 없습니다.";
                try {
                    String reply = AppUtil.safeString(result.getString("RESULT"));
                    if (reply.equals("OK")) {
                        ActivityBoilerEdit.this.dirty = true;

                        String message = "변경 되었습니다.";
                        AppUtil.showToast(activity, message, -1, 100);

                        finishWithDirty(ActivityBoilerEdit.this.dirty);
                    } else {
                        // 실패
                        String message = AppUtil.safeString(result.getString("MESG"));
                        AppUtil.showToast(activity, message, -1, 100);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtil.showToast(activity, errorMesg, -1, 100);
                }
            }

            @Override
            public void onError(String message) {
                // Transport-level errors come here with a message already built by ApiClient.
                AppUtil.showToast(activity, message, -1, 100);
            }
        };

        reset();
        reset();

        // 업데이트 요청한다.
        httpClient.updateMember(infos, options);

    }
	
	private void switchMemoViewMode(boolean editable, boolean locked) {
        this.memoView.setMemoViewMode(editable, locked);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the same unsaved-changes check as the toolbar back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perms, int[] results) {
    }

    public final void reset() {
    }

    public class MemoHandler implements ViewGroupMemo.MemoListener {
    }
}
