/*
 * Edits one contact card. onCreate reads the card text, record id, owner, image name and image
 * path from the launching Intent, then loadData builds grouped editable fields in groupEdit and
 * may start loading a photo. Any field change enables the save button. Saving sends the record id
 * plus every changed field through ApiClient.updateMember, with NCardEditCallback receiving the
 * reply. Leaving by the toolbar back button or the hardware back key first goes through
 * confirmUnsavedChanges. The field values and the dirty flag are kept across recreation through
 * the instance-state bundle.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.client.ApiClient;
import app.client.BitmapLoadTask;
import app.client.DisplaySizes;
import app.client.MessageDialog;
import app.client.NCardEditCallback;
import app.client.PermissionUtil;
import app.client.Preferences;
import app.client.TextBuffer;

public class ActivityNCardEdit extends Activity {

    /**
     * Set to this in onCreate, so helpers that need a Context and the anonymous listeners can
     * reach the activity.
     */
    public Activity activity;
    /**
     * Record id from the Intent; saveInfo sends it as "rec_id" so the update targets this card.
     */
    public String infoId;

    public ViewBarTool toolBar;
    public ViewGroupField groupEdit;

    /**
     * Together with imagePath, handed to BitmapLoadTask in loadData; its length also decides
     * whether the photo frame is shown.
     */
    public String imageName;
    public String imagePath;
    public ImageView photoView;
    public RelativeLayout photoFrame;

    /**
     * Sent back to the caller as "<DIRTY>". In this class it is only set to false in onCreate or
     * restored from saved state. It is separate from groupEdit.isDirty(), which is what
     * confirmUnsavedChanges checks.
     */
    public boolean dirty;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Slide in from the right; finish plays the opposite slide.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        logTrace();

        activity = this;

        // Must run before the views below read DisplaySizes.textMaxSize, textMidSize and
        // textMinSize; the stored preference chooses the text-size set.
        DisplaySizes.initSizes(activity, Preferences.getInstance(activity).getBoolean("info_text_size"));
        //h Android API:
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtil.setupWindow(activity);
        setContentView(R.layout.activity_new_person);

        //h Tool Bar Settings:
        toolBar = (ViewBarTool) findViewById(R.id.toolBar);
        toolBar.setBarColor(0xffffffff);
        toolBar.setTitleTextStyle(DisplaySizes.textMaxSize, true);
        toolBar.setSubTextStyle(DisplaySizes.textMinSize, false);
        toolBar.setOnNotify(toolBarListener);
        toolBar.titleText.setTextColor(0xff000000);
        toolBar.subText.setTextColor(0xff000000);
        // Button indexes 0, 1 and 2 are back, help and save; toolBarListener switches on the same
        // indexes.
        toolBar.setButtonIcon(0, R.drawable.icb_nav_goleft);
        toolBar.setButtonIcon(1, R.drawable.icb_action_help);
        toolBar.setButtonIcon(2, R.drawable.icb_action_save);
        toolBar.setButtonPadding(0, 5);
        toolBar.titleText.setGravity(Gravity.START);
        toolBar.titleText.setText("");
        toolBar.setButtonVisible(1, false);
        // Save starts hidden and disabled. onCreate shows it at the end, but it stays disabled
        // until the field listener reports a change.
        toolBar.setButtonVisible(2, false);
        toolBar.setButtonEnabled(2, false);
        toolBar.setDoorState(false, false);

        //h Client Area Settings:
        photoView = (ImageView) findViewById(R.id.photo);
        photoFrame = (RelativeLayout) findViewById(R.id.photoFrame);
        Point screenSize = AppUtil.getScreenSize(activity);
        ViewGroup.LayoutParams params = photoFrame.getLayoutParams();
        params.width = screenSize.x;
        // The photo frame is as wide as the screen and 0.62 of that as its height, truncated to an
        // int, e.g. 1080 px wide gives 669 px high.
        params.height = (int) (screenSize.x * 0.62f);
        photoFrame.setLayoutParams(params);

        groupEdit = (ViewGroupField) findViewById(R.id.groupEdit);
        ExScrollView scrollView = (ExScrollView) findViewById(R.id.scrollView);
        groupEdit.labelTextSize = DisplaySizes.textMidSize;
        groupEdit.valueTextSize = DisplaySizes.textMaxSize + 2;
        groupEdit.setPadding(10, 8, 5, 8);
        AppUtil.attachScrollTouch(scrollView, groupEdit);
        groupEdit.setOnNotify(new ViewGroupField.FieldChangeListener() {
            @Override
            public void onItemChanged(int index, String key, String value) {
                // A new name replaces the title only when it is not empty. Save is enabled on any
                // change, whatever the key.
                if (key.equals("<NAME>") == true)
                    if (value.length() > 0)
                        toolBar.titleText.setText(value);
                toolBar.setButtonEnabled(2, true);
            }

            @Override
            public void onLabelClick(View v, String key) {
            }

            @Override
            public void onItemLongClick(View v, String key, String value, long keyCode) {
            }

            @Override
            public void onItemSelected(int index, String key) {
            }

            @Override
            public void onActionFocus(View v, boolean on, int index, String key, String value) {
                // Gaining focus goes to the item handler. Losing focus goes to the group handler
                // for "<GROUP>" and to the field handler for any other key. All three end in empty
                // instance hooks.
                if (on == true) {
                    handleItemClick(ActivityNCardEdit.this, index, key);
                } else {
                    if (key.equals("<GROUP>") == true)
                        handleGroupClick(ActivityNCardEdit.this, key, value);
                    else
                        handleFieldClick(ActivityNCardEdit.this, value);
                }
            }
        });

        dirty = false;

        //h Load Data:
        logTrace();
        Intent intent = getIntent();
        // Missing extras come back as null; a null owner is shown as "등록자: null" because of string
        // concatenation.
        String infoData = intent.getStringExtra("<INFO_DATA>");
        infoId = intent.getStringExtra("<INFO_ID>");
        String userName = intent.getStringExtra("<OWNER>");
        imageName = intent.getStringExtra("<IMAGE_NAME>");
        imagePath = intent.getStringExtra("<IMAGE_PATH>");

        toolBar.setSubText("등록자: " + userName);

        //h Load Name Card Data:
        loadData(infoData);

        // Runs after loadData, so this fixed title replaces the card name that loadData may have
        // put there.
        toolBar.titleText.setText("정보수정");
        toolBar.setButtonVisible(2, true);
    }

    /**
     * The static handlers only forward to the instance hooks; their key, value and index arguments
     * are not passed on.
     */
    public static void handleGroupClick(ActivityNCardEdit activityNCardEdit, String key, String value) {
        activityNCardEdit.onGroupSelected();
    }

    public static void handleFieldClick(ActivityNCardEdit activityNCardEdit, String value) {
        activityNCardEdit.onFieldSelected();
    }

    public static void handleItemClick(ActivityNCardEdit activityNCardEdit, int index, String key) {
        activityNCardEdit.onItemSelected();
    }

    public final void onGroupSelected() {
    }

    public final void onFieldSelected() {
    }

    public final void onItemSelected() {
    }

    /**
     * The transition is set after super.finish() so that the closing slide mirrors the opening
     * one.
     */
    @Override
    public void finish() {
        super.finish();
        toolBar.requestTitleFocus();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public ViewBarTool.OnToolButtonListener toolBarListener = new ViewBarTool.OnToolButtonListener() {
        @Override
        public void onButtonClick(View v, int index) {

            switch (index) {
            case 0: /* Back */
                // When nothing is dirty the result is returned at once. Otherwise the dialog
                // opened by confirmUnsavedChanges decides later.
                if (confirmUnsavedChanges() == true)
                    returnResult(ActivityNCardEdit.this);
                break;
            case 1: /* Help */
                break;
            case 2 : /* Save */
                // The save runs 50 ms later on a Handler made on the UI thread, so it happens
                // after the current click has been handled. Saving does not close the activity
                // here.
                new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                saveInfo(ActivityNCardEdit.this);
                            }
                        }, 50);
                break;
            }
        }

        @Override
        public void onButtonLongClick(View v, int index) {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // While a dialog is pending the key is not consumed and the activity does not finish.
            // If nothing is dirty, this repeats returnResult inline.
            if (confirmUnsavedChanges() == false)
                return false;
            logTrace();
            Intent intent = new Intent();
            intent.putExtra("<DIRTY>", dirty);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Returns true only when groupEdit has no unsaved edits. Otherwise it shows a dialog and
     * returns false right away, so no caller finishes. Button 0 in the dialog leaves without
     * saving and any other button saves.
     */
    public boolean confirmUnsavedChanges() {
        if (groupEdit.isDirty() == false)
            return true;
        // handle back with unsaved
        MessageDialog dlg = new MessageDialog(this);
        dlg.show(100, "확인", "연락처 정보가 변경 되었습니다.", "입력된 정보를 저장하시겠습니까 ?");
        dlg.resultListener = new MessageDialog.ResultListener() {
            @Override
            public void onResult(int which, String tag) {
                if (which == 0)
                    returnResult(ActivityNCardEdit.this);
                else
                    saveInfo(ActivityNCardEdit.this);
            }
        };
        return false;
    }

    /**
     * Always reports RESULT_OK, with the activity's dirty field under "<DIRTY>".
     */
    public static void returnResult(ActivityNCardEdit activity) {

        activity.logTrace();

        Intent intent = new Intent();
        intent.putExtra("<DIRTY>", activity.dirty);
        activity.setResult(RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Builds one ContentValues with "rec_id" and one column for each dirty item whose key is
     * known. Values go through AppUtil.safeString. Keys without a case hit continue, which skips
     * to the next item, so they are never sent. For example, if only the mobile number and email
     * were edited, values holds rec_id, mob and mail. withValues goes out empty.
     */
    public static void saveInfo(ActivityNCardEdit activity) {

        activity.logTrace();

        ContentValues values = new ContentValues();

        values.put("rec_id", activity.infoId);

        int count = activity.groupEdit.getCount();
        ViewGroupField.FieldItem item;
        // Reads items by position up to groupEdit.getCount(); the loop relies on that count
        // matching the items list.
        for (int ix = 0; ix < count; ix++) {
            item = activity.groupEdit.items.get(ix);
            String value;
            String valueField;
            if (item.dirty == true) {
                switch (item.key) {
                case "<NAME>": /* 이름 */
                    value = AppUtil.safeString(item.value);
                    valueField = "name";
                    break;
                case "<COMPANY>":  /* 회사명 */
                    value = AppUtil.safeString(item.value);
                    valueField = "company";
                    break;
                case "<PART>": /* 부서명 */
                    value = AppUtil.safeString(item.value);
                    valueField = "part";
                    break;
                case "<DUTY>": /* 직급 */
                    value = AppUtil.safeString(item.value);
                    valueField = "duty";
                    break;
                case "<MOB1>": /* 휴대폰 */
                    value = AppUtil.safeString(item.value);
                    valueField = "mob";
                    break;
                case "<TEL1>": /* 전화 */
                    value = AppUtil.safeString(item.value);
                    valueField = "tel";
                    break;
                case "<FAX1>": /* 팩스 */
                    value = AppUtil.safeString(item.value);
                    valueField = "fax";
                    break;
                case "<EMAIL1>": /* 이메일 */
                    value = AppUtil.safeString(item.value);
                    valueField = "mail";
                    break;
                case "<HOMEPAGE1>": /* 홈페이지 */
                    value = AppUtil.safeString(item.value);
                    valueField = "url";
                    break;
                case "<ZIPCODE1>": /* 우편번호 */
                    value = AppUtil.safeString(item.value);
                    valueField = "zipcode";
                    break;
                case "<ADDR1>": /* 주소 */
                    value = AppUtil.safeString(item.value);
                    valueField = "addr";
                    break;
                case "<ADDR1_EXT>": /* 상세주소 */
                    value = AppUtil.safeString(item.value);
                    valueField = "addr_ext";
                    break;
                default:
                    continue;
                }
                values.put(valueField, value);
            }
        }
        ContentValues withValues = new ContentValues();
        ApiClient apiClient = new ApiClient();
        apiClient.apiCallback = new NCardEditCallback(activity);
        values.toString();
        activity.logTrace();
        withValues.toString();
        activity.logTrace();
        apiClient.updateMember(values, withValues);
    }

    /**
     * Parses the card text with TextBuffer, then rebuilds every group and field from scratch. With
     * null or at most 3 characters the photo frame is hidden. With exactly 4 characters, such as
     * ".jpg", the frame stays visible but nothing is loaded. With 5 or more, such as "a.jpg", the
     * bitmap load starts.
     */
    public final void loadData(String data) {
        TextBuffer args = new TextBuffer(data);
        String nameText = args.getValue("<NAME>");

        if (imageName != null && imageName.length() > 3) {
            if (imageName.length() > 4) {    /* .jpg + a */
                BitmapLoadTask task = new BitmapLoadTask(imagePath, imageName, "", photoView);
                task.start();
            }
        } else {
            photoFrame.setVisibility(View.GONE);
        }

        // Clearing first lets onRestoreInstanceState call this again after onCreate without
        // duplicating fields.
        groupEdit.clearItems();

        // Each addItem call below names one of these five group keys. The title group gets no
        // label.
        groupEdit.addGroup("<TITLE>", null, false, null);
        groupEdit.addGroup("<COMPANY>", DisplaySizes.getResourceString(activity, R.string.edit_group_company), false, null);
        groupEdit.addGroup("<PHONE>", DisplaySizes.getResourceString(activity, R.string.edit_group_phone), false, null);
        groupEdit.addGroup("<SNS>", DisplaySizes.getResourceString(activity, R.string.edit_group_sns), false, null);
        groupEdit.addGroup("<ADDRESS>", DisplaySizes.getResourceString(activity, R.string.edit_group_address), false, null);

        // Each field gets its key, the parsed value and a label and hint from resources.
        String nameGroup = "<TITLE>";
        groupEdit.addItem(nameGroup,
                "<NAME>",
                args.getValue("<NAME>"),
                DisplaySizes.getResourceString(activity, R.string.edit_label_name),
                DisplaySizes.getResourceString(activity, R.string.edit_hint_name), 0, true);

        String companyGroup = "<COMPANY>";
        groupEdit.addItem(companyGroup,
                "<COMPANY>",
                args.getValue("<COMPANY>"),
                DisplaySizes.getResourceString(activity, R.string.edit_label_company),
                DisplaySizes.getResourceString(activity, R.string.edit_hint_company), 0, true);
        groupEdit.addItem(companyGroup,
                "<PART>",
                args.getValue("<PART>"),
                DisplaySizes.getResourceString(activity, R.string.edit_label_part),
                DisplaySizes.getResourceString(activity, R.string.edit_hint_part), 0, true);
        groupEdit.addItem(companyGroup,
                "<DUTY>",
                args.getValue("<DUTY>"),
                DisplaySizes.getResourceString(activity, R.string.edit_label_duty),
                DisplaySizes.getResourceString(activity, R.string.edit_hint_duty), 0, false);

        String phoneGroup = "<PHONE>";
        groupEdit.addItem(phoneGroup,
                "<MOB1>",
                args.getValue("<MOB1>"),
                DisplaySizes.getResourceString(activity, R.string.edit_label_mob),
                DisplaySizes.getResourceString(activity, R.string.edit_hint_mob), 0, true);
        groupEdit.addItem(phoneGroup,
                "<TEL1>",
                args.getValue("<TEL1>"),
                DisplaySizes.getResourceString(activity, R.string.edit_label_tel),
                DisplaySizes.getResourceString(activity, R.string.edit_hint_tel), 0, true);
        groupEdit.addItem(phoneGroup,
                "<FAX1>",
                args.getValue("<FAX1>"),
                DisplaySizes.getResourceString(activity, R.string.edit_label_fax),
                DisplaySizes.getResourceString(activity, R.string.edit_hint_fax), 0, false);

        String snsGroup = "<SNS>";
        groupEdit.addItem(snsGroup,
                "<EMAIL1>",
                args.getValue("<EMAIL1>"),
                DisplaySizes.getResourceString(activity, R.string.edit_label_email),
                DisplaySizes.getResourceString(activity, R.string.edit_hint_email), 0, true);
        groupEdit.addItem(snsGroup,
                "<HOMEPAGE1>",
                args.getValue("<HOMEPAGE1>"),
                DisplaySizes.getResourceString(activity, R.string.edit_label_url),
                DisplaySizes.getResourceString(activity, R.string.edit_hint_url), 0, false);

        // Zip code is added after the detail address, so it is the last item and the one tagged by
        // setLastItemTag.
        String addressGroup = "<ADDRESS>";
        groupEdit.addItem(addressGroup,
                "<ADDR1>",
                args.getValue("<ADDR1>"),
                DisplaySizes.getResourceString(activity, R.string.edit_label_addr),
                DisplaySizes.getResourceString(activity, R.string.edit_hint_addr), 0, true);
        groupEdit.addItem(addressGroup,
                "<ADDR1_EXT>",
                args.getValue("<ADDR1_EXT>"),
                DisplaySizes.getResourceString(activity, R.string.edit_label_addrext),
                DisplaySizes.getResourceString(activity, R.string.edit_hint_addrext), 0, true);
        groupEdit.addItem(addressGroup,
                "<ZIPCODE1>",
                args.getValue("<ZIPCODE1>"),
                DisplaySizes.getResourceString(activity, R.string.edit_label_zipcode),
                DisplaySizes.getResourceString(activity, R.string.edit_hint_zipcode), 0, false);

        // getCount()-1 is the index of the last item added, the zip code; focus then moves to item
        // 0, the name.
        groupEdit.hideLastDivider();
        groupEdit.setLastItemTag(groupEdit.getCount()-1);
        groupEdit.setFocusItem(0);

        // The title changes only for a non-empty name, and onCreate overwrites it afterward
        // anyway.
        if (nameText.length() > 0)
            toolBar.titleText.setText(nameText);
    }

    /**
     * The message argument is ignored; this just forwards to logTrace.
     */
    public static void logTraceFrom(ActivityNCardEdit activity, String message) {
        activity.logTrace();
    }

    public final void logTrace() {
    }

    /**
     * Runs after onCreate has already loaded the Intent data. The saved bulk text is passed
     * through loadData again, which replaces those fields, and the dirty flag is restored.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String data = savedInstanceState.getString("<DATA>");
        dirty = savedInstanceState.getBoolean("<UPDATE>");
        loadData(data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the current field values as text, which onRestoreInstanceState feeds back into
        // loadData to parse with TextBuffer.
        savedInstanceState.putString("<DATA>", groupEdit.getBulkData().getText());
        savedInstanceState.putBoolean("<UPDATE>", dirty);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Results from other activities are only traced; nothing in the form changes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        String msg = "onActivityResult()::data=" + intent;

        logTrace();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 1800 is answered. AppUtil.showToast gets the deny string if any permission was
        // refused and the allow string otherwise.
        if (requestCode == 1800) {
            if (PermissionUtil.allGranted(grantResults) == false) {
                AppUtil.showToast(activity, DisplaySizes.getResourceString(activity, R.string.perm_deny_audio), 0, 0);
            } else {
                AppUtil.showToast(activity, DisplaySizes.getResourceString(activity, R.string.perm_allow_work), 0, 0);
            }
        }
    }

    /**
     * Only traces the resume; nothing is reloaded here.
     */
    @Override
    public void onResume() {
        super.onResume();
        logTrace();
    }

}
