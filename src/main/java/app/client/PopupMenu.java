/*
 * Shows a grid of menu items in a popup window placed just below an anchor view. A caller fills
 * items with addItem, may call markChecked and set the public fields, and then calls show. show
 * picks the column count, item height and width from the number of items and the longest label,
 * builds a PopupGridView whose GridAdapter draws the shared items list, and opens a ContextPopup.
 * A tap or long press highlights the cell, dismisses the window after a short delay and reports
 * the item to listener, and DismissForwarder reports the dismissal. How a cell is drawn depends on
 * itemSelectMode, multiSelectMode and checkable, which are read each time a cell is drawn.
 */
package app.client;

import app.util.AppUtil;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrefen.powerbiz.R;
import com.evrefen.powerbiz.ViewBarSearch;
import com.evrefen.powerbiz.ViewBarTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 메뉴 목록을 팝업창으로 표시한다.
 */
public class PopupMenu {
    /**
     * Gets item selections from the grid's click handlers and the dismissal from DismissForwarder.
     * While it is null, both are dropped.
     */
    public MenuListener listener = null;
    /**
     * Used as the item root background only in the default mode with a single column.
     */
    public int highlightColor = -1;
    /**
     * Painted on the color strip only when fillColor is 0.
     */
    public int backgroundRes = -1;

    /**
     * id, colors, label and enabled come from the chosen MenuItem. longClick is false for a tap
     * and true for a long press.
     */
    public interface MenuListener {
        void onItemSelected(int id, int labelColor, int countColor, String label, boolean enabled, boolean longClick);
        void onDismissed();
    }

    // 메뉴아이템 보관
    public class MenuItem {
        /**
         * Stays -1 unless the caller sets it, because addItem sets no colors. It is passed back to
         * the listener unchanged.
         */
        public int labelColor;
        public int countColor;
        public int id;
        public boolean enabled;

        /**
         * A value of -1 marks id, colors, icon and count as unset. A count of -1 keeps the count
         * hidden in the item-select and default layouts.
         */
        public MenuItem() {
            this.checked = false;
            this.label = "";
            this.subLabel = null;
            this.labelColor = -1;
            this.countColor = -1;
            this.id = -1;
            this.iconResId = -1;
            this.enabled = true;
            this.count = -1;
        }

        /**
         * Set only by markChecked, and drawn only when checkable is on, in the default mode with
         * fewer than 3 columns.
         */
        public boolean checked;
        public String label;
        /**
         * Shown only in the default single-column layout, and only when count is not positive.
         */
        public String subLabel;
        /**
         * Drawn only when it is above 0 and the popup is not checkable.
         */
        public int iconResId;
        public int count;

    }

    /**
     * The popup's content view. Its constructor reads columnCount, title, hideColorView and the
     * mode flags from the outer PopupMenu, so show sets them before it creates this view.
     */
    public class PopupGridView extends LinearLayout {

        /**
         * Styles 2 and 3 put an AppUtil.dpToPx(context, 25) margin around the grid and hide the color strip
         * and top bar. Other styles change nothing.
         */
        public void setStyle(int style) {
            // The margin is in pixels, converted from 25 dp.
            int dpMargin = AppUtil.dpToPx(PopupMenu.this.context, 25);

            switch (style) {
                case 2:
                case 3:
                    ((ViewGroup.MarginLayoutParams) this.gridView.getLayoutParams()).setMargins(dpMargin, dpMargin, dpMargin, dpMargin);

                    // These styles also turn the border behind the grid white.
                    this.gridBorder.setBackgroundColor(Color.WHITE);
                    this.colorView.setVisibility(View.GONE);
                    this.topBar.setVisibility(View.GONE);
                    break;
                default:
            }

        }

        public PopupMenu menu = PopupMenu.this;
        public View colorView;
        public LinearLayout gridBorder;
        public GridView gridView;
        public GridAdapter gridAdapter;
        public ViewBarTool topBar;
        public View dividerView;
        public RelativeLayout titleView;
        public ViewBarSearch searchBar;

