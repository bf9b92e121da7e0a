/*
 * Shows the result of recognising a business card or document: a zoomable main image, a thumbnail
 * of the other side, a top bar, and an editable field list built from tagged text. A host calls
 * init with the recognised text and the front and back image paths, then loadData to build the
 * fields and refreshImages to load the bitmaps; recycleBitmaps frees those bitmaps. Closing from
 * the top bar opens a save dialog, and its answer goes to onDialogResult, which forwards confirm
 * or cancel to the registered listener. buildBulkData collects the edited fields and the two
 * switch states back into tagged text. The inner SwitchItemView and CommandBarView supply the
 * option switches and the retry/save/recapture bar, and both use the enclosing view's activity.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.client.MessageDialog;
import app.client.NCardFieldListener;
import app.client.ToggleClickListener;
import app.client.ZoomVisibilityListener;
import app.client.DisplaySizes;
import app.client.RequestClickListener;
import app.client.SaveClickListener;
import app.client.TextBuffer;
import app.client.RecaptureClickListener;
import app.client.Preferences;

/**
 * LinearLayout that inflates the result layout into itself; the constructor hands this instance to
 * each attached listener object, and the fields are public.
 */
public class ViewNCardResult extends LinearLayout {

    // 결과 화면 이벤트 수신자.
    public interface ResultCallback
    {
        /**
         * Receives the main image path (imagePaths[index]) and the card ID, which stays -1 when no
         * duplicate was flagged.
         */
        void onConfirm(String imagePath, long proxID);
        void onCancel();
    };
    public Context         context = null;

    public LinearLayout    contentLayout = null;
    public RelativeLayout  cardLayout = null;
    public LibZoomImageView cardImage = null;
    /**
     * Shows the side that is not in cardImage; its click handler is a ToggleClickListener built
     * with this view.
     */
    public ExImageView thumbnail = null;
    public ViewBarTool topBar   = null;
    public ViewGroupField fieldGroup = null;
    public CommandBarView commandBar = null;
    public SwitchItemView contactSwitch = null;
    public SwitchItemView shareSwitch = null;
    public ExScrollView scrollView = null;

    /**
     * In practice this must be an ActivityNCardRequest.NCardRequestListener, because
     * onDialogResult casts it to that type before calling it.
     */
    public  ResultCallback listener = null;
    /**
     * Set once in the constructor to the screen width and 60% of it; refreshImages sizes the
     * thumbnail from these values.
     */
    public int width = 0;
    public int height = 0;

    public  Activity activity = null;
    /**
     * init sets this to -1. refreshImages shows the duplicate warning for any other value, and the
     * value is passed to onConfirm.
     */
    public  long cardId = 0;        // 중복 명함에 대한 ID
    /**
     * Both bitmaps belong to this view and are recycled before they are replaced or dropped.
     */
    public Bitmap otherBitmap = null;
    public Bitmap mainBitmap = null;

    /**
     * Selects the main image in imagePaths, where 0 is the front and 1 is the back; the thumbnail
     * shows the other entry.
     */
    public int index = 0;
    /**
     * Tagged text in the form that TextBuffer parses; loadData reads it, and buildBulkData and
     * onDialogResult rewrite it.
     */
    public String dataText = null;
    public String[] imagePaths = null;
    /**
     * Maps the top bar button positions, which the constructor gives close, help and reload icons,
     * to actions.
     */
    public ViewBarTool.OnToolButtonListener barListener = new ViewBarTool.OnToolButtonListener() {
        @Override
        public void onButtonClick(View view, int index) {
            switch (index)
            {
                // Close passes true, so the save dialog opens even while a field is being edited
                // and the focus-release path in confirmSave is skipped.
                case 0: // 닫기 버튼.
                    confirmSave(true);
                    break;
                case 1: // 도움말 버튼.
                    onHelpClicked();
                    break;
                case 2: // 재인식 버튼.
                    onReloadClicked();
                    break;
            }
        }

        // Long presses on the top bar do nothing.
        @Override
        public void onButtonLongClick(View view, int index) {

        }
    };

