/*
 * Shows a form for entering a new contact and returns the filled fields to the calling activity as
 * TextBuffer text. onCreate builds the toolbar and a ViewGroupField of grouped items, and prefills
 * a mobile or landline item from an incoming phone-number extra. The field listener turns the save
 * button on only while the name item holds text. Saving checks the name, appends the session
 * user's identifiers and ends through finishWithResult. The back button and back key both go
 * through confirmLeave, which asks before dropping edited fields. onSaveInstanceState and
 * onRestoreInstanceState carry the values across recreation, so both must use the same item tags.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import app.client.SessionStore;
import app.client.DisplaySizes;
import app.client.MessageDialog;
import app.client.PermissionUtil;
import app.client.Preferences;
import app.client.TextBuffer;

import java.util.Locale;

public class ActivityPersonNew extends Activity {

        /**
         * Holds this activity, so the listeners and resource lookups below can pass it as the
         * context.
         */
        public Activity activity;
        public ViewBarTool toolBar;
        public ViewGroupField groupField;

        /**
         * Taken from the "<PHONE>" intent extra in onCreate. It stays null when the caller sends
         * no such extra.
         */
        public String phoneNumber;

        public ActivityPersonNew() {}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Slides in from the right; finish plays the mirrored pair so the screen leaves the
            // way it came.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            debugLog();

            // Must run before the DisplaySizes text sizes are read further down, because the
            // boolean preference picks which size set they hold.
            DisplaySizes.initSizes(this, Preferences.getInstance(this).getBoolean("info_text_size"));
            // Android accepts window features only before content is added, so this has to precede
            // setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            AppUtil.setupWindow(this);

            activity = this;
            setContentView(R.layout.activity_new_person);
            toolBar = (ViewBarTool) findViewById(R.id.toolBar);
            toolBar.setOnNotify(toolBarListener);
            toolBar.setBarColor(Color.WHITE);
            toolBar.titleText.setTextColor(Color.BLACK);
            toolBar.subText.setTextColor(Color.BLACK);
            // Toolbar buttons are addressed by index: 0 is navigation, 1 is help and 2 is save.
            // The listener and the show, hide and enable calls use the same indexes.
            toolBar.setButtonIcon(0, R.drawable.icb_nav_goleft);
            toolBar.setButtonIcon(1, R.drawable.icb_action_help);
            toolBar.setButtonIcon(2, R.drawable.icb_action_save);
            toolBar.setButtonPadding(0, 5);
            toolBar.titleText.setGravity(Gravity.START);
            toolBar.titleText.setText("");
            toolBar.setButtonVisible(1, false); // hide help button
            toolBar.setButtonVisible(2, false); // hide save button
            // Save starts hidden and disabled. It is shown once the form is built, but it stays
            // disabled until the name item gets text.
            toolBar.setButtonEnabled(2, false); // disable save button

            groupField = (ViewGroupField) findViewById(R.id.groupEdit);
            ExScrollView scrollView = (ExScrollView) findViewById(R.id.scrollView);

            int labelTextSize = DisplaySizes.textMidSize;
            // The large size is two above the maximum. For example, a textMaxSize of 18 gives a
            // valueTextSize of 20.
            int valueTextSize = DisplaySizes.textMaxSize + 2;
            groupField.labelTextSize = labelTextSize;
            groupField.valueTextSize = valueTextSize;
            groupField.setPadding(10,  8, 5, 8);
            AppUtil.attachScrollTouch(scrollView, groupField);
            // Of the callbacks, only onItemChanged does anything, and only for the "<NAME>" tag.
            groupField.setOnNotify(new ViewGroupField.FieldChangeListener() {
                @Override
                public void onItemSelected(int itemIndex, String fieldTag) {
                }

                @Override
                public void onItemChanged(int itemIndex, String fieldTag, String value) {
                    switch (fieldTag) {
                        case "<NAME>":
                            boolean enableSave = false;
                            // Typing "Kim" sets the title to "Kim" and enables save. Clearing the
                            // field disables save again, but the title keeps the last non-empty
                            // text, because it is written only when the length is above zero.
                            if (value.length() > 0) {
                                // set button state
                                toolBar.titleText.setText(value);
                                enableSave = true;
                            }
                            toolBar.setButtonEnabled(2, enableSave);
                            break;
                        default:
                    }
                }

                @Override
                public void onLabelClick(View view, String fieldTag) {}

                @Override
                public void onItemLongClick(View view, String fieldTag, String value, long pressedTime) {}

                @Override
                public void onActionFocus(View view, boolean hasFocus, int itemIndex, String fieldTag, String value) {
                }

            });

            debugLog();

            //+++ check incoming intent
            Intent incoming = getIntent();
            // getStringExtra gives null when the extra is absent. The check before the prefill
            // handles that case.
            phoneNumber = incoming.getStringExtra("<PHONE>");

            Bundle bundle = getIntent().getExtras();
                String logText = "bundle=" + bundle;
                debugLog();
                if (bundle != null) {
                    String text;
                    int index = 0;
                    for (String key : bundle.keySet()) {
                        Object value = bundle.get(key);
                        if (value != null) {
                            text = String.format(Locale.getDefault(), "\n%d=>%s %s (%s)", index, key, value.toString(), value.getClass().getName());
                            debugLog();
                            index++;
                        }
                    }
                }

            if ( (getIntent().getData() != null) && (getIntent().getType() != null) ) {
                String path = getIntent().getData().getPath();
                debugLog();

                if (getIntent().getType().contains("image/")) {
                    path = getIntent().getData().getPath();
                    debugLog();

                }

                if (getIntent().getType().equals("text/plain")) {
                    path = getIntent().getData().getPath();
                    debugLog();
                }
            }
            //--- check incoming intent

            toolBar.titleText.setText("신규 연락처");
            // Save becomes visible here, but it keeps the disabled state it was given above.
            toolBar.setButtonVisible(2, true); // show save button
            // Clears any earlier items first, so the groups and items below are the only content
            // and their order sets the item indexes.
            groupField.clearItems();
            boolean isFixedGroup = false;

            // phone number
            String mobileNumber, telNumber;
            // Needs at least three characters. For example, "01" or null takes the branch without
            // a number, and every item then starts empty.
            if ((phoneNumber != null) && (phoneNumber.length() > 2)) {
                // Prefix test: "01012345678" and "+821012345678" go to the mobile item, while
                // "0212345678" goes to the telephone item. The other item of the pair gets an
                // empty string.
                if (phoneNumber.startsWith("010") || phoneNumber.startsWith("8210") || phoneNumber.startsWith("+8210")) {
                    mobileNumber = phoneNumber;
                    telNumber = "";
                } else {
                    mobileNumber = "";
                    telNumber = phoneNumber;
                }
                // auto add number
                groupField.addGroup("<TITLE>", null, isFixedGroup, null);
                groupField.addGroup("<COMPANY>", DisplaySizes.getResourceString(activity, R.string.edit_group_company), isFixedGroup, null);
                groupField.addGroup("<PHONE>",   DisplaySizes.getResourceString(activity, R.string.edit_group_phone), isFixedGroup, null);
                groupField.addGroup("<SNS>",     DisplaySizes.getResourceString(activity, R.string.edit_group_sns), isFixedGroup, null);
                groupField.addGroup("<ADDRESS>", DisplaySizes.getResourceString(activity, R.string.edit_group_address), isFixedGroup, null);
                // The last argument differs per item: true for name, company, part, mobile,
                // telephone, email, address and its extension, and false for duty, fax, homepage
                // and zipcode. The same pattern is kept in onRestoreInstanceState.
                groupField.addItem("<TITLE>", "<NAME>",     "", DisplaySizes.getResourceString(activity, R.string.edit_label_name),    DisplaySizes.getResourceString(activity, R.string.edit_hint_name),    0, true);
                groupField.addItem("<COMPANY>", "<COMPANY>", "", DisplaySizes.getResourceString(activity, R.string.edit_label_company), DisplaySizes.getResourceString(activity, R.string.edit_hint_company), 0, true);
                groupField.addItem("<COMPANY>", "<PART>",    "", DisplaySizes.getResourceString(activity, R.string.edit_label_part), DisplaySizes.getResourceString(activity, R.string.edit_hint_part), 0, true);
                groupField.addItem("<COMPANY>", "<DUTY>",    "", DisplaySizes.getResourceString(activity, R.string.edit_label_duty),    DisplaySizes.getResourceString(activity, R.string.edit_hint_duty),    0, false);
                groupField.addItem("<PHONE>", "<MOB1>", mobileNumber, DisplaySizes.getResourceString(activity, R.string.edit_label_mob), DisplaySizes.getResourceString(activity, R.string.edit_hint_mob), 0, true);
                groupField.addItem("<PHONE>", "<TEL1>", telNumber,   DisplaySizes.getResourceString(activity, R.string.edit_label_tel), DisplaySizes.getResourceString(activity, R.string.edit_hint_tel), 0, true);
            } else {
                // add groups and items, without number
                groupField.addGroup("<TITLE>",   null, false, null);
                groupField.addGroup("<COMPANY>", DisplaySizes.getResourceString(activity, R.string.edit_group_company), isFixedGroup, null);
                groupField.addGroup("<PHONE>",   DisplaySizes.getResourceString(activity, R.string.edit_group_phone), isFixedGroup, null);
                groupField.addGroup("<SNS>",     DisplaySizes.getResourceString(activity, R.string.edit_group_sns), isFixedGroup, null);
                groupField.addGroup("<ADDRESS>", DisplaySizes.getResourceString(activity, R.string.edit_group_address), isFixedGroup, null);
                groupField.addItem("<TITLE>", "<NAME>",     "", DisplaySizes.getResourceString(activity, R.string.edit_label_name),    DisplaySizes.getResourceString(activity, R.string.edit_hint_name),    0, true);
                groupField.addItem("<COMPANY>", "<COMPANY>", "", DisplaySizes.getResourceString(activity, R.string.edit_label_company), DisplaySizes.getResourceString(activity, R.string.edit_hint_company), 0, true);
                groupField.addItem("<COMPANY>", "<PART>", "", DisplaySizes.getResourceString(activity, R.string.edit_label_part), DisplaySizes.getResourceString(activity, R.string.edit_hint_part), 0, true);
                groupField.addItem("<COMPANY>", "<DUTY>",    "", DisplaySizes.getResourceString(activity, R.string.edit_label_duty),    DisplaySizes.getResourceString(activity, R.string.edit_hint_duty), 0, false);
                groupField.addItem("<PHONE>", "<MOB1>",     "", DisplaySizes.getResourceString(activity, R.string.edit_label_mob), DisplaySizes.getResourceString(activity, R.string.edit_hint_mob),     0, true);
                groupField.addItem("<PHONE>", "<TEL1>",     "", DisplaySizes.getResourceString(activity, R.string.edit_label_tel), DisplaySizes.getResourceString(activity, R.string.edit_hint_tel),     0, true);

            }
            // These items follow the branch, so they are appended after the phone items of either
            // path. Each goes into the group named by its first argument.
            groupField.addItem("<PHONE>", "<FAX1>",     "", DisplaySizes.getResourceString(activity, R.string.edit_label_fax), DisplaySizes.getResourceString(activity, R.string.edit_hint_fax),     0, false);
            groupField.addItem("<SNS>",   "<EMAIL1>",     "", DisplaySizes.getResourceString(activity, R.string.edit_label_email), DisplaySizes.getResourceString(activity, R.string.edit_hint_email), 0, true);
            groupField.addItem("<SNS>",   "<HOMEPAGE1>",     "", DisplaySizes.getResourceString(activity, R.string.edit_label_url), DisplaySizes.getResourceString(activity, R.string.edit_hint_url), 0, false);
            groupField.addItem("<ADDRESS>", "<ADDR1>",      "", DisplaySizes.getResourceString(activity, R.string.edit_label_addr), DisplaySizes.getResourceString(activity, R.string.edit_hint_addr),      0, true);
            groupField.addItem("<ADDRESS>", "<ADDR1_EXT>",  "", DisplaySizes.getResourceString(activity, R.string.edit_label_addrext), DisplaySizes.getResourceString(activity, R.string.edit_hint_addrext),      0, true);
            groupField.addItem("<ADDRESS>", "<ZIPCODE1>",   "", DisplaySizes.getResourceString(activity, R.string.edit_label_zipcode), DisplaySizes.getResourceString(activity, R.string.edit_hint_zipcode),      0, false);

            // Marks the final index after all items are added, so it must stay after the last
            // addItem call.
            int lastPos = groupField.getCount() - 1;
            groupField.setLastItemTag(lastPos);
            groupField.hideLastDivider();
            // Focus goes to index 0 on a fresh form. The restore path uses index 1 instead.
            groupField.setFocusItem(0);

        }

        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);

            // Reads the text that onSaveInstanceState stored under "<DATA>" and parses it back
            // into tag and value pairs.
            String varsBulk = savedInstanceState.getString("<DATA>");
            TextBuffer vars = new TextBuffer(varsBulk);
            String nameText = vars.getValue("<NAME>");

            // Rebuilds the whole form rather than adjusting the views onCreate made. It uses the
            // same groups, tags and flags, but takes each value from the saved buffer, which also
            // replaces any value prefilled from the phone extra.
            groupField.clearItems();
            boolean isFixedGroup = false;
            groupField.addGroup("<TITLE>",   null, false, null);
            groupField.addGroup("<COMPANY>", DisplaySizes.getResourceString(activity, R.string.edit_group_company), isFixedGroup, null);
            groupField.addGroup("<PHONE>",   DisplaySizes.getResourceString(activity, R.string.edit_group_phone), isFixedGroup, null);
            groupField.addGroup("<SNS>",     DisplaySizes.getResourceString(activity, R.string.edit_group_sns), isFixedGroup, null);
            groupField.addGroup("<ADDRESS>", DisplaySizes.getResourceString(activity, R.string.edit_group_address), isFixedGroup, null);
            groupField.addItem("<TITLE>", "<NAME>", vars.getValue("<NAME>"), DisplaySizes.getResourceString(activity, R.string.edit_label_name), DisplaySizes.getResourceString(activity, R.string.edit_hint_name), 0, true);
            groupField.addItem("<COMPANY>", "<COMPANY>", vars.getValue("<COMPANY>"), DisplaySizes.getResourceString(activity, R.string.edit_label_company), DisplaySizes.getResourceString(activity, R.string.edit_hint_company), 0, true);
            groupField.addItem("<COMPANY>", "<PART>", vars.getValue("<PART>"), DisplaySizes.getResourceString(activity, R.string.edit_label_part), DisplaySizes.getResourceString(activity, R.string.edit_hint_part), 0, true);
            groupField.addItem("<COMPANY>", "<DUTY>", vars.getValue("<DUTY>"), DisplaySizes.getResourceString(activity, R.string.edit_label_duty), DisplaySizes.getResourceString(activity, R.string.edit_hint_duty), 0, false);
            groupField.addItem("<PHONE>", "<MOB1>", vars.getValue("<MOB1>"), DisplaySizes.getResourceString(activity, R.string.edit_label_mob), DisplaySizes.getResourceString(activity, R.string.edit_hint_mob), 0, true);
            groupField.addItem("<PHONE>", "<TEL1>", vars.getValue("<TEL1>"), DisplaySizes.getResourceString(activity, R.string.edit_label_tel), DisplaySizes.getResourceString(activity, R.string.edit_hint_tel), 0, true);
            groupField.addItem("<PHONE>", "<FAX1>", vars.getValue("<FAX1>"), DisplaySizes.getResourceString(activity, R.string.edit_label_fax), DisplaySizes.getResourceString(activity, R.string.edit_hint_fax), 0, false);
            groupField.addItem("<SNS>", "<EMAIL1>", vars.getValue("<EMAIL1>"), DisplaySizes.getResourceString(activity, R.string.edit_label_email), DisplaySizes.getResourceString(activity, R.string.edit_hint_email), 0, true);
            groupField.addItem("<SNS>", "<HOMEPAGE1>", vars.getValue("<HOMEPAGE1>"), DisplaySizes.getResourceString(activity, R.string.edit_label_url), DisplaySizes.getResourceString(activity, R.string.edit_hint_url), 0, false);
            groupField.addItem("<ADDRESS>", "<ADDR1>", vars.getValue("<ADDR1>"), DisplaySizes.getResourceString(activity, R.string.edit_label_addr), DisplaySizes.getResourceString(activity, R.string.edit_hint_addr), 0, true);
            groupField.addItem("<ADDRESS>", "<ADDR1_EXT>", vars.getValue("<ADDR1_EXT>"), DisplaySizes.getResourceString(activity, R.string.edit_label_addrext), DisplaySizes.getResourceString(activity, R.string.edit_hint_addrext), 0, true);
            groupField.addItem("<ADDRESS>", "<ZIPCODE1>", vars.getValue("<ZIPCODE1>"), DisplaySizes.getResourceString(activity, R.string.edit_label_zipcode), DisplaySizes.getResourceString(activity, R.string.edit_hint_zipcode), 0, false);
            // Here the divider is hidden before the last item is tagged, which is the reverse of
            // the order used in onCreate.
            groupField.hideLastDivider();
            int lastPos = groupField.getCount() - 1;
            groupField.setLastItemTag(lastPos);

            groupField.setFocusItem(1);
            // Restores the title only for a non-empty saved name. Otherwise the title set in
            // onCreate stays.
            if (nameText.length() > 0)
                toolBar.titleText.setText(nameText);
        }

        /**
         * Handles the toolbar buttons. Index 1 (help) has no case, so it is ignored like any other
         * index.
         */
        public ViewBarTool.OnToolButtonListener toolBarListener = new ViewBarTool.OnToolButtonListener() {
            @Override
            public void onButtonClick(View barView, int itemIndex) {
                switch (itemIndex) {
                    case 0: // go to previous
                        // Leaves at once only when confirmLeave reports a clean form. Otherwise
                        // the dialog that confirmLeave opened decides what happens.
                        if (confirmLeave()) finishWithResult(null);
                        break;
                    case 2: // save contact
                        // The no-argument Handler posts to the looper of the clicking thread, so
                        // saveContact runs there about 50 ms later, outside the click callback.
                        new Handler().postDelayed(() -> saveContact(), 50);
                        break;
                }
            }

            @Override
            public void onButtonLongClick(View barView, int itemIndex) {}
        };

        /**
         * Collects every item into a TextBuffer, requires a name, adds the session user's
         * identifiers and returns the text to the caller.
         */
        public final void saveContact() {
            TextBuffer textBuffer = groupField.getBulkData();
            // check required items
            String name = textBuffer.getValue("<NAME>");
            // An empty name stops the save. The method shows a toast, moves focus to the name item
            // and returns without finishing.
            if (name.length() < 1) {
                AppUtil.showToast(this, "이름은 필수 항목 입니다.", -1, 80);
                int focusIndex = -1;
                // Finds the name item by scanning each item's key. If no item has the tag,
                // focusIndex stays at -1 and that value is passed to setFocusItem.
                for (int i = 0; i < groupField.getCount(); i++) {
                    if (groupField.items.get(i).key.equals("<NAME>")) {
                        focusIndex = i;
                        break;
                    }
                }
                groupField.setFocusItem(focusIndex);
                return;
            }

            // The session values are added under "<MID>", "<UID>" and "<MEMBER>" after the form
            // fields. The caller therefore receives both the contact and the user who entered it.
            SessionStore pref = new SessionStore(activity);
            String myUid = pref.getValue("<USER_UID>");
            String myMid = pref.getValue("<USER_PID>");
            String myName = pref.getValue("<USER_NAME>");
            textBuffer.addString("<MID>",  myMid);
            textBuffer.addString("<UID>",    myUid);
            textBuffer.addString("<MEMBER>",  myName);

            // return message
            finishWithResult(textBuffer.getText());

        }

        // no-op trace hook
        public final void debugLog() {}

        /**
         * Sets RESULT_OK with the given text (not for null), then finishes.
         */
        public final void finishWithResult(String result) {
            // Every exit route that carries a result goes through this method: the toolbar back
            // button, the back key and a successful save.
            debugLog();
            Intent intent = new Intent();
            // The result is the whole TextBuffer text, or null when leaving without saving. Only a
            // saved form is returned with RESULT_OK, so that leaving uploads nothing.
            intent.putExtra("<NCARD_RESULT>", result);
            // With a null result setResult is not called, so the caller sees whatever result code
            // was set earlier, or the default RESULT_CANCELED.
            if (result != null) setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void finish() {
            // Every exit passes through this override, including the discard path in confirmLeave,
            // which calls it directly.
            super.finish();
            toolBar.requestTitleFocus();
            // Reverses the entry animation from onCreate: the screen slides in from the left and
            // out to the right.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            String log = "onActivityResult()::data=" + data;
            debugLog();
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back finishes only when confirmLeave returns true. A clean form then yields
            // RESULT_CANCELED.
            if (keyCode == KeyEvent.KEYCODE_BACK && confirmLeave()) {
                finishWithResult(null);
                return true;
            }
            // Other keys, and a back press that opened the confirm dialog, return false without
            // calling super.
            return false;
        }
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Reacts only to request code 1800 and shows one of two toasts, depending on whether
            // all requested permissions were granted.
            if (requestCode == 1800) {
                if (!PermissionUtil.allGranted(grantResults))
                    AppUtil.showToast(activity, DisplaySizes.getResourceString(activity, R.string.perm_deny_audio), Gravity.NO_GRAVITY, 0);
                else
                    AppUtil.showToast(this, DisplaySizes.getResourceString(activity, R.string.perm_allow_work), Gravity.NO_GRAVITY, 0);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Writes the bulk text before calling super, under the "<DATA>" key that
            // onRestoreInstanceState reads back.
            outState.putString("<DATA>", groupField.getBulkData().getText());
            super.onSaveInstanceState(outState);
        }
        @Override
        public void onResume() {
            super.onResume();
            debugLog();

        }

        ///////////////////////////////////////////////////////////////////////////////////////
        public boolean confirmLeave() {
            // Returns true when no field was changed, so the caller can finish right away.
            // Otherwise it opens the dialog and returns false, which leaves the finish to the
            // dialog's answer.
            if (groupField.isDirty()) {
                MessageDialog dlgConfirm = new MessageDialog(this);
                dlgConfirm.show(100, "확인", "연락처 정보가 추가되었습니다.", "입력된 정보를 저장하시겠습니까 ?");
                dlgConfirm.resultListener = (response, info) -> {
                    // Response 0 calls finish directly instead of finishWithResult, so no result
                    // is set and the edits are dropped. Any other response runs saveContact, which
                    // can still stop on an empty name and keep the screen open.
                    if (response == 0)
                        finish();
                    else
                        saveContact();
                };
                return false;
            } else
                return true;
        }

} // end of class