        public PopupGridView(Context context) {
            super(context);
            ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.view_pmenu_grid, this, true);
            this.colorView = findViewById(R.id.colorView);
            this.gridBorder = (LinearLayout) findViewById(R.id.gridBorder);
            this.gridView = (GridView) findViewById(R.id.gridView);

            // hideColorView takes effect only when the view is built, so changing it later does
            // not affect a grid that already exists.
            if (PopupMenu.this.hideColorView) {
                this.colorView.setVisibility(View.GONE);
            }

            this.gridView.setNumColumns(PopupMenu.this.columnCount);
            this.gridAdapter = new GridAdapter();
            this.gridView.setAdapter(this.gridAdapter);
            this.gridView.setVerticalScrollBarEnabled(false);
            // The listener fields are already set here, because Java runs instance field
            // initializers before the constructor body.
            this.gridView.setOnItemClickListener(this.itemClickListener);
            this.gridView.setOnItemLongClickListener(this.itemLongClickListener);
            this.topBar = (ViewBarTool) findViewById(R.id.topBar);
            this.dividerView = findViewById(R.id.dividerView);
            this.titleView = (RelativeLayout) findViewById(R.id.titleView);

            // A title turns on the white toolbar and hides the divider. Without a title, the whole
            // title area is hidden.
            if (PopupMenu.this.title != null) {
                this.dividerView.setVisibility(View.GONE);
                this.topBar.setVisibility(View.VISIBLE);
                this.topBar.setBarColor(Color.WHITE);
                this.topBar.titleText.setTextColor(Color.BLACK);
                this.topBar.subText.setTextColor(Color.BLACK);
                this.topBar.setVisibility(View.VISIBLE);
                // Button indices 0, 1 and 2 are the ids that toolbarListener switches on.
                this.topBar.setButtonIcon(0, R.drawable.icb_action_cancel);
                this.topBar.setButtonIcon(1, R.drawable.icb_action_search);
                this.topBar.setButtonIcon(2, R.drawable.icb_action_add);
                // searchBar is looked up only in titled popups, and the search and toolbar
                // listeners use it.
                this.searchBar = (ViewBarSearch) findViewById(R.id.searchBar);
                this.searchBar.setVisibility(View.GONE);
                this.searchBar.topLayout.setBackgroundColor(Color.WHITE);
                this.searchBar.setOnNotify(this.searchListener);
                this.searchBar.setSpeechVisible(true);
                this.searchBar.setOptionEnabled(false);

                // The search and add buttons stay visible only when itemSelectMode and allowSearch
                // are both on.
                if (!PopupMenu.this.itemSelectMode || !PopupMenu.this.allowSearch) {
                    this.topBar.setButtonVisible(2, false);
                    this.topBar.setButtonVisible(1, false);
                }

                this.topBar.setOnNotify(this.toolbarListener);
                this.topBar.titleText.setText(PopupMenu.this.title);
            } else {
                this.titleView.setVisibility(View.GONE);
            }
        }