    // Constructor with attributes defined in layout definition.
    public ViewNCardResult(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        // Stays 1 until init resets it to 0 for the front image.
        this.index = 1;

        // Root layout setting.
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with attach set to true puts the children under this view, which is what lets
        // the findViewById calls below find them.
        inflater.inflate(R.layout.view_ncard_result, this, true);
        contentLayout = (LinearLayout)findViewById(R.id.contentView);
        cardLayout = (RelativeLayout)findViewById(R.id.nacrdView);
        cardImage = (LibZoomImageView)findViewById(R.id.ncard);
        thumbnail = (ExImageView)findViewById(R.id.thumnail);
        topBar = (ViewBarTool)findViewById(R.id.topBar);

        onInitViews();

        // 현재 위도우 정보는 구한다.
        Point point = AppUtil.getScreenSize(context);
        width = point.x;
        // The card area is 0.6 times the screen width in height; for example, a 1080 px screen
        // gives 1080 x 648.
        height = (int)(width * 0.600f);

        // 이미지 화면 크기를 재지정 한다.
        ViewGroup.LayoutParams params = cardLayout.getLayoutParams();
        params.width = width;
        params.height = height;
        cardLayout.setLayoutParams(params);

        topBar.setBarColor(0x0F000000);
        topBar.setBottomLineVisible(false);
        topBar.setButtonIcon(0, R.drawable.icb_nav_goleft);
        topBar.setButtonIcon(1, R.drawable.icb_action_help);
        topBar.setButtonIcon(2, R.drawable.icb_nav_reload);
        topBar.setButtonPadding(1, 2);
        topBar.setButtonPadding(2, 4);
        topBar.setTitleAlign(Gravity.START);
        topBar.setTitleText("");
        // From here on, button taps on the top bar go to barListener.
        topBar.setOnNotify(barListener);

        // ************* 서브 컨트롤 생성 ******************* //
        CommandBarView headerTip = new CommandBarView(context);
        headerTip.setTip("명함이 비틀어지거나 짤림현상 발생시 [재인식]을 실행해 주세요.");
        // Carries the same tip text as the header; loadData removes it in the IMAGE mode and the
        // non-card document mode.
        commandBar = new CommandBarView(context);
        commandBar.setTip("명함이 비틀어지거나 짤림현상 발생시 [재인식]을 실행해 주세요.");
        contactSwitch = new SwitchItemView(context);
        contactSwitch.setFontSize(DisplaySizes.textMidSize + 2, DisplaySizes.textMaxSize);
        // Only contactSwitch gets this flag, so only turning contactSwitch on starts the contacts
        // permission check.
        contactSwitch.noticeEnabled = true;
        contactSwitch.setBackgroundColor(0xFFF0F0F0);
        shareSwitch = new SwitchItemView(context);
        shareSwitch.setFontSize(DisplaySizes.textMidSize + 2, DisplaySizes.textMaxSize);
        shareSwitch.setBackgroundColor(0xFFF0F0F0);
        fieldGroup = new ViewGroupField(context);
        fieldGroup.setFontSize(DisplaySizes.textMidSize, DisplaySizes.textMaxSize + 2);
        fieldGroup.setPadding(10, 8, 10, 8);

        thumbnail.setOnClickListener(new ToggleClickListener(this));
        cardImage.setOnNotify(new ZoomVisibilityListener(this));
        fieldGroup.setOnNotify(new NCardFieldListener(this));

        // Binding event handler with scroll view.
        scrollView = (ExScrollView)findViewById(R.id.scrollView);
        AppUtil.attachScrollTouch(scrollView, fieldGroup);
        // The order of these addView calls is the on-screen order from top to bottom: tip, contact
        // switch, share switch, fields, command bar.
        contentLayout.addView(headerTip);
        contentLayout.addView(contactSwitch);
        contentLayout.addView(shareSwitch);
        contentLayout.addView(fieldGroup);
        contentLayout.addView(commandBar);
    }

