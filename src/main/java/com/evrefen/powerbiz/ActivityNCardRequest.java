/*
 * Runs one capture-and-recognize round for a caller that passes a tagged command text in
 * REQ_CMD_TEXT. An image comes from the system camera, an in-app capture screen or the gallery
 * picker. It is loaded into the shared SmdtCnrKit instance, border detection runs, and the user
 * may adjust the corners. The image is then sent with the command, plus a language tag, through
 * the kit's transfer task. Library results arrive through scanResultListener, and the user's
 * decision in the result view arrives through resultCallback, which returns the result text, image
 * path and stamp to the caller. The requesting flag tracks the progress pane and gates abort and
 * the back key, while viewMode switches between the capture view (100) and the result view (200).
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.text.StringHelper;
import app.client.NcardStore;
import app.client.AppStorage;
import app.client.DebouncedClickListener;
import app.client.DisplaySizes;
import app.client.MessageDialog;
import app.client.NetworkUtil;
import app.client.PermissionUtil;
import app.client.Preferences;
import app.client.TextBuffer;

import com.brivilin.NCRLib.SmdtCnrKit;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityNCardRequest extends Activity
{
    /**
     * Top bar handler. Index 0 cancels: it clears the corner image, flags the kit as cancelled and
     * returns RESULT_CANCELED (0). Index 1 posts a check, and index 2 opens the language picker.
     * onCreate hides buttons 1 and 2, so as set up here only index 0 is visible.
     */
    public ViewBarTool.OnToolButtonListener toolListener = new ViewBarTool.OnToolButtonListener() {

        @Override
        public void onButtonClick(View view, int index)
        {
            switch(index)
            {
            default:
                break;

            case 0: // '\0'
                cornerView.setImage(null);
                // onAbortClicked and onDestroy call NatTransferAbort only while cancelled is
                // false, so once this flag is set they skip the native abort.
                scanKit.cancelled = true;
                Intent intent = new Intent();
                setResult(0, intent);
                finishAfterTransition();
                break;

            case 1: // '\001'
                // The 1 ms post runs checkRequest on a later pass of the main looper instead of
                // inside the click callback.
                Handler handler = new Handler();
                class DelayedCheck
                    implements Runnable
                {

                    @Override
                    public void run()
                    { 
                        ActivityNCardRequest.checkRequest(ActivityNCardRequest.this);
                    }
                }

                handler.postDelayed(new DelayedCheck(), 1L);
                break;

            case 2: // '\002'
            	showLanguageDialog(ActivityNCardRequest.this);
                break;
            }
        	
        }

        @Override
        public void onButtonLongClick(View view, int index)
        {

            // A long press on the cancel button only shows a hint toast; the action still happens
            // on a normal click.
            if(index == 0)
            {
            	AppUtil.showToast(activity, "작업을 취소하고 이전 화면으로 전환합니다.", -1, 60);
            }
        	
        }

    
    };

    
    /**
     * Receives every kit result. Each call re-enables corner editing and hides the progress pane,
     * which also clears requesting, before any branch runs. Code -999 and a user abort both finish
     * with RESULT_CANCELED and PROC_MESG "FAIL". Other codes stay on screen and show a toast.
     */
    public SmdtCnrKit.ResultListener scanResultListener = new KitListener() {

        @Override
        public void onResult(int code, String mesg)
        {

            cornerView.setEnable(true);
            hideProgress();
            // -999 is the library connection error case. The activity cannot continue, so it
            // closes instead of letting the user retry.
            if(code == -999)
            {
            	AppUtil.showToast(activity, "라이브러리 연결 오류입니다.\n앱을 종료하고 다시 실행해 주세요.", 0, 0);
                Intent intent = new Intent();
                intent.putExtra("PROC_MESG", "FAIL");
                setResult(0, intent);
                finishAfterTransition();
                return;
            } else
            if(aborted)
            {
            	AppUtil.showToast(activity, "작업이 중지됨.", 0, 0);
                Intent intent = new Intent();
                intent.putExtra("PROC_MESG", "FAIL");
                setResult(0, intent);
                finishAfterTransition();
                return;
            } else
            {
                // networkStatus is -1 when onCreate found no connection, 0 while the check task
                // has not reported, and 1 only after the check listener reported a network. Only 1
                // shows the library message, and an empty message is then skipped.
                noOp();
                if(networkStatus == 1)
                {
                    if(mesg.length() <= 0)
                        return;
                	AppUtil.showToast(activity, mesg, 0, 0);

                } else
                {
                    String message;
                    // A negative status means onCreate found no connection. Zero means a
                    // connection exists but the check never confirmed one, so the two cases get
                    // different messages.
                    if(networkStatus < 0)
                        message = "인식을 수행할 수 없습니다. \n네트워크 연결상태를 확인하십시오.";
                    else
                        message = "네트워크 연결상태이나 인터넷에 연결할 수 없습니다.";
                    AppUtil.showToast(activity, message, 0, 0);
                }
                return;
            }
        
        }


    };

    /**
     * Handles the result view's confirm and cancel. A proxID of -1 means no matching existing card
     * was reported. Any other value asks the user how to resolve the duplicate before returning.
     */
    public ViewNCardResult.ResultCallback resultCallback = new NCardRequestListener() {

        @Override
        public void onConfirm(String imagePath, long proxID)
        {

            resultView.recycleBitmaps();
            // The result text is the request text with its "<GROUP>" tag replaced by "<*****>",
            // followed by the bulk data from the result view. For example, a request text holding
            // "<GROUP>A" becomes "<*****>A" plus that data.
            String resultText = StringHelper.newBuilder(requestText.replace("<GROUP>", "<*****>")).append(resultView.buildBulkData()).toString();
            
            Intent intent;
            noOp();
            resultView.buildBulkData();
            noOp();
            noOp();
            // The dialog cannot be dismissed without a choice. The chosen button goes to
            // onDuplicateResult together with the captured result text, image path and proxID.
            if(proxID != -1L)
            {
            	
               MessageDialog msgDialog = new MessageDialog(ActivityNCardRequest.this);
               msgDialog.okText = "입력취소";
               msgDialog.noText = "신규추가";
               msgDialog.yesText = "명함변경";
               msgDialog.cancelable = false;
               msgDialog.show(400, "중목명함 처리", "동일한 인물의 명함이 존재합니다.", "처리 방법을 선택하세요");
               msgDialog.resultListener = (button, id) -> onDuplicateResult(resultText, imagePath, proxID, button, id);
                
            } else
            {
                // With no duplicate, PROC_STAMP is read back from the assembled text and sent in
                // its own extra, next to the full text and the image path.
                TextBuffer tbuff = new TextBuffer();
                tbuff.setText(resultText);
                String stamp = tbuff.getValue("<PROC_STAMP>");
                intent = new Intent();
                intent.putExtra("<NCARD_RESULT>", resultText);
                intent.putExtra("<IMG_PATH1>", imagePath);
                intent.putExtra("PROC_STAMP", stamp);
                // The notice appears only for a card request with no WORK value. This test uses a
                // case-sensitive equals on KIND, while applyCommand compares KIND ignoring case.
                if(tbuff.getValue("<WORK>").length() < 1 && tbuff.getValue("<KIND>").equals("NDC_NCARD"))
                {
            		AppUtil.showToast(activity, "신규로 명함을 추가합니다.", -1, 80);
                }
                // -1 is RESULT_OK. finishWithResult delays the finish so it happens after this
                // callback has returned.
                finishWithResult(intent, -1);
            }
        	
        }

        // Cancel from the result view returns RESULT_CANCELED with no PROC_MESG extra, unlike the
        // failure paths in scanResultListener.
        @Override
        public void onCancel()
        {

            resultView.recycleBitmaps();
            Intent intent = new Intent();
            setResult(0, intent);
            finishAfterTransition();        	
        }

    };

    // 엔진 결과 수신자: SmdtCnrKit 작업이 activity 를 얻는다.
    public abstract class KitListener implements SmdtCnrKit.ResultListener
    {
        /**
         * Inside anonymous subclasses the name activity resolves to this inherited field. It is
         * set when the listener object is built, so it is usable before onCreate assigns the outer
         * field.
         */
        public ActivityNCardRequest activity = ActivityNCardRequest.this;
    }

    // 결과 화면 수신자: 결과 화면의 명령 버튼이 outer 를 얻는다.
    public abstract class NCardRequestListener implements ViewNCardResult.ResultCallback
    {
        /**
         * Gives result-view callbacks a direct reference to the enclosing activity.
         */
        public ActivityNCardRequest outer = ActivityNCardRequest.this;
    }

    /**
     * The five labels are indexed by languageIndex. The same index reads langNamesEn in non-Korean
     * locales, so both arrays must keep the same order and length.
     */
    public final String langNamesKo[] = {
        "\uC601\uBB38\uBA85\uD568", "\uC720\uB7FD\uACF5\uD1B5", "\uD55C\uAD6D\uC5B4", "\uC911\uAD6D\uC5B4", "\uC77C\uBCF8\uC5B4"
    };
    public final String langNamesEn[] = {
        "English", "Latin", "Korea", "Chinese", "Japan"
    };
    /**
     * Set to this in onCreate and used as the context for toasts and resource strings.
     */
    public Activity activity;
    /**
     * -1 means no network, 0 means connected but not yet confirmed, and 1 means confirmed by the
     * check task's callback. scanResultListener reads this value to pick its message.
     */
    public int networkStatus;
    /**
     * Path of the last loaded image. It is saved in the bundle so a recreated activity can reload
     * the image with loadImage(false, ...).
     */
    public String recentImagePath;
    public float borderRatio;
    /**
     * Eight values that are saved to and restored from the bundle together with borderRatio.
     */
    public int borderData[] = {
        0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Set by applyCommand from KIND: 101 card, 102 document, 103 photo, 104 face. It stays 0 when
     * KIND matches none of these.
     */
    public int captureMode;
    /**
     * Set when the command's INIT is RECENT. onResume then skips capture and re-runs detection on
     * the kit's existing norm.jpg. A fresh capture or pick clears it.
     */
    public boolean recentFlag;
    public Preferences prefs;
    /**
     * True only after the kit has accepted an image. startBorderDetection and showGoButton do
     * nothing while it is false.
     */
    public boolean imageReady;
    public AppStorage storagePaths;
    public SmdtCnrKit scanKit;
    public ViewNCardCorner cornerView;
    public ViewBtnCircle actionGoButton;
    public RelativeLayout progressPane;
    public RelativeLayout progressBody;
    public ProgressBar progressBar;
    public ProgressBar spinBar;
    public TextView progressMessage;
    public TextView langButton;
    /**
     * Starts at -1. applyCommand fills it from preferences only in card mode, and only while it is
     * still negative. In other modes it stays -1, so startRequest appends "<LANG>-1".
     */
    public int languageIndex;
    public String requestText;
    /**
     * Only cleared in this code, on a new image or a language change. onGoClicked uses it to
     * decide whether untouched corners can reuse the shown result.
     */
    public boolean cornerAdjusted ;
    public boolean cornerEnabled;
    /**
     * requesting is true while a progress pane is shown, set by showProgress or startRequest and
     * cleared by hideProgress. The abort button, onDestroy, onStop and the back key all read it.
     */
    public boolean aborted,processing,requesting;
    public RelativeLayout recognitionView;
    public ViewNCardResult resultView;
    /**
     * Inputs to the result view. They are saved and restored with the instance state and passed to
     * resultView.init by showResult.
     */
    public String resultImagePath1,resultImagePath2,resultData;
    

    /**
     * 100 is the capture/corner view and 200 the result view. setViewMode treats any value other
     * than 200 as 100.
     */
    public int viewMode;
    /**
     * Read from the START_CAMERA extra with a default of true. When false, the first start opens
     * the gallery picker instead of a camera.
     */
    public boolean startCamera;

    /**
     * onCreate sets several of these fields again. The values here only matter for code that runs
     * before onCreate.
     */
    public ActivityNCardRequest()
    {
        recentImagePath = null;
        borderRatio = 1.0F;
        prefs = null;
        storagePaths = null;
        scanKit = null;
        cornerAdjusted = false;
        resultImagePath1 = null;
        resultImagePath2 = null;
        resultData = null;
        aborted = false;
        pendingStart = false;
        viewMode = 100;
        requesting = false;
    }

    
    /**
     * Set only when onCreate runs without a saved bundle, and consumed by the next onResume.
     * Capture or picking therefore starts once per fresh launch and not again after recreation or
     * a later resume.
     */
    public boolean pendingStart;
    /**
     * Set when a card command's FACE is BACK. It selects the reg_lang_back preference instead of
     * reg_lang_front.
     */
    public boolean backFace;
    public boolean needLanguage;
    
    /**
     * Loads an image file into the kit on a pool thread, then, on the main thread, records the
     * path and starts border detection.
     */
    @SuppressLint("StaticFieldLeak")
    public class ImageLoadTask extends AsyncTask<Void, Void, Integer>
    {

        public boolean saveAfterLoad;
        public String imagePath;
        public String taskType;

        @Override
        protected Integer doInBackground(Void... avoid)
        {
            boolean flag = false;
            // Only the LOAD_IMAGE type does any work. Any other type returns 0 and leaves
            // imageReady untouched.
            if(taskType.equals("LOAD_IMAGE"))
            {
                // imageReady is written on the worker thread and read back in onPostExecute. A
                // missing file or a null kit leaves it false.
                imageReady = false;
                if(AppUtil.fileExists(imagePath) && scanKit != null)
                {
                    // Images loaded this way are set with 54, while a restored image in
                    // loadImage(false, ...) is set with 90.
                    scanKit.setImage(imagePath, 54);
                    scanKit.setPrevBitmap();
                    flag = true;
                    imageReady = true;
                }
            }
            // onPostExecute decides from imageReady, not from this 1 or 0 result.
            return Integer.valueOf(flag ? 1 : 0);
        }

        @Override
        protected void onPostExecute(Integer integer)
        {

            if(taskType.equals("LOAD_IMAGE"))
            {
                // loadImage creates this task with saveAfterLoad set to false.
                if(saveAfterLoad)
                {
                    ActivityNCardRequest.saveToGallery(ActivityNCardRequest.this, imagePath);
                    ActivityNCardRequest.this.noOp();
                }
                if(imageReady)
                {
                    // On success the go button appears, the path is remembered for state saving,
                    // and detection starts on the image now in the kit.
                    showGoButton();
                    recentImagePath = imagePath;
                    startBorderDetection();
                }
            }

        }

    
        public ImageLoadTask()
        {
            saveAfterLoad = false;
            imagePath = null;
            taskType = "";
        }
    }

    public static void checkRequest(ActivityNCardRequest parent)
    {
    }

    public static void hideProgressOf(ActivityNCardRequest parent)
    {
        parent.hideProgress();
    }

    public static void startCaptureOf(ActivityNCardRequest parent)
    {
        parent.startCapture();
    }

    /**
     * Copies the image into the public Pictures/iNOTE folder under a time-stamped name, registers
     * it with MediaStore, and broadcasts a media scan. It does nothing when the activity is
     * finishing or the source file is missing.
     */
    public static void saveToGallery(ActivityNCardRequest parent, String imagePath)
    {

        System.out.println((new StringBuilder()).append("savePhotoGallery()::use_fname=").append("false").append(", imgPath=").append(imagePath).toString());
        if(!parent.isFinishing() && AppUtil.fileExists(imagePath))
        {
            String fileName;
            String folderPath;
            File file;
            // The pattern "yyyy/MM/dd HH:mm:ss" loses its slashes and colons, and its space
            // becomes "_". The result is a name of the form iN_yyyyMMdd_HHmmss.jpg.
            fileName = StringHelper.concat(StringHelper.concat("iN_", (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date(System.currentTimeMillis())).replace("/", "").replace(":", "").replace(" ", "_"), ""), ".jpg");
            folderPath = (new StringBuilder()).append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)).append("/iNOTE").toString();
            // The folder is created when missing. If creation fails, the method returns without
            // copying.
            if(!AppUtil.fileExists(folderPath) && !AppUtil.makeDirs(folderPath))
                return;
            file = new File(folderPath, fileName);
            System.out.println(StringHelper.newBuilder("savePhotoGallery()::gallery.getPath()=").append(file.getPath()).toString());
            // A copyFile return of 1 is treated as success. Any other value skips registration
            // silently.
            if(AppUtil.copyFile(imagePath, file.getPath()) == 1)
            {
                ContentResolver contentresolver = parent.getContentResolver();
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                if(contentresolver != null)
                {
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put("title", "iNote");
                    contentvalues.put("_display_name", "iNote");
                    contentvalues.put("description", "iNOTE");
                    // datetaken is added only on API 29 and above.
                    if(Build.VERSION.SDK_INT >= 29)
                        contentvalues.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                    contentvalues.put("mime_type", "image/jpeg");
                    contentvalues.put("_data", file.getPath());
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    if(uri != null)
                    {
                        Uri inserted = contentresolver.insert(uri, contentvalues);
                        // The broadcast and the toast happen only when the insert returns a row
                        // URI.
                        if(inserted != null)
                        {
                            System.out.println(StringHelper.newBuilder("savePhotoGallery::Path=").append(inserted.getPath()).toString());
                            intent.setData(Uri.fromFile(file));
                            parent.sendBroadcast(intent);
                            AppUtil.showToast(parent, "사진 갤러리에 저장되었습니다.", -1, 80);
                        }
                    }
                }
            }
        }
    
    }

    /**
     * Shows a single-choice list in Korean or English, depending on the device locale. The current
     * languageIndex is preselected, and -1 preselects nothing. Both handlers update the index the
     * same way.
     */
    public static void showLanguageDialog(final ActivityNCardRequest parent)
    {
        if(parent.isFinishing())
        {
            return;
        } else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(parent);
            String language = Locale.getDefault().getLanguage();
            if(language.startsWith("ko"))
            {
                builder.setTitle("언어선택");
                builder.setSingleChoiceItems(parent.langNamesKo, parent.languageIndex,
                        (dialog, item) -> parent.onLocalLanguageSelected(dialog, item));
            } else
            {
                builder.setTitle("Select language");
                builder.setSingleChoiceItems(parent.langNamesEn, parent.languageIndex,
                        (dialog, item) -> parent.onDefaultLanguageSelected(dialog, item));
            }
            builder.show();
        }

    }

    /**
     * Maps kit progress messages to localized text and fixed percentages by keyword: "전송" gives
     * 30, "서버" gives 60 and "수신" gives 80. The checks are not exclusive, so the last match wins. A
     * message with both "전송" and "수신" ends at req_mesg_02 and 80. Unmatched messages are shown as
     * given, with the caller's progress.
     */
    public static void updateProgress(ActivityNCardRequest parent, String message, int progress)
    {

        String text = message;
        if(message.contains("전송"))
        {
            text = DisplaySizes.getResourceString(parent.activity, R.string.req_mesg_00);
            progress = 30;
        }
        if(message.contains("서버"))
        {
            text = DisplaySizes.getResourceString(parent.activity, R.string.req_mesg_01);
            progress = 60;
        }
        if(message.contains("수신"))
        {
            text = DisplaySizes.getResourceString(parent.activity, R.string.req_mesg_02);
            progress = 80;
        }
        parent.progressMessage.setText(text);
        parent.progressBar.setProgress(progress);
    }

    /**
     * Needs a loaded image. Without a kit the activity closes. Otherwise it locks corner editing
     * and shows the spinner, which sets requesting. It then resets the kit's cancelled flag so an
     * earlier cancel does not stop this run, and starts the kit's PrepareTask.
     */
    public void startBorderDetection()
    {
        if(!imageReady)
            return;
        if(scanKit == null)
        {
            finishAfterTransition();
            return;
        } else
        {
            cornerView.setEnable(false);
            showProgress();
            SmdtCnrKit kit = scanKit;
            Log.d("SmdtCnrKit", "doFindBorderTask:: >>> ");
            kit.cancelled = false;
            kit.new PrepareTask().start();
            return;
        }
    }

    //눌렀을때/ OK
    public void onGoClicked(View view, int index, String mesg, boolean checked)
    {
    	
        if(cornerAdjusted)
        {
            ViewNCardCorner ncorner = cornerView;
            if(!ncorner.dirty)
            {
                showResult();
                return;
            }
            scanKit.sendCorners(ncorner.getImgCorner());
        } else
        {
            ViewNCardCorner ncorner = cornerView;
            if(ncorner.dirty)
                scanKit.sendCorners(ncorner.getImgCorner());
        }
        startRequest();
    	

    }

    //취소 누를때
    public void onAbortClicked(View view, int index, String mesg, boolean checked)
    {
    	// Acts only while a progress pane is up. aborted makes the next kit result close the
    	// screen with FAIL. The cancelled flag ensures NatTransferAbort is called at most once per
    	// run.
    	if(requesting)
        {
            aborted = true;
            SmdtCnrKit kit = scanKit;
            if(kit != null && !kit.cancelled)
            {
                Log.d("SmdtCnrKit", "doRequestCancel:: called........");
                kit.NatTransferAbort();
                kit.cancelled = true;
            }
        }
    	
    }

    public final void updateLanguageButton(boolean show)
    {
        String label;
        int visibility;
        // The language label is shown only in business card mode. languageIndex must then be
        // between 0 and 4.
        if(show && captureMode == 101)
        {
            if(Locale.getDefault().getLanguage().startsWith("ko"))
                label = langNamesKo[languageIndex];
            else
                label = langNamesEn[languageIndex];
            langButton.setText(label);
            visibility = View.VISIBLE;
        } else
        {
            visibility = View.GONE;
        }
        langButton.setVisibility(visibility);
    }

    /**
     * Sends the loaded image with the request command. A network type of 0 stops the request with
     * a toast and no progress.
     */
    public void startRequest()
    {
        aborted = false;
        processing = false;
        if(NetworkUtil.getNetworkType(getApplicationContext()) == 0)
        {
            AppUtil.showToast(activity, "네트워크에 접속할 수 없습니다,\n네트워크 연결 상태를 확인해 주세요", 0, 0);
            return;
        }
        // A language tag is appended only when the command has none. With languageIndex 2 the
        // command gains "<LANG>2\r\n", and an existing "<LANG>" tag is left as it is.
        TextBuffer s_buff = new TextBuffer();
        s_buff.setText(requestText);
        int i = languageIndex;
                synchronized(s_buff)
                {
                    if(s_buff.indexOfKey("<LANG>") == -1)
                    {
                        s_buff.text = s_buff.text + "<LANG>";
                        s_buff.text = s_buff.text + i;
                        s_buff.text = s_buff.text + "\r\n";
                    }
                }
            
        
        String command = s_buff.getText();
        noOp();
        noOp();
        // Commands longer than 1020 characters are dropped without a message. A 1021-character
        // command starts no transfer.
        if(command.length() > 1020)
        {
            hideProgress();
            return;
        }
        // Unlike showProgress, this shows the determinate bar with its message and hides the
        // spinner, so updateProgress can report steps.
        requesting = true;
        progressMessage.setText("");
        progressBar.setProgress(0);
        spinBar.setVisibility(8);
        progressBody.setVisibility(0);
        progressPane.setVisibility(0);
        if(scanKit == null)
        {
            hideProgress();
            return;
        } else
        {
            SmdtCnrKit kit = scanKit;
            Log.d("SmdtCnrKit", "doRequestTask():: >>>");
            kit.cancelled = false;
            // The task is created on the kit instance and configured before start(). Its cancelled
            // flag is reset first, as in startBorderDetection.
            SmdtCnrKit.TransferTask task = kit.new TransferTask();
            task.ready = true;
            task.user = "norm.jpg";
            task.command = command;
            task.transferMode = "FAST";
            task.start();
        
            // Corner editing stays locked until scanResultListener re-enables it.
            cornerView.setEnable(false);
            return;
        }
    }

    /**
     * Parses the command and configures the screen for its KIND, compared ignoring case. KIND sets
     * captureMode, the kit parameters with the screen width, corner editing, the go-button label
     * and the language button. An unknown KIND changes none of these. scanKit, actionGoButton and
     * langButton must already be set.
     */
    public final void applyCommand(String cmd)
    {
        noOp();
        Point point = AppUtil.getScreenSize(activity);
        TextBuffer tbuff = new TextBuffer();
                synchronized(tbuff)
                {
                    tbuff.text = cmd;
                }
            
        backFace = false;
        String kind = tbuff.getValue("<KIND>");
        if(kind.compareToIgnoreCase("NDC_NCARD") == 0)
        {
            captureMode = 101;
            scanKit.setParams(1, point.x, 8);
            cornerEnabled = true;
            // The preference is read only while no language is set, so a restored or user-chosen
            // index survives reapplication. Integer.parseInt throws NumberFormatException if the
            // stored value is not numeric.
            if(languageIndex < 0)
            {
                String face = tbuff.getValue("<FACE>");
                if(face.compareToIgnoreCase("BACK") == 0)
                {
                    backFace = true;
                    languageIndex = Integer.parseInt(prefs.getString("reg_lang_back"));
                } else
                {
                    languageIndex = Integer.parseInt(prefs.getString("reg_lang_front"));
                }
            }
            actionGoButton.setLabelText(DisplaySizes.getResourceString(activity, R.string.action_label_00));
            tbuff.getValue("<WORK>");
            noOp();
            // A WORK value of IMAGE replaces the default card label with action_label_01.
            if(tbuff.getValue("<WORK>").equals("IMAGE"))
                actionGoButton.setLabelText(DisplaySizes.getResourceString(activity, R.string.action_label_01));
            updateLanguageButton(true);
        } else
        if(kind.compareToIgnoreCase("NDC_DOCUMENT") == 0)
        {
            captureMode = 102;
            scanKit.setParams(2, point.x, 8);
            cornerEnabled = true;
            actionGoButton.setLabelText(DisplaySizes.getResourceString(activity, R.string.action_label_02));
            updateLanguageButton(false);
        } else
        if(kind.compareToIgnoreCase("NDC_PHOTO") == 0)
        {
            captureMode = 103;
            scanKit.setParams(3, point.x, 0);
            cornerEnabled = false;
            actionGoButton.setLabelText(DisplaySizes.getResourceString(activity, R.string.action_label_03));
            updateLanguageButton(false);
        } else
        if(kind.compareToIgnoreCase("NDC_FACE") == 0)
        {
            captureMode = 104;
            scanKit.setParams(4, point.x, 0);
            cornerEnabled = false;
            actionGoButton.setLabelText(DisplaySizes.getResourceString(activity, R.string.action_label_03));
            updateLanguageButton(false);
        }

        // RECENT only sets the flag. A command without it leaves any earlier value, which capture
        // and pick results clear.
        if(tbuff.getValue("<INIT>").compareToIgnoreCase("RECENT") == 0)
        {
            recentFlag = true;
        }

    }

    /**
     * Only ever shows the button. Hiding happens through layout or view changes elsewhere.
     */
    public final void showGoButton()
    {
        if(imageReady)
            actionGoButton.setVisibility(0);
    }

    /**
     * The private-capture preference is chosen by mode: card and document use cap_private_image,
     * and other modes use cap_private_photo. When it is off, the system camera writes to the share
     * path. When it is on, the in-app capture screen is used, in portrait for card and landscape
     * for document. Other modes then launch nothing. onActivityResult picks its path with the same
     * key, so the two must stay in step.
     */
    public final void startCapture()
    {
        String privateKey;
        if(captureMode != 101 && captureMode != 102)
            privateKey = "cap_private_photo";
        else
        	privateKey = "cap_private_image";
        // true ^ x is the negation of the preference, so false means the system camera app is
        // used.
        boolean useCameraApp = true ^ prefs.getBoolean(privateKey);
        noOp();
        if(useCameraApp)
        {
            String sharePath = storagePaths.getSharePath("");
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            Uri uri = NcardStore.getFileUri(this, (new StringBuilder()).append(sharePath).append("/caprure.jpg.tmp").toString());
            // 2 is FLAG_GRANT_WRITE_URI_PERMISSION, so the camera app can write to the URI
            // returned by NcardStore.getFileUri.
            if(android.os.Build.VERSION.SDK_INT >= 24)
                intent.setFlags(2);
            // "output" is the MediaStore extra that tells the camera app where to write the image.
            intent.putExtra("output", uri);
            startActivityForResult(intent, 1101);
        } else
        {
            Intent intent;
            if(captureMode == 101)
            {
                String tempPath = storagePaths.getTempPath("");
                intent = new Intent(this, ActivityCapturePort.class);
                intent.putExtra("CAP_OBJECT", 100);
                intent.putExtra("SAVE_NAME", "caprure.jpg.tmp");
                intent.putExtra("SAVE_PATH", tempPath);
                intent.putExtra("IMG_TYPE", 100);
                intent.putExtra("IMG_QFACT", 54);
                intent.putExtra("MIN_RESX", 3200);
                intent.putExtra("MIN_RESY", 2400);
                intent.putExtra("USE_AUTO_CAPTURE", true);
                intent.putExtra("USE_FAST_CAPTURE", true);
                startActivityForResult(intent, 1101);
            } else
            {
                if(captureMode != 102)
                    return;
                String tempPath = storagePaths.getTempPath("");
                intent = new Intent(this, ActivityCaptureLand.class);
                intent.putExtra("CAP_OBJECT", 102);
                intent.putExtra("SAVE_NAME", "caprure.jpg.tmp");
                intent.putExtra("SAVE_PATH", tempPath);
                intent.putExtra("IMG_TYPE", 100);
                intent.putExtra("IMG_QFACT", 52);
                intent.putExtra("MIN_RESX", 3200);
                intent.putExtra("MIN_RESY", 2400);
                intent.putExtra("USE_AUTO_CAPTURE", false);
                intent.putExtra("USE_FAST_CAPTURE", false);
                startActivityForResult(intent, 1101);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        String s;
        super.onActivityResult(requestCode, resultCode, data);
        s = (new StringBuilder()).append("onActivityResult::resultCode=").append(resultCode).append(" requestCode=").append(requestCode).append(" data=").append(data).toString();
        noOp();
        // A non-OK result from capture can carry FLAG "PHOTO", which switches to the gallery
        // picker, or "RECAPTURE", which restarts capture. Any other non-OK result, including a
        // cancelled gallery pick, closes this screen.
        if(resultCode != -1)
        {
            if(requestCode == 1101 && data != null)
            {
                String flag = data.getStringExtra("FLAG");
                if(flag != null && flag.equals("PHOTO"))
                {
                    Intent intent = new Intent("android.intent.action.PICK");
                    intent.setType("vnd.android.cursor.dir/image");
                    startActivityForResult(intent, 1102);
                    return;
                }
                if(flag != null && flag.equals("RECAPTURE"))
                {
                    startCapture();
                    return;
                }
            }
            finishAfterTransition();
            return;
        }
        if(requestCode != 1101)
        {
            // For a picked gallery image, the file path is read from the "_data" column. No row
            // gives an empty path and a null cursor gives null, and the image is loaded only if a
            // file exists at that path.
            if(requestCode == 1102)
            {
                setViewMode(100);
                cornerAdjusted = false;
                recentFlag = false;
                String imagePath;
                Uri uri = data.getData();
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if(cursor != null)
                {
                    if(cursor.moveToNext())
                        imagePath = cursor.getString(cursor.getColumnIndex("_data"));
                    else
                        imagePath = "";
                    cursor.close();
                } else
                {
                    imagePath = null;
                }
                if(AppUtil.fileExists(imagePath))
                    loadImage(true, imagePath);
            }
        } else
        {
            // After a capture, the screen returns to the capture view and the image is read from
            // the share or temp path chosen by the same preference as startCapture. ImageLoadTask
            // checks that the file exists.
            setViewMode(100);
            cornerAdjusted = false;
            recentFlag = false;
            String privateKey;
            if(captureMode != 101 && captureMode != 102)
                privateKey = "cap_private_photo";
            else
                privateKey = "cap_private_image";
            String imagePath;
            if(!prefs.getBoolean(privateKey))
                imagePath = storagePaths.getSharePath("caprure.jpg.tmp");
            else
                imagePath = storagePaths.getTempPath("caprure.jpg.tmp");
            if(data != null)
            {
                // The capture screen may return a chosen language. Only values of 0 or more
                // replace languageIndex.
                int lang = data.getIntExtra("REQ_LANG", -1);
                if(lang >= 0)
                {
                    languageIndex = lang;
                    updateLanguageButton(true);
                }
            }
            loadImage(true, imagePath);
        }
   
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        noOp();
        pendingStart = false;
        scanKit = null;
        activity = this;
        // Starts pessimistic. It moves to 0 only when a connection exists, and then to 1 when the
        // check callback reports type 1.
        networkStatus = -1;
        final NetworkUtil netLink = new NetworkUtil();
        Context context = getApplicationContext();
        int available;
        // networkStatus becomes 0 only when a connection exists. It moves to 1 only when the check
        // listener reports a network (1).
        if(NetworkUtil.getNetworkType(context) != 0)
        {
            System.out.println("UtilNetwork::<><><><> IsNetworkAvailable::is TRUE.");
            NetworkUtil.NetworkCheckTask netchecktask = netLink.new NetworkCheckTask();
            netchecktask.context = context;
            // The check runs on the pool executor with the integer parameters 200 and 3.
            netchecktask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] {
                Integer.valueOf(200), Integer.valueOf(3)
            });
            available = 1;
        } else
        {
            System.out.println("UtilNetwork::<><><><> IsNetworkAvailable::is FALSE.");
            available = 0;
        }
        if(available != 0)
        {
            networkStatus = 0;
            netLink.callback = networkType -> {
                if(networkType == 1)
                {
                    networkStatus = 1;
                }
            };
        }
        DisplaySizes.initSizes(this, Preferences.getInstance(this).getBoolean("info_text_size"));
        // The kit is obtained through getInstance with the ndk path, and this activity's listener
        // is installed so results reach scanResultListener.
        scanKit = SmdtCnrKit.getInstance(AppStorage.getInstance2(activity).ndkPath);
        scanKit.useSsl = true;
        scanKit.listener = scanResultListener;
        AppUtil.setupWindow(this);
        setContentView(R.layout.activity_ncard_request);
        processing = false;
        ((TextView)findViewById(R.id.infoMain)).setTextSize(1, 2 * DisplaySizes.textMidSize - 2);
        ((ExTextView)findViewById(R.id.infoSub)).setTextSize(1, DisplaySizes.textMidSize);
        ((TextView)findViewById(R.id.progMain)).setTextSize(1, 2 * DisplaySizes.textMidSize - 2);
        ((ExTextView)findViewById(R.id.progSub)).setTextSize(1, DisplaySizes.textMidSize);
        progressPane = (RelativeLayout)findViewById(R.id.progPane);
        progressBody = (RelativeLayout)findViewById(R.id.progBody);
        progressMessage = (TextView)findViewById(R.id.progMesg);
        progressBar = (ProgressBar)findViewById(R.id.progBar);
        spinBar = (ProgressBar)findViewById(R.id.spinBar);
        progressMessage.setTextSize(1, DisplaySizes.textMidSize + 2);
        // Hides the pane and clears requesting before any work starts.
        hideProgress();
        recognitionView = (RelativeLayout)findViewById(R.id.recogView);
        resultView = (ViewNCardResult)findViewById(R.id.resultView);
        resultView.setOnNotify(resultCallback);
        resultView.setVisibility(8);
        aborted = false;
        // -1 lets applyCommand load the saved language for card requests.
        languageIndex = -1;
        storagePaths = AppStorage.getInstance2(this);
        prefs = Preferences.getInstance(this);
        imageReady = false;
        cornerView = (ViewNCardCorner)findViewById(R.id.cornerView);
        TextView textview = (TextView)findViewById(R.id.tipText);
        textview.setTextSize(1, DisplaySizes.textMinSize + 1);
        // -7829368 is opaque gray (0xFF888888). -16777216 below is opaque black.
        textview.setTextColor(-7829368);
        ViewBtnCircle captureButton = (ViewBtnCircle)findViewById(R.id.m_actionCap);
        if(captureButton.labelView != null)
            captureButton.labelView.setTextColor(-16777216);
        if(captureButton.labelView != null)
            captureButton.labelView.setTextSize(1, DisplaySizes.textMidSize);
        captureButton.setItemSize(58);
        captureButton.setItemBackground(R.drawable.btn_circle_clear_selector);
        captureButton.setIconBackground(R.drawable.shape_circle_black_norm);
        captureButton.setIconMargin(2);
        captureButton.setIconPadding(6);
        captureButton.setItem(0, R.drawable.ic_title_camera, DisplaySizes.getResourceString(activity, R.string.action_label_take));
        captureButton.setOnNotifyViewBtnCircle((view, index, mesg, checked) -> startCapture());
        actionGoButton = (ViewBtnCircle)findViewById(R.id.m_actionGo);
        if(actionGoButton.labelView != null)
            actionGoButton.labelView.setTextColor(-16777216);
        if(actionGoButton.labelView != null)
            actionGoButton.labelView.setTextSize(1, DisplaySizes.textMidSize);
        actionGoButton.setItemSize(58);
        actionGoButton.setItemBackground(R.drawable.btn_circle_clear_selector);
        actionGoButton.setIconBackground(R.drawable.shape_circle_red_norm);
        actionGoButton.setIconMargin(2);
        actionGoButton.setIconPadding(7);
        actionGoButton.setItem(0, R.drawable.ic_action_wizard, DisplaySizes.getResourceString(activity, R.string.action_label_00));
        actionGoButton.setOnNotifyViewBtnCircle(this::onGoClicked);
        final ViewBarTool topbar = (ViewBarTool)findViewById(R.id.topBar);
        // Button 0 gets the cancel icon. Buttons 1 and 2 are hidden, so toolListener's other cases
        // are not reachable from this bar as configured.
        topbar.setBarColor(0);
        topbar.titleText.setTextColor(-16777216);
        topbar.titleText.setText("");
        topbar.setButtonIcon(0, R.drawable.icb_action_cancel);
        topbar.setButtonVisible(1, false);
        topbar.setButtonVisible(2, false);
        topbar.setBottomLineVisible(false);
        topbar.setOnNotify(toolListener);
        langButton = (TextView)findViewById(R.id.langBtn);
        langButton.setTextSize(1, DisplaySizes.textMidSize + 2);
        langButton.setVisibility(8);
        // The debounced listener keeps quick repeated taps from opening the language dialog more
        // than once.
        langButton.setOnClickListener(new DebouncedClickListener() { 
            @Override
            public void onDebouncedClick(View view)
            {
                    ActivityNCardRequest.showLanguageDialog(ActivityNCardRequest.this);
            }
            
        });
        // Only a fresh launch reads the intent and arms pendingStart. A recreated instance is
        // reconfigured by onRestoreInstanceState, which calls applyCommand itself.
        if(bundle == null)
        {
            Intent intent = getIntent();
            startCamera = intent.getBooleanExtra("<START_CAMERA>", true);
            requestText = intent.getStringExtra("REQ_CMD_TEXT");
            applyCommand(requestText);
            pendingStart = true;
        }
        // The abort button is sized to 72 dp and given an orange border. Its value view is hidden,
        // so only the cancel label shows.
        ViewBtnTextCircle abortButton = (ViewBtnTextCircle)findViewById(R.id.abortBtn);
        RelativeLayout itemLayout = abortButton.itemView;
        if(itemLayout != null)
        {
            ViewGroup.LayoutParams layoutparams = itemLayout.getLayoutParams();
            layoutparams.width = AppUtil.dpToPx(abortButton.context, 72);
            layoutparams.height = AppUtil.dpToPx(abortButton.context, 72);
            abortButton.itemView.setLayoutParams(layoutparams);
        }
        RelativeLayout itemLayout1 = abortButton.itemView;
        if(itemLayout1 != null)
            itemLayout1.setBackgroundResource(R.drawable.btn_circle_orange_border_selector);
        String cancelLabel = DisplaySizes.getResourceString(activity, R.string.com_word_cancel);
        abortButton.itemIndex = 0;
        abortButton.labelView.setText(cancelLabel);
        abortButton.valueView.setText(null);
        abortButton.valueView.setVisibility(8);
        abortButton.labelView.setTextColor(-16777216);
        abortButton.labelView.setTextSize(1, DisplaySizes.textMidSize);
        abortButton.setOnNotify(this::onAbortClicked);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        noOp();
        // Same abort as onAbortClicked, so a transfer still running when the activity is destroyed
        // is stopped and later results see aborted.
        if(requesting)
        {
            aborted = true;
            SmdtCnrKit kit = scanKit;
            if(kit != null && !kit.cancelled)
            {
                Log.d("SmdtCnrKit", "doRequestCancel:: called........");
                kit.NatTransferAbort();
                kit.cancelled = true;
            }
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        noOp();
        // Runs once after a fresh onCreate. A RECENT command skips capture and re-runs detection
        // when ndkPath/Temp/norm.jpg exists. With ndkPath "/x" the path checked is
        // "/x/Temp/norm.jpg".
        if(pendingStart)
        {
            pendingStart = false;
            if(!recentFlag)
            {
                if(!startCamera)
                {
                    Intent intent = new Intent("android.intent.action.PICK");
                    intent.setType("vnd.android.cursor.dir/image");
                    startActivityForResult(intent, 1102);
                } else
                {
                    startCapture();
                }
            } else
            {
                imageReady = true;
                if(AppUtil.fileExists(StringHelper.concat(AppStorage.getInstance2(activity).ndkPath + "/Temp", "/") + "norm.jpg"))
                    startBorderDetection();
            }
        }
        // Runs on every resume, so the go button reappears whenever an image is ready.
        showGoButton();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Applies the user's duplicate-card choice. Button 0 cancels with RESULT_CANCELED, 1 returns
     * the result as a new card, and 2 returns it with NID set to the matching card's proxID. Any
     * other button value leaves the activity open.
     */
    public void onDuplicateResult(String resultText, String imagePath, long proxID, int button, String id)
    {
        if(button == 0)
        {
            AppUtil.showToast(activity, "명함 입력이 취소되었습니다.", -1, 80);
            finishWithResult(new Intent(), 0);
            return;
        }
        if(button == 1)
        {
            TextBuffer tbuff1 = new TextBuffer();
            synchronized(tbuff1)
            {
                tbuff1.text = resultText;
            }
            String stamp = tbuff1.getValue("<PROC_STAMP>");
            Intent intent = new Intent();
            intent.putExtra("<NCARD_RESULT>", tbuff1.getText());
            intent.putExtra("<IMG_PATH1>", imagePath);
            intent.putExtra("PROC_STAMP", stamp);
            AppUtil.showToast(activity, "신규로 명함을 추가합니다.", -1, 80);
            finishWithResult(intent, -1);
            return;
        }
        if(button == 2)
        {
            TextBuffer tbuff = new TextBuffer();
            synchronized(tbuff)
            {
                tbuff.text = resultText;
            }
            // The old NID is removed before the new one is added, so the text carries one NID with
            // the existing card's id.
            tbuff.remove("<NID>");
            tbuff.addLong("<NID>", proxID);
            String stamp = tbuff.getValue("<PROC_STAMP>");
            Intent intent = new Intent();
            intent.putExtra("<NCARD_RESULT>", tbuff.getText());
            intent.putExtra("<IMG_PATH1>", imagePath);
            intent.putExtra("PROC_STAMP", stamp);
            AppUtil.showToast(activity, "기존 명함을 교체합니다.", -1, 80);
            finishWithResult(intent, -1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String perm[], int grantResult[])
    {
        // 1700 is the code used by checkContactsPermission. A denial only shows a toast, and a
        // grant needs no action here.
        if(requestCode == 1700)
        {
            if(!PermissionUtil.allGranted(grantResult))
            	AppUtil.showToast(this, DisplaySizes.getResourceString(activity, R.string.perm_deny_contact), 0, 0);
            
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle)
    {
        // Restores the fields saved by onSaveInstanceState, reapplies the command and rebuilds the
        // view that was showing. The restored languageIndex is set before applyCommand, so it is
        // not overwritten from preferences.
        super.onRestoreInstanceState(bundle);
        noOp();
        languageIndex = bundle.getInt("<PARAM_LANG>");
        recentFlag = bundle.getBoolean("<RECENT_FLAG>");
        imageReady = bundle.getBoolean("<IMAGE_READY>");
        requestText = bundle.getString("<PARAM_TEXT>");
        resultImagePath1 = bundle.getString("<RST_IMAGE_PATH1>");
        resultImagePath2 = bundle.getString("<RST_IMAGE_PATH2>");
        resultData = bundle.getString("<RST_DATA_RESULT>");
        borderData = bundle.getIntArray("<RST_BORDER_DATA>");
        borderRatio = bundle.getFloat("<RST_BORDER_RATIO>");
        viewMode = bundle.getInt("<VIEW_MODE>");
        recentImagePath = bundle.getString("<RECENT_IMAGE>");
        applyCommand(requestText);
        setViewMode(viewMode);
        // The capture view reloads the saved image synchronously and re-runs detection. The result
        // view is rebuilt from the saved result data and image paths.
        if(viewMode == 100)
        {
            loadImage(false, recentImagePath);
        } else
        {
            processing = true;
            resultView.init(this, resultData, resultImagePath1, resultImagePath2);
            resultView.refreshImages();
            resultView.loadData(resultData);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        noOp();
        // Each key here must match the key read in onRestoreInstanceState.
        bundle.putInt("<PARAM_LANG>", languageIndex);
        bundle.putString("<PARAM_TEXT>", requestText);
        bundle.putBoolean("<IMAGE_READY>", imageReady);
        bundle.putBoolean("<RECENT_FLAG>", recentFlag);
        bundle.putInt("<VIEW_MODE>", viewMode);
        bundle.putString("<RST_IMAGE_PATH1>", resultImagePath1);
        bundle.putString("<RST_IMAGE_PATH2>", resultImagePath2);
        bundle.putString("<RST_DATA_RESULT>", resultData);
        bundle.putIntArray("<RST_BORDER_DATA>", borderData);
        bundle.putFloat("<RST_BORDER_RATIO>", borderRatio);
        bundle.putString("<RECENT_IMAGE>", recentImagePath);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        noOp();
        // A running task keeps its progress, so abort, back and onDestroy still see it.
        if(!requesting)
            hideProgress();
    }

    public void onLocalLanguageSelected(DialogInterface dialog, int item)
    {
        // Choosing a different language clears cornerAdjusted, so the next go sends a new request
        // instead of reusing the shown result. Re-choosing the same index changes nothing.
        if(languageIndex != item)
            cornerAdjusted = false;
        languageIndex = item;
        updateLanguageButton(true);
        dialog.dismiss();
    }

    public void onDefaultLanguageSelected(DialogInterface dialog, int item)
    {
        // Same as onLocalLanguageSelected, for the English list.
        if(languageIndex != item)
            cornerAdjusted = false;
        languageIndex = item;
        updateLanguageButton(true);
        dialog.dismiss();
    }

    public final void setViewMode(int mode)
    {
        // 200 shows the result view and hides recognition. Any other mode shows recognition,
        // unlocks corner editing and stores 100.
        if(mode == 200)
        {
            resultView.setVisibility(0);
            recognitionView.setVisibility(8);
            viewMode = 200;
        } else
        {
            resultView.setVisibility(8);
            cornerView.setEnable(true);
            recognitionView.setVisibility(0);
            viewMode = 100;
        }
    }

    public final void showResult()
    {
        // The view is filled before it is made visible, so it never shows stale data.
        resultView.init(this, resultData, resultImagePath1, resultImagePath2);
        resultView.refreshImages();
        resultView.loadData(resultData);
        setViewMode(200);
    }

    public final void showProgress()
    {
        // The spinner variant, used for image loading and border detection. Setting requesting
        // makes the back key do nothing and the abort button act while it is shown.
        requesting = true;
        spinBar.setVisibility(0);
        progressBody.setVisibility(8);
        progressPane.setVisibility(0);
    }


    /**
     * Clearing requesting here ends the state that the abort button, onDestroy and the back key
     * check.
     */
    public final void hideProgress()
    {
        requesting = false;
        progressPane.setVisibility(8);
    }

    public final void noOp()
    {
    }

    // 모서리 검출 완료 후 화면 갱신.
    public void refreshViews()
    {
        hideProgress();
        showGoButton();
    }

    // 연락처 추가 스위치가 켜지면 연락처 권한을 요청한다 (결과는 onRequestPermissionsResult 1700).
    public void checkContactsPermission()
    {
        PermissionUtil.checkPermissions(this, 1700, PermissionUtil.contactPermissions);
    }

    // 결과 필드 포커스 알림.
    public void controlScroll(int position, String key, String value)
    {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyevent)
    {
        // Key code 4 is the back key. In the result view, back asks the result view to confirm
        // saving. While a request is running, back is ignored. Otherwise back closes with FAIL.
        // Keys other than back return true.
        if(keyCode == 4)
            if(viewMode == 200)
            {
                resultView.confirmSave(false);
                return false;
            } else
            {
                if(requesting)
                    return false;
                aborted = true;
                Intent intent = new Intent();
                intent.putExtra("PROC_MESG", "FAIL");
                setResult(0, intent);
                finishAfterTransition();
            }
        return true;
    }

    /**
     * Adds the reverse slide animation to every finish, matching the slide-in set in onCreate.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Setting the result and finishing are posted 1 ms later, so they run after the current
     * callback or dialog handler has returned.
     */
    public final void finishWithResult(final Intent result_intent, final int result_code)
    {
        Handler handler = new Handler();
        class DelayedFinish
            implements Runnable
        {

            @Override
            public void run()
            {
            	setResult(result_code, result_intent);
            	finishAfterTransition();
            }
        }

        handler.postDelayed(new DelayedFinish(), 1L);
    }

    /**
     * first_load loads the image on a pool thread with the progress spinner shown. Otherwise the
     * image is set on the calling thread with 90 and detection starts at once, but only if the
     * file exists. Both paths first clear the corner image and lock editing.
     */
    public final void loadImage(boolean first_load, final String imagePath)
    {
        cornerView.setImage(null);
        cornerView.setEnable(false);
        if(first_load)
        {
            showProgress();
            ImageLoadTask imageTask = new ImageLoadTask();
            imageTask.taskType = "LOAD_IMAGE";
            imageTask.imagePath = imagePath;
            imageTask.saveAfterLoad = false;
            imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null});
        } else
        {
            recentImagePath = imagePath;
            if(AppUtil.fileExists(imagePath))
            {
                showGoButton();
                scanKit.setImage(imagePath, 90);
                scanKit.setPrevBitmap();
                imageReady = true;
                startBorderDetection();
            }
        }
    }

}
