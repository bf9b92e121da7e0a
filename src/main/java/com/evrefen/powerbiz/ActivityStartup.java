/*
 * Startup screen that sizes its views, walks a chain of runtime permission checks, then runs a
 * background initialization task and routes to either an automatic login or the login screen. The
 * first onResume starts the chain with checkPermissionsFrom(0). The chain advances index by index
 * and stops whenever a permission request or dialog is pending. onRequestPermissionsResult or
 * onActivityResult later resumes it at the next or the same index. Once the index passes the
 * handled cases, InitTask prepares storage, the database and license files, then keeps the screen
 * up for at least one second after onCreate. The login screen's result, code 1108, comes back to
 * onActivityResult, which opens ActivityWorker only when a non-empty user pid is returned.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.client.ApiClient;
import app.client.CacheDir;
import app.client.AppStorage;
import app.client.DisplaySizes;
import app.client.LoginResponseListener;
import app.client.MessageDialog;
import app.client.SessionStore;
import app.client.LocalDb;
import app.client.PermissionUtil;
import app.client.Preferences;

import com.brivilin.NCRLib.SmdtCnrKit;

import java.io.IOException;
import java.security.MessageDigest;

public class ActivityStartup extends Activity {
    /**
     * Set to this instance in onCreate and used as the Context inside the inner task, anonymous
     * classes and the dialog lambda.
     */
    public Activity activity;
    /**
     * Uptime taken in onCreate; InitTask sleeps until at least 1000 ms have passed since this
     * value.
     */
    public long startTime;
    public TextView workMessage;
    /**
     * Index of the permission step whose dialog was shown last; returning from the settings screen
     * (code 11) restarts the chain from here.
     */
    public int requestCode;
    /**
     * True only until the first onResume, so coming back from a permission prompt, the settings
     * screen or the login screen does not restart the chain at step 0.
     */
    public boolean checkPending;
    // 진행 단계 표시용 (현재 동작 없음)
    public final void markStep() {}

    /**
     * The name argument is ignored and markStep has an empty body, so this call has no visible
     * effect.
     */
    public static void traceStep(ActivityStartup startup, String name) {
        startup.markStep();
    }
    public static void startLogin(ActivityStartup startup) {
        // The request code 1108 must match the login case in onActivityResult, which decides where
        // to go next.
        startup.startActivityForResult(new Intent(startup.activity, ActivityUserLogin.class), 1108); // <LOGIN_REQ>
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Slide-in from the right on entry; finish() plays the mirrored pair on exit.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        markStep();
        this.activity = this;
        checkPending = true;
        CacheDir.init(activity);
        AppUtil.setupWindow(activity);

        // Taken before the signature and layout work, so the one-second minimum in InitTask
        // includes that time.
        startTime = SystemClock.uptimeMillis();
        try {
            // For each signing certificate, this computes a SHA digest, Base64-encodes it with
            // DEFAULT flags (which end with a line break) and prints it. Any exception is caught
            // and printed, so startup always continues.
            @SuppressLint("PackageManagerGetSignatures") PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNATURES
            );

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String signatureData = new String(Base64.encode(md.digest(), Base64.DEFAULT));

                //string type 으로 변환한 key hash
                System.out.println("getAppKeyHash():: Hash key="+signatureData);

            }
        } catch (Exception e) {
            System.out.println("getAppKeyHash():: name not found->"+e.toString());
        }

        Preferences pref = Preferences.getInstance(activity);
        // Initialized from the "info_text_size" preference before DisplaySizes.textMidSize is read
        // for the status line below.
        DisplaySizes.initSizes(activity, pref.getBoolean("info_text_size"));
        setContentView(R.layout.activity_startup);
        // The base size is fitted to 15% of the screen's short side, e.g. 108 px on a 720 px short
        // side. The logo then uses 1.5x that size with a floor of 30: a size of 16 gives 24,
        // raised to 30, while 24 gives 36.
        int size = AppUtil.fitTextSize(activity, 18, (int) (AppUtil.getScreenShortSide(activity) * 0.15F), "홍길동");

        RelativeLayout rootView = findViewById(R.id.rootView);
        rootView.setBackgroundColor(0xFFFFFFFF);
        TextView viewLogo = findViewById(R.id.titleLogo);
        viewLogo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.max(30, (int)(size * 1.5F)));
        TextView viewInfo = findViewById(R.id.productInfo);
        viewInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.max(15, (int)(size * 0.8F)));
        TextView viewCompany = findViewById(R.id.company);
        viewCompany.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.max(14, (int)(size * 0.8F)));
        workMessage = findViewById(R.id.workMesg);
        workMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize);
        // Starts empty; InitTask fills it through onProgressUpdate.
        workMessage.setText("");
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Never calls super and reports every key, including back, as unhandled by this method.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions,
                                           int[] result) {
        markStep();
        // Cases 0–6 match the idx that checkPermissionsFrom passed to
        // PermissionUtil.checkPermissions. A denial shows the dialog and stops the chain, while a
        // grant continues at the next index, e.g. code 2 granted leads to checkPermissionsFrom(3).
        // Unknown codes return without continuing.
        switch (requestCode) {
            case 0:
                if (!PermissionUtil.allGranted(result)) {
                    showPermissionDialog(
                            requestCode,
                            true,
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            "[저장장치]는 앱의 필수권한입니다."
                    );
                    return;
                }
                break;
            case 1:
                if (!PermissionUtil.allGranted(result)) {
                    showPermissionDialog(
                            requestCode,
                            true,
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            "[GPS]는 앱의 필수권한입니다."
                    );
                    return;
                }
                break;
            case 2:
                if (!PermissionUtil.allGranted(result)) {
                    showPermissionDialog(
                            requestCode,
                            true,
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            "[전화]는 앱의 필수권한입니다."
                    );
                    return;
                }
                break;
            case 3:
                if (!PermissionUtil.allGranted(result)) {
                    showPermissionDialog(
                            requestCode,
                            true,
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            "[SMS]는 앱의 필수권한입니다."
                    );
                    return;
                }
                break;
            case 4:
                if (!PermissionUtil.allGranted(result)) {
                    showPermissionDialog(
                            requestCode,
                            true,
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            "[연락처]는 앱의 필수권한입니다."
                    );
                    return;
                }
                break;
            case 5:
                if (!PermissionUtil.allGranted(result)) {
                    showPermissionDialog(
                            requestCode,
                            true,
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            "[카메라]는 앱의 필수권한입니다."
                    );
                    return;
                }
                break;
            case 6:
                if (!PermissionUtil.allGranted(result)) {
                    showPermissionDialog(
                            requestCode,
                            true,
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            "[오디오]는 앱의 필수권한입니다."
                    );
                    return;
                }
                break;
            default:
                return;
        }
        checkPermissionsFrom(requestCode + 1);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        markStep();
        switch (requestCode) {
            // Code 11 is the return from the app settings screen; the saved step is checked again
            // in case the user changed the permission there.
            case 11: // <PERMISSION_REQ>
                checkPermissionsFrom(this.requestCode);
                return;
            case 1108: // <LOGIN_REQ>
                // data may be null when the login screen ends without a result. Both branches
                // finish this screen, so it never stays on the back stack after login.
                String pid = data != null ? data.getStringExtra("<USER_PID>") : null;
                if (pid!= null && pid.length() > 0) {
                    startActivity(new Intent(this, ActivityWorker.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                } else {
                    finish();
                }
                return;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        markStep();
        // onResume also runs after every prompt and child activity; the flag limits the chain
        // start to the first call.
        if(checkPending) checkPermissionsFrom(0);
        checkPending = false;
    }

    @SuppressLint("BatteryLife")
    public final void checkPermissionsFrom(int idx) {
        // Steps 0, 2, 4 and 5 request permission groups. A false return means a request is now
        // pending, and onRequestPermissionsResult resumes the chain. Steps 1, 3 and 6–9 pass
        // straight through. Any other index, including the 10 reached after step 9, falls to
        // default and starts InitTask. With every permission already granted, one call recurses
        // from 0 to 10.
        switch (idx) {
            case 0:
                if(!PermissionUtil.checkPermissions(activity, 0, PermissionUtil.storagePermissions)) return;
                break;
            case 1:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
                break;
            case 2:
                if(!PermissionUtil.checkPermissions(activity, 2, PermissionUtil.phonePermissions)) return;
                break;
            case 4:
                if(!PermissionUtil.checkPermissions(activity, 4, PermissionUtil.contactPermissions)) return;
                break;
            case 5:
                if(!PermissionUtil.checkPermissions(activity, 5, PermissionUtil.cameraPermissions)) return;
                break;
            default:
                markStep();
                // The listener and both string parameters are null, and doInBackground does not
                // read them.
                new InitTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{null, null});
                return;
        }
        checkPermissionsFrom(idx + 1);
    }
    @SuppressLint("StaticFieldLeak")
    public class InitTask extends AsyncTask<String, String, Integer> {

        public InitTask(LoginResponseListener listener) {
        }

        @Override
        public Integer doInBackground(String... params) {

            // publishProgress hands the text to onProgressUpdate on the UI thread, since this
            // method runs on a pool thread.
            publishProgress("실행 준비중 입니다.");
            AppStorage paths = AppStorage.getInstance2(getApplicationContext());
            AppUtil.makeDirs(paths.sharePath);
            AppUtil.makeDirs(paths.galleryPath);
            AppUtil.makeDirs(paths.dataPath);
            AppUtil.makeDirs(paths.tempPath);
            AppUtil.makeDirs(paths.tempDir);
            AppUtil.makeDirs(paths.dataCopy);
            AppUtil.makeDirs(paths.dataBackup);
            AppUtil.makeDirs(paths.dataCache);
            AppUtil.makeDirs(paths.tempPath);
            AppUtil.makeDirs(paths.dataPath);
            AppUtil.makeDirs(paths.dataFiles);
            traceStep(ActivityStartup.this, "Start DB init start.");
            // Only a null database returns 0, which makes onPostExecute show an error and close.
            // Otherwise the instance is fetched again with the activity context, the license files
            // are installed, and the status text is cleared.
            LocalDb db = LocalDb.getInstance(getApplicationContext());
            if (null != db) {
                db = LocalDb.getInstance(activity);
                markStep();
                ActivityStartup.this.autoLicense();
                publishProgress("");
            } else {
                markStep();
                return 0;
            }
            // Pads startup to at least one second since onCreate by sleeping in 100 ms steps. For
            // example, if 350 ms have passed, it sleeps about seven times. An interrupt ends the
            // wait early.
            long now = SystemClock.uptimeMillis();
            long elapsed = now - startTime;
            while (elapsed < 1000L) {
                try {
                    Thread.sleep(100);
                    now = SystemClock.uptimeMillis();
                    elapsed = now - startTime;
                } catch (InterruptedException e) {
                    break;
                }
            }

            return 1;
        }

        @Override
        public void onPostExecute(Integer result) {
            // 0 is returned only when the database could not be obtained.
            if(result == 0) {
                String mesg = "앱 초기화 과정에서 오류가 발생하였습니다.";
                AppUtil.showToast(activity, mesg, 0, 0);
                finish();
            } else {
                SessionStore conf = new SessionStore(activity);
                String autoLogin = conf.getValue("<AUTO_LOGIN>");
                String user_uid = conf.getValue("<USER_UID>");
                String user_pwd = conf.getValue("<USER_PWD>");
                // With auto-login on, the stored id and password go straight to ApiClient, and
                // LoginResponseListener handles the reply with this activity. Otherwise the login
                // screen opens with code 1108.
                if(autoLogin.equals("YES")) {
                    ApiClient api = new ApiClient();
                    api.apiCallback = new LoginResponseListener(ActivityStartup.this, user_uid, user_pwd);
                    api.login(user_uid, user_pwd);
                } else {
                    startLogin(ActivityStartup.this);
                }
            }
        }

        @Override
        public void onProgressUpdate(String... values) {
            // Only the first published value is shown.
            workMessage.setText(values[0]);
        }
    }

    /**
     * Stores idx in requestCode for the code-11 return path. Dialog result 0 retries the same
     * step, 1 opens the intentName screen, and 2 closes the app's startup screen.
     */
    public void showPermissionDialog(
            int idx,
            boolean settingApp,
            String intentName,
            String message) {
        this.requestCode = idx;
        MessageDialog dialog = new MessageDialog(activity);
        dialog.okText = "재시도";
        dialog.noText = "설정앱";
        dialog.yesText = "종료";
        dialog.show(400 , "사용권한", message, "권한을 부여하시겠습니까 ?");
        dialog.resultListener = (res, data) -> {
            switch (res) {
                case 0 -> checkPermissionsFrom(idx);
                case 1 -> {
                    Intent intent = new Intent(intentName);
                    if (settingApp) {
                        // With settingApp true, which every caller passes, the package: URI points
                        // the settings intent at this app's own details page.
                        Uri uri = Uri.parse("package:" + activity.getPackageName());
                        intent.setData(uri);
                    }
                    startActivityForResult(intent, 11); // <PERMISSION_REQ>
                }
                case 2 -> finish();
            }
        };
    }
    /**
     * Runs on the InitTask pool thread. It copies two bundled license assets into config paths and
     * sets "AppFirstLaunch" only when both files exist afterwards. An IOException is printed and
     * skipped, and the SmdtCnrKit host update still runs in either case.
     */
    private void autoLicense() {
        markStep();
        Preferences pref = Preferences.getInstance(activity);
        markStep();
        try {
            String path = AppStorage.getInstance2(this).getConfigPath("web.ifo");
            String path2 = AppStorage.getInstance2(this).getConfigPath("cif.dat");
            AssetManager assets = this.getAssets();
            AppUtil.copyStream(assets.open("license/web.ifo"), path);
            AppUtil.copyStream(assets.open("license/cif.dat"), path2);
            if (AppUtil.fileExists(path) && AppUtil.fileExists(path2)) {
                pref.putBoolean("AppFirstLaunch", true);
                markStep();
            }
        } catch (IOException e) {
            e.printStackTrace();
            markStep();
        }
        SmdtCnrKit inst = SmdtCnrKit.getInstance(AppStorage.getInstance2(this).ndkPath);
        inst.updateHostInfo(true);
    }



}
