/*
 * Shows one business card fetched from a server by record id, and lets the user call, text or
 * email it, open its web address, edit the card or its memo, share it, delete it and copy it into
 * the device contacts. onCreate first reads the user's own id from the local config table. It then
 * binds and styles the views, wires the toolbar, tab bar and icon clicks, and finally calls
 * loadCardInfo with the id from the launching intent. loadCardInfo clears cardInfo; on a
 * successful reply it hands the first list entry to showCardInfo, which stores it and fills the
 * views, and openEditor, saveToContacts and the popup menu then act on that stored card. Child
 * editors report changes through onActivityResult, which sets dirty and reloads the card, and
 * finishWithResult returns dirty to the caller when the screen is left by back key or toolbar.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;
import androidx.fragment.app.FragmentActivity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.client.ApiClient;
import app.client.BitmapLoadTask;
import app.client.CacheDir;
import app.client.CardInfoActionListener;
import app.client.CardInfoDeleteCallback;
import app.client.CardInfoUpdateCallback;
import app.client.CheckListView;
import app.client.NcardStore;
import app.client.ContactsLookup;
import app.client.AppStorage;
import app.client.LocalDb;
import app.client.DebouncedClickListener;
import app.client.DisplaySizes;
import app.client.JsonParams;
import app.client.MessageDialog;
import app.client.PermissionUtil;
import app.client.PopupMenu;
import app.client.Preferences;
import app.client.TextBuffer;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance shows the single card named by recId; the view fields are bound in onCreate before
 * the first load starts, so showCardInfo can rely on them when the reply arrives.
 */
public class ActivityNCardInfo extends FragmentActivity {
    
    /**
     * Always this activity, set first in onCreate; callbacks and lambdas use it as their context.
     */
    public Activity            activity;
    /**
     * False at creation and true once any child editor reports a change; finishWithResult sends it
     * back as the "<DIRTY>" extra.
     */
    public boolean             dirty;
    
    public ViewBarTool         toolBar;
    public SwipeRefreshLayout  swipeRefresh;
    
    /**
     * The DATA of the "<USER_PID>" row in TBL_SYS_CONF, or "" when the row is missing or the query
     * fails; showCardInfo compares it with the card's uid.
     */
    public String              myUid;
    /**
     * Taken from the "<REC_ID>" extra and reused for reloads, deletion, sharing and both editors.
     */
    public String              recId;
    /**
     * Null until the first card is shown; "Y" marks a shared card, which disables toolbar button 1
     * and drops the delete item from the popup menu.
     */
    public String              shareFlag;
    
    /**
     * owner, imageReal and imageRealPath are refilled by showCardInfo and passed to the card
     * editor; imageReal also names the cached file that shareCardImage sends.
     */
    public String              owner;
    public String              imageReal;
    public String              imageRealPath;
    
    public LinearLayout        memoFrame;
    public ImageView           photo;
    public TextView            nameView;
    public TextView            titleView;
    public TextView            mobView;
    public TextView            telView;
    public TextView            mailView;
    public TextView            urlView;
    public TextView            faxView;
    public TextView            addrView;
    public TextView            memoView;
    
    public RelativeLayout      photoFrame;
    public RelativeLayout      telItem;
    public RelativeLayout      mailItem;
    public RelativeLayout      urlItem;
    public RelativeLayout      faxItem;
    public RelativeLayout      addrItem;
    public RelativeLayout      memoItem;
    
    /**
     * Cleared at the start of every load and on delete. openEditor and saveToContacts read it and
     * do nothing without a loaded card.
     */
    public JSONObject          cardInfo;

    
    // Debug trace hook, intentionally empty
    public final void trace() {
    }
    
    /**
     * The message is ignored; this only forwards to trace.
     */
    public void tracePoint(String msg) {
        trace();
    }
    
    
    /**
     * Posts rec_id to the server through a started RequestTask. On a reply whose RESULT is "OK"
     * the first entry of "list" is shown; any other RESULT shows its MESG as a toast. A JSON
     * error, including an empty list where getJSONObject(0) throws, is only printed, so the card
     * stays unloaded.
     */
    public final void loadCardInfo(String id) {
        cardInfo = null;
        
        ApiClient apiClient = new ApiClient();
        apiClient.apiCallback = (new ApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject object) {
                // The refresh spinner is stopped before parsing so it also stops when the reply
                // cannot be parsed.
                swipeRefresh.setRefreshing(false);  
                try {
                    String retCode = AppUtil.safeString(object.getString("RESULT"));
                    if (retCode.equals("OK")) {
                        JSONArray items = object.getJSONArray("list");
                        JSONObject oneItem = items.getJSONObject(0);
                        ActivityNCardInfo.this.showCardInfo(oneItem);
                    } else {
                        String mesg = object.getString("MESG");
                        AppUtil.showToast(ActivityNCardInfo.this.activity, mesg, -1, 100);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }                
            }
            
            @Override public void onError(String msg) {
                swipeRefresh.setRefreshing(false);
                AppUtil.showToast(activity, msg, -1, 100);
                
            }
        });
        
