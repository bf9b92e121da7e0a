/*
 * Shows the signed-in user's business-card list, fetched page by page from a server, and adds new
 * cards from a camera scan or manual entry. onCreate wires the title, info, tab and search bars
 * and the list, then calls loadList; its server callback feeds appendList, which replaces or
 * extends the CardAdapter's JSON array. The sort, range and keyword fields are shared state that
 * every loadList request sends. Child screens are started for results (scan 1104, card details
 * 1106, new person 1116), and onActivityResult routes scan and entry results into saveScannedCard.
 * saveScannedCard may write phone contacts, then uploads the card and reloads the list on success.
 */
package com.evrefen.powerbiz;

import app.util.AppUtil;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.client.ApiClient;
import app.client.BitmapLoadTask;
import app.client.CacheDir;
import app.client.CardPlusClickListener;
import app.client.SessionStore;
import app.client.NcardStore;
import app.client.ContactsLookup;
import app.client.AppStorage;
import app.client.LocalDb;
import app.client.DisplaySizes;
import app.client.JsonParams;
import app.client.ListRangeCallback;
import app.client.ListSortCallback;
import app.client.MessageDialog;
import app.client.NetworkUtil;
import app.client.PermissionUtil;
import app.client.PopupMenu;
import app.client.Preferences;
import app.client.TextBuffer;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps both the Activity itself (activity, used for toasts, dialogs, permissions and launching
 * screens) and the application Context (context, used to build footer and row views and read the
 * screen size).
 */
public class ActivityNCardList extends Activity {
    public Activity activity;
    public Context context;
    /**
     * Shown whenever a list or insert request starts and hidden again in every success and error
     * callback, so each request path must end by hiding it.
     */
    public View loadingView;
    public ViewBarTool titleBar;
    public ViewBarToolInfo infoBar;
    public ViewBarSearch searchBar;
    public SwipeRefreshLayout swipeRefresh;
    public ListView listView;
    public FooterView footerView;
    public CardAdapter cardAdapter;

    /**
     * Starts false in onCreate and becomes true once a detail screen (request 1106) returns a
     * dirty flag; resultReturn hands it back to whoever opened this screen.
     */
    public boolean isDirty;
    // list filter
    public String orderBy = "regdate DESC";
    /**
     * Sent as the "range" request parameter; together with orderBy and keyword it defines which
     * cards each page request returns.
     */
    public String rangeFilter = "RANGE_ALL";
    /**
     * Display texts for the info bar's sort and range items, also passed to PopupMenu.markChecked
     * so the popup ticks the current choice.
     */
    public String sortLabel;
    public String rangeLabel;
    /**
     * Remembers the card id of the last startCardScan call so a camera scan can be retried with
     * the same id after the permission result arrives.
     */
    public long pendingRecordId;

    /**
     * Search text sent with every request; an empty string means no search filter, and resetSearch
     * restores that value.
     */
    public String keyword;
    /**
     * True while the search bar replaces the title bar; it changes what the back key and the
     * search button do.
     */
    public boolean searchMode = false;

    /**
     * List footer holding the "more" button that appears when the server reports another page.
     */
    public class FooterView extends RelativeLayout {
        public ActivityNCardList outer;
        /**
         * Holds the page number last passed to setPaging; an error or non-OK response resets it to
         * 0.
         */
        public int count = 0;
        public TextView moreButton;

