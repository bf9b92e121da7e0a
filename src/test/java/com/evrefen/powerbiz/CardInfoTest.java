/*
 * Robolectric tests for a card's detail screen, driven the way a user would through the card list,
 * the overflow menu, dialogs and the keyboard, against the stub server's card store in
 * Cards.cards. Each test adds cards on the server, opens the list as member 101 and taps a row,
 * then checks the screen, the server data, the intents collected in host.outside, and the writes
 * Robolectric's content resolver records. The helpers carry the shared steps: openFromList then
 * openRow open a card, choose and answer work the menu and dialogs, and contactOperations with
 * rows reduce contact writes to short strings. Each tap, back and choice runs the host 100 to 300
 * ms so posted work and replies land before the next check.
 */
package com.evrefen.powerbiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.client.AppStorage;
import app.client.CacheDir;
import app.client.CheckListView;
import app.client.MemoItemView;
import app.client.PopupMenu;
import stubs.Cards;
import stubs.Host;
import stubs.Server;

/** A card's detail, opened by a tap on its row in the list of member tester (rec 101), and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CardInfoTest
{
    /**
     * Runs the main looper and background work, records started screens in stack and intents
     * handed to other apps in outside.
     */
    Host host;
    /**
     * The card list the last openFromList opened; openRow taps its rows and later checks read its
     * names and result.
     */
    ActivityNCardList list;

    @Before
    public void setUp() throws Exception
    {
        // Each test starts from an empty server store, so Cards.cards indexes follow only the
        // addCard calls of that test.
        Server.start();
        Cards.cards.clear();
        // Grants the manifest's permissions up front; the contacts tests deny one again where they
        // need a refusal.
        host = new Host().grantManifestPermissions();
    }

    @Test
    public void aTappedRowShowsItsCardWithOnlyTheRowsItHasAndPullingReloadsIt() throws Exception
    {
        // The card is added under member 101, the id the list is opened as, with share flag N, so
        // the detail shows it as the member's own card. The raw mobile 01011112222 is expected
        // back as 010-1111-2222.
        Views.addCard("101", "N", Views.jpeg(Color.GREEN), "name", "김철수", "company", "에브레펜", "duty", "과장", "part", "영업부",
                "mob", "01011112222", "mail", "kim@evrefen.example", "url", "www.evrefen.example");
        ActivityNCardInfo info = openFromList(0);

        // The detail screen is the top of the host's stack, started for a result with this request
        // code.
        assertEquals(1106, host.stack.get(host.stack.size() - 1).requestCode);
        assertEquals("내명함", info.toolBar.subText.getText().toString());
        // The title line joins duty and part with a slash, then the company after a comma.
        assertEquals(Arrays.asList("김철수", "과장/영업부, 에브레펜", "010-1111-2222"),
                Arrays.asList(text(info.nameView), text(info.titleView), text(info.mobView)));
        // Only the optional rows the card has are shown: it has mail and url but no tel, fax or
        // address.
        assertEquals("mail|url", shownRows(info));
        assertEquals(View.VISIBLE, info.memoFrame.getVisibility());
        // The photo loads in the background, so the test waits for a bitmap before it checks that
        // the pixel is green.
        host.runUntil(() -> info.photo.getDrawable() instanceof BitmapDrawable, 5000);
        Bitmap photo = ((BitmapDrawable) info.photo.getDrawable()).getBitmap();
        assertTrue(Color.green(photo.getPixel(5, 5)) > 200 && Color.red(photo.getPixel(5, 5)) < 60);

        // Only the server copy changes; the screen shows the new rows only after the pull reloads
        // the card.
        Cards.cards.get(0).put("tel", "0212345678").put("addr", "서울시 중구").put("memo", "첫 만남");
        Views.pull(host, info.swipeRefresh);
        // The reload formats the office number too: 0212345678 becomes 02-1234-5678.
        Views.await(host, "02-1234-5678", () -> text(info.telView));
        assertEquals("tel|mail|url|addr", shownRows(info));
        assertEquals(Arrays.asList("서울시 중구", "첫 만남"), Arrays.asList(text(info.addrView), text(info.memoView)));
        // Once the reload has ended, the refresh indicator is off again.
        assertFalse(info.swipeRefresh.isRefreshing());
    }

    @Test
    public void aCardSharedByAnotherMemberShowsItsOwnerWithoutMemoSharingOrDelete() throws Exception
    {
        // Owned by member 102 and marked shared, with no photo. Of the optional rows, it has only
        // fax.
        Views.addCard("102", "Y", null, "name", "박민수", "mob", "01033334444", "fax", "0298765432");
        ActivityNCardInfo info = openFromList(0);

        assertEquals("공유명함:김영희", info.toolBar.subText.getText().toString());
        // A card of another member hides the memo and, without an image, the photo frame as well.
        assertEquals(View.GONE, info.memoFrame.getVisibility());
        assertEquals(View.GONE, info.photoFrame.getVisibility());
        assertEquals("fax", shownRows(info));
        // The share button is both marked disabled and not clickable, so a tap does nothing.
        assertFalse(info.toolBar.buttonEnabled[1] || info.toolBar.buttons[1].isClickable());
        // Delete is missing from the menu for another member's card.
        assertEquals(Arrays.asList("정보수정", "연락처 저장", "명함공유"), menu(info));

        // the card gets a photo on the server: the reload shows its frame again
        Views.addCard("102", "N", Views.jpeg(Color.GREEN), "name", "사진");
        // The second card only lets the stub store a photo; its image fields are copied onto the
        // first card, which the screen shows.
        JSONObject withPhoto = Cards.cards.get(1);
        Cards.cards.get(0).put("image_real", withPhoto.getString("image_real")).put("image_real_path", withPhoto.getString("image_real_path"));
        Views.pull(host, info.swipeRefresh);
        host.runUntil(() -> info.photo.getDrawable() instanceof BitmapDrawable, 5000);
        assertEquals(View.VISIBLE, info.photoFrame.getVisibility());
    }

    @Test
    public void theMenuWaitsForTheCardAndTheEditorForItsReload() throws Exception
    {
        Views.addCard("101", "N", null, "name", "김철수", "mob", "010-1111-2222");
        list = Views.openList(host, "tester", "101", "홍길동");
        // the server does not answer: the way to it leads to a closed port
        int closed;
        // Port 0 lets the system pick a free port. Once the socket is closed, nothing listens
        // there and connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closed = socket.getLocalPort();
        }
        // With the HTTPS proxy on the closed port, every request to the server fails, so the card
        // never loads.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closed));
        ActivityNCardInfo info;
        try
        {
            list.listView.performItemClick(list.listView.getChildAt(0), 0, 0);
            info = host.runUntilTop(ActivityNCardInfo.class, 3000);
            Views.await(host, "서버에서 응답이 없습니다.", ShadowToast::getTextOfLatestToast);
            // The overflow button does nothing before a card has loaded, so no popup opens and the
            // detail stays on top.
            tap(info.toolBar.buttons[2]);
            assertEquals(info, host.top());

            // Without the proxy host the next pull reaches the server and loads the card.
            System.clearProperty("https.proxyHost");
            Views.pull(host, info.swipeRefresh);
            Views.await(host, "김철수", () -> text(info.nameView));
            System.setProperty("https.proxyHost", "127.0.0.1");
            // The toast is reset so the wait below sees the new failure and not the earlier one.
            ShadowToast.reset();
            Views.pull(host, info.swipeRefresh);
            Views.await(host, "서버에서 응답이 없습니다.", ShadowToast::getTextOfLatestToast);
        }
        finally
        {
            // Restores the system properties even when an assertion fails, so later tests can
            // reach the server.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // After the reload has failed, choosing edit opens no editor.
        choose(info, "정보수정");
        assertEquals(info, host.top());
    }

    @Test
    public void callMessageMailAndWebHandThePhoneTheIntentsTheyBuild() throws Exception
    {
        Views.addCard("101", "N", null, "name", "김철수", "mob", "01011112222", "tel", "0212345678", "mail", "kim@evrefen.example",
                "url", "www.evrefen.example");
        ActivityNCardInfo info = openFromList(0);
        // Tab items 1 to 3 are call, message and mail; item 0 is not tapped here.
        ViewBarTab5 tabs = (ViewBarTab5) info.findViewById(R.id.classify);

        tap(tabs.items[1].container);
        Intent call = last();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent carries the formatted number, and a toast names the number being
        // connected.
        assertEquals("tel:010-1111-2222", call.getDataString());
        assertEquals("연결중:010-1111-2222", ShadowToast.getTextOfLatestToast());

        tap(tabs.items[2].container);
        Intent sms = last();
        // The message intent is a view of the SMS type, with the number in its address extra.
        assertEquals(Intent.ACTION_VIEW + "|vnd.android-dir/mms-sms|010-1111-2222",
                sms.getAction() + "|" + sms.getType() + "|" + sms.getStringExtra("address"));

        tap(tabs.items[3].container);
        assertArrayEquals(new String[] {"kim@evrefen.example"}, last().getStringArrayExtra(Intent.EXTRA_EMAIL));

        tap(info.findViewById(R.id.telIcon));
        // The row icons work apart from the tabs: tel calls the office number and mail sends to
        // the card's address.
        assertEquals(Intent.ACTION_CALL + " tel:02-1234-5678", last().getAction() + " " + last().getDataString());
        tap(info.findViewById(R.id.mailIcon));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, last().getAction());
        assertArrayEquals(new String[] {"kim@evrefen.example"}, last().getStringArrayExtra(Intent.EXTRA_EMAIL));
        tap(info.findViewById(R.id.urlIcon));
        assertEquals(Intent.ACTION_VIEW + " http://www.evrefen.example", last().getAction() + " " + last().getDataString());
        // Six taps gave six intents to other apps, and none of them replaced the detail as the top
        // screen.
        assertEquals(6, host.outside.size());
        assertEquals(info, host.top());
    }

    @Test
    public void markingSharedUpdatesTheServerSaysSoAndReloads() throws Exception
    {
        Views.addCard("101", "N", null, "name", "김철수", "mob", "01011112222");
        ActivityNCardInfo info = openFromList(0);
        // The share button is enabled only on an unshared card of the member's own.
        assertTrue(info.toolBar.buttonEnabled[1]);

        tap(info.toolBar.buttons[1]);
        // After the server update the card reloads, and its subtitle shows it as shared under the
        // list member's name.
        Views.await(host, "공유명함:홍길동", () -> info.toolBar.subText.getText().toString());
        assertEquals("공유명함으로 처리되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("Y", Cards.cards.get(0).getString("share"));
        assertFalse(info.toolBar.buttonEnabled[1]);
    }

    @Test
    public void sharingOffersTheCachedCardImageThroughTheFileProviderInAChooser() throws Exception
    {
        // the phone has an app that takes an image sent to it
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter takesImages = new IntentFilter(Intent.ACTION_SEND, "image/*");
        takesImages.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mailApp, takesImages);
        Views.addCard("101", "N", Views.jpeg(Color.BLUE), "name", "김철수", "mob", "01011112222");
        ActivityNCardInfo info = openFromList(0);
        // Sharing uses the photo the screen has cached, so the test waits for it to load first.
        host.runUntil(() -> info.photo.getDrawable() instanceof BitmapDrawable, 5000);

        choose(info, "명함공유");
        Intent chooser = last();
        assertEquals(Intent.ACTION_CHOOSER + " 공유선택", chooser.getAction() + " " + chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real send intent, which carries a content URI from the app's file
        // provider.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " image/*", send.getAction() + " " + send.getType());
        assertEquals(Uri.parse("content://com.evrefen.powerbiz/share/card.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        File shared = new File(AppStorage.getInstance2(info).getSharePath("card.jpg"));
        // The shared file is a byte-for-byte copy of the cached image that the detail names in
        // imageReal.
        assertArrayEquals(Files.readAllBytes(new File(CacheDir.cacheDirPath, info.imageReal).toPath()), Files.readAllBytes(shared.toPath()));
    }

    @Test
    public void deletingAsksFirstThenTheServerDeletesAndTheListNoLongerShowsTheCard() throws Exception
    {
        Views.addCard("101", "N", null, "name", "이영희", "mob", "01055556666");
        // Added last, this card is shown in row 0, above the card added first.
        Views.addCard("101", "N", null, "name", "김철수", "mob", "01011112222");
        ActivityNCardInfo info = openFromList(0);
        assertEquals(Arrays.asList("정보수정", "연락처 저장", "명함공유", "삭제"), menu(info));

        choose(info, "삭제");
        // Answering no deletes nothing, and the detail stays open.
        answer("연락처 삭제", "아니오");
        assertEquals(2, Cards.cards.size());
        assertEquals(info, host.top());

        choose(info, "삭제");
        answer("연락처 삭제", "예");
        // After the server deletes it, the detail closes back to the list.
        host.runUntilTop(ActivityNCardList.class, 5000);
        assertEquals("이영희", Cards.cards.get(0).getString("name"));
        assertEquals(1, Cards.cards.size());
        // The list reloads and no longer shows the deleted card.
        Views.await(host, Arrays.asList("이영희"), () -> CardListTest.names(list));

        // the card is gone from the server before the user deletes it: the server's message is said
        ActivityNCardInfo again = openRow(0);
        // The card is removed on the server after the detail opened, so the delete request meets a
        // missing card.
        Cards.cards.clear();
        choose(again, "삭제");
        answer("연락처 삭제", "예");
        Views.await(host, "등록된 명함이 없습니다.", ShadowToast::getTextOfLatestToast);
        // On the server's refusal its message is shown and the detail stays open.
        assertEquals(again, host.top());
    }

    @Test
    public void savingToContactsOffersTheOfferedAccountsAndWritesTheCardsRows() throws Exception
    {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // Two accounts are on the phone. Only the Google one is offered below, beside the phone's
        // own contacts.
        shadowOf(accounts).addAccount(new Account("hong@gmail.example", "com.google"));
        shadowOf(accounts).addAccount(new Account("hong", "com.example.chat"));
        // The saved preference, account type then name ended by a semicolon, preselects the Google
        // account in the dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("save_contact_account", "com.google/hong@gmail.example;").commit();
        Views.addCard("101", "N", null, "name", "김철수", "company", "에브레펜", "duty", "과장", "part", "영업부", "mob", "010-1111-2222",
                "tel", "02-1234-5678", "fax", "02-9876-5432", "mail", "kim@evrefen.example", "url", "www.evrefen.example",
                "zipcode", "04524", "addr", "서울시 중구");
        ActivityNCardInfo info = openFromList(0);

        choose(info, "연락처 저장");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("계정 선택", shadowOf(choice).getTitle().toString());
        CheckListView accountList = (CheckListView) shadowOf(choice).getView();
        List<String> offered = new ArrayList<>();
        for (CheckListView.CheckListAdapter.CheckItem item : accountList.adapter.items)
            offered.add(item.title + "/" + item.description + "/" + item.checked);
        // Each offered entry is title/description/checked: the phone's own contacts first and
        // unchecked, then the preferred account checked.
        assertEquals(Arrays.asList("휴대폰 연락처/디바이스/false", "구글/hong@gmail.example/true"), offered);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(300);

        assertEquals("연락처에 저장되었습니다.", ShadowToast.getTextOfLatestToast());
        // Phone types follow ContactsContract: 2 mobile, 3 work, 4 work fax. The e-mail and postal
        // address are type 2, work, and the website type 1, homepage. The organization title joins
        // duty and part with a comma.
        assertEquals(Arrays.asList("raw_contacts com.google/hong@gmail.example", "name 김철수", "organization 에브레펜/과장,영업부/영업부",
                "phone 010-1111-2222/2", "phone 02-1234-5678/3", "phone 02-9876-5432/4", "email kim@evrefen.example/2",
                "website www.evrefen.example/1", "postal 04524/서울시 중구/2"), rows(contactOperations()));
    }

    @Test
    public void savingToContactsNeedsThePermissionsANameAndAPhoneOfEitherKind() throws Exception
    {
        // Row 1 has only an e-mail and row 0 only an office number, to test the name and phone
        // requirement.
        Views.addCard("101", "N", null, "name", "이영희", "mail", "lee@evrefen.example");
        Views.addCard("101", "N", null, "name", "김철수", "tel", "02-1234-5678");
        // Without the contacts write permission the save is refused and the permission is asked
        // for.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CONTACTS);
        ActivityNCardInfo info = openFromList(0);

        choose(info, "연락처 저장");
        assertEquals("연락처에 접근할 권한이 없습니다.", ShadowToast.getTextOfLatestToast());
        // The refusal comes with a permission request under this request code, and nothing is
        // written.
        assertEquals(1700, shadowOf(info).getLastRequestedPermission().requestCode);
        assertTrue(contactOperations().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // Gives the permission result time to land before the next try.
        host.run(600);
        choose(info, "연락처 저장");
        // no account on the phone: the card goes straight to the phone's own contacts, with its office number
        assertEquals("연락처에 저장되었습니다.", ShadowToast.getTextOfLatestToast());
        // With no account on the phone the raw contact has a null account type and name, and the
        // office number alone is enough.
        assertEquals(Arrays.asList("raw_contacts null/null", "name 김철수", "phone 02-1234-5678/3"), rows(contactOperations()));

        back(info);
        ActivityNCardInfo noPhone = openRow(1);
        choose(noPhone, "연락처 저장");
        // A card with no phone of either kind is refused with the required-fields message.
        assertEquals("[이름, 전화번호]는 필수 항목입니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDuplicateRuleFindsTheContactByItsConditionAndOffersCancelUpdateOrView() throws Exception
    {
        Views.addCard("101", "N", null, "name", "김철수", "mob", "010-1111-2222", "mail", "kim@evrefen.example");
        // The card shares the stubbed contact's e-mail but not its mobile.
        ActivityNCardInfo info = openFromList(0);
        // the phone holds 김철수 (contact 7) with another mobile and the card's e-mail
        setDuplicateRule(true, "2");

        // Each save reads the stubbed cursors to their end, and Rows never rewinds, so each save
        // gets fresh ones first.
        existingContact();
        choose(info, "연락처 저장");
        answer("연락처 저장", "취소");
        assertEquals("작업이 취소 되었습니다.", ShadowToast.getTextOfLatestToast());
        // Cancel writes nothing.
        assertTrue(contactOperations().isEmpty());

        existingContact();
        choose(info, "연락처 저장");
        answer("연락처 저장", "업데이트");
        assertEquals("연락처 정보가 변경되었습니다.", ShadowToast.getTextOfLatestToast());
        // An update first deletes contact 7's raw contacts, then inserts the card as a new raw
        // contact.
        ShadowContentResolver.DeleteStatement deleted = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getDeleteStatements().get(0);
        assertEquals(ContactsContract.RawContacts.CONTENT_URI + " contact_id=? 7",
                deleted.getUri() + " " + deleted.getWhere() + " " + deleted.getSelectionArgs()[0]);
        assertEquals(Arrays.asList("raw_contacts null/null", "name 김철수", "phone 010-1111-2222/2", "email kim@evrefen.example/2"),
                rows(contactOperations()));

        existingContact();
        choose(info, "연락처 저장");
        answer("연락처 저장", "연락처 보기");
        // Viewing opens contact 7 in the contacts app.
        assertEquals(Intent.ACTION_VIEW + " content://com.android.contacts/contacts/7", last().getAction() + " " + last().getDataString());

        // by name and mobile the contact is another one, and with the rule off nothing is looked up: saved as new
        setDuplicateRule(true, "1");
        existingContact();
        choose(info, "연락처 저장");
        assertEquals("연락처에 저장되었습니다.", ShadowToast.getTextOfLatestToast());
        // With the rule off no lookup is made, so the card is saved as new even though the e-mail
        // matches.
        setDuplicateRule(false, "2");
        existingContact();
        // The toast is reset so the assertion sees this save's message and not the last one.
        ShadowToast.reset();
        choose(info, "연락처 저장");
        assertEquals("연락처에 저장되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editingSendsOnlyTheEditedRowsAndTheDetailShowsTheChange() throws Exception
    {
        Views.addCard("101", "N", null, "name", "김철수", "company", "에브레펜", "mob", "010-1111-2222", "mail", "kim@evrefen.example");
        ActivityNCardInfo info = openFromList(0);
        assertEquals(View.VISIBLE, info.mailItem.getVisibility());

        choose(info, "정보수정");
        ActivityNCardEdit edit = host.runUntilTop(ActivityNCardEdit.class, 3000);
        // The editor is started for a result with this request code.
        assertEquals(1112, host.stack.get(host.stack.size() - 1).requestCode);
        // the bar's text views show spaces as no-break spaces
        assertEquals("정보수정|등록자:\u00A0홍길동", text(edit.toolBar.titleText) + "|" + text(edit.toolBar.subText));
        // The editor's fields are keyed by bracketed names, and value returns each field's current
        // text.
        assertEquals("김철수|에브레펜|010-1111-2222", value(edit, "<NAME>") + "|" + value(edit, "<COMPANY>") + "|" + value(edit, "<MOB1>"));
        type(edit, "<MOB1>", "01099998888");
        type(edit, "<COMPANY>", "새솔");
        for (ViewGroupField.FieldItem item : edit.groupEdit.items)
        {
            if (!item.key.equals("<EMAIL1>")) continue;
            // Tapping the row opens it for editing, which shows its clear button. Clearing empties
            // the e-mail.
            tap(item.row.rootView);
            tap(item.row.clearButton);
        }
        // meanwhile the name changes on the server: the editor does not send the name it did not edit
        Cards.cards.get(0).put("name", "김철수2");
        tap(edit.toolBar.buttons[2]);

        host.runUntilTop(ActivityNCardInfo.class, 3000);
        // Saving returns to the detail, which reloads; the mobile is shown formatted.
        Views.await(host, "010-9999-8888", () -> text(info.mobView));
        assertEquals("변경 되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("김철수2|새솔", text(info.nameView) + "|" + text(info.titleView));
        // The cleared e-mail is stored as an empty string, so its row hides and the mail tab sends
        // no address.
        assertEquals("", Cards.cards.get(0).getString("mail"));
        assertEquals(View.GONE, info.mailItem.getVisibility());
        tap(((ViewBarTab5) info.findViewById(R.id.classify)).items[3].container);
        assertNull(last().getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The detail keeps a changed flag for its caller.
        assertTrue(info.dirty);
        back(info);
        host.runUntilTop(ActivityNCardList.class, 3000);
        Views.await(host, Arrays.asList("김철수2"), () -> CardListTest.names(list));

        // a card left without a change after it: the list still tells its caller of the change
        back(openRow(0));
        host.runUntilTop(ActivityNCardList.class, 3000);
        back(list);
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("<DIRTY>", false));
    }

    @Test
    public void leavingTheEditorWithChangesAsksFirst() throws Exception
    {
        Views.addCard("101", "N", null, "name", "김철수", "mob", "010-1111-2222");
        ActivityNCardInfo info = openFromList(0);

        choose(info, "정보수정");
        ActivityNCardEdit edit = host.runUntilTop(ActivityNCardEdit.class, 3000);
        back(edit);
        host.runUntilTop(ActivityNCardInfo.class, 3000);
        // Back from an editor with no changes closes it without a dialog.
        assertNull(ShadowDialog.getLatestDialog());

        choose(info, "정보수정");
        ActivityNCardEdit second = host.runUntilTop(ActivityNCardEdit.class, 3000);
        type(second, "<NAME>", "김철민");
        back(second);
        // Answering no to the confirm leaves the editor without saving, and the detail is not
        // marked changed.
        answer("확인", "아니오");
        host.runUntilTop(ActivityNCardInfo.class, 3000);
        assertEquals("김철수", Cards.cards.get(0).getString("name"));
        assertFalse(info.dirty);

        choose(info, "정보수정");
        ActivityNCardEdit third = host.runUntilTop(ActivityNCardEdit.class, 3000);
        type(third, "<NAME>", "김철민");
        // The bar's first button also asks before leaving. Yes saves, and the detail reloads the
        // new name.
        tap(third.toolBar.buttons[0]);
        answer("확인", "예");
        host.runUntilTop(ActivityNCardInfo.class, 3000);
        Views.await(host, "김철민", () -> text(info.nameView));
    }

    @Test
    public void theMemoEditorShowsTheMemoAndSavesAChangeAfterAsking() throws Exception
    {
        Views.addCard("101", "N", null, "name", "김철수", "mob", "010-1111-2222");
        Cards.cards.get(0).put("memo", "첫 만남");
        ActivityNCardInfo info = openFromList(0);

        tap(info.findViewById(R.id.memoIcon));
        ActivityBoilerEdit memo = host.runUntilTop(ActivityBoilerEdit.class, 3000);
        // The memo editor is started for a result with this request code, and its first item shows
        // the memo for editing.
        assertEquals(1114, host.stack.get(host.stack.size() - 1).requestCode);
        MemoItemView editor = memo.memoView.memoItems.get(0).editor;
        assertTrue(editor.valueEdit.isShown());
        assertEquals("첫 만남", editor.valueEdit.getText().toString());
        // unchanged: back leaves at once, and nothing is reloaded
        back(memo);
        host.runUntilTop(ActivityNCardInfo.class, 3000);
        assertNull(ShadowDialog.getLatestDialog());

        tap(info.findViewById(R.id.memoIcon));
        memo = host.runUntilTop(ActivityBoilerEdit.class, 3000);
        memo.memoView.memoItems.get(0).editor.valueEdit.setText("다음 주 미팅");
        back(memo);
        // Answering no closes the editor and leaves the server memo as it was.
        answer("저장", "아니오");
        host.runUntilTop(ActivityNCardInfo.class, 3000);
        assertEquals("첫 만남", Cards.cards.get(0).getString("memo"));

        // The user touches the field and types: the keyboard's text reaches it through its input connection.
        tap(info.findViewById(R.id.memoIcon));
        memo = host.runUntilTop(ActivityBoilerEdit.class, 3000);
        EditText field = memo.memoView.memoItems.get(0).editor.valueEdit;
        long now = SystemClock.uptimeMillis();
        // A touch down and up puts the view in touch mode and gives the field focus, as a finger
        // would.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 20, 20, 0));
        assertTrue(field.isInTouchMode());
        assertTrue(field.hasFocus());
        InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
        // Deletes the text before and after the selection, whatever the cursor's place. For a
        // 4-character memo with the cursor at its end, this deletes 4 before and 0 after.
        // commitText then writes the new memo.
        keyboard.deleteSurroundingText(field.getSelectionStart(), field.length() - field.getSelectionEnd());
        keyboard.commitText("다음 주 미팅", 1);
        back(memo);
        answer("저장", "예");
        host.runUntilTop(ActivityNCardInfo.class, 3000);
        Views.await(host, "다음 주 미팅", () -> text(info.memoView));
        // The memo is saved on the server and the detail shows it after its reload.
        assertEquals("다음 주 미팅", Cards.cards.get(0).getString("memo"));
        assertEquals("변경 되었습니다.", ShadowToast.getTextOfLatestToast());

        // the card is gone from the server when the memo is saved: the refusal is said and the editor stays open
        tap(info.findViewById(R.id.memoIcon));
        memo = host.runUntilTop(ActivityBoilerEdit.class, 3000);
        memo.memoView.memoItems.get(0).editor.valueEdit.setText("취소된 미팅");
        // The card is removed from the server while the editor is open, so the save is refused.
        Cards.cards.clear();
        back(memo);
        answer("저장", "예");
        Views.await(host, "등록된 명함이 없습니다.", ShadowToast::getTextOfLatestToast);
        // On the refusal the server's message is shown and the memo editor stays open.
        assertEquals(memo, host.top());
    }

    // ---- helpers ----

    /** Stores member tester as the login does, opens the list with its own intent and taps the row. */
    ActivityNCardInfo openFromList(int row)
    {
        list = Views.openList(host, "tester", "101", "홍길동");
        // Also called on its own to open another card from the list that is already open.
        return openRow(row);
    }

    ActivityNCardInfo openRow(int row)
    {
        ListView rows = list.listView;
        // Header views count in the list's positions, so row 0 is the first card after the
        // headers. The child index equals the position only while the list is not scrolled.
        int position = row + rows.getHeaderViewsCount();
        rows.performItemClick(rows.getChildAt(position), position, position);
        ActivityNCardInfo info = host.runUntilTop(ActivityNCardInfo.class, 3000);
        // The detail sets cardInfo only after its first load, so this waits for the card and not
        // only for the screen.
        host.runUntil(() -> info.cardInfo != null, 5000);
        // Lets the views the load fills settle before the caller checks them.
        host.run(100);
        return info;
    }

    static String text(TextView view)
    {
        return view.getText().toString();
    }

    /** The optional rows shown, in screen order. */
    static String shownRows(ActivityNCardInfo info)
    {
        String shown = "";
        // The names pair with the rows by index. With tel and addr shown the result is "tel|addr";
        // with none it is an empty string.
        View[] rows = {info.telItem, info.faxItem, info.mailItem, info.urlItem, info.addrItem};
        String[] names = {"tel", "fax", "mail", "url", "addr"};
        for (int i = 0; i < rows.length; i++) if (rows[i].getVisibility() == View.VISIBLE) shown += (shown.isEmpty() ? "" : "|") + names[i];
        return shown;
    }

    void tap(View view)
    {
        // Fails the test instead of clicking a view a user could not see.
        assertTrue(view.isShown());
        view.performClick();
        host.run(300);
    }

    void back(Activity screen)
    {
        // Only a key down is sent; the screens under test react to it.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(300);
    }

    /** The intent last handed to another app. */
    Intent last()
    {
        // Fails if no intent has been handed out yet.
        return host.outside.get(host.outside.size() - 1);
    }

    /** Opens the overflow menu and returns its labels. */
    List<String> menu(ActivityNCardInfo info)
    {
        tap(info.toolBar.buttons[2]);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        List<String> labels = new ArrayList<>();
        for (PopupMenu.MenuItem item : ((PopupMenu.PopupGridView) popup.getContentView()).menu.items) labels.add(item.label);
        // Dismisses the popup so that a later choose or menu call works with a fresh one.
        popup.dismiss();
        host.run(100);
        return labels;
    }

    /** Opens the overflow menu and taps the item of this label. */
    void choose(ActivityNCardInfo info, String label)
    {
        tap(info.toolBar.buttons[2]);
        // The grid of the popup the tap just opened.
        GridView grid = grid();
        View item = Views.withText(grid, label);
        // The item's position comes from the grid itself, so the tap hits the labeled item
        // wherever it sits.
        int position = grid.getPositionForView(item);
        grid.performItemClick(grid.getChildAt(position), position, position);
        host.run(300);
    }

    static GridView grid()
    {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails when the overflow tap opened no popup, as before a card has loaded.
        assertTrue(popup.isShowing());
        return ((PopupMenu.PopupGridView) popup.getContentView()).gridView;
    }

    /** Answers the shown dialog of this title with the button of this label. */
    void answer(String title, String button)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Checks that the latest dialog shows this title before it clicks the labeled button.
        assertTrue(Views.withText(dialog.getWindow().getDecorView(), title) != null);
        Views.withText(dialog.getWindow().getDecorView(), button).performClick();
        host.run(300);
    }

    static String value(ActivityNCardEdit edit, String key)
    {
        // Returns null when the form has no field of this key.
        for (ViewGroupField.FieldItem item : edit.groupEdit.items) if (item.key.equals(key)) return item.value;
        return null;
    }

    /** Taps the field's row on the form and types the text into it. */
    void type(ActivityNCardEdit edit, String field, String text)
    {
        for (ViewGroupField.FieldItem item : edit.groupEdit.items)
        {
            if (!item.key.equals(field)) continue;
            // Tapping the row opens its editor, which must then be visible before text goes in.
            tap(item.row.rootView);
            assertTrue(item.row.valueEdit.isShown());
            item.row.valueEdit.setText(text);
        }
    }

    static void setDuplicateRule(boolean on, String condition)
    {
        // Turns the duplicate rule on or off and sets its condition. The tests show 2 matching by
        // the card's e-mail and 1 by name and mobile.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("save_add_duplicate", on).putString("reg_cond_duplicate", condition).commit();
    }

    /** The contacts the phone holds (Robolectric's resolver answers each query with these rows): 김철수, contact 7. */
    static void existingContact()
    {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Each cursor pairs contact 7 with one value: its name, its mobile, which differs from the
        // card's, and its e-mail, which matches.
        shadowOf(resolver).setCursor(ContactsContract.Contacts.CONTENT_URI, new Rows(new String[] {"_id", "display_name"}, "7", "김철수"));
        shadowOf(resolver).setCursor(Phone.CONTENT_URI, new Rows(new String[] {"contact_id", "data1"}, "7", "010-9999-9999"));
        shadowOf(resolver).setCursor(Email.CONTENT_URI, new Rows(new String[] {"contact_id", "data1"}, "7", "kim@evrefen.example"));
    }

    /** The last batch of operations the contacts provider received. */
    static List<ContentProviderOperation> contactOperations()
    {
        // Robolectric records the batches applied to the contacts authority, and this reads them
        // back.
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
    }

    /** Each operation as "kind values". */
    static List<String> rows(List<ContentProviderOperation> operations)
    {
        List<String> rows = new ArrayList<>();
        for (ContentProviderOperation operation : operations)
        {
            // Resolves the back reference to the raw contact as if the first insert had returned
            // raw contact 1, so data rows get their contact id. Operations of an unlisted MIME
            // type are left out of the list.
            ContentValues v = operation.resolveValueBackReferences(new ContentProviderResult[] {
                    new ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/1"))}, 1);
            String mime = v.getAsString(ContactsContract.Data.MIMETYPE);
            // Only the raw-contact insert has no MIME type; its account type and name are null
            // when no account is used.
            if (mime == null) rows.add("raw_contacts " + v.getAsString("account_type") + "/" + v.getAsString("account_name"));
            else if (mime.endsWith("name")) rows.add("name " + v.getAsString("data1"));
            else if (mime.endsWith("organization")) rows.add("organization " + v.getAsString("data1") + "/" + v.getAsString("data4") + "/" + v.getAsString("data5"));
            else if (mime.endsWith("phone_v2")) rows.add("phone " + v.getAsString("data1") + "/" + v.getAsString("data2"));
            else if (mime.endsWith("email_v2")) rows.add("email " + v.getAsString("data1") + "/" + v.getAsString("data2"));
            else if (mime.endsWith("website")) rows.add("website " + v.getAsString("data1") + "/" + v.getAsString("data2"));
            else if (mime.endsWith("postal-address_v2")) rows.add("postal " + v.getAsString("data9") + "/" + v.getAsString("data4") + "/" + v.getAsString("data2"));
        }
        return rows;
    }

    /** Rows of a contacts table, as the provider answers a query. */
    static final class Rows extends BaseCursor
    {
        final String[] columns;
        final Object[] values;
        /**
         * The read position, before the first row until moveToNext is called; it only grows.
         */
        int row = -1;

        Rows(String[] columns, Object... values)
        {
            this.columns = columns;
            this.values = values;
        }

        /**
         * The values fill the rows in row order, so there are values.length / columns.length rows.
         * With 2 columns and 2 values, the first call moves to row 0 and returns true, and the
         * second returns false.
         */
        @Override public boolean moveToNext() { return ++row < values.length / columns.length; }
        /**
         * Reads the value at row * columns + column. For row 0, column 1 of two columns, that is
         * values[1].
         */
        @Override public String getString(int column) { return String.valueOf(values[row * columns.length + column]); }
        /**
         * Returns -1 for a column the cursor does not have.
         */
        @Override public int getColumnIndex(String column) { return Arrays.asList(columns).indexOf(column); }
        @Override public void close() { }
    }
}