    /**
     * Must run before loadData, refreshImages or the save dialog, because they read activity and
     * imagePaths. It resets index to the front image and cardId to -1.
     */
    public void init(Activity act, String dataText, String frontImage, String backImage)
    {
        activity = act;
        this.dataText = dataText;
        this.imagePaths = new String[] { frontImage, backImage };
        this.index = 0;
        this.cardId = -1;
    }

    public void setOnNotify(ResultCallback listener)
    {
        this.listener = listener;
    }

    public final void onInitViews()
    {
    }

    /**
     * Returns false on both paths. When a save is asked for, the answer arrives later through
     * onDialogResult.
     */
    public boolean confirmSave(boolean forceSave)
    {
        // 편집 중이면 포커스만 해제하고, 아니면 저장 여부를 묻는다.
        if (forceSave != true && fieldGroup.hasFocus())
        {
            // When the field list has focus and the call is not forced, the thumbnail is shown
            // again and focus is released instead of asking about saving.
            if (thumbnail.getVisibility() != View.VISIBLE) { thumbnail.setVisibility(VISIBLE); }
            fieldGroup.setFocusItem(-1);
            return false;
        }

        // The dialog is built on activity, so init must have run first; method reference routes
        // the user's choice back to onDialogResult.
        MessageDialog dlg = new MessageDialog(activity);
        dlg.resultListener = this::onDialogResult;
        dlg.show(100, "확인", "현재 데이터가 저장되지 않았습니다.", "정보를 저장하시겠습니까 ?");
        return false;
    }

    public void onHelpClicked()
    {

    }

    public void onReloadClicked()
    {

    }

    /**
     * A resultId of 1 confirms, and any other value cancels.
     */
    public void onDialogResult(int resultId, String resultData)
    {
        if (resultId == 1)
        {
            // Edited fields are copied into dataText only when no duplicate ID is set and the
            // field list reports changes. onConfirm itself receives only the image path and
            // cardId.
            if (this.cardId == -1 && fieldGroup.isDirty())
            {
                TextBuffer bulkdata = fieldGroup.getBulkData();
                dataText = bulkdata.getText();
                this.cardId = -1;
            }
            ((ActivityNCardRequest.NCardRequestListener)listener).onConfirm(
                    imagePaths[index], cardId);
        }
        else
        {
            ((ActivityNCardRequest.NCardRequestListener)listener).onCancel();
        }
    }

