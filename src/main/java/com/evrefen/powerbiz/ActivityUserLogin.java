/*
 * Login screen that checks the id and password lengths, sends them through ApiClient and, on an
 * "OK" reply, stores the user's fields in SessionStore and returns the pid to the caller. The
 * result is always RESULT_OK with a "<USER_PID>" extra. The back key returns an empty pid, which
 * ActivityStartup treats as leaving. The auto-login checkbox writes YES or NO to TBL_SYS_CONF. If
 * the stored "<AUTO_LOGIN>" value is YES when the screen is created, the fields are filled and a
 * login is attempted at once.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.client.ApiClient;
import app.client.SessionStore;
import app.client.LocalDb;
import app.client.DebouncedClickListener;
import app.client.DisplaySizes;
import app.client.InputDoneListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUserLogin extends Activity {
    public Activity activity;
    public ViewEditInput userIdInput, passwordInput;
    public ViewBtnCheck autoLoginCheck;
    /**
     * ctx is not used; every message goes to one fixed tag.
     */
    public static void logMessage(ActivityUserLogin ctx, String msg) {
        Log.d("ActivityUserLogin", msg);
    }
    /**
     * Validation reads the input widgets rather than the parameters; both callers pass those same
     * widget values. An id shorter than 3 characters or a password shorter than 4 shows a toast
     * and stops, e.g. "ab" is rejected and "abc" passes.
     */
    public void attemptLogin(final String userUid, final String userPwd) {
        boolean cancel = false; // 에러가 있는지 여부
        String msgs = "";
        // 패스워드 Validation
        if (userIdInput.getValue().length() < 3) {
            msgs = "아이디를 입력해 주십시오.";
            cancel = true;
        } else if (passwordInput.getValue().length() < 4) {
            msgs = "비밀번호를 입력해 주십시오.";
            cancel = true;
        }
        if (cancel) {
            AppUtil.showToast(this, msgs, -1, 100);
            return; // 에러가 있으므로 진행 중단
        }
        // The keyboard is hidden before the request, so toasts from either callback are not
        // covered by it.
        AppUtil.setKeyboardVisible(activity, passwordInput.valueEdit, false);
        ApiClient api = new ApiClient();
        api.apiCallback = new ApiClient.ApiCallback() {
            @Override
            public void onError(String errMesg) {
                // Errors only show a toast; the screen stays open for another try.
                AppUtil.showToast(ActivityUserLogin.this, errMesg, -1, 100);
            }

            @Override
            public void onSuccess(JSONObject result) {
                logMessage(ActivityUserLogin.this, "OnResult::" + result);
                try {
                    // getString throws JSONException when a key is missing; the catch below only
                    // prints it, so neither a toast nor a finish follows.
                    String message = AppUtil.safeString(result.getString("RESULT"));
                    if (message.equals("OK")) {
                        String userPid = AppUtil.safeString(result.getString("rec_id"));
                        SessionStore conf = new SessionStore(activity);
                        conf.setValue("<USER_UID>", userUid);
                        conf.setValue("<USER_PWD>", userPwd);
                        conf.setValue("<USER_PID>", userPid);
                        conf.setValue("<USER_NAME>", AppUtil.safeString(result.getString("user_name")));
                        conf.setValue("<USER_GRADE>", AppUtil.safeString(result.getString("user_grade")));
                        conf.setValue("<USER_STATE>", AppUtil.safeString(result.getString("user_state")));
                        conf.setValue("<REG_STATE>", AppUtil.safeString(result.getString("reg_state")));
                        // Calls the private finish(String) overload, which attaches the pid as the
                        // result.
                        ActivityUserLogin.this.finish(userPid);
                    } else {
                        String serverMessage = result.getString("MESG");
                        AppUtil.showToast(activity, "로그인:" + serverMessage, -1, 100);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        api.login(userUid, userPwd);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        logMessage(this, "onCreate::");
        activity = this;
        DisplaySizes.initSizes(activity, false);
        AppUtil.setupWindow(this);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_start_login);
        LinearLayout rootLayout = findViewById(R.id.rootView);
        autoLoginCheck = findViewById(R.id.checkLogin);
        autoLoginCheck.setText("자동 로그인");
        autoLoginCheck.setTextColor(0xFF000000);
        autoLoginCheck.setTextSize(DisplaySizes.textMaxSize);
        // Index 0 is the unchecked icon and 1 the checked one; the box starts showing unchecked.
        autoLoginCheck.iconIds[0] = R.drawable.check_rect_gray_off;
        autoLoginCheck.iconIds[1] = R.drawable.check_rect_gray_on;
        autoLoginCheck.icon.setImageResource(autoLoginCheck.iconIds[0]);
        autoLoginCheck.setOnClick(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                boolean autoLogin = autoLoginCheck.checked;
                LocalDb dbCon = LocalDb.getInstance(activity);
                String dataCheck = "";
                dataCheck = (autoLogin) ? "YES" : "NO";
                // Deleting before inserting keeps at most one "<AUTO_LOGIN>" row from these
                // clicks.
                String delete_sql = "DELETE FROM TBL_SYS_CONF WHERE KEY=" + LocalDb.quote("<AUTO_LOGIN>", false);
                dbCon.execSql(delete_sql);
                String insert_sql = "" + "INSERT INTO TBL_SYS_CONF (KEY, DATA) Values ("
                        + LocalDb.quote("<AUTO_LOGIN>", true)
                        + LocalDb.quote(dataCheck, false) + ");";
                dbCon.execSql(insert_sql);
            }
        });

        userIdInput = findViewById(R.id.userID);
        userIdInput.stripSpaces = true;
        userIdInput.setTextColor(0xFF000000);
        userIdInput.setTextSize(DisplaySizes.textMaxSize);

        userIdInput.setTypedValue(
                "user_uid",
                "",
                "사용자 계정" );
        userIdInput.setOnNotify(new InputDoneListener() {
            @Override
            public void onInputDone() {
            }
        });
        passwordInput = findViewById(R.id.userPWD);
        userIdInput.stripSpaces = true;
        passwordInput.setTextColor(0xFF000000);
        passwordInput.setTextSize(DisplaySizes.textMaxSize);
        passwordInput.setTypedValue(
                "user_pwd",
                "",
                "비밀번호" );
        TextView loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize);
        loginBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                attemptLogin(userIdInput.getValue(), passwordInput.getValue());
            }
        });
        SessionStore conf = new SessionStore(activity);
        String autoLogin = conf.getValue("<AUTO_LOGIN>");
        String user_uid = conf.getValue("<USER_UID>");
        String user_pwd = conf.getValue("<USER_PWD>");
        // The stored id is always prefilled; the password is filled only when auto-login is on.
        userIdInput.setTextValue(user_uid);
        if(autoLogin.equals("YES")) {
            autoLoginCheck.setChecked(true);
            passwordInput.setTextValue(user_pwd);
            // Auto-login fires from onCreate, so a successful reply finishes this screen without
            // user input.
            attemptLogin(userIdInput.getValue(), passwordInput.getValue());
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {     // Back 키가 신호가 온 경우
                // An empty pid tells ActivityStartup that no login took place, and it closes as
                // well.
                finish("");
                return true;
            }
            default:    // 그 이외에는
                break;
        }
        return false;
    }
    /**
     * The result is RESULT_OK even for an empty pid; the caller decides by checking the pid's
     * length.
     */
    private void finish(String userPid) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("<USER_PID>", userPid);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