        public ViewBarSearch.OnSearchListener searchListener = new ViewBarSearch.OnSearchListener() {
            @Override
            public void onKeywordChanged(String text) {
            }

            @Override
            public void onCloseClicked() {
                // Closing search clears searchActive and swaps the search bar back for the
                // toolbar.
                PopupGridView.this.getPopupMenu().searchActive = false;
                PopupGridView.this.searchBar.setVisibility(View.GONE);
                PopupGridView.this.topBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSearchSubmitted(String text) {
            }

            @Override
            public void onOptionClicked(View view) {
            }

            @Override
            public void onSpeechClicked() {
            }
        };
        public ViewBarTool.OnToolButtonListener toolbarListener = new ViewBarTool.OnToolButtonListener() {
            @Override
            public void onButtonClick(View view, int id) {
                // Button 0 closes the popup. Button 1 clears the toolbar and opens the search bar
                // with the hint text and focus.
                switch (id) {
                    case 0:
                        PopupMenu.this.popupWindow.dismiss();
                        break;
                    case 1:
                        PopupGridView.this.getPopupMenu().searchActive = true;
                        PopupGridView.this.searchBar.setVisibility(View.VISIBLE);
                        PopupGridView.this.searchBar.searchEdit.setHint("그룹 검색");
                        PopupGridView.this.searchBar.hintView.setText("그룹 검색");
                        PopupGridView.this.searchBar.setSearchFocus(true);
                        PopupGridView.this.topBar.setVisibility(View.GONE);
                        break;
                    case 2:
                        if (PopupMenu.this.itemSelectMode) {
                            break;
                        }
                }
            }

            @Override
            public void onButtonLongClick(View view, int id) {
            }
        };
        public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The item is looked up now, so the delayed callback reports the item that was
                // tapped.
                final MenuItem menuItem = PopupGridView.this.getPopupMenu().items.get(pos);

                GridAdapter adapter = PopupGridView.this.gridAdapter;
                // Highlights the tapped cell. The first delayed task clears the highlight after
                // 200 ms.
                adapter.selectedPosition = pos;
                adapter.notifyDataSetChanged();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PopupGridView.this.gridAdapter.selectedPosition = -1;
                        PopupGridView.this.gridAdapter.notifyDataSetChanged();
                    }
                }, 200);

                final Handler closeHandler = new Handler();
                // At 250 ms, after the highlight has cleared, this closes the window and then
                // reports the tap with longClick false.
                closeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PopupMenu.this.popupWindow.dismiss();
                        if (PopupMenu.this.listener != null) {
                            MenuListener menuListener = PopupMenu.this.listener;
                            int id = menuItem.id;
                            int labelColor = menuItem.labelColor;
                            int countColor = menuItem.countColor;
                            String label = menuItem.label;
                            boolean enabled = menuItem.enabled;
                            menuListener.onItemSelected(id, labelColor, countColor, label, enabled, false);
                        }
                    }
                }, 250);
            }
        };
        public AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                final MenuItem item = PopupGridView.this.getPopupMenu().items.get(position);
                PopupMenu menu = PopupGridView.this.getPopupMenu();
                // In either select mode the long press is not consumed and nothing is reported.
                if (menu.itemSelectMode || menu.multiSelectMode) {
                    return false;
                }
                GridAdapter adapter = PopupGridView.this.gridAdapter;
                adapter.selectedPosition = position;
                adapter.notifyDataSetChanged();

                Handler handler = new Handler();
                // After 10 ms this closes the window and reports the item with longClick true. The
                // highlight is not cleared, because the window is already gone.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PopupMenu.this.popupWindow.dismiss();
                        if (PopupMenu.this.listener != null) {
                            MenuListener menuListener = PopupMenu.this.listener;
                            int id = item.id;
                            int labelColor = item.labelColor;
                            int countColor = item.countColor;
                            String label = item.label;
                            boolean enabled = item.enabled;
                            menuListener.onItemSelected(id, labelColor, countColor, label, !enabled, true);
                        }
                    }
                }, 10);
                return true;
            }
        };

        private PopupMenu getPopupMenu() {
            return PopupMenu.this;
        }

        /**
         * Reads PopupMenu.items directly, so any change to items shows up only after
         * notifyDataSetChanged.
         */
        public class GridAdapter extends BaseAdapter {

            public PopupGridView grid = PopupGridView.this;
            /**
             * -1 means no cell is highlighted.
             */
            public int selectedPosition = -1;

            @Override
            public int getCount() {
                return PopupMenu.this.items.size();
            }

            @Override
            public Object getItem(int position) {
                return PopupMenu.this.items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return (long) position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                MenuItem item = PopupMenu.this.items.get(position);
                // Recycled cells are reused as they are, so their layout stays the one picked when
                // they were first created. Each branch below resets the visibility it depends on.
                GridItemView itemView = convertView != null ?
                        (PopupGridView.GridAdapter.GridItemView) convertView :
                        new GridItemView(PopupMenu.this.context);
                boolean selected = this.selectedPosition == position;
                itemView.position = position;
                // textSize is set in show before the grid is built.
                itemView.labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        (float) getGrid().getPopupMenu().textSize);

                if (getGrid().getPopupMenu().itemSelectMode) {
                    itemView.countView.setVisibility(View.GONE);
                    itemView.iconView.setVisibility(View.VISIBLE);

                    // These two fixed labels never show the icon.
                    if (item.label.equals("전체보기") || item.label.equals("미분류")) {
                        itemView.iconView.setVisibility(View.GONE);
                    }

                    itemView.labelView.setText(item.label);

                    // With one column the count follows the label after a space, so label "A" with
                    // count 3 becomes "A (3)". With more columns the count goes on a new line. A
                    // count of 0 is shown, because the test is >= 0.
                    if (getGrid().getPopupMenu().columnCount == 1) {
                        itemView.labelView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                        // Start padding is padding and end padding is three times that. With the
                        // default 10 dp, that gives 10 dp and 30 dp in pixels.
                        itemView.labelView.setPadding(PopupGridView.this.getPopupMenu().padding, 0,
                                getGrid().getPopupMenu().padding * 3, 0);

                        if (item.count >= 0) {
                            itemView.labelView.setText(item.label + " (" + item.count + ")");
                        }
                    } else {
                        itemView.labelView.setGravity(Gravity.CENTER);
                        if (item.count >= 0) {
                            itemView.labelView.setText(item.label + "\n(" + item.count + ")");
                        }
                    }

                    if (selected) {
                        itemView.itemView.setBackgroundResource(R.drawable.shape_rect_ncard_touch);
                    } else {
                        itemView.itemView.setBackgroundResource(R.drawable.shape_rect_menu_norm);
                    }

                    // Without allowSearch the icon is hidden in this mode whatever the label.
                    if (!getGrid().getPopupMenu().allowSearch) {
                        itemView.iconView.setVisibility(View.GONE);
                    }
                } else if (PopupMenu.this.multiSelectMode) {
                    // This mode always shows item.count in countView, whatever its value.
                    itemView.countView.setVisibility(View.VISIBLE);
                    itemView.iconView.setVisibility(View.GONE);
                    itemView.labelView.setGravity(Gravity.CENTER);
                    itemView.labelView.setText(item.label);
                    itemView.countView.setText("(" + item.count + ")");

                    if (selected) {
                        itemView.itemView.setBackgroundResource(R.drawable.shape_rect_ncard_touch);
                    } else {
                        itemView.itemView.setBackgroundResource(R.drawable.shape_rect_menu_norm);
                    }
                } else {
                    // The icon is hidden first, so a recycled cell loses any earlier icon unless
                    // the code below shows it again.
                    itemView.iconView.setVisibility(View.GONE);
                    // A single column uses the menu's plain colors, with selectedColor for the
                    // highlighted cell. Two or more columns use drawable backgrounds.
                    if (getGrid().getPopupMenu().columnCount < 2) {
                        itemView.itemRoot.setBackgroundColor(
                                getGrid().getPopupMenu().highlightColor);
                        itemView.labelView.setTextColor(
                                getGrid().getPopupMenu().textColor);
                        itemView.itemView.setBackgroundColor(selected ?
                                getGrid().getPopupMenu().selectedColor :
                                getGrid().getPopupMenu().backgroundColor);
                    } else if (selected) {
                        itemView.itemView.setBackgroundResource(R.drawable.shape_rect_ncard_touch);
                    } else {
                        itemView.itemView.setBackgroundResource(R.drawable.shape_rect_ncard_norm);
                    }

                    // Icons appear only with fewer than 3 columns. When checkable is on, the check
                    // state replaces iconResId.
                    if (getGrid().getPopupMenu().columnCount < 3) {
                        if (getGrid().getPopupMenu().checkable) {
                            if (item.checked) {
                                itemView.iconView.setImageResource(
                                        R.drawable.icon_action_item_checked);
                            } else {
                                itemView.iconView.setImageResource(
                                        R.drawable.icon_action_item_unchecked);
                            }

                            itemView.iconView.setVisibility(View.VISIBLE);
                        } else if (item.iconResId > 0) {
                            itemView.iconView.setImageResource(item.iconResId);
                            itemView.iconView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        itemView.iconView.setVisibility(View.GONE);
                    }

                    // The count view is hidden unless the code below shows it. The count itself is
                    // shown only when it is above 0.
                    itemView.countView.setVisibility(View.GONE);
                    if (getGrid().getPopupMenu().columnCount > 1) {
                        itemView.labelView.setText(item.label);
                        itemView.labelView.setGravity(Gravity.CENTER);
                        itemView.countView.setGravity(Gravity.CENTER);
                        if (item.count > 0) {
                            itemView.countView.setVisibility(View.VISIBLE);
                            itemView.countView.setText("(" + item.count + ")");
                        }
                    } else {
                        itemView.labelView.setText(item.label);
                        itemView.labelView.setGravity(Gravity.START);
                        itemView.countView.setGravity(Gravity.START);
                        if (item.count > 0) {
                            // In a single column the count is joined to the label with no space,
                            // so "Copy" with count 2 becomes "Copy(2)". The sub label is used only
                            // when there is no positive count.
                            itemView.labelView.setText(item.label + "(" + item.count + ")");
                        } else if (item.subLabel != null && item.subLabel.length() > 0) {
                            itemView.countView.setText(item.subLabel);
                            // The sub label always gets this fixed color.
                            itemView.countView.setTextColor(-8355712);
                            itemView.countView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                return itemView;
            }

            private PopupGridView getGrid() {
                return PopupGridView.this;
            }

            public class GridItemView extends LinearLayout {
                public GridAdapter adapter = GridAdapter.this;
                public int position;
                public ViewGroup itemRoot;
                public ViewGroup itemView;
                public ImageView iconView;
                public TextView labelView;
                public TextView countView;
                public GridItemView(Context context) {
                    super(context);
                    ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            PopupMenu.this.itemSelectMode || PopupMenu.this.multiSelectMode ?
                                    R.layout.item_grid3_menu : R.layout.item_grid_menu, this, true);
                    this.itemRoot  = (ViewGroup) findViewById(R.id.itemRoot);
                    this.itemView  = (ViewGroup) findViewById(R.id.itemView);
                    this.iconView  = (ImageView) findViewById(R.id.icon);
                    this.labelView = (TextView)  findViewById(R.id.label);
                    this.countView = (TextView)  findViewById(R.id.count);
                    this.labelView.setTextColor(PopupMenu.this.textColor);
                    ViewGroup.LayoutParams lp = this.itemView.getLayoutParams();
                    // itemHeight is already in pixels. The layout params are rewritten only when
                    // the height differs.
                    if (lp.height != PopupMenu.this.itemHeight) {
                        lp.height = PopupMenu.this.itemHeight;
                        this.itemView.setLayoutParams(lp);
                    }
                    // Taps on the icon go to PopupItemClickListener, which is given this cell.
                    this.iconView.setOnClickListener(new PopupItemClickListener(this));
                }
            }
        }
    }

    /**
     * Sets the defaults: one column, no title, every mode off and outside touches allowed.
     */
    public PopupMenu(Context context) {
        this.listener = null;
        this.highlightColor = -1;
        this.backgroundRes = -1;
        this.columnCount = 1;
        this.title = null;
        this.textSize = 15;
        this.hideColorView = false;
        this.itemSelectMode = false;
        this.multiSelectMode = false;
        this.popupWidth = -1;
        this.popupMaxHeight = -1;
        this.allowSearch = false;
        this.searchActive = false;
        this.checkable = false;
        this.context = context;
        this.items = new ArrayList<>();
        this.columnCount = 1;
        this.title = null;
        this.popupWindow = null;
        this.textColor = Color.BLACK;
        this.backgroundColor = Color.WHITE;
        this.selectedColor = -14176;
        this.fillColor = Color.BLUE;
        this.outsideTouchable = true;
        // padding is 10 dp converted to pixels. It is used for single-column label padding in
        // item-select mode.
        this.padding = AppUtil.dpToPx(context, 10);
        // The default height is 80 dp. show may replace it.
        setItemHeight(80);
    }

    /**
     * itemHeight holds AppUtil.dpToPx applied to the argument, not the argument itself.
     */
    public final void setItemHeight(int dp) {
        this.itemHeight = AppUtil.dpToPx(this.context, dp);
    }

    /**
     * This turns checkmarks on even when label is null or empty. Only the first label that
     * matches, ignoring case, is checked, and checks set earlier are not cleared, so call it after
     * the items are added.
     */
    public void markChecked(String label) {
        this.checkable = true;
        if (this.items == null || label == null || label.length() < 1) {
            return;
        }
        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            MenuItem menuItem = this.items.get(i);
            if (menuItem.label.equalsIgnoreCase(label)) {
                menuItem.checked = true;
                return;
            }
        }
    }

    /**
     * count and both colors keep their -1 defaults, so the count is not shown for items added
     * here.
     */
    public void addItem(int id, String label, String subLabel, int iconResId, boolean enabled) {
        MenuItem item = new MenuItem();
        item.label = label;
        item.subLabel = subLabel;
        item.id = id;
        item.iconResId = iconResId;
        item.enabled = enabled;
        this.items.add(item);
    }

    /**
     * useColumns 1 is always kept. Any other value is replaced by a choice based on the item
     * count: 5 items give 1 column, 12 give 2 and 30 give 3.
     */
    public void show(View anchorView, int useColumns, String titleText) {
        this.columnCount = useColumns;
        this.title = titleText;

        if (this.columnCount != 1) {
            int count = this.items.size();

            if (count < 10) {
                this.columnCount = 1;
            } else if (count >= 10 && count <= 24) {
                this.columnCount = 2;
            } else {
                this.columnCount = 3;
            }
        }

        // The longest label decides the extra lines in the item height and, for one column, the
        // width.
        int maxTextLen = 0;
        if (this.items != null) {
            for (int i = 0; i < this.items.size(); i++) {
                String label = this.items.get(i).label;
                if (label != null) {
                    maxTextLen = Math.max(maxTextLen, label.length());
                }
            }
        }

        // Each full 15 characters of the longest label adds a line. E.g. 32 characters gives
        // lineCount 2, so one column uses 2*24+40 = 88 before AppUtil.dpToPx.
        int lineCount = maxTextLen / 15;

        int menuHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        int menuWidth;
        if (this.columnCount == 1) {
            // If the caller has set a max height, the current itemHeight is kept.
            if (this.popupMaxHeight < 0) {
                setItemHeight((lineCount * 24) + 40);
            }

            float ratio;
            if (this.popupWidth > 0) {
                menuWidth = this.popupWidth;
            } else {
                // Width is a fraction of AppUtil.getScreenShortSide(context): 45% for labels under 8 characters, 55%
                // otherwise. A positive popupWidth wins over both.
                if (maxTextLen < 8) {
                    ratio = 0.45f;
                    menuWidth = (int) (((float) AppUtil.getScreenShortSide(this.context)) * ratio);
                } else {
                    ratio = 0.55f;
                    menuWidth = (int) (((float) AppUtil.getScreenShortSide(this.context)) * ratio);
                }
            }
            // The caller's max height applies only with more than 4 items. Otherwise the popup
            // wraps its content.
            if (this.popupMaxHeight > 0 && this.items.size() > 4) {
                menuHeight = this.popupMaxHeight;
            }
        } else if (this.columnCount == 2) {
            // Two columns always get at least one line, so lineCount 0 gives 68 dp and lineCount 1
            // gives 92 dp. The width is 80% of the screen's short side.
            setItemHeight((lineCount + 1) * 24 + 44);

            menuWidth = (int) (((float) AppUtil.getScreenShortSide(this.context)) * 0.8f);
        } else if (this.columnCount == 3) {
            // Three columns with lineCount 0 give 44 dp, and the popup spans the full width.
            setItemHeight((lineCount * 24) + 44);
            menuWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            //auto
            menuWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // This is set before the grid is built, so every cell uses it.
        this.textSize = DisplaySizes.textMidSize;

        PopupGridView popupGridView = new PopupGridView(this.context);
        popupGridView.colorView.setBackgroundColor(this.backgroundColor);

        // The strip gets fillColor, which is blue by default, and falls back to backgroundRes only
        // when fillColor is 0.
        if (this.fillColor != 0) {
            popupGridView.colorView.setBackgroundColor(this.fillColor);
        } else {
            popupGridView.colorView.setBackgroundResource(this.backgroundRes);
        }

        // The context given to the constructor must be an Activity, or this cast throws
        // ClassCastException.
        Activity activity = (Activity) this.context;
        this.popupWindow = new ContextPopup(activity);

        // Being focusable lets the popup take key input, such as typing in its search bar.
        this.popupWindow.setFocusable(true);
        this.popupWindow.setOutsideTouchable(this.outsideTouchable);
        this.popupWindow.setBackgroundDrawable(
                activity.getResources().getDrawable(R.drawable.shape_rect_white_rect));
        this.popupWindow.setWidth(menuWidth);
        this.popupWindow.setHeight(menuHeight);
        this.popupWindow.setContentView(popupGridView);

        popupGridView.getMeasuredHeight();
        int[] location = new int[2];
        // The popup sits just below the anchor: x is the anchor's window x minus AppUtil.dpToPx(context, 5),
        // and y is its bottom edge plus AppUtil.dpToPx(context, 5).
        anchorView.getLocationInWindow(location);
        AppUtil.getScreenSize(this.context);
        this.popupWindow.showAtLocation(
                anchorView,
                Gravity.NO_GRAVITY,
                ((location[0] - AppUtil.dpToPx(this.context, 5))),
                (((location[1] + anchorView.getHeight()) + AppUtil.dpToPx(this.context, 5))));

        // The dismiss listener is set after the popup is shown. DismissForwarder reads listener
        // only when the dismissal happens.
        this.popupWindow.setOnDismissListener(new DismissForwarder(this));
    }

    public Context context;
    public ContextPopup popupWindow;
    /**
     * This list is shared with GridAdapter, which draws it by position.
     */
    public List<MenuItem> items;
    /**
     * Holds the value show settles on, which may differ from the requested column count.
     */
    public int columnCount;

    public String title;
    /**
     * In pixels, and always written through setItemHeight.
     */
    public int itemHeight;
    public int textColor;
    public int backgroundColor;
    public int selectedColor;
    public int fillColor;
    public int padding;
    public boolean outsideTouchable;
    public int textSize;
    public boolean hideColorView;
    public boolean itemSelectMode;
    public boolean multiSelectMode;
    /**
     * A positive value fixes the width, but only in single-column mode.
     */
    public int popupWidth;
    public int popupMaxHeight;
    public boolean allowSearch;
    /**
     * Set only by the search bar's open and close actions.
     */
    public boolean searchActive;
    public boolean checkable;
}
