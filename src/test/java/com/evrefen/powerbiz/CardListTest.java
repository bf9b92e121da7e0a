/*
 * Robolectric tests that drive the card list screen through its real views. Each test seeds
 * `Cards.cards` through `add`, then opens the list as a session member with `Views.openList`. It
 * acts through `tap`, `choose`, `search` and `pull`, and reads back what `rows` renders. `setUp`
 * starts `Server` and empties the shared card store, so every test begins with no cards. Each
 * helper runs `host` for a fixed time after its action so posted work lands before the asserts,
 * while `Views.await` keeps running the host until a value matches.
 */
package com.evrefen.powerbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.PopupWindow;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.client.PopupMenu;
import stubs.Cards;
import stubs.Host;
import stubs.Server;

/** The card list, opened as the member the session holds, against the server stand-in's cards. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // a tall screen: every row of a page is laid out

public class CardListTest
{
    /**
     * Rebuilt for every test in `setUp`; it runs the main looper and keeps the stack of opened
     * screens.
     */
    Host host;

    @Before
    public void setUp() throws Exception
    {
        Server.start();
        // `Cards.cards` is static and outlives a test, so without this clear the cards of earlier
        // tests would show up and break every count and order below.
        Cards.cards.clear();
        host = new Host().grantManifestPermissions();
    }

    @Test
    public void listShowsTheFirstPageWithThumbnailsRefreshesAndPagesOn() throws Exception
    {
        // Nine cards plus the two below make 11 for member 101; the first page holds 10, which is
        // why the title reads (10/11) and the more button shows.
        for (int i = 1; i <= 9; i++) add("101", "명함" + i, "회사" + i, "", "", "010-0000-000" + i, "", "N", null);
        add("101", "이영희", "한빛", "", "", "", "02-123-4567", "N", null);
        // Added last, so it heads the newest-first list; it is the only card with an image (a
        // green JPEG) and with share set to Y.
        add("101", "김철수", "에브레펜", "과장", "영업관리부", "010-1111-2222", "", "Y", Views.jpeg(Color.GREEN));
        // the server streams its images: chunked, with no Content-Length
        Cards.streamed = true;
        ActivityNCardList list = open("tester", "101", "홍길동");

        // A row shows duty and part joined by a comma, and the landline stands in the phone column
        // when the mobile is empty, as in the second row.
        assertEquals(Arrays.asList("김철수|에브레펜|과장, 영업관리부|010-1111-2222|Y", "이영희|한빛||02-123-4567|N"), rows(list).subList(0, 2));
        assertEquals(10, rows(list).size());
        // The subtitle reads shown/total: 10 rows shown out of 11 cards.
        assertEquals("(10/11)", list.titleBar.subText.getText().toString());
        assertEquals(View.VISIBLE, list.footerView.moreButton.getVisibility());
        ActivityNCardList.CardAdapter.ItemView first = (ActivityNCardList.CardAdapter.ItemView) list.listView.getChildAt(0);
        // The thumbnail arrives asynchronously, so this runs the host until the image view holds a
        // decoded bitmap, giving up after 5000 ms.
        host.runUntil(() -> first.cardImage.getDrawable() instanceof BitmapDrawable, 5000);
        // `Cards.streamed` is static, so it is reset at once to keep later image loads on the
        // plain path.
        Cards.streamed = false;
        Bitmap thumb = ((BitmapDrawable) first.cardImage.getDrawable()).getBitmap();
        // A high green channel and a low red channel prove that the decoded pixels come from the
        // seeded green JPEG. The wide margins allow for JPEG loss.
        assertTrue(Color.green(thumb.getPixel(1, 1)) > 200 && Color.red(thumb.getPixel(1, 1)) < 60);

        // Added after the list opened, so it shows only once the pull-to-refresh reloads page one,
        // where it lands on top as the newest card.
        add("101", "박민수", "", "", "", "010-3333-4444", "", "N", null);
        pull(list);
        Views.await(host, "박민수|||010-3333-4444|N", () -> rows(list).get(0));
        // The total rises to 12 while the page still shows 10.
        assertEquals("(10/12)", list.titleBar.subText.getText().toString());

        // The more button appends the next page: the two oldest cards, so the oldest one ends up
        // last at index 11.
        tap(list.footerView.moreButton);
        Views.await(host, 12, () -> rows(list).size());
        assertEquals("명함1|회사1||010-0000-0001|N", rows(list).get(11));
        assertEquals("(12/12)", list.titleBar.subText.getText().toString());
        // With all 12 shown there is nothing left to load, so the button hides.
        assertEquals(View.GONE, list.footerView.moreButton.getVisibility());
    }

    @Test
    public void sortAndRangePopupsReloadTheListInThatOrderAndRange() throws Exception
    {
        add("101", "나가영", "다상사", "", "", "", "", "N", null);
        add("101", "가민수", "나상사", "", "", "", "", "N", null);
        add("101", "다은비", "가상사", "", "", "", "", "Y", null);
        add("102", "라희", "마상사", "", "", "", "", "Y", null);
        add("102", "마동석", "바상사", "", "", "", "", "N", null);
        ActivityNCardList list = open("tester", "101", "홍길동");
        // newest first; own cards and the shared ones, not another member's own
        assertEquals(Arrays.asList("라희", "다은비", "가민수", "나가영"), names(list));

        // Item 0 of the info bar is the sort; ordering by name puts the four names in Hangul
        // order.
        choose(list, 0, "이름순");
        Views.await(host, Arrays.asList("가민수", "나가영", "다은비", "라희"), () -> names(list));
        // The bar item's label takes the chosen option's text.
        assertEquals("이름순", list.infoBar.mItems[0].labelView.getText().toString());
        // Ordering by company sorts on 가상사, 나상사, 다상사, 마상사, which gives this name order.
        choose(list, 0, "상호순");
        Views.await(host, Arrays.asList("다은비", "가민수", "나가영", "라희"), () -> names(list));

        // Item 1 is the range; here only member 101's own cards remain, and the company order
        // chosen before is kept.
        choose(list, 1, "내명함");
        Views.await(host, Arrays.asList("다은비", "가민수", "나가영"), () -> names(list));
        assertEquals("내명함", list.infoBar.mItems[1].labelView.getText().toString());
        // The shared range keeps cards with share Y from any member, still in company order.
        choose(list, 1, "공유명함");
        Views.await(host, Arrays.asList("다은비", "라희"), () -> names(list));
        // Switching the order again reloads within the shared range that is still chosen.
        choose(list, 0, "최근조회");
        Views.await(host, Arrays.asList("라희", "다은비"), () -> names(list));
    }

    @Test
    public void searchBarOpensWithTheKeyboardItsKeywordReloadsAndClosingClearsIt() throws Exception
    {
        add("101", "김철수", "한빛상사", "", "", "", "", "N", null);
        add("101", "한빛나", "새솔", "", "", "", "", "N", null);
        add("101", "박민수", "새솔", "", "", "", "", "N", null);
        ActivityNCardList list = open("tester", "101", "홍길동");
        // Taken from the activity so that `shadowOf` can tell whether the soft keyboard is
        // showing.
        InputMethodManager keyboard = (InputMethodManager) list.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Title button 2 swaps the title bar for the search bar, focuses its field and raises the
        // keyboard.
        tap(list.titleBar.buttons[2]);
        assertEquals(View.VISIBLE, list.searchBar.getVisibility());
        assertEquals(View.GONE, list.titleBar.getVisibility());
        assertTrue(list.searchBar.searchEdit.hasFocus() && shadowOf(keyboard).isSoftInputVisible());
        search(list, "한빛");
        // The keyword matches a name or a company: one card matches by name, one by its company
        // 한빛상사, and the third card drops out.
        Views.await(host, Arrays.asList("한빛나", "김철수"), () -> names(list));
        host.run(500);
        Thread.sleep(1000); // the user reads the list: once the keyword is handed on, the bar posts no more work
        // Walks the main looper's pending messages through the queue's `mMessages` head and each
        // message's `next` link, checking that none is left for the search bar's handler.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
            assertFalse(m.getTarget() == list.searchBar.handler);
        // Closing clears the keyword, reloads all three cards and brings the title bar back.
        tap(list.searchBar.closeButton);
        Views.await(host, Arrays.asList("박민수", "한빛나", "김철수"), () -> names(list));
        assertEquals(View.GONE, list.searchBar.getVisibility());
        assertEquals(View.VISIBLE, list.titleBar.getVisibility());

        tap(list.titleBar.buttons[2]);
        search(list, "새솔");
        Views.await(host, Arrays.asList("박민수", "한빛나"), () -> names(list));
        // Back while the search bar is open only closes the bar and reloads; the list stays on
        // top, as the last assert checks.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Views.await(host, Arrays.asList("박민수", "한빛나", "김철수"), () -> names(list));
        assertEquals(View.GONE, list.searchBar.getVisibility());
        assertEquals(list, host.top());
    }

    @Test
    public void aCardAddedByHandIsUploadedAndShown() throws Exception
    {
        ActivityNCardList list = open("tester", "101", "홍길동");
        // Title button 1 opens the new-card form.
        tap(list.titleBar.buttons[1]);
        ActivityPersonNew form = host.runUntilTop(ActivityPersonNew.class, 3000);
        // Checks the request code kept on the host's stack entry for the form.
        assertEquals(1116, host.stack.get(host.stack.size() - 1).requestCode);
        type(form, "<NAME>", "최민호");
        type(form, "<COMPANY>", "새솔");
        // Typed as bare digits; the row below shows the number with dashes.
        type(form, "<MOB1>", "01012345678");
        // Toolbar button 2 saves; the form closes and the list reloads with the new card.
        tap(form.toolBar.buttons[2]);

        host.runUntilTop(ActivityNCardList.class, 3000);
        Views.await(host, Arrays.asList("최민호|새솔||010-1234-5678|N"), () -> rows(list));
        assertTrue(ShadowToast.showedToast("추가 되었습니다."));
        // The one stored card carries 101 as both `mid` and `uid`, plus the member name the list
        // was opened with.
        assertEquals("101|101|홍길동", Cards.cards.get(0).getString("mid") + "|" + Cards.cards.get(0).getString("uid")
                + "|" + Cards.cards.get(0).getString("member"));
    }

    @Test
    public void theNewCardFormNeedsANameAndAsksBeforeLeavingChanges() throws Exception
    {
        ActivityNCardList list = open("tester", "101", "홍길동");
        tap(list.titleBar.buttons[1]);
        ActivityPersonNew form = host.runUntilTop(ActivityPersonNew.class, 3000);
        // Save starts disabled because the name is empty, so the tap below leaves the form on top.
        assertFalse(form.toolBar.buttonEnabled[2]);
        tap(form.toolBar.buttons[2]);
        assertEquals(form, host.top());
        // leaving an untouched form adds nothing, and says nothing
        back(form);
        host.runUntilTop(ActivityNCardList.class, 3000);
        host.run(300);
        // A zero toast count proves that backing out of the untouched form showed nothing.
        assertEquals(0, ShadowToast.shownToastCount());

        tap(list.titleBar.buttons[1]);
        form = host.runUntilTop(ActivityPersonNew.class, 3000);
        type(form, "<COMPANY>", "새솔");
        // A changed form asks before leaving; answering yes tries to save and is refused for the
        // missing name, so the form stays.
        back(form);
        answer("연락처 정보가 추가되었습니다.", "예");
        assertEquals("이름은 필수 항목 입니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(form, host.top());
        type(form, "<NAME>", "최민호");
        // A name enables save.
        assertTrue(form.toolBar.buttonEnabled[2]);
        back(form);
        // Answering no discards the form, and the empty card store afterwards proves nothing was
        // uploaded.
        answer("연락처 정보가 추가되었습니다.", "아니오");
        host.runUntilTop(ActivityNCardList.class, 3000);
        host.run(300);
        assertTrue(Cards.cards.isEmpty());
    }

    @Test
    public void aRefusalOrNoAnswerShowsItsMessageAndLeavesTheListUsable() throws Exception
    {
        // A member the server does not know: it answers with a refusal, the list shows it as a
        // toast and hides its loading view rather than staying busy.
        ActivityNCardList list = open("ghost", "999", "유령");
        assertEquals("등록된 회원이 아닙니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.loadingView.getVisibility());

        ShadowToast.reset();
        // Saving a card as that member also gets the refusal once the list is back on top.
        tap(list.titleBar.buttons[1]);
        ActivityPersonNew form = host.runUntilTop(ActivityPersonNew.class, 3000);
        type(form, "<NAME>", "최민호");
        tap(form.toolBar.buttons[2]);
        host.runUntilTop(ActivityNCardList.class, 3000);
        Views.await(host, "등록된 회원이 아닙니다.", ShadowToast::getTextOfLatestToast);
        assertEquals(View.GONE, list.loadingView.getVisibility());

        // the server does not answer: the way to it leads to a closed port
        int closed;
        // Port 0 asks the system for a free port; try-with-resources closes the socket, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closed = socket.getLocalPort();
        }
        // Routes HTTPS through a proxy at that closed port, so the request cannot connect and the
        // list shows its no-answer message.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closed));
        try
        {
            pull(list);
            Views.await(host, "서버에서 응답이 없습니다.", ShadowToast::getTextOfLatestToast);
        }
        finally
        {
            // Cleared in `finally` so that the later pull, and other tests, connect directly even
            // if the wait above fails.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertEquals(View.GONE, list.loadingView.getVisibility());
        // Once the proxy is gone the next pull reaches the server again and gets the refusal
        // again.
        pull(list);
        Views.await(host, "등록된 회원이 아닙니다.", ShadowToast::getTextOfLatestToast);
    }

    // ---- helpers ----

    void tap(View view)
    {
        // Refuses to click a hidden view, so a test cannot pass through a control the user could
        // not reach.
        assertTrue(view.isShown());
        view.performClick();
        // Gives the click's posted work 300 ms of looper time before the caller asserts.
        host.run(300);
    }

    void back(android.app.Activity screen)
    {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(300);
    }

    /** Taps the info bar's item, then the popup's choice. */
    void choose(ActivityNCardList list, int item, String choice)
    {
        tap(list.infoBar.mItems[item].containerView);
        // The popup is not a view of the activity, so it is read back from the application shadow
        // as the latest popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        GridView grid = ((PopupMenu.PopupGridView) popup.getContentView()).gridView;
        View label = Views.withText(grid, choice);
        int position = grid.getPositionForView(label);
        // Uses the position as a child index, which holds only while every row of the grid is laid
        // out from the top.
        grid.performItemClick(grid.getChildAt(position), position, position);
        host.run(500);
    }

    /** Types the keyword into the search bar and presses the keyboard's search key. */
    void search(ActivityNCardList list, String keyword)
    {
        list.searchBar.searchEdit.setText(keyword);
        // Sends the keyboard's search action to the field, just as pressing the search key would.
        list.searchBar.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.run(100);
    }

    /** Taps the field's row on the form and types the text into it. */
    void type(ActivityPersonNew form, String field, String text)
    {
        for (ViewGroupField.FieldItem item : form.groupField.items)
        {
            // Only the item whose key matches is filled; a key that matches nothing types nothing
            // and fails no assert.
            if (!item.key.equals(field)) continue;
            // The value edit appears only after the row is tapped, which the next assert checks.
            tap(item.row.rootView);
            assertTrue(item.row.valueEdit.isShown());
            item.row.valueEdit.setText(text);
        }
    }

    /** Answers the dialog that shows this message with the button of this label. */
    void answer(String message, String button)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // the message view (ExTextView) shows its spaces as no-break spaces
        assertTrue(Views.withText(dialog.getWindow().getDecorView(), message.replace(' ', '\u00A0')) != null);
        // Finds the button by its label anywhere in the dialog's window and clicks it.
        Views.withText(dialog.getWindow().getDecorView(), button).performClick();
        host.run(300);
    }

    static List<String> names(ActivityNCardList list)
    {
        List<String> names = new ArrayList<>();
        // Keeps the text before the first `|`, which is the name.
        for (String row : rows(list)) names.add(row.substring(0, row.indexOf('|')));
        return names;
    }

    ActivityNCardList open(String uid, String pid, String name)
    {
        return Views.openList(host, uid, pid, name);
    }

    /** Adds a card through the server's insert, posted as the list posts it. */
    static void add(String mid, String name, String company, String duty, String part, String mob, String tel, String share, File image) throws Exception
    {
        // Passes the fields as alternating name/value pairs.
        Views.addCard(mid, share, image, "name", name, "company", company, "duty", duty, "part", part, "mob", mob, "tel", tel);
    }

    /** The rows the list shows: name|company|duty, part|phone|share mark. */
    static List<String> rows(ActivityNCardList list)
    {
        List<String> rows = new ArrayList<>();
        // Reads only the children laid out on screen, which is why the class asks for a tall
        // screen.
        for (int i = 0; i < list.listView.getChildCount(); i++)
        {
            // Skips children that are not card rows, such as the footer with the more button.
            if (!(list.listView.getChildAt(i) instanceof ActivityNCardList.CardAdapter.ItemView)) continue;
            ActivityNCardList.CardAdapter.ItemView row = (ActivityNCardList.CardAdapter.ItemView) list.listView.getChildAt(i);
            // Going by the asserts, `noteText` holds the company, `companyText` holds duty and
            // part, and `detailText` holds the phone.
            rows.add(row.nameText.getText() + "|" + row.noteText.getText() + "|" + row.companyText.getText() + "|"
                    + row.detailText.getText() + "|" + (row.checkIcon.getVisibility() == View.VISIBLE ? "Y" : "N"));
        }
        return rows;
    }

    void pull(ActivityNCardList list)
    {
        Views.pull(host, list.swipeRefresh);
    }
}