        ContentValues params = new ContentValues();
        params.put("rec_id", id);
        String url = "https://namecard.example/"+"/ncard/req_ncard_info.php";
        // The callback is assigned above, before start, so it is in place whenever the request
        // finishes.
        apiClient.new RequestTask(url, params, null).start();
    }
    
    /**
     * Builds the card menu: edit, save to contacts, share and, for cards not marked shared,
     * delete. The ids 0 to 3 given to addItem identify the choice, and CardInfoActionListener
     * receives this activity to act on it.
     */
    public void showPopupMenu(View v) {
        // The menu acts on a shown card; before the first one has arrived there is none.
        if (shareFlag == null) return;
        PopupMenu popupMenu = new PopupMenu(this);
        popupMenu.addItem(0, "정보수정", null, R.drawable.icb_action_edit, false);
        popupMenu.addItem(1, "연락처 저장", null, R.drawable.icb_action_phone, false);
        popupMenu.addItem(2, "명함공유", null, R.drawable.icb_action_share, false);
        if (!shareFlag.equals("Y")) {
            popupMenu.addItem(3, "삭제", null, R.drawable.icb_action_trash, false);
        }
        popupMenu.fillColor = 0xff000000;
        // 150 dp converted to pixels for the popup width.
        popupMenu.popupWidth = AppUtil.dpToPx(popupMenu.context, 150);
        popupMenu.show(v, 1, null);
        popupMenu.listener = new CardInfoActionListener(this);
    }
    
    /**
     * Stores the card, then copies its fields into the views. Every key is read with getString, so
     * a missing key throws and ends the method there: the views set before it keep the new values,
     * the later ones keep the old, and cardInfo already holds the new object.
     */
    public void showCardInfo(JSONObject object) {
        cardInfo = object;
        // Reset first so that a missing image key leaves empty names instead of the previous
        // card's.
        imageReal = "";
        imageRealPath = "";
        object.toString();
        trace();
        try {
            owner = AppUtil.safeString(object.getString("owner"));
            String uid = AppUtil.safeString(object.getString("uid"));
            shareFlag = AppUtil.safeString(object.getString("share"));
            // Button 1 starts markShared, so it is turned off for a card that is already shared
            // and on again for one that is not.
            if (shareFlag.equals("Y")) { 
                toolBar.setButtonEnabled(1, false);
            } else {
                toolBar.setButtonEnabled(1, true);
            }
            trace();
            // The subtitle only changes for shared cards; for other cards it keeps whatever it
            // showed before, "내명함" from onCreate on the first load.
            if (shareFlag.equals("Y")) {
                toolBar.setSubText("공유명함:"+owner);
            }
            trace();
            // The memo section is only shown for the card whose uid equals the user's own id; with
            // myUid "" a card with an empty uid also matches.
            if (myUid.equals(uid)) {
                memoFrame.setVisibility(View.VISIBLE);
            } else {
                memoFrame.setVisibility(View.GONE);
            }
            trace();
            imageReal = AppUtil.safeString(object.getString("image_real"));
            imageRealPath = AppUtil.safeString(object.getString("image_real_path"));
            trace();
            // A name of exactly 4 characters shows the photo frame, but setImageView needs
            // more than 4 and loads nothing. For example, "a.jp" leaves an empty frame.
            if (imageReal.length() > 3) {
                photoFrame.setVisibility(View.VISIBLE);
                setImageView(photo, imageRealPath, imageReal, "");
            } else {
                photoFrame.setVisibility(View.GONE);
            }
            trace();
            
            // Title text is duty and part joined by "/", placed before the company with ", ". With
            // duty "Manager", part "Sales" and company "Acme" the line reads "Manager/Sales,
            // Acme"; with an empty company it reads "Manager/Sales"; with empty duty and part it
            // reads "Acme".
            String company = AppUtil.safeString(object.getString("company"));
            String titleText = AppUtil.safeString(object.getString("duty"));
            String part = AppUtil.safeString(object.getString("part"));
            if (part.length() > 0) {
                if (titleText.length() > 0) {
                    titleText = titleText+"/"+part;
                } else {
                    titleText = part;
                }
            }
            if (company.length() > 0) {
                if (titleText.length() > 0) {
                    company = titleText+", "+company;
                }
            } else {
                company = titleText;
            }
            String nameText = AppUtil.safeString(object.getString("name"));
            nameView.setText(nameText);
            titleView.setText(company);
            trace();
            
            String mobile = AppUtil.safeString(object.getString("mob"));
            // Mobile is the one row always set; it is reformatted for display and also used by the
            // call and text tabs.
            mobile = AppUtil.formatPhone(mobile);
            mobView.setText(mobile);
            trace();
            
            String memo = AppUtil.safeString(object.getString("memo"));
            memoView.setText(memo);
            // The memo row itself is always visible; whether the user sees it depends on memoFrame
            // set above.
            memoItem.setVisibility(View.VISIBLE);
            
            // Each optional row shows the value the server sent, and is hidden when it is empty.
            String tel = AppUtil.safeString(object.getString("tel"));
            // Formatting happens before the length check, so the row's visibility follows the
            // formatted text. Fax below is shown as sent, without formatting.
            tel = AppUtil.formatPhone(tel);
            telView.setText(tel);
            telItem.setVisibility(tel.length() > 0 ? View.VISIBLE : View.GONE);
            trace();
            
            String fax = AppUtil.safeString(object.getString("fax"));
            faxView.setText(fax);
            faxItem.setVisibility(fax.length() > 0 ? View.VISIBLE : View.GONE);
            trace();
            
            String mail = AppUtil.safeString(object.getString("mail"));
            mailView.setText(mail);
            mailItem.setVisibility(mail.length() > 0 ? View.VISIBLE : View.GONE);
            trace();
            
            String url = AppUtil.safeString(object.getString("url"));
            urlView.setText(url);
            urlItem.setVisibility(url.length() > 0 ? View.VISIBLE : View.GONE);
            trace();
            
            String addr = AppUtil.safeString(object.getString("addr"));
            addrView.setText(addr);
            addrItem.setVisibility(addr.length() > 0 ? View.VISIBLE : View.GONE);
            
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Starts a BitmapLoadTask that loads name under path into image, passing error through
     * unchanged; a null name, or one of 4 characters or fewer, starts nothing.
     */
    private void setImageView(ImageView image, String path, String name,
                              String error) {
        if (name != null) {
            if (name.length() > 4) {
                new BitmapLoadTask(path, name, error, image).start();
            }
        }
    }
    
    /**
     * Opens the messaging app addressed to phone, with mesg as its body. A bare number such as
     * "5551234" becomes "sms:5551234", and a value that already starts with "sms:" is parsed as it
     * is.
     */
    private void callSms(String phone, String mesg) {
        Log.d("UtilSystem", "callSMS()::call="+phone+", mesg="+mesg+", img_path="+null);
        Uri    smsUri;
        if(!phone.startsWith("sms:")) {
            smsUri = Uri.parse(String.format("sms:%s", phone));
        } else {
            smsUri = Uri.parse(phone);
        }
        Log.d("UtilSystem", "callSMS: uri="+smsUri+", mesg="+mesg);
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, smsUri);
        // setDataAndType replaces the data set by the constructor, so the intent carries null data
        // and the number travels in the "address" extra, copied unchanged from phone.
        smsIntent.setDataAndType(null, "vnd.android-dir/mms-sms");
        smsIntent.putExtra("sms_body", mesg);
        smsIntent.putExtra("address", phone);
        // setFlags overwrites all flags, so it must come before addFlags or the new-task flag
        // would be lost.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            smsIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(smsIntent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Tab bar handler: index 1 dials the mobile number, 3 starts an email to the shown address,
     * and any other index, in practice 2, opens a text message to the mobile number. The state
     * argument is ignored.
     */
    public void onTabSelected(View v, int index, boolean state) {
        if (index == 1) {
            NcardStore.call(activity, mobView.getText().toString(), 1001);
        } else if (index == 3) {
            NcardStore.sendEmail(activity, mailView.getText().toString(), "", "", null, null);
        } else {
            String smsText = mobView.getText().toString();
            callSms(smsText, "");
        }
    }
    
    /**
     * Packs the stored card into a TextBuffer of tagged values and opens ActivityNCardEdit with
     * it, together with owner, record id and image names; the editor's reply comes back under
     * request code 1112. A missing key stops the packing but does not stop the launch, so the
     * editor can open with only the tags added before that key.
     */
    public void openEditor() {
        tracePoint("openEditor::");
        if (cardInfo == null) return;
        TextBuffer textBuffer = new TextBuffer();
        try {
            textBuffer.addString("<NAME>",      AppUtil.safeString(cardInfo.getString("name")));
            textBuffer.addString("<COMPANY>",   AppUtil.safeString(cardInfo.getString("company")));
            textBuffer.addString("<PART>",      AppUtil.safeString(cardInfo.getString("part")));
            textBuffer.addString("<DUTY>",      AppUtil.safeString(cardInfo.getString("duty")));
            textBuffer.addString("<MOB1>",      AppUtil.safeString(cardInfo.getString("mob")));
            textBuffer.addString("<TEL1>",      AppUtil.safeString(cardInfo.getString("tel")));
            textBuffer.addString("<FAX1>",      AppUtil.safeString(cardInfo.getString("fax")));
            textBuffer.addString("<EMAIL1>",    AppUtil.safeString(cardInfo.getString("mail")));
            textBuffer.addString("<HOMEPAGE1>", AppUtil.safeString(cardInfo.getString("url")));
            textBuffer.addString("<ZIPCODE1>",  AppUtil.safeString(cardInfo.getString("zipcode")));
            textBuffer.addString("<ADDR1>",     AppUtil.safeString(cardInfo.getString("addr")));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Starting an activity from a screen that is closing or already destroyed is skipped.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Intent intent = new Intent(activity, ActivityNCardEdit.class);
            intent.putExtra("<OWNER>", owner);
            intent.putExtra("<INFO_ID>", recId);
            intent.putExtra("<IMAGE_NAME>", imageReal);
            intent.putExtra("<IMAGE_PATH>", imageRealPath);
            intent.putExtra("<INFO_DATA>", textBuffer.getText());
            startActivityForResult(intent, 1112);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }
    
    /**
     * Asks the user to confirm deletion; the chosen button is passed to deleteCard.
     */
    public void confirmDelete() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.show(100, "연락처 삭제", "연락처 정보를 삭제합니다\n삭제된 데이터는 복구되지 않습니다.",
                           "정보를 삭제하시겠습니까 ?");
        messageDialog.resultListener = (button, buttonText) -> {
            deleteCard(button, buttonText);
        };
    }

    /**
     * Only button code 1 deletes; any other code closes the dialog and changes nothing.
     */
    public void deleteCard(int code, String buttonText) {
        if (code == 1) {
            // The id is copied so the request and the log use the same value.
            String rid = recId;
            tracePoint("deleteCard()::rec_id="+rid);
            // Cleared before the request so the deleted card's data is not used again; the reply
            // goes to CardInfoDeleteCallback.
            cardInfo = null;
            ApiClient apiClient = new ApiClient();
            apiClient.apiCallback = new CardInfoDeleteCallback(this);
            ContentValues params = new ContentValues();
            params.put("rec_id", rid);
            String url = "https://namecard.example/"+"/ncard/req_ncard_delete.php";
            apiClient.new RequestTask(url, params, null).start();
        }
    }

    /**
     * Parses the contact JSON into a TextBuffer and writes it with NcardStore.addContact; nothing
     * is written when parsing gives null or the text is 4 characters or fewer. The type and name
     * choose the target account, and the device entry passes null for both.
     */
    public void saveContact(String json, String type, String name) {
        trace();
        TextBuffer textBuffer = NcardStore.parseContact(json);
        if (textBuffer != null) {
            String text = textBuffer.getText();
            if (text.length() > 4) {
                NcardStore.addContact(activity, true, textBuffer, type, name);
            }           
        }
        trace();
    }
    
    
    /**
     * Copies the stored card into the phone's contacts. Saving requires contact permissions and
     * GET_ACCOUNTS, plus a name and a mobile or phone number. It can first look for a duplicate
     * and then let the user cancel, replace it or open it; otherwise it saves to the device
     * directly, or to the accounts the user checks when accounts exist.
     */
    public void saveToContacts() {
        trace();
        if (cardInfo == null) return;
        
        // A loop that runs once, used so each break below can leave the whole save at once.
        for (int pass = 0; pass < 1; pass++) {
            trace();
            
            // Card keys are renamed to the contact field names, for example "duty" to "m_pos" and
            // "url" to "m_hompage"; nickname, face and address extension are sent empty.
            JsonParams params = new JsonParams();
            params.init();
            try {
                params.put("m_name", AppUtil.safeString(cardInfo.getString("name")));
                params.put("m_callname", "");
                params.put("face", "0");
                
                params.put("m_cname", AppUtil.safeString(cardInfo.getString("company")));
                params.put("m_dept", AppUtil.safeString(cardInfo.getString("part")));
                params.put("m_pos", AppUtil.safeString(cardInfo.getString("duty")));
                
                params.put("m_tel", AppUtil.safeString(cardInfo.getString("mob")));
                params.put("m_ctel1", AppUtil.safeString(cardInfo.getString("tel")));
                params.put("m_cfax1", AppUtil.safeString(cardInfo.getString("fax")));
                params.put("m_email1", AppUtil.safeString(cardInfo.getString("mail")));

                params.put("m_hompage", AppUtil.safeString(cardInfo.getString("url")));
                
                params.put("m_zip", AppUtil.safeString(cardInfo.getString("zipcode")));
                params.put("m_addr", AppUtil.safeString(cardInfo.getString("addr")));
                params.put("m_addr_ext", "");
                
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            
            // The JSON is built once and reused by every later parse and save, including those run
            // in dialog callbacks.
            String contactJsonValue = params.json.toString();
            // Both the contact permissions, checked with request code 1700, and GET_ACCOUNTS must
            // be granted; otherwise the user is told access is missing and nothing is saved.
            if (!PermissionUtil.checkPermissions(activity, 1700, PermissionUtil.contactPermissions)
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                trace();
                AppUtil.showToast(activity, "연락처에 접근할 권한이 없습니다.", 0, 0);
                break;
            }
            
            TextBuffer textBuffer;
            textBuffer = NcardStore.parseContact(contactJsonValue);
            if (textBuffer != null) {
                // Name and number are required; an empty mobile falls back to the office phone.
                // With mob "" and tel "02-123" the number used is "02-123", and if both are empty
                // the save stops with a toast.
                String name = textBuffer.getValue("<NAME>").trim();
                String mobile = textBuffer.getValue("<MOB1>").trim();
                if (mobile.length() < 1) {
                    mobile = textBuffer.getValue("<TEL1>").trim();
                }
                if (name.length() < 1 || mobile.length() < 1) {
                    AppUtil.showToast(activity, "[이름, 전화번호]는 필수 항목입니다.", 0, 0);
                    break;
                }
                
                boolean existContact = false;
                boolean checkDuplicate = false;
                // The duplicate search runs only when the "save_add_duplicate" preference is on;
                // with it off contactId stays null and the contact is treated as new.
                checkDuplicate = Preferences.getInstance(activity).getBoolean("save_add_duplicate");
                String emailAddr = null;

                String contactId = null;
                if (checkDuplicate) {
                    textBuffer = NcardStore.parseContact(contactJsonValue);
                    if (textBuffer != null) {
                        String searchName = textBuffer.getValue("<NAME>").trim();
                        String searchMobile = textBuffer.getValue("<MOB1>").trim();
                        emailAddr = textBuffer.getValue("<EMAIL>").trim();
                        
                        // "reg_cond_duplicate" narrows the search: "0" matches by name only, "1"
                        // by name and mobile, "2" by name and email, and any other value keeps all
                        // three.
                        String searchCondition = Preferences.getInstance(activity).getString("reg_cond_duplicate");
                        if (searchCondition.equalsIgnoreCase("0")) {
                            emailAddr = null;
                            searchMobile = null;
                        } else if (searchCondition.equalsIgnoreCase("1")) {
                            emailAddr = null;
                        } else if (searchCondition.equalsIgnoreCase("2")) {
                            searchMobile = null;
                        } 
                        
                        ContactsLookup contactsLookup = new ContactsLookup();
                        contactId = contactsLookup.findContact(activity, searchName, searchMobile, emailAddr);
                    }
                }
                existContact = false;
                // A found contact id is the only thing that marks the card as a duplicate.
                if (contactId != null) existContact = true;
                
                // The listener treats 0 as cancel, 1 as update and 2 as opening the found contact.
                if (existContact) {
                    String saveName = name;
                    String saveInfo = mobile;
                    String bodyText;
                    bodyText = saveName+" "+saveInfo+"\n\n중복되는 데이터입니다";
                    MessageDialog messageDialog;
                    messageDialog = new MessageDialog(activity);
                    messageDialog.okText = "취소";
                    messageDialog.noText = "업데이트";
                    messageDialog.yesText = "연락처 보기";
                    messageDialog.show(400, "연락처 저장", bodyText, "처리 방법을 지정해 주십시오.");
                    // Copied into a final local so the dialog lambda can capture it.
                    String finalContactId = contactId;
                    messageDialog.resultListener = (index, btnText) -> {
                        if (index == 0) {
                            AppUtil.showToast(activity, "작업이 취소 되었습니다.", 0, 0);
                        }
                        if (index == 1) {
                            // Update deletes the found raw contacts before saving again, so the
                            // result is one contact rather than two.
                            ContactsLookup.deleteRawContacts(activity, finalContactId);
                            saveContact(contactJsonValue, null, null);
                            AppUtil.showToast(activity, "연락처 정보가 변경되었습니다.", 0, 0);
                        }
                        if (index == 2) {
                            AppUtil.showToast(activity, "연락처 정보를 표시합니다.", 0, 0);
    
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, finalContactId);
                            intent.setData(uri);
                            activity.startActivity(intent);
    
                        }
                    };
                } else {
                    
                    // The account chooser is not built for a screen that is already closing.
                    if (activity == null || activity.isFinishing()) {
                        break;
                    }
                    
                    trace();                    
                    AccountManager accountManager = AccountManager.get(activity);
                    Account[] accounts = accountManager.getAccounts();
                    // With no accounts on the device the contact is saved to the device store
                    // without asking.
                    if (accounts.length < 1) {
                        saveContact(contactJsonValue, null, null);
                        AppUtil.showToast(activity, "연락처에 저장되었습니다.", 0, 0);
                    } else {
                        // The chooser lists the device first with index -1, checked when the saved
                        // "save_contact_account" state contains "tnull/nnull;", then each
                        // recognized account with its position in accounts.
                        CheckListView checkListView = new CheckListView(activity);
                        checkListView.adapter.items.clear();
                        String state = Preferences.getInstance(activity).getString("save_contact_account");
                        String iconName = "";
                        String accountText;
                        int iconResId = 0;
                        boolean checked = false;
                        iconResId = R.drawable.icb_action_users;
                        checked = ((state!=null && state.contains("tnull/nnull;")));
                        checkListView.addItem("휴대폰 연락처", "디바이스", -1, iconResId, checked, true);
                        for (int index = 0; index < accounts.length; index++) {
                            String accountType = accounts[index].type;
                            trace();
                            accountText = accounts[index].name;
                            trace();
                            // Accounts with a null type or name are left out of the list.
                            if (accounts[index].type != null && accounts[index].name != null) {
                                // The saved state is a string of "type/name;" entries, with
                                // "tnull/nnull;" for the device. The match runs before accountText is
                                // overwritten with the display label, so this order must stay.
                                accountText = accounts[index].type + "/" + accounts[index].name + ";";
                                checked = false;
                                if (state != null) {
                                    if (state.contains(accountText)) checked = true;
                                }
                                // Only three account type prefixes get a row, labelled with a
                                // short provider name and showing the account name; every other
                                // account is skipped by continue.
                                if (accounts[index].type.contains("com.google")) {
                                    iconName = accounts[index].name;
                                    accountText = "구글";
                                } else if (accounts[index].type.contains("com.nhn")) {
                                    iconName = accounts[index].name;
                                    accountText = "네이버";
                                } else if (accounts[index].type.contains("net.daum")) {
                                    iconName = accounts[index].name;
                                    accountText = "다음";
                                } else {
                                    continue;
                                }
                                iconResId = R.drawable.icb_action_users;
                                // The stored index is the position in accounts, which the save
                                // button uses to look the account up again.
                                checkListView.addItem(accountText, iconName, index, iconResId, checked, true);
                            }
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("계정 선택");
                        builder.setView(checkListView);
                        String saveText = "저 장";
                        String cancelText = "취소";
                        // Each checked row is saved in turn: -1 goes to the device store, any
                        // other index to that account. If nothing is checked nothing is saved and
                        // no toast appears.
                        builder.setPositiveButton(saveText, (dialog, which) -> {
                            int[] indexes = checkListView.getSelect();
                            if (indexes.length > 0) {
                                for (int i : indexes) {
                                    if (i < 0) {
                                        saveContact(contactJsonValue, null, null);
                                    } else {
                                        saveContact(contactJsonValue, accounts[i].type, accounts[i].name);
                                    }
                                }
                                AppUtil.showToast(activity, "연락처에 저장되었습니다.", 0, 0);
                            }
                        });
                        builder.setNegativeButton(cancelText, (dialog, which) -> { });
                        AlertDialog alert = builder.create();
                        // Touching outside does not close the chooser; only its two buttons do.
                        alert.setCanceledOnTouchOutside(false);
                        alert.show();
                    }
                }
            }
        }
    }

    /**
     * Asks the server to mark this record as shared, sending rec_id and share "Y" with an empty
     * update set; the reply goes to CardInfoUpdateCallback.
     */
    public void markShared() {
        trace();
        ContentValues params = new ContentValues();
        params.put("rec_id", recId);
        params.put("share", "Y");
        
        ContentValues updates = new ContentValues();
        
        ApiClient apiClient = new ApiClient();
        apiClient.apiCallback = new CardInfoUpdateCallback(this);
        
        params.toString();
        trace();
        updates.toString();
        trace();

        apiClient.updateMember(params, updates);
    }

    /**
     * Shares the card image. It looks for the file named imageReal in the cache directory and, if
     * present, copies it to a share path named "card.jpg" and offers it through a chooser titled
     * "공유선택". Nothing happens when the cached file is missing.
     */
    public void shareCardImage() {
        String oneImageFile;
        oneImageFile = CacheDir.cacheDirPath;
        oneImageFile += "/"+imageReal;
        
        if (AppUtil.fileExists(oneImageFile)) {
            ArrayList<String> imageFiles = new ArrayList<>();
            String shareFile = "card.jpg";
            AppStorage dataPaths = AppStorage.getInstance2(this);
            shareFile = dataPaths.getSharePath(shareFile);
            AppUtil.copyFile(oneImageFile, shareFile);
            imageFiles.add(shareFile);
            
            Intent sendIntent = null;
            if (imageFiles.size() > 0) {
                Uri uri;
                // imageFiles holds the single copied file here, so this builds ACTION_SEND with
                // one stream uri from NcardStore.getFileUri.
                if (imageFiles.size() == 1) {
                    sendIntent = new Intent(Intent.ACTION_SEND);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    String imageFile = imageFiles.get(0);
                    uri = NcardStore.getFileUri(this, imageFile);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    ArrayList<Uri> uriArrayList = null;
                    if (imageFiles.size() >= 1) {
                        uriArrayList = new ArrayList<Uri>();
                        for (String fname : imageFiles) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                File file = new File(fname);
                                uri = FileProvider.getUriForFile(this, "com.evrefen.powerbiz", file);
                            } else {
                                File file = new File(fname);
                                uri = Uri.fromFile(file);
                            }
                            System.out.println("getFileUri:: PATH = " + uri.getPath());
                            uriArrayList.add(uri);
                        }
                    }
                    if (uriArrayList != null) {
                        sendIntent.putExtra(Intent.EXTRA_STREAM, uriArrayList);
                    }
                }
            } else {
                sendIntent = new Intent(Intent.ACTION_SEND);
            }
            String emailSubject = "";
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            sendIntent.setType("image/*");
            String emailBody = "이미지 첨부";
            sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The chooser is started only when at least one app can handle the send, so
            // startActivity does not fail for lack of a target.
            boolean isIntentSafe = activity.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
            if (isIntentSafe) {
                Intent chooser = Intent.createChooser(sendIntent, "공유선택");
                if (chooser != null) {
                    activity.startActivity(chooser);
                }
            }
        }
    }
    
    
    /**
     * Back finishes with the dirty result; finishWithResult always returns true, so false is
     * returned. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            boolean result;
            result = finishWithResult();
            return (! result);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }  
    /**
     * Every way of leaving the screen runs through here, so the reverse slide is applied to all of
     * them.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent sourceData) {
        super.onActivityResult(requestCode, resultCode, sourceData);
        trace();
        // A child closed without result data changes nothing.
        if (sourceData == null) return;
        
        // dirty stays true once a child has reported a change, so a later result of false does not
        // replace it. Card edits (1112) and memo edits (1114) both reload the card when the child
        // reports a change.
        if (requestCode == 1112) {
            if (sourceData.getBooleanExtra("<DIRTY>", false)) {
                dirty = true;
                loadCardInfo(recId);
            }
        }
        if (requestCode == 1114) {
            if (sourceData.getBooleanExtra("<DIRTY>", false)) {
                dirty = true;
                loadCardInfo(recId);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        trace();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        trace();
    }
    
    /**
     * Always reports RESULT_OK with "<DIRTY>" set to the current dirty value, then closes the
     * screen.
     */
    public boolean finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("<DIRTY>", dirty);
        setResult(Activity.RESULT_OK, intent);
        finish();
        return true;
    }
    
    /**
     * Sets up the screen and loads the card. requestWindowFeature must come before setContentView,
     * which Android requires, and loadCardInfo comes last so every view the reply touches already
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        activity = this;
        dirty = false;
        // Text sizes are set up from the "info_text_size" preference before any view below reads
        // DisplaySizes.
        DisplaySizes.initSizes(this, Preferences.getInstance(this).getBoolean("info_text_size"));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppUtil.setupWindow(activity);               
        
        LocalDb dbHelper = LocalDb.getInstance(activity);
        // Reads the user's own id from the config table; a failed query is logged and leaves the
        // id "".
        String statement = "SELECT DATA FROM TBL_SYS_CONF WHERE KEY="+LocalDb.quote("<USER_PID>", false);
        Cursor cursor;
        try {
            cursor = dbHelper.database.rawQuery(statement, null);
        } catch (Exception ex) {
            Log.d("DbSqlLiteInfo", "rawQuery():: Exception, sql="+statement);
            Log.e("DbSqlLiteInfo", "Exception in executeQuery", ex);
            cursor = null;
        }
        String uidText = "";
        if (cursor != null) {
            // Only the first row is read; the loop exits after one pass.
            while (cursor.moveToNext()) {
                uidText = cursor.getString(0);
                break;
            }
            cursor.close();
        }
        myUid = uidText;

        trace();
        setContentView(R.layout.activity_ncard_info);
        
        toolBar = (ViewBarTool) findViewById(R.id.toolBar);
        toolBar.setBarColor(Color.WHITE);
        // Title and subtitle sizes are derived from the shared size table, two above the largest
        // and one below the smallest size.
        toolBar.setTitleTextStyle(DisplaySizes.textMaxSize+2, true);
        toolBar.setSubTextStyle(DisplaySizes.textMinSize-1, false);
        toolBar.titleText.setTextColor(Color.BLACK);
        toolBar.subText.setTextColor(0xFF808080);
        toolBar.setDoorState(false, false);
        toolBar.titleText.setText("고객정보");
        toolBar.setSubText("내명함");
        toolBar.setButtonIcon(0, R.drawable.icb_nav_goleft);
        toolBar.setButtonIcon(1, R.drawable.icb_action_link);
        toolBar.setButtonIcon(2, R.drawable.icb_nav_overflow);
        toolBar.setButtonVisible(1, true);
        toolBar.setButtonVisible(2, true);
        toolBar.setButtonVisible(0, true);
        toolBar.setBottomLineVisible(true);
        
        // Toolbar buttons: 0 leaves with the result, 1 marks the card shared, 2 opens the card
        // menu.
        toolBar.setOnNotify(new ViewBarTool.OnToolButtonListener() {
            @Override public void onButtonClick(View v, int i) {
                if (i == 0) {
                    finishWithResult();
                    
                } else if (i == 1) {
                    markShared();
                    
                } else if (i == 2) {
                    showPopupMenu(v);
                }
            }
            @Override public void onButtonLongClick(View v, int i) {
            }
        });
        
        memoFrame = (LinearLayout) findViewById(R.id.memoFrame);
        photo = (ImageView) findViewById(R.id.photo);
        
        nameView = (TextView) findViewById(R.id.name);
        nameView.setTextColor(0xFF000000);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMinSize*2);
        
        titleView = (TextView) findViewById(R.id.title);
        titleView.setTextColor(0xFF4F4F4F);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize+1);
        
        mobView = (TextView) findViewById(R.id.mob);
        mobView.setTextColor(0xFF000000);
        mobView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize+2);

        telItem = (RelativeLayout) findViewById(R.id.telItem);
        mailItem = (RelativeLayout) findViewById(R.id.mailItem);
        urlItem = (RelativeLayout) findViewById(R.id.urlItem);
        faxItem = (RelativeLayout) findViewById(R.id.faxItem);
        addrItem = (RelativeLayout) findViewById(R.id.addrItem);
        memoItem = (RelativeLayout) findViewById(R.id.memoItem);

        telView = (TextView) findViewById(R.id.tel);
        telView.setTextColor(0xFF000000);
        telView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize+2);
        
        mailView = (TextView) findViewById(R.id.mail);
        mailView.setTextColor(0xFF000000);
        mailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize+2);
        
        urlView = (TextView) findViewById(R.id.url);
        urlView.setTextColor(0xFF000000);
        urlView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize+2);

        faxView = (TextView) findViewById(R.id.fax);
        faxView.setTextColor(0xFF000000);
        faxView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize+2);
        
        addrView = (TextView) findViewById(R.id.addr);
        addrView.setTextColor(0xFF000000);
        addrView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize+2);
        
        memoView = (TextView) findViewById(R.id.memo);
        memoView.setTextColor(0xFF000000);
        memoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize+2);
        
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.telIcon);
        // The icons act on the displayed text, so the phone icon dials the formatted office
        // number.
        imageView.setOnClickListener(new DebouncedClickListener() {
            @Override public void onDebouncedClick(View view) {
                NcardStore.call(activity, telView.getText().toString(), 1001);
            }
        });
        imageView = (ImageView) findViewById(R.id.mailIcon);
        imageView.setOnClickListener(new DebouncedClickListener() {
            @Override public void onDebouncedClick(View view) {
                NcardStore.sendEmail(activity, mailView.getText().toString(), "", "", null, null);
            }
        });
        imageView = (ImageView) findViewById(R.id.urlIcon);
        imageView.setOnClickListener(new DebouncedClickListener() {
            @Override public void onDebouncedClick(View view) {
                Activity context = activity;
                String urlText = urlView.getText().toString();
                String href;
                if (urlText.startsWith("http://") || urlText.startsWith("https://")) {
                    href = urlText;
                } else {
                    href = "http://"+urlText;
                }
                Uri uri = Uri.parse(href);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        });
        imageView = (ImageView) findViewById(R.id.faxIcon);
        imageView.setOnClickListener(new DebouncedClickListener() {
            @Override public void onDebouncedClick(View view) {
            }
        });
        imageView = (ImageView) findViewById(R.id.memoIcon);
        imageView.setOnClickListener(new DebouncedClickListener() {
            // Opens the memo editor with the current memo text; its reply comes back under request
            // code 1114.
            @Override public void onDebouncedClick(View v) {
                String memo = memoView.getText().toString();
                tracePoint("openMemoEditor::");
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Intent memoIntent = new Intent(activity, ActivityBoilerEdit.class);
                    memoIntent.putExtra("<INFO_ID>", recId);
                    memoIntent.putExtra("<MEMO>", memo);
                    startActivityForResult(memoIntent, 1114);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });
        
        ViewBarTab5 tab5;
        tab5 = (ViewBarTab5) findViewById(R.id.classify);
        int textSize = DisplaySizes.textMidSize;
        int subTextSize = textSize - 1;
        // All five tab slots are styled alike, but only slots 1 to 3 get content: phone, text and
        // email, matching the indices onTabSelected handles. Slots 0 and 4 are disabled.
        for (int i = 0; i < 5; i++) {
            tab5.items[i].label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            tab5.items[i].value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, subTextSize);
        }
        for (int i = 0; i < 5; i++) {
            tab5.items[i].label.setTextColor(0xFF000000);
            tab5.items[i].value.setTextColor(0xFF000000);
        }
        int iconSize = AppUtil.dpToPx(activity, 28);
        for (int i = 0; i < 5; i++) {
            ViewGroup.LayoutParams iconParams = tab5.items[i].icon.getLayoutParams();
            iconParams.height = iconSize;
            iconParams.width = iconSize;
            tab5.items[i].icon.setLayoutParams(iconParams);
        }
        tab5.setItemEnabled(0, false);
        tab5.setItemEnabled(4, false);
        tab5.setItem(1, "전화", null,   1, R.drawable.icb_action_phone_start);
        tab5.setItem(2, "문자", null, 2, R.drawable.icb_action_dialog);
        tab5.setItem(3, "이메일", null, 3, R.drawable.icb_action_mail);
        tab5.setOnNotify(this::onTabSelected);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        // Pull-to-refresh reloads the same record; the spinner is stopped in the load callback.
        swipeRefresh.setOnRefreshListener(() -> loadCardInfo(recId));
        
        photoFrame = (RelativeLayout) findViewById(R.id.photoFrame);
        Point screenSize;
        screenSize = AppUtil.getScreenSize(activity);
        ViewGroup.LayoutParams layoutParams;
        layoutParams = photoFrame.getLayoutParams();
        layoutParams.width = screenSize.x;
        // The photo frame spans the screen width at 0.62 of it in height; a 1080 px screen gives
        // 1080 × 0.62 = 669.6, truncated to 669 px.
        float ratio = 0.62f;
        layoutParams.height = (int) (layoutParams.width * ratio);
        photoFrame.setLayoutParams(layoutParams);
        
        trace();
        intent = getIntent();
        if (intent.getBooleanExtra("<EDIT_ALLOW>", false)) {
            toolBar.setButtonVisible(2, true);
        }
        
        String rid;
        rid = intent.getStringExtra("<REC_ID>");
        recId = rid;
        // A launch without "<REC_ID>" leaves recId null, and that null is what the load and later
        // requests send.
        loadCardInfo(rid);
    }

}