        public FooterView(Context context) {
            super(context);
            outer = ActivityNCardList.this;
            ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_mem_sales_foot, this, true);
            this.moreButton = ((TextView) findViewById(R.id.moreBtn));
            this.moreButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMaxSize - 1);
            this.moreButton.setVisibility(View.GONE);
            // Click handling lives in CardPlusClickListener, which receives this footer and can
            // reach the activity through outer.
            this.moreButton.setOnClickListener(new CardPlusClickListener(this));
        }

        /**
         * The more button is shown when nextPage is nonzero, so setPaging(0, 0), as used at the
         * start of each response, hides it until a valid page arrives.
         */
        public void setPaging(int pageNo, int nextPage) {
            this.count = pageNo;
            if (nextPage != 0)
                setMoreVisible(true);
            else
                setMoreVisible(false);
        }

        public void setMoreVisible(boolean visible) {
            if (visible)
                this.moreButton.setVisibility(View.VISIBLE);
            else
                this.moreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter backed directly by the server's JSONArray of card records; rows are built from it on
     * demand rather than cached as objects.
     */
    public class CardAdapter extends BaseAdapter {
        public JSONArray items = null;
        /**
         * Number of rows reported to the ListView; it must be kept equal to items.length(), which
         * setItems does and appendList repeats after appending in place.
         */
        public int count = 0;

        /**
         * Replaces the whole backing array; a null array leaves count at 0 and the list empty.
         */
        public void setItems(JSONArray array) {
            ActivityNCardList.traceAt(ActivityNCardList.this, "setItemData::");
            this.count = 0;
            this.items = array;
            if (this.items != null)
                this.count = items.length();
            // This "(count)" subtitle is immediately overwritten by appendList with the
            // "(shown/total)" form.
            titleBar.setSubText("(" + count + ")");
        }

        public class CardItem {
            public int recordId;
            public String name;
            public String share;
            public String company;
            public String position;
            public String phone;
            public String imagePath;
            public String thumbPath;
        }

        /**
         * Builds a fresh CardItem from the JSON record at the position on each call, so getView
         * and the click handler each parse the record again.
         */
        @Override
        public Object getItem(int position) {
            CardItem cardItem = new CardItem();
            try {
                JSONObject jObj = this.items.getJSONObject(position);
                cardItem.recordId = jObj.getInt("rec_id");
                cardItem.name = AppUtil.safeString(jObj.getString("name"));
                cardItem.share = AppUtil.safeString(jObj.getString("share"));
                String company = AppUtil.safeString(jObj.getString("company"));
                String duty = AppUtil.safeString(jObj.getString("duty"));
                String part = AppUtil.safeString(jObj.getString("part"));
                String mob = AppUtil.safeString(jObj.getString("mob"));
                String tel = AppUtil.safeString(jObj.getString("tel"));
                String result = "";
                // Position text is duty followed by part, but part is only added when longer than
                // three characters: duty "Manager", part "Sales" gives "Manager, Sales"; part "IT"
                // gives just "Manager"; empty duty with part "Sales" gives "Sales".
                if (duty.length() > 0) result = result + duty;
                if (part.length() > 3) {
                    if (result.length() > 0) result += ", ";
                    result += part;
                }
                cardItem.company = company;
                cardItem.position = result;
                cardItem.phone = mob;
                // Shows the mobile number, falling back to the landline when the mobile field is
                // empty.
                if (mob.length() < 1) cardItem.phone = tel;
                // image_real is the full image path and image_real_path the thumbnail path; both
                // are handed to BitmapLoadTask in getView.
                cardItem.imagePath = AppUtil.safeString(jObj.getString("image_real"));
                cardItem.thumbPath = AppUtil.safeString(jObj.getString("image_real_path"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return cardItem;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just list positions; records are opened by the recordId inside the item, not
            // by this id.
            return position;
        }

        @Override
        public int getCount() {
            return this.count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CardAdapter.CardItem item = (CardAdapter.CardItem) getItem(position);
            ItemView itemView = (ItemView) convertView;
            if (convertView == null)
                itemView = new ItemView(context);
            itemView.nameText.setText(item.name);
            // Cleared before setting the company so a recycled row never shows the previous
            // record's company.
            itemView.noteText.setText("");
            if (item.company != null)
                itemView.noteText.setText(item.company);
            itemView.companyText.setText(item.position);
            itemView.detailText.setText(item.phone);
            // The check icon marks records whose share field is exactly "Y"; every other value
            // hides it, keeping layout space with INVISIBLE.
            if (item.share.equals("Y"))
                itemView.checkIcon.setVisibility(View.VISIBLE);
            else
                itemView.checkIcon.setVisibility(View.INVISIBLE);
            // Paths shorter than four characters count as no image and the image view is cleared
            // so a recycled row drops its old picture.
            if (item.imagePath.length() < 4) {
                itemView.cardImage.setImageBitmap(null);
            } else {
                String thumPath = item.thumbPath;
                String realPath = item.imagePath;
                ImageView iView = itemView.cardImage;
                if (realPath != null && realPath.length() > 4) {
                    // A new load task is started each time the row is bound, including when the
                    // row scrolls back into view.
                    BitmapLoadTask loadTask = new BitmapLoadTask(thumPath, realPath, "_thum", iView);
                    loadTask.start();
                }
            }
            itemView.itemBar.setBackgroundResource(R.drawable.shape_rect_round_white_border);
            return itemView;
        }

        /**
         * One list row inflated from item_member_company_list; text sizes come from DisplaySizes,
         * so DisplaySizes.initSizes must have run before any row is created.
         */
        public class ItemView extends LinearLayout {
            public ImageView cardImage;
            public ImageView checkIcon;
            public LinearLayout itemBar;
            public TextView nameText;
            public TextView companyText;
            public TextView noteText;
            public TextView detailText;

            public ItemView(Context context) {
                super(context);
                ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_member_company_list, this, true);
                LinearLayout root = (LinearLayout) findViewById(R.id.rootView);
                root.setBackgroundColor(Color.WHITE);
                this.itemBar = (LinearLayout) findViewById(R.id.itemBar);
                this.cardImage = (ImageView) findViewById(R.id.ncard);
                this.nameText = (TextView) findViewById(R.id.value0);
                this.nameText.setTextColor(Color.BLACK);
                this.nameText.setTypeface(this.nameText.getTypeface(), Typeface.BOLD);
                this.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMaxSize - 1);
                this.noteText = (TextView) findViewById(R.id.pnote);
                this.noteText.setTextColor(0xFF808080);
                this.noteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize - 2);
                this.companyText = (TextView) findViewById(R.id.value1);
                this.companyText.setTextColor(0xFF808080);
                this.companyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize - 2);
                this.detailText = (TextView) findViewById(R.id.value2);
                this.detailText.setTextColor(0xFF4F4F4F);
                this.detailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplaySizes.textMidSize - 1);
                this.checkIcon = (ImageView) findViewById(R.id.check);
                this.checkIcon.setVisibility(View.INVISIBLE);
                // Card image width is 28% of the screen width and height 62% of that width,
                // matching a business card's proportions: a 1080 px wide screen gives 302 by 187
                // px (1080 × 0.28 = 302.4, 302 × 0.62 = 187.24).
                Point p = AppUtil.getScreenSize(ActivityNCardList.this.context);
                ViewGroup.LayoutParams params = this.cardImage.getLayoutParams();
                params.width = (int) (p.x * 0.28f);
                params.height = (int) (params.width * 0.62f);
                this.cardImage.setLayoutParams(params);
            }
        }
    }

    // 실행 이벤트 함수들

    public final void resetSearch() {
        // Leaves search mode, shows the title bar again and reloads the first page with an empty
        // keyword, so the list always returns to the unfiltered view.
        this.searchMode = false;
        this.searchBar.setVisibility(View.GONE);
        this.titleBar.setVisibility(View.VISIBLE);
        this.keyword = "";
        loadList(-1);
    }

    /**
     * Opens ActivityNCardRequest to capture a card; recordId -1 means a new card, a positive id
     * attaches the scan to that existing record.
     */
    public void startCardScan(final long recordId, boolean isCameraCall) {
        // Network type 0 is treated as offline: a toast is shown and no screen is opened.
        int netType = NetworkUtil.getNetworkType(getApplicationContext());
        if (netType == 0) {
            AppUtil.showToast(this.activity, "네트워크에 연결할 수 없습니다.", 0, 0);
            return;
        }
        // Stored before the permission check so onRequestPermissionsResult can call this method
        // again with the same id.
        this.pendingRecordId = recordId;
        TextBuffer textBuffer = new TextBuffer();
        SessionStore configStore = new SessionStore(this.activity);
        String userUid = configStore.getValue("<USER_UID>");
        String userPid = configStore.getValue("<USER_PID>");
        String userName = configStore.getValue("<USER_NAME>");
        // Request text is a tagged key/value buffer read by the capture screen, carrying the
        // user's ids and name from SessionStore plus fixed scan settings.
        textBuffer.addString("<MID>", userPid);
        textBuffer.addString("<UID>", userUid);
        textBuffer.addString("<MEMBER>", userName);
        textBuffer.addString("<GROUP>", "미분류");
        // NID is only included for positive ids, so a new-card scan sends no record id at all.
        if (recordId > 0L) textBuffer.addLong("<NID>", recordId);
        textBuffer.addString("<KIND>", "NDC_NCARD");
        textBuffer.addString("<FACE>", "FRONT");
        textBuffer.addString("<SRC>", "CAMERA");
        textBuffer.addString("<HTTP_POST>", "NOT_POST");
        if (isCameraCall) {
            // Camera launch waits on permission request code 1500; when the check fails nothing
            // opens here and the retry happens in onRequestPermissionsResult.
            if (PermissionUtil.checkPermissions(this.activity, 1500, PermissionUtil.cameraPermissions)) {
                Intent intent = new Intent(this.activity, ActivityNCardRequest.class);
                intent.putExtra("<START_CAMERA>", true);
                intent.putExtra("REQ_CMD_TEXT", textBuffer.getText());
                this.activity.startActivityForResult(intent, 1104);
            }
        } else {
            // Without the camera flag the capture screen opens directly, with no permission check;
            // both paths use request code 1104 so onActivityResult treats their results the same.
            Intent intent = new Intent(this.activity, ActivityNCardRequest.class);
            intent.putExtra("<START_CAMERA>", false);
            intent.putExtra("REQ_CMD_TEXT", textBuffer.getText());
            this.activity.startActivityForResult(intent, 1104);
        }
    }


    /**
     * Returns the dirty flag to the caller so it can decide whether to refresh, then closes the
     * screen through the overridden finish and its slide animation.
     */
    public static void resultReturn(ActivityNCardList activity) {
        Intent intent = new Intent();
        intent.putExtra("<DIRTY>", activity.isDirty);
        activity.setResult(RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide-in animation for opening; finish plays the reverse pair when closing.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        trace();
        this.sortLabel = "최근조회";
        this.rangeLabel = "전체명함";
        this.keyword = "";
        this.activity = this;
        this.context = getApplicationContext();
        this.isDirty = false;
        // Cache, preferences and DisplaySizes are set up before setContentView because every view
        // styled below reads DisplaySizes text sizes.
        CacheDir.init(this.activity);
        Preferences pref = Preferences.getInstance(this.activity);
        boolean infoSize = pref.getBoolean("info_text_size");
        DisplaySizes.initSizes(this.activity, infoSize);
        AppUtil.setupWindow(this.activity);
        setContentView(R.layout.activity_member_company_list);
        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootView);
        rootView.setBackgroundColor(0xFFE0E0E0);
        this.titleBar = (ViewBarTool) findViewById(R.id.titleBar);
        this.titleBar.setBarColor(Color.WHITE);
        this.titleBar.setTitleTextStyle(DisplaySizes.textMaxSize, true);
        this.titleBar.setSubTextStyle(DisplaySizes.textMinSize, false);
        // Title buttons are indexed 0 back, 1 add, 2 search; the listener below dispatches on
        // these same indexes.
        this.titleBar.setButtonIcon(0, R.drawable.icb_nav_goleft);
        this.titleBar.setButtonIcon(1, R.drawable.icb_action_add);
        this.titleBar.setButtonIcon(2, R.drawable.icb_action_search);
        this.titleBar.titleText.setTextColor(Color.BLACK);
        this.titleBar.subText.setTextColor(Color.BLACK);
        this.titleBar.setButtonVisible(1, true);
        this.titleBar.setDoorState(false, false);
        this.titleBar.titleText.setText("고객관리");
        this.titleBar.setBottomLineVisible(false);
        this.titleBar.setOnNotify(new ViewBarTool.OnToolButtonListener() {
            @Override
            public void onButtonClick(View view, int index) {
                if (index == 0) {
                    ActivityNCardList.resultReturn(ActivityNCardList.this);
                } else if (index == 1) {
                    ActivityNCardList.openNewPerson(ActivityNCardList.this);
                } else if (index == 2) {
                    // Ignored while already searching; otherwise the title bar is hidden, the
                    // search bar's stored keywords and text are cleared and it is shown with
                    // focus.
                    if (!ActivityNCardList.this.searchMode) {
                        ActivityNCardList.this.searchMode = true;
                        ActivityNCardList.this.titleBar.setVisibility(View.GONE);
                        ViewBarSearch bar = ActivityNCardList.this.searchBar;
                        bar.keyword = null;
                        bar.lastKeyword = null;
                        bar.searchEdit.setText("");
                        bar.hintView.setVisibility(View.GONE);
                        bar.setSearchFocus(true);
                        bar.ignoreTextChange = false;
                        bar.setSearchFocus(false);
                        bar.setVisibility(View.VISIBLE);
                        bar.searchEdit.setHint("이름/직책 검색");
                        bar.hintView.setText("이름/직책 검색");
                        bar.setSearchFocus(true);
                        AppUtil.showToast(ActivityNCardList.this.activity, "전체 목록에서 검색합니다.", -1, 100);
                    }
                }
            }
            // Long press only shows a hint toast for buttons 0 to 2; any other index returns
            // without a toast.
            @Override
            public void onButtonLongClick(View view, int index) {
                String info = "";
                if (index == 0) {
                    info = "이전 화면으로 전환 합니다.";
                } else if (index == 1) {
                    info = "음성인식 검색을 수행합니다.";
                } else if (index == 2) {
                    info = "검색모드로 전환합니다.";
                } else {
                    return;
                }
                AppUtil.showToast(ActivityNCardList.this.activity, info, -1, 60);
            }
        });
        // Info bar items 0 and 1 act as the sort and range buttons and show the current labels;
        // items 2 and 3 are disabled.
        this.infoBar = (ViewBarToolInfo) findViewById(R.id.toolInfo);
        this.infoBar.mTopView.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < 4; i++) {
            TextView label = this.infoBar.mItems[i].labelView;
            if (label != null) label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0F);
        }
        this.infoBar.updateItem(0, 0, sortLabel, R.drawable.icb_action_list);
        this.infoBar.updateItem(1, 1, rangeLabel, R.drawable.icb_action_users);
        this.infoBar.mItems[1].iconView.setPadding(AppUtil.dpToPx(activity, 2), AppUtil.dpToPx(activity, 2),
                AppUtil.dpToPx(activity, 2), AppUtil.dpToPx(activity, 2));
        this.infoBar.setItemEnabled(2, false);
        this.infoBar.setItemEnabled(3, false);
        // Clicks on the info bar go to showSortOrFilterMenu, whose buttonIndex 0 opens the sort
        // popup and 1 the range popup.
        this.infoBar.setOnNotify(this::showSortOrFilterMenu);
        // Tab bar items are labelled and styled but all disabled, with no tab selected; only the
        // first item's indicator bar is shown.
        ViewBarTab4More tabMore = (ViewBarTab4More) findViewById(R.id.tabBar);
        tabMore.setItem(0, DisplaySizes.getResourceString(this.activity, R.string.tab00_label), 0, R.drawable.icb_action_help);
        tabMore.setItem(1, DisplaySizes.getResourceString(this.activity, R.string.tab_popup00_label), 1, R.drawable.icb_action_help);
        tabMore.setItem(2, DisplaySizes.getResourceString(this.activity, R.string.tab02_label), -1, 0);
        tabMore.setItem(3, DisplaySizes.getResourceString(this.activity, R.string.tab03_label), 2, R.drawable.icb_action_help);
        tabMore.setItem(4, DisplaySizes.getResourceString(this.activity, R.string.tab04_label), 3, R.drawable.icb_action_help);
        tabMore.setItemEnabled(0, false);
        tabMore.setItemEnabled(1, false);
        tabMore.setItemEnabled(2, false);
        tabMore.setItemEnabled(3, false);
        tabMore.setItemEnabled(4, false);
        tabMore.selectedIndex = -1;
        tabMore.rootLayout.setBackgroundColor(Color.WHITE);
        tabMore.topLine.setBackgroundColor(0xFFE0E0E0);
        tabMore.topLine.setVisibility(View.VISIBLE);
        for (int i = 0; i < 5; i++) tabMore.items[i].label.setTextColor(Color.BLACK);
        tabMore.setIconSize(this.context, 28);
        tabMore.setItemTextSize(12.0F);
        // Tab notifications only call the empty trace hook, so tabs trigger no navigation.
        tabMore.setOnNotify((view, index, longClick) -> trace());
        // only the first tab shows its indicator
        for (int i = 0; i < 5; i++) {
            if (i == 0) tabMore.items[i].bar.setVisibility(View.VISIBLE);
            else tabMore.items[i].bar.setVisibility(View.INVISIBLE);
        }
        // Search bar starts hidden behind the title bar; its earlier "name" hint is replaced below
        // by the name/position hint shown in search mode.
        this.searchBar = (ViewBarSearch) findViewById(R.id.searchBar);
        this.searchBar.searchEdit.setHint("이름");
        this.searchBar.hintView.setText("이름");
        this.searchBar.topLayout.setBackgroundColor(Color.WHITE);
        this.searchBar.setSearchFocus(false);
        this.searchBar.setSpeechVisible(false);
        this.searchBar.setOptionEnabled(true);
        this.searchBar.searchEdit.setHint("이름/직책 검색");
        this.searchBar.hintView.setText("이름/직책 검색");
        this.searchBar.setOnNotify(new ViewBarSearch.OnSearchListener() {
            @Override
            public void onSearchSubmitted(String query) {
                // A new search only runs for a non-empty query that differs from the current
                // keyword ignoring case: "kim" after "Kim" does nothing, "Lee" after "Kim" reloads
                // page one.
                if (query != null && query.length() >= 1) {
                    if (!query.equalsIgnoreCase(keyword)) {
                        keyword = query;
                        titleBar.requestTitleFocus();
                        loadList(-1);
                    }
                } else {
                    // An empty or null query only overwrites the keyword without reloading, so the
                    // old results stay until the next load.
                    keyword = query;
                }
            }

            @Override
            public void onKeywordChanged(String text) {}

            @Override
            public void onCloseClicked() {
                // Closing the search bar goes through resetSearch, which also reloads the
                // unfiltered list.
                ActivityNCardList.exitSearchMode(ActivityNCardList.this);
            }

            @Override
            public void onSpeechClicked() {
            }

            @Override
            public void onOptionClicked(View view) {
                ActivityNCardList.onSearchFocus(ActivityNCardList.this);
            }
        });


        this.loadingView = findViewById(R.id.dissView);

        // The footer is added before setAdapter; on older Android versions ListView requires
        // footers to be added before the adapter is set.
        this.listView = ((ListView) findViewById(R.id.listList));
        this.footerView = new FooterView(this.context);
        this.footerView.setMoreVisible(true);
        this.listView.addFooterView(this.footerView);
        this.cardAdapter = new CardAdapter();
        this.listView.setVerticalScrollBarEnabled(true);
        this.listView.setSmoothScrollbarEnabled(true);
        this.listView.setAdapter(this.cardAdapter);
        // Row clicks open the card details through itemClickListener.
        this.listView.setOnItemClickListener(this.itemClickListener);
        this.swipeRefresh = ((SwipeRefreshLayout) findViewById(R.id.swipe));
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads from page one; the spinner is stopped at once and the
                // loading view covers the wait instead.
                ActivityNCardList.this.loadList(-1);
                ActivityNCardList.this.swipeRefresh.setRefreshing(false);
            }
        });
        // Floating round button with a camera icon; a normal tap starts a new-card camera scan,
        // long presses are ignored.
        final ViewBtnCircle circleMenu = (ViewBtnCircle) findViewById(R.id.actionBtn);
        circleMenu.selected = true;
        circleMenu.setItemSize(58);
        circleMenu.setItemBackground(R.drawable.btn_circle_clear_selector);
        circleMenu.setIconBackground(R.drawable.shape_circle_black_norm);
        circleMenu.setIconMargin(2);
        circleMenu.setIconPadding(6);
        circleMenu.setItem(0, R.drawable.ic_title_camera, null);
        circleMenu.setOnNotifyViewBtnCircle((view, buttonIndex, itemInfo, longClick) -> {
            if (!longClick) ActivityNCardList.this.startCardScan(-1L, true);
        });
        // First load of the list, unfiltered and from the start.
        loadList(-1);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchMode) {
                resetSearch();
                return false;
            }
            resultReturn(this);
            return true;
        }
        return false;
    }

    /**
     * Requests one page from the server; pageNo -1 means start over and replace the list, any
     * value 0 or above appends the returned rows to the current list.
     */
    public final void loadList(int pageNo) { // page_no
        this.loadingView.setVisibility(View.VISIBLE);
        ApiClient apiClient = new ApiClient();
        // Callback runs when the request completes; both branches hide the loading view first.
        apiClient.apiCallback = new ApiClient.ApiCallback() {
            @Override
            public void onError(String errMsg) {
                ActivityNCardList.this.loadingView.setVisibility(View.GONE);
                AppUtil.showToast(ActivityNCardList.this.activity, errMsg, -1, 100);
            }

            @Override
            public void onSuccess(JSONObject result) {
                ActivityNCardList.this.loadingView.setVisibility(View.GONE);
                ActivityNCardList.this.swipeRefresh.setRefreshing(false);
                ActivityNCardList.this.trace();
                // Footer is hidden first so a malformed or failed response never leaves a stale
                // more button.
                ActivityNCardList.this.footerView.setPaging(0, 0);
                String errMsg = "서버에 연결할 수 없습니다.";
                try {
                    String code = AppUtil.safeString(result.getString("RESULT"));
                    if (code.equals("OK")) {
                        int pageNumber = result.getInt("page_no");
                        int pageNext = result.getInt("page_next");
                        int itemCount = result.getInt("rec_total");
                        ActivityNCardList.this.footerView.setPaging(pageNumber, pageNext);
                        // The requested pageNo captured from the call, not the server's page_no,
                        // decides between replacing and appending.
                        ActivityNCardList.this.appendList(pageNo, itemCount, result.getJSONArray("list"));
                        return;
                    }
                    // A non-OK response still replaces the list with whatever "list" it carries,
                    // resets the subtitle total to 0 and then shows the server's MESG text.
                    ActivityNCardList.this.footerView.setPaging(0, 0);
                    ActivityNCardList.this.appendList(-1, 0, result.getJSONArray("list"));
                    errMsg = AppUtil.safeString(result.getString("MESG"));
                } catch (JSONException error) {
                    error.printStackTrace();
                }
                // Reached for a non-OK result or a JSON error; when the JSON cannot be read, the
                // default could-not-connect message is shown.
                AppUtil.showToast(ActivityNCardList.this.activity, errMsg, -1, 100);
            }
        };
        String userPid = "";
        LocalDb dbHelper = LocalDb.getInstance(this.activity);
        // The user's member id is read from the local config table; if the query fails or finds no
        // row, userPid stays empty and is still sent.
        String sql = new StringBuilder().append("SELECT DATA FROM ").append("TBL_SYS_CONF").append(" WHERE KEY=").append(LocalDb.quote("<USER_PID>", false)).toString();
        Cursor cursor;
        try {
            cursor = dbHelper.database.rawQuery(sql, null);
        } catch (Exception e) {
            Log.d("DbSqlLiteInfo", "rawQuery():: Exception, sql=" + sql);
            Log.e("DbSqlLiteInfo", "Exception in executeQuery", e);
            cursor = null;
        }
        if (cursor != null) {
            // Only the first matching row is used.
            if (cursor.moveToNext()) userPid = cursor.getString(0);
            cursor.close();
        }
        // Request parameters: member id, page, range, order and keyword, so every page request
        // uses the current filter state.
        ContentValues values = new ContentValues();
        values.put("mid", userPid);
        values.put("page_no", pageNo);
        values.put("range", this.rangeFilter);
        values.put("order", this.orderBy);
        values.put("keyword", this.keyword);
        String reqUrl = "https://server.example//ncard/req_ncard_list.php";
        // The request runs in the background and reports back through apiCallback.
        apiClient.new RequestTask(reqUrl, values, null).start();
    }

    /**
     * pageNo below 0 or a null list replaces the adapter's array; otherwise rows are appended to
     * the existing array. Example: a first load of 20 rows out of 57 shows "(20/57)", the next
     * page adds 20 more and shows "(40/57)".
     */
    public void appendList(int pageNo, int recTotal, JSONArray list) {
        trace();
        if ((pageNo < 0) || (list == null)) {
            this.cardAdapter.setItems(list);
        } else {
            if (this.cardAdapter.items == null) {
                this.cardAdapter.setItems(list);
            } else {
                for (int i = 0; i < list.length(); i++) {
                    try {
                        // Appends each new record to the adapter's own array in place; a record
                        // that fails to read is skipped and the rest still go in.
                        this.cardAdapter.items.put(list.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Appending bypasses setItems, so count is recomputed here to keep getCount in
                // step with the array.
                if (this.cardAdapter.items != null) this.cardAdapter.count = this.cardAdapter.items.length();
            }
        }
        int adapterSize = this.cardAdapter.count;
        this.titleBar.setSubText("(" + adapterSize + "/" + recTotal + ")");
        this.cardAdapter.notifyDataSetChanged();
        // Only a replace with at least one row jumps back to the top; appends keep the scroll
        // position.
        if ((pageNo < 0) && (this.cardAdapter.count > 0)) this.listView.setSelection(0);
    }

    /**
     * Opens the detail screen for a tapped card.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int index, long id) {
            // Header rows are subtracted to turn the list position into an adapter index.
            index -= listView.getHeaderViewsCount();
            trace();
            // The footer sits at index count, so this range check keeps taps on the more-button
            // footer from opening a card.
            if ((index >= 0) && (index < cardAdapter.count)) {
                final CardAdapter.CardItem cardItem = (CardAdapter.CardItem)cardAdapter.getItem(index);
                // Opening is posted 10 ms later, after the click has been handled.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityNCardList.openCardInfo(ActivityNCardList.this, cardItem.recordId);
                    }
                }, 10L);
            }
        }
    };

    /**
     * Static wrapper that loads the given page through loadList.
     */
    public static void reloadPage(ActivityNCardList activity, int pageNo) {

        activity.loadList(pageNo);
    }

    /**
     * Forwards to the empty trace hook; msg is not used.
     */
    public static void traceAt(ActivityNCardList activity, String msg) {
        activity.trace();
    }

    /**
     * Opens the card details as read-only; the record id travels as a string and request code 1106
     * makes onActivityResult check the returned dirty flag.
     */
    public static void openCardInfo(ActivityNCardList activity, long recordId) {
        Intent intent = new Intent(activity.activity, ActivityNCardInfo.class);
        intent.putExtra("<EDIT_ALLOW>", false);
        intent.putExtra("<REC_ID>", recordId + "");
        activity.startActivityForResult(intent, 1106);
    }

    /**
     * Opens manual entry with an empty phone; its result comes back as request 1116 and is saved
     * without an image.
     */
    public static void openNewPerson(ActivityNCardList activity) {
        Intent intent = new Intent(activity.activity, ActivityPersonNew.class);
        intent.putExtra("<PHONE>", "");
        activity.startActivityForResult(intent, 1116);
        // The slide animation is only applied while the screen is still alive.
        if (!activity.activity.isFinishing() && !activity.activity.isDestroyed())
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Static entry point used by the search bar's close button.
     */
    public static void exitSearchMode(ActivityNCardList activity) {
        activity.resetSearch();
    }

    /**
     * Called when the search bar's option button is pressed; the body is empty, so the press has
     * no effect.
     */
    public static void onSearchFocus(ActivityNCardList activity) {

    }

    // no-op trace hook
    public final void trace() {
    }

    /**
     * buttonIndex 0 opens the sort popup and 1 the range popup; other indexes do nothing. state,
     * stateCount and longClick are not used.
     */
    public void showSortOrFilterMenu(View view, int buttonIndex, int state, int stateCount, boolean longClick) {
        PopupMenu popupMenu;
        if (buttonIndex == 0) {
            popupMenu = new PopupMenu(this);
            popupMenu.addItem(0, "최근조회", null, R.drawable.icb_action_list,  false);
            popupMenu.addItem(1, "이름순", null, R.drawable.icb_action_list,  false);
            popupMenu.addItem(2, "상호순", null, R.drawable.icb_action_list,  false);
            // The popup ticks the entry whose text equals the current label, so labels must match
            // the item texts exactly.
            popupMenu.markChecked(sortLabel);
            popupMenu.fillColor = Color.BLACK;
            popupMenu.show(view, 1, null);
            // Menu choices are handled by ListSortCallback, which receives this activity; the
            // range popup below uses ListRangeCallback the same way.
            popupMenu.listener = new ListSortCallback(this);
        } else if (buttonIndex == 1) {
            popupMenu = new PopupMenu(this);
            popupMenu.addItem(0, "전체명함", null, R.drawable.icb_action_users, false);
            popupMenu.addItem(1, "내명함", null, R.drawable.icb_action_user, false);
            popupMenu.addItem(2, "공유명함", null, R.drawable.icb_action_user, false);
            popupMenu.markChecked(rangeLabel);
            popupMenu.fillColor = Color.BLACK;
            popupMenu.show(view, 1, null);
            popupMenu.listener = new ListRangeCallback(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        trace();
        if (data == null) return;
        // 직접 명함등록
        if (requestCode == 1116) {
            // Manual entry (1116) saves the returned card text with no image path; the save is
            // posted 50 ms later, after this callback has returned.
            if (resultCode == RESULT_OK) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String text = data.getStringExtra("<NCARD_RESULT>");
                        ActivityNCardList.this.saveScannedCard(text, null);
                    }
                }, 50L);
            }
            return;
        }

        // Camera or gallery capture (1104) saves the card text together with the captured image
        // path.
        if (requestCode == 1104) {
            if (resultCode == RESULT_OK) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String text = data.getStringExtra("<NCARD_RESULT>");
                        String imgPath = data.getStringExtra("<IMG_PATH1>");
                        ActivityNCardList.this.saveScannedCard(text, imgPath);
                    }
                }, 50L);
            }
        }
        // Detail screen (1106): a returned dirty flag marks this screen dirty and reloads the list
        // from page one.
        if (requestCode == 1106) {
            if (data.getBooleanExtra("<DIRTY>", false)) {
                this.isDirty = true;
                loadList(-1);
            }
        }
    }

    /**
     * Adds a phone contact from the JSON built in saveScannedCard; the parsed text must be longer
     * than four characters or nothing is added. The last two parameters are not read.
     */
    public void syncContact(String contact, String unused1, String unused2) {
        trace();
        TextBuffer parsed = NcardStore.parseContact(contact);
        if (parsed != null && parsed.getText().length() > 4) {
            NcardStore.addContact(this.activity, true, parsed, null, null);
        }
        trace();
    }

    /**
     * Saves one card result: first, when the result asks for it, into the phone contacts, then
     * always to the server with an optional image, reloading the list when the server answers OK.
     */
    public final void saveScannedCard(String result, String imagePath) {
        trace();
        TextBuffer scan = new TextBuffer();
        synchronized (scan) {
            scan.text = result;
        }
        // Contacts are only touched when the result carries ADD_CONTACT exactly "Y".
        String addContact = scan.getValue("<ADD_CONTACT>");
        trace();
        if (addContact.equals("Y")) {
            trace();
            // add Contact
            JsonParams jp = new JsonParams();
            // Contact fields are mapped from the result's tagged values into the JSON keys that
            // NcardStore.parseContact reads.
            jp.init();
            jp.put("m_name", AppUtil.safeString(scan.getValue("<NAME>")));
            jp.put("m_callname", "");
            jp.put("face", "0");
            jp.put("m_cname", AppUtil.safeString(scan.getValue("<COMPANY>")));
            jp.put("m_dept", AppUtil.safeString(scan.getValue("<PART>")));
            jp.put("m_pos", AppUtil.safeString(scan.getValue("<DUTY>")));
            jp.put("m_tel", AppUtil.safeString(scan.getValue("<MOB1>")));
            jp.put("m_ctel1", AppUtil.safeString(scan.getValue("<TEL1>")));
            jp.put("m_cfax1", AppUtil.safeString(scan.getValue("<FAX1>")));
            jp.put("m_email1", AppUtil.safeString(scan.getValue("<EMAIL1>")));
            jp.put("m_hompage", AppUtil.safeString(scan.getValue("<HOMEPAGE1>")));
            jp.put("m_zip", AppUtil.safeString(scan.getValue("<ZIPCODE1>")));
            jp.put("m_addr", AppUtil.safeString(scan.getValue("<ADDR1>")));
            jp.put("m_addr_ext", "");
            String contactJson = jp.json.toString();
            // Writing contacts needs the contact permissions (request code 1700) plus
            // GET_ACCOUNTS; if either is missing a toast is shown and only the server upload
            // follows.
            if (!PermissionUtil.checkPermissions(activity, 1700, PermissionUtil.contactPermissions)
                    || ContextCompat.checkSelfPermission(this.activity, "android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED) {
                AppUtil.showToast(this.activity, "연락처에 접근할 권한이 없습니다.", 0, 0);
            } else {
                TextBuffer checkContact = NcardStore.parseContact(contactJson);
                if (checkContact != null) {
                    String chkName = checkContact.getValue("<NAME>").trim();
                    String chkMob  = checkContact.getValue("<MOB1>").trim();
                    // Name and a phone number are both required; the mobile number is preferred
                    // and the landline used when it is empty.
                    if (chkMob.length() < 1) chkMob = checkContact.getValue("<TEL1>").trim();
                    if ((chkName.length() < 1) || (chkMob.length() < 1)) {
                        AppUtil.showToast(this.activity, "[이름, 전화번호]는 필수 항목입니다.", 0, 0);
                    } else {
                        Preferences prefs = Preferences.getInstance(this.activity);
                        // Duplicate lookup only runs when the save_add_duplicate preference is on;
                        // otherwise lookUpId stays null and the contact is always added.
                        boolean duplicate = prefs.getBoolean("save_add_duplicate");
                        String lookUpId = null;
                        if (duplicate) {
                            TextBuffer text = NcardStore.parseContact(contactJson);
                            if (text != null) {
                                String name = text.getValue("<NAME>").trim();
                                String phone = text.getValue("<MOB1>").trim();
                                String email = text.getValue("<EMAIL>").trim();
                                String duplicatedCondition = prefs.getString("reg_cond_duplicate");
                                // reg_cond_duplicate chooses the match: "0" by name only, "1" by
                                // name and phone, "2" by name and email, any other value by all
                                // three.
                                if (duplicatedCondition.equalsIgnoreCase("0")) {
                                    email = null;
                                    phone = null;
                                } else if (duplicatedCondition.equalsIgnoreCase("1")) {
                                    email = null;
                                } else if (duplicatedCondition.equalsIgnoreCase("2")) {
                                    phone = null;
                                }
                                ContactsLookup lookup = new ContactsLookup();
                                lookUpId = lookup.findContact(this.activity, name, phone, email);
                            }
                        }
                        // A duplicate opens a three-button dialog; the dialog runs on its own, so
                        // the server upload below starts without waiting for the choice.
                        if (lookUpId != null) {
                            final String existingId = lookUpId;
                            final MessageDialog dialog = new MessageDialog(activity);
                            dialog.okText = "취소";
                            dialog.noText = "업데이트";
                            dialog.yesText = "연락처 보기";
                            dialog.show(400, "연락처 저장", chkName + " " + chkMob + "\n\n중복되는 데이터입니다", "처리 방법을 지정해 주십시오.");
                            // Button 0 cancels, 1 replaces the contact, 2 opens the existing
                            // contact in the system viewer.
                            dialog.resultListener = (button, extra) -> {
                                if (button == 0) {
                                    AppUtil.showToast(ActivityNCardList.this.activity, "작업이 취소 되었습니다.", 0, 0);
                                    return;
                                }
                                if (button == 1) {
                                    // Updating means deleting the existing raw contact and adding
                                    // the new data as a fresh contact.
                                    ContactsLookup.deleteRawContacts(ActivityNCardList.this.activity, existingId);
                                    syncContact(contactJson, null, null);
                                    AppUtil.showToast(ActivityNCardList.this.activity, "연락처 정보가 변경되었습니다.", 0, 0);
                                }
                                if (button == 2) {
                                    AppUtil.showToast(ActivityNCardList.this.activity, "연락처 정보를 표시합니다.", 0, 0);
                                    Intent viewContact = new Intent(Intent.ACTION_VIEW);
                                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, existingId);
                                    viewContact.setData(uri);
                                    startActivity(viewContact);
                                }
                            };
                        } else {
                            // With no duplicate found, the contact is added directly unless the
                            // activity is already finishing.
                            if (activity != null && !activity.isFinishing()) {
                                syncContact(contactJson, null, null);
                                AppUtil.showToast(this.activity, "연락처에 저장되었습니다.", 0, 0);
                            }
                        }
                    }
                }
            }
        }


        // Server upload runs on every call, whether or not the contact step succeeded, and reloads
        // the list when the server answers OK.
        this.loadingView.setVisibility(View.VISIBLE);
        TextBuffer textBuffer = new TextBuffer();
        synchronized (textBuffer) {
            textBuffer.text = result;
        }
        // MGR_SHARE from the result is sent as the share field that later drives each row's check
        // icon.
        String mgrShare = textBuffer.getValue("<MGR_SHARE>");
        ContentValues params = new ContentValues();
        params.put("share",     mgrShare);
        params.put("mid",       textBuffer.getValue("<MID>"));
        params.put("member",    textBuffer.getValue("<MEMBER>"));
        params.put("name",      textBuffer.getValue("<NAME>"));
        params.put("company",   textBuffer.getValue("<COMPANY>"));
        params.put("part",      textBuffer.getValue("<PART>"));
        params.put("duty",      textBuffer.getValue("<DUTY>"));
        params.put("mob",       textBuffer.getValue("<MOB1>"));
        params.put("tel",       textBuffer.getValue("<TEL1>"));
        params.put("fax",       textBuffer.getValue("<FAX1>"));
        params.put("mail",      textBuffer.getValue("<EMAIL1>"));
        params.put("url",       textBuffer.getValue("<HOMEPAGE1>"));
        params.put("zipcode",   textBuffer.getValue("<ZIPCODE1>"));
        params.put("addr",      textBuffer.getValue("<ADDR1>"));
        params.put("addr_ext",  textBuffer.getValue("<ADDR1_EXT>"));

        ContentValues files = new ContentValues();

        // An image is only attached when the given path points to an existing file; manual entry
        // passes null and uploads text only.
        if (AppUtil.fileExists(imagePath)) {
            // Plain files in the share folder are deleted first so real.jpg and thum.jpg are
            // always rewritten; directories are left alone.
            File[] shareFiles = new File(AppStorage.getInstance2(this.activity).getSharePath("")).listFiles();
            try {
                if (shareFiles != null) for (File file : shareFiles) {
                    if (!file.isDirectory()) file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The captured image is copied to real.jpg, and a bitmap loaded from the copy is
            // written to thum.jpg and then recycled.
            String imageRealPath = AppStorage.getInstance2(this.activity).getSharePath("real.jpg");
            String imageThumPath = AppStorage.getInstance2(this.activity).getSharePath("thum.jpg");
            AppUtil.copyFile(imagePath, imageRealPath);
            Bitmap image = AppUtil.loadBitmap(imageRealPath, 4);
            if (image != null) {
                AppUtil.saveBitmap(image, imageThumPath, 50);
                image.recycle();
            }
            // Images are only attached when both files exist, so a failed copy or thumbnail sends
            // the card without images.
            if ((AppUtil.fileExists(imageRealPath)) && (AppUtil.fileExists(imageThumPath))) {
                files.put("image_real", imageRealPath);
                files.put("image_thum", imageThumPath);
            }
        }


        ApiClient apiClient = new ApiClient();
        apiClient.apiCallback = new ApiClient.ApiCallback() {
            @Override
            public void onError(String errMsg) {
                ActivityNCardList.this.loadingView.setVisibility(View.GONE);
                AppUtil.showToast(ActivityNCardList.this.activity, errMsg, -1, 100);
            }

            @Override
            public void onSuccess(JSONObject result) {
                ActivityNCardList.this.loadingView.setVisibility(View.GONE);
                ActivityNCardList.this.trace();
                String message = "서버에 연결할 수 없습니다.";
                try {
                    String code = AppUtil.safeString(result.getString("RESULT"));
                    // On OK a toast confirms the add and the list reloads from page one so the new
                    // card appears; any other result shows the server's MESG or the default
                    // message.
                    if (code.equals("OK")) {
                        AppUtil.showToast(ActivityNCardList.this.activity, "추가 되었습니다.", -1, 100);
                        ActivityNCardList.this.loadList(-1);
                        return;
                    }
                    message = AppUtil.safeString(result.getString("MESG"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppUtil.showToast(ActivityNCardList.this.activity, message, -1, 100);
            }
        };
        trace();
        trace();
        // Starts the insert request in the background with the text fields and any image files.
        apiClient.new RequestTask("https://server.example//ncard/req_ncard_insert.php", params, files).start();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1500) {
            if (PermissionUtil.allGranted(grantResults)) {
                startCardScan(pendingRecordId, true);
            } else {
                AppUtil.showToast(this.activity, DisplaySizes.getResourceString(activity, R.string.perm_cancle_work), 0, 0);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