    /**
     * Rebuilds the field list from tagged text. If <WORK> is IMAGE, only a message row is shown.
     * If <DOC_TYPE> is NDC_NCARD, the card form is built. Any other value shows a document message
     * row.
     */
    public void loadData(String dataText)
    {
        this.dataText = dataText;
        this.thumbnail.setVisibility(VISIBLE);

        TextBuffer data = new TextBuffer(this.dataText);
        String docType = data.getValue("<DOC_TYPE>");
        String apiName = data.getValue("<WORK>");
        String docFace = data.getValue("<FACE>");

        // 모든 필드를 비운다.
        fieldGroup.clearItems();

        onInitViews();

        // <WORK> is checked before <DOC_TYPE>. With IMAGE, the switches and the command bar come
        // off the layout, and only the constructor adds them.
        if (apiName.equals("IMAGE") == true) {
            fieldGroup.addGroup("<MESG>", null, false, null);

            // 서브콘트롤을 제거 뒤, 안내 메세지를 추가한다.
            contentLayout.removeView(contactSwitch);
            contentLayout.removeView(shareSwitch);
            contentLayout.removeView(commandBar);
            fieldGroup.addItem("<MESG>", "", DisplaySizes.getResourceString(activity, R.string.mesg_ncard_mesg), DisplaySizes.getResourceString(activity, R.string.mesg_ncard_title), "", -1, false);
            fieldGroup.setFocusItem(-1);
            // Last divider를 hide 처리한다.
            fieldGroup.hideLastDivider();
        } else {
            // 문서에 대한 필드를 추가한다.
            fieldGroup.addHidden("<DOC_TYPE>", docType);

            // The comparison ignores case, so ndc_ncard also selects the card form. The hidden
            // <DOC_TYPE> field added above carries the type into getBulkData.
            if (data.getValue("<DOC_TYPE>").equalsIgnoreCase("NDC_NCARD") == true) {
                // 명함데이터 필드 정의.
                fieldGroup.addGroup("<TITLE>", null, false, null);
                // All groups are added before any item. Each addItem names its group tag first,
                // then the field tag, whose value is copied from the parsed text.
                fieldGroup.addGroup("<COMPANY>", DisplaySizes.getResourceString(activity, R.string.edit_group_company), false, null);
                fieldGroup.addGroup("<PHONE>", DisplaySizes.getResourceString(activity, R.string.edit_group_phone), false, null);
                fieldGroup.addGroup("<SNS>", DisplaySizes.getResourceString(activity, R.string.edit_group_sns), false, null);
                fieldGroup.addGroup("<ADDRESS>", DisplaySizes.getResourceString(activity, R.string.edit_group_address), false, null);

                fieldGroup.addItem("<TITLE>", "<NAME>", data.getValue("<NAME>"),
                        DisplaySizes.getResourceString(activity, R.string.edit_label_name),
                        DisplaySizes.getResourceString(activity, R.string.edit_hint_name), 0, true);

                fieldGroup.addItem("<COMPANY>", "<COMPANY>", data.getValue("<COMPANY>"),
                        DisplaySizes.getResourceString(activity, R.string.edit_label_company),
                        DisplaySizes.getResourceString(activity, R.string.edit_hint_company), 0, true);
                fieldGroup.addItem("<COMPANY>", "<PART>", data.getValue("<PART>"),
                        DisplaySizes.getResourceString(activity, R.string.edit_label_part),
                        DisplaySizes.getResourceString(activity, R.string.edit_hint_part), 0, true);
                fieldGroup.addItem("<COMPANY>", "<DUTY>", data.getValue("<DUTY>"),
                        DisplaySizes.getResourceString(activity, R.string.edit_label_duty),
                        DisplaySizes.getResourceString(activity, R.string.edit_hint_duty), 0, false);

                fieldGroup.addItem("<PHONE>", "<MOB1>", data.getValue("<MOB1>"),
                        DisplaySizes.getResourceString(activity, R.string.edit_label_mob),
                        DisplaySizes.getResourceString(activity, R.string.edit_hint_mob), 0, true);
                fieldGroup.addItem("<PHONE>", "<TEL1>", data.getValue("<TEL1>"),
                        DisplaySizes.getResourceString(activity, R.string.edit_label_tel),
                        DisplaySizes.getResourceString(activity, R.string.edit_hint_tel), 0, true);
                fieldGroup.addItem("<PHONE>", "<FAX1>", data.getValue("<FAX1>"),
                        DisplaySizes.getResourceString(activity, R.string.edit_label_fax),
                        DisplaySizes.getResourceString(activity, R.string.edit_hint_fax), 0, false);

                fieldGroup.addItem("<SNS>", "<EMAIL1>", data.getValue("<EMAIL1>"),
                        DisplaySizes.getResourceString(activity, R.string.edit_label_email),
                        DisplaySizes.getResourceString(activity, R.string.edit_hint_email), 0, true);
                fieldGroup.addItem("<SNS>", "<HOMEPAGE1>", data.getValue("<HOMEPAGE1>"),
                        DisplaySizes.getResourceString(activity, R.string.edit_label_url),
                        DisplaySizes.getResourceString(activity, R.string.edit_hint_url), 0, false);

                fieldGroup.addItem("<ADDRESS>", "<ADDR1>", data.getValue("<ADDR1>"),
                        DisplaySizes.getResourceString(activity, R.string.edit_label_addr),
                        DisplaySizes.getResourceString(activity, R.string.edit_hint_addr), 0, true);
                fieldGroup.addItem("<ADDRESS>", "<ADDR1_EXT>", data.getValue("<ADDR1_EXT>"),
                        DisplaySizes.getResourceString(activity, R.string.edit_label_addrext),
                        DisplaySizes.getResourceString(activity, R.string.edit_hint_addrext), 0, true);
                fieldGroup.addItem("<ADDRESS>", "<ZIPCODE1>", data.getValue("<ZIPCODE1>"),
                        DisplaySizes.getResourceString(activity, R.string.edit_label_zipcode),
                        DisplaySizes.getResourceString(activity, R.string.edit_hint_zipcode), 0, false);

                // 마지막 아이템 태그를 설정한다.
                fieldGroup.setLastItemTag(fieldGroup.getCount() - 1);
                // No field starts focused, so confirmSave takes the dialog path unless the user
                // has tapped into a field.
                fieldGroup.setFocusItem(-1);
                // <GROUP> 항목은 다른 색상을 가지게 한다.
                fieldGroup.setGroupColor("<GROUP>", 0xFFF4A460);


                // On the back face the two switches are removed, but their checked flags are left
                // as they are, and buildBulkData still reads them.
                if (docFace.equalsIgnoreCase("BACK") == true) {
                    contentLayout.removeView(contactSwitch);
                    contentLayout.removeView(shareSwitch);
                } else {

                    // 저장 후 연락처 추가 옵션 설정.
                    String yes = DisplaySizes.getResourceString(activity, R.string.mesg_contact_on);
                    String no = DisplaySizes.getResourceString(activity, R.string.mesg_contact_off);
                    String title = DisplaySizes.getResourceString(activity, R.string.mesg_contact_title);
                    // Both starting switch states come from the stored preferences
                    // save_add_contacts and save_share_flag.
                    boolean checkState = Preferences.getInstance(activity).getBoolean("save_add_contacts");
                    // setItem calls setChecked, so a state change here fires onCheckedChanged; for
                    // contactSwitch turning on, that means the permission check.
                    contactSwitch.setItem(title, yes, no, checkState, Color.BLACK);

                    // 명함 공유 옵션 표시.
                    yes = DisplaySizes.getResourceString(activity, R.string.mesg_kind_on);
                    no = DisplaySizes.getResourceString(activity, R.string.mesg_kind_off);
                    title = DisplaySizes.getResourceString(activity, R.string.mesg_kind_title);
                    checkState = Preferences.getInstance(activity).getBoolean("save_share_flag");
                    shareSwitch.setItem(title, yes, no, checkState, Color.BLACK);
                }
            } else {
                // 메쎄지 데이터 필드 추가.
                contentLayout.removeView(contactSwitch);
                contentLayout.removeView(shareSwitch);
                contentLayout.removeView(commandBar);

                fieldGroup.addGroup("<MESG>", null, false, null);
                fieldGroup.addItem("<MESG>", "", DisplaySizes.getResourceString(activity, R.string.mesg_ndoc_mesg), DisplaySizes.getResourceString(activity, R.string.mesg_ndoc_title), "", -1, false);
                fieldGroup.setFocusItem(-1);
                // Last divider를 hide 처리한다.
                fieldGroup.hideLastDivider();
            }
        }

        // The scroll is posted so that it runs after this method returns, once the rows just added
        // can be laid out; FOCUS_UP brings the list back to its top.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(FOCUS_UP);
            }
        }, 500);
    }

    /**
     * Needs init first, since it reads imagePaths[index] and the other entry. It updates the
     * duplicate title, sizes the thumbnail by aspect ratio, then swaps in freshly loaded bitmaps.
     */
    public void refreshImages()
    {
        long card_id = this.cardId;
        String imagePath = this.imagePaths[index];

        // A cardId of -1 clears the title and stops blinking; any other ID shows a red, blinking
        // duplicate warning.
        if (card_id == -1) {
            this.topBar.blinkTitle(false);
            this.topBar.setTitleText("");
        } else {
            this.topBar.setTitleText(" 중복명함 입니다");
            this.topBar.setTitleColor(Color.RED);
            this.topBar.blinkTitle(true);
        }

        int[] imageSize = new int[]{0, 0};
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. If decoding
        // fails, both are -1, and -1 < (int)(-1.1f) = -1 is false, so the image counts as
        // landscape.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        imageSize[0] = options.outWidth;
        imageSize[1] = options.outHeight;
        boolean isPortrait = false;
        // An image counts as portrait unless its width is at least 1.1 times its height: 1000x1000
        // is portrait (1000 < 1100), 1200x1000 is landscape.
        if (imageSize[0] < (int)(imageSize[1] * 1.1f)) {
            isPortrait = true;
        }

        ViewGroup.LayoutParams params = null;
        params = thumbnail.getLayoutParams();
        if (isPortrait == true) {
            // With a 648 px card height, portrait gives a thumbnail 349 high and 251 wide;
            // landscape on a 1080 px screen gives 432 wide and 263 high.
            params.height = (int)(this.height * 0.54f);
            params.width = (int)(params.height * 0.72f);
        } else {
            params.width = (int)(this.width * 0.400f);
            params.height = (int)(params.width * 0.610f);
        }
        thumbnail.setLayoutParams(params);

        // 기존 비트맵 Recycle 처리.
        if (mainBitmap != null && mainBitmap.isRecycled() != true) { mainBitmap.recycle(); }
        if (otherBitmap != null && otherBitmap.isRecycled() != true) { otherBitmap.recycle(); }
        // Picks the other side of the two-entry array: index 0 gives 1, and index 1 gives 0.
        int otherIndex = (index + 1) % 2;
        // The thumbnail bitmap is loaded with 4 and the main bitmap with 1 as the second argument
        // of loadBitmap.
        otherBitmap = AppUtil.loadBitmap(imagePaths[otherIndex], 4);
        thumbnail.setImageBitmap(otherBitmap);
        mainBitmap = AppUtil.loadBitmap(imagePaths[index], 1);
        cardImage.setAutoFit(true);
        cardImage.setImageBitmap(mainBitmap);
        // Zooming is turned on only when the main bitmap loaded; a null bitmap leaves cardImage
        // with zooming off.
        if (mainBitmap != null) {
            cardImage.setZoomingAction(true);
            cardImage.setBackgroundColor(Color.WHITE);
        } else {
            cardImage.setZoomingAction(false);
        }
    }

    /**
     * Starts from fieldGroup's data and stores the result in dataText as well as returning it.
     */
    public String buildBulkData()
    {
        // 번들 데이터 리턴.
        TextBuffer bulkdata = fieldGroup.getBulkData();
        // Each tag is removed before it is added again, so repeated calls never leave two entries.
        // <MGR_SHARE> is always written as Y or N, while <ADD_CONTACT> appears only as Y when the
        // contact switch is on.
        bulkdata.remove("<MGR_SHARE>");
        if (shareSwitch.checked != true) {
            bulkdata.addString("<MGR_SHARE>", "N");
        } else {
            bulkdata.addString("<MGR_SHARE>", "Y");
        }
        bulkdata.remove("<ADD_CONTACT>");
        if (contactSwitch.checked == true) {
            bulkdata.addString("<ADD_CONTACT>", "Y");
        }

        dataText = bulkdata.getText();
        return dataText;
    }

    /**
     * Also clears both references, so a later refreshImages or recycleBitmaps skips them.
     */
    public void recycleBitmaps()
    {
        // 기존 비트맵 Recycle 처리.
        if (otherBitmap != null && otherBitmap.isRecycled() != true) { otherBitmap.recycle(); }
        if (mainBitmap != null && mainBitmap.isRecycled() != true) { mainBitmap.recycle(); }
        otherBitmap = null;
        mainBitmap = null;
    }

    /**
     * Inner, non-static class: it uses the enclosing view's scrollView and activity. Its label,
     * description and Switch come from view_item_switch.
     */
    public class SwitchItemView extends LinearLayout
    {
        public LinearLayout rootLayout = null;
        public ExTextView descView = null;
        public Switch switchView = null;
        public TextView labelView = null;

        /**
         * Mirrors the Switch state. onCheckedChanged and setItem update it, and buildBulkData
         * reads it.
         */
        public boolean checked = false;
        public String onText = null;
        public String offText = null;
        public boolean noticeEnabled = false;

        public SwitchItemView(Context context)
        {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.view_item_switch, this, true);

            rootLayout = (LinearLayout)findViewById(R.id.rootView);
            switchView = (Switch)findViewById(R.id.switchView);
            labelView = (TextView)findViewById(R.id.label);
            descView = (ExTextView)findViewById(R.id.desc);

            labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize);
            descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMinSize);

            AppUtil.attachScrollTouch(scrollView, switchView);
            // State changes from the user or from setChecked go through onCheckedChanged.
            switchView.setOnCheckedChangeListener(this::onCheckedChanged);
        }

        // 라벨과 설명의 글자 크기 및 색상 설정.
        public void setFontSize(int labelSize, int descSize)
        {
            labelView.setTextColor(0xFF4D90FE);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelSize);
            descView.setTextColor(Color.BLACK);
            descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, descSize);
        }

        /**
         * Shows onText at full opacity when on, and offText at half opacity when off.
         */
        public void onCheckedChanged(CompoundButton button, boolean isOn)
        {
            checked = isOn;
            if (isOn) { descView.setText(onText); descView.setAlpha(1.0f); }
            else { descView.setText(offText); descView.setAlpha(0.5f); }

            // 연락처 추가가 켜지면 연락처 권한을 확인한다.
            if (checked == true && noticeEnabled) {
                // Skipped when there is no activity or it is destroyed; the activity must be an
                // ActivityNCardRequest for this cast.
                if (activity != null && activity.isDestroyed() != true) {
                    ((ActivityNCardRequest) activity).checkContactsPermission();
                }
            }
        }

        /**
         * Stores the texts before calling setChecked, so the listener fired by a state change
         * shows the new strings.
         */
        public void setItem(String label, String onText, String offText, boolean checked, int descColor)
        {
            this.checked = checked;
            labelView.setText(label);
            this.onText = onText;
            this.offText = offText;

            descView.setTextColor(descColor);
            if (this.checked) { descView.setText(this.onText); descView.setAlpha(1.0f); }
            else { descView.setText(this.offText); descView.setAlpha(0.5f); }
            switchView.setChecked(this.checked);
        }

        @Override
        public void setBackgroundColor(int color)
        {
            // Colours the inflated root instead of this wrapper, since the root layout fills the
            // item.
            rootLayout.setBackgroundColor(color);
        }
    };

    /**
     * Inner bar holding the tip text and the retry, save and recapture buttons; each click
     * listener is built with this bar, and each long press shows a toast describing the button.
     */
    public class CommandBarView extends LinearLayout
    {
        /**
         * Gives holders of this bar a reference to the enclosing result view.
         */
        public ViewNCardResult parent = ViewNCardResult.this;
        public TextView tipView = null;

        public CommandBarView(Context context)
        {
            super(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.view_item_cmd, this, true);

            tipView = (TextView)findViewById(R.id.tipText);
            tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMinSize);

            TextView okButton = (TextView)findViewById(R.id.retryBtn);
            okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize);
            okButton.setOnClickListener(new RequestClickListener(this));
            okButton.setOnLongClickListener((View v) -> {
                // The toast is shown on the enclosing view's activity, so it needs init to have
                // run.
                AppUtil.showToast(activity, "조건을 변경하여 재인식을 수행합니다.", -1, 100);
                return true;
            });

            TextView saveButton = (TextView)findViewById(R.id.saveBtn);
            saveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize);
            saveButton.setOnClickListener(new SaveClickListener(this));
            saveButton.setOnLongClickListener((View v) -> {
                AppUtil.showToast(activity, "인식결과를 저장합니다.", -1, 100);
                return true;
            });

            TextView captureButton = (TextView)findViewById(R.id.captureBtn);
            captureButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize);
            captureButton.setOnClickListener(new RecaptureClickListener(this));
            captureButton.setOnLongClickListener((View v) -> {
                AppUtil.showToast(activity, "명함/문서를 다시 촬영합니다.", -1, 100);
                return true;
            });
        }

        /**
         * Sets the tip, applies the fixed tip colour, and makes the tip visible.
         */
        public void setTip(String text)
        {
            tipView.setText(text);
            tipView.setTextColor(0xFF4D90FE);
            tipView.setVisibility(VISIBLE);
        }
    };
}
