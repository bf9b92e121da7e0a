/*
 * Runs a scan from the card list through to upload against the stub server and card store. open()
 * stores the member and opens the list, scan() draws the given lines as text on a synthetic card
 * photo, answers the camera and sends the request, and save() taps 저장 and waits on the list until
 * the upload lands in Cards.cards. Assertions then read the result view's fields, the list rows,
 * the stored card's columns, the bytes the stub server hands back for the uploaded images, and the
 * contact operations captured by the content resolver shadow. setUp runs before every test so each
 * begins with no stored cards.
 */
package com.evrefen.powerbiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.client.AppStorage;
import app.client.PermissionUtil;
import stubs.Cards;
import stubs.Host;
import stubs.Server;

/** A card scanned from the list's camera button and saved: the list uploads it with its images, and adds the phone contact. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-w360dp-h1600dp")
public class ScanSaveTest
{
    /**
     * Set by open(); list by open() too, screen by scan().
     */
    Host host;
    ActivityNCardList list;
    ActivityNCardRequest screen;

    @Before
    public void setUp() throws Exception
    {
        Server.start();
        // Emptied so Cards.cards.get(0) is the card this test saved.
        Cards.cards.clear();
    }

    @Test
    public void aScannedCardIsReadUploadedWithItsImagesShownInTheListAndAddedToTheContacts() throws Exception
    {
        open(new Host().grantManifestPermissions());
        // The nine lines become text rows on the card, which recognition reads into fields.
        scan("김철수", "(주)에브레펜", "영업부 과장", "M. 010-1234-5678", "T. 02-555-1234", "F. 02-555-1235", "kim@example.com",
                "www.example.com", "서울시 강남구 테헤란로 123 06236");
        // The list started the request screen with request code 1104.
        assertEquals(1104, host.stack.get(host.stack.size() - 1).requestCode);
        // The list sends the same command text ScanCardTest builds.
        assertEquals(ScanCardTest.command(), screen.getIntent().getStringExtra("REQ_CMD_TEXT"));
        List<String> read = new ArrayList<>();
        for (ViewGroupField.FieldItem item : screen.resultView.fieldGroup.items)
        {
            // Items with no row are skipped; each remaining one is written as key plus its text.
            if (item.row != null) read.add(item.key + item.row.valueEdit.getText());
        }
        // The part and duty line is split into PART and DUTY, the M., T. and F. prefixes are
        // dropped, and the address's trailing 06236 goes to ZIPCODE1 while ADDR1_EXT stays empty.
        assertEquals(Arrays.asList("<NAME>김철수", "<COMPANY>(주)에브레펜", "<PART>영업부", "<DUTY>과장", "<MOB1>010-1234-5678", "<TEL1>02-555-1234",
                "<FAX1>02-555-1235", "<EMAIL1>kim@example.com", "<HOMEPAGE1>www.example.com", "<ADDR1>서울시 강남구 테헤란로 123", "<ADDR1_EXT>",
                "<ZIPCODE1>06236"), read);
        screen.resultView.contactSwitch.switchView.setChecked(true);
        save();

        // One toast for the contact, one for the card added.
        assertTrue(ShadowToast.showedToast("연락처에 저장되었습니다."));
        assertTrue(ShadowToast.showedToast("추가 되었습니다."));
        assertEquals(Arrays.asList("김철수|(주)에브레펜|과장|010-1234-5678|N"), CardListTest.rows(list));
        JSONObject card = Cards.cards.get(0);
        StringBuilder stored = new StringBuilder();
        // Each column is followed by a bar, so the expected string ends with one.
        for (String column : new String[] { "mid", "member", "name", "company", "part", "duty", "mob", "tel", "fax", "mail", "url", "zipcode", "addr", "share" })
        {
            stored.append(card.getString(column)).append('|');
        }
        assertEquals("101|홍길동|김철수|(주)에브레펜|영업부|과장|010-1234-5678|02-555-1234|02-555-1235|kim@example.com|www.example.com|06236|"
                + "서울시 강남구 테헤란로 123|N|", stored.toString());
        String share = AppStorage.getInstance2(list).getSharePath("");
        // The stub server serves an uploaded file at its address plus image_real_path; the real
        // image is under image_real, the thumbnail under rec_id plus _thum.jpg.
        String upload = "http://server.example//" + card.getString("image_real_path");
        // The downloaded bytes must equal real.jpg and thum.jpg in the share folder, so those
        // files were uploaded unchanged.
        assertArrayEquals(Files.readAllBytes(new File(share, "real.jpg").toPath()), get(upload + card.getString("image_real")));
        assertArrayEquals(Files.readAllBytes(new File(share, "thum.jpg").toPath()), get(upload + card.getInt("rec_id") + "_thum.jpg"));

        // One raw contact, then a data row per field. data2 values are ContactsContract types:
        // phones 2, 3 and 4 are mobile, work and work fax, email 2 is work, website 1 is homepage,
        // and postal 2 is work.
        assertEquals(Arrays.asList(
                "raw_contacts|account_name=null|account_type=null",
                "data|vnd.android.cursor.item/name|data1=김철수",
                "data|vnd.android.cursor.item/organization|data1=(주)에브레펜|data4=과장,영업부|data5=영업부",
                "data|vnd.android.cursor.item/phone_v2|data1=010-1234-5678|data2=2",
                "data|vnd.android.cursor.item/phone_v2|data1=02-555-1234|data2=3",
                "data|vnd.android.cursor.item/phone_v2|data1=02-555-1235|data2=4",
                "data|vnd.android.cursor.item/email_v2|data1=kim@example.com|data2=2",
                "data|vnd.android.cursor.item/website|data1=www.example.com|data2=1",
                "data|vnd.android.cursor.item/postal-address_v2|data2=2|data4=서울시 강남구 테헤란로 123|data9=06236"), contactRows());
    }

    @Test
    public void theCameraButtonNeedsTheNetworkAndAsksForTheCameraPermissionFirst() throws Exception
    {
        // No permissions are granted on this host.
        Host device = new Host();
        open(device);
        ConnectivityManager network = list.getApplicationContext().getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored later.
        NetworkInfo up = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        tapCamera();
        assertEquals("네트워크에 연결할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        // While offline, the button only shows a toast and asks for no permission.
        assertNull(shadowOf(list).getLastRequestedPermission());

        shadowOf(network).setActiveNetworkInfo(up);
        tapCamera();
        // Online, it asks for the camera permissions with code 1500, and the list stays on top
        // until they are answered.
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertEquals(1500, request.requestCode);
        assertArrayEquals(PermissionUtil.cameraPermissions, request.requestedPermissions);
        assertEquals(list, host.top());
        list.onRequestPermissionsResult(1500, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        host.run(300);
        // A denied answer cancels with a toast and the list stays on top.
        assertEquals("권한이 없어 작업을 취소합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(list, host.top());

        // Granted: the request screen opens; the camera app given up, the scan ends and the list uploads nothing.
        device.grantManifestPermissions();
        // Granted in both the host and the answer, the request screen opens.
        list.onRequestPermissionsResult(1500, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        screen = host.runUntilTop(ActivityNCardRequest.class, 3000);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, host.outside.get(host.outside.size() - 1).getAction());
        // Giving up the camera ends the scan and brings the list back.
        host.answer(Activity.RESULT_CANCELED, null);
        host.runUntilTop(ActivityNCardList.class, 3000);
        // 300 ms more so a late upload would show up before Cards.cards is checked.
        host.run(300);
        assertTrue(Cards.cards.isEmpty());
    }

    @Test
    public void aContactWithoutAPhoneIsNotAddedButTheCardIsStillUploaded() throws Exception
    {
        open(new Host().grantManifestPermissions());
        // No lines are drawn, so the fields start empty and only the name is typed.
        scan();
        type("<NAME>", "김철수");
        screen.resultView.contactSwitch.switchView.setChecked(true);
        save();

        // A name without a phone number is refused for the contacts with the required-items toast.
        assertTrue(ShadowToast.showedToast("[이름, 전화번호]는 필수 항목입니다."));
        assertTrue(contactRows().isEmpty());
        // The card is still uploaded: a row with the name only and share N.
        assertEquals(Arrays.asList("김철수||||N"), CardListTest.rows(list));
    }

    // ---- the member's part, the camera app's part, the user's part ----

    /** Stores member tester as the login does and opens the list. */
    void open(Host device)
    {
        host = device;
        // Stores member tester with MID 101 and the member name, then opens the list.
        list = Views.openList(host, "tester", "101", "홍길동");
    }

    void tapCamera()
    {
        ((ViewBtnCircle) list.findViewById(R.id.actionBtn)).itemView.performClick();
        host.run(300);
    }

    /** The camera button, the camera app's picture of a card with these lines printed on it, and the request sent: the result view shows. */
    void scan(String... lines) throws Exception
    {
        tapCamera();
        screen = host.runUntilTop(ActivityNCardRequest.class, 3000);
        // Each test opens on a new Host, so the capture intent is the first outside one.
        Uri output = host.outside.get(0).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(0xFF202020);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFF0F0F0);
        // The same card rectangle as ScanCardTest.CARD.
        new Canvas(picture).drawRect(200, 150, 1000, 650, paint);
        paint.setColor(0xFF000000);
        paint.setTextSize(28);
        // Lines start at (240, 200) and step 50 px down, so the ninth sits at y 600, inside the
        // card's bottom edge at 650.
        for (int i = 0; i < lines.length; i++) new Canvas(picture).drawText(lines[i], 240, 200 + i * 50, paint);
        try (OutputStream out = screen.getContentResolver().openOutputStream(output))
        {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        host.answer(Activity.RESULT_OK, null);
        host.runUntil(() -> screen.cornerView.hasCorners && screen.progressPane.getVisibility() != View.VISIBLE, 5000);
        screen.actionGoButton.itemView.performClick();
        host.runUntil(() -> screen.viewMode == 200, 10000);
    }

    void type(String key, String value)
    {
        for (ViewGroupField.FieldItem item : screen.resultView.fieldGroup.items)
        {
            // A missing key leaves everything as it was, unlike ScanCardTest.field, which fails.
            if (!item.key.equals(key)) continue;
            item.row.rootView.performClick();
            item.row.valueEdit.setText(value);
        }
    }

    /** 저장 on the result view; back on the list, it runs until the upload is done. */
    void save()
    {
        View view = Views.withText(screen.getWindow().getDecorView(), "저장");
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        host.runUntilTop(ActivityNCardList.class, 3000);
        // The wait needs the card in Cards.cards and the list's loading view hidden; run(300) then
        // lets the last posted work and toasts run.
        host.runUntil(() -> !Cards.cards.isEmpty() && list.loadingView.getVisibility() == View.GONE, 5000);
        host.run(300);
    }

    static byte[] get(String url) throws Exception
    {
        // Reads the whole body the stub server returns for the URL.
        try (InputStream in = new URL(url).openStream())
        {
            return in.readAllBytes();
        }
    }

    /** The rows the contacts provider received: table|mimetype|values. */
    static List<String> contactRows()
    {
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        List<String> rows = new ArrayList<>();
        // A made-up result for the first operation, so back-references resolve raw_contact_id to
        // raw contact 1 without a real provider.
        ContentProviderResult[] inserted = { new ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/1")) };
        for (ContentProviderOperation operation : resolver.getContentProviderOperations(ContactsContract.AUTHORITY))
        {
            ContentValues values = operation.resolveValueBackReferences(inserted, 1);
            // The table name is the last segment of the operation's URI.
            String row = operation.getUri().getLastPathSegment();
            if (values.containsKey("mimetype")) row += "|" + values.getAsString("mimetype");
            // Keys are sorted with a TreeSet so the row text does not depend on ContentValues
            // order; mimetype goes first and raw_contact_id is left out.
            for (String key : new java.util.TreeSet<>(values.keySet()))
            {
                if (!key.equals("mimetype") && !key.equals("raw_contact_id")) row += "|" + key + "=" + values.getAsString(key);
            }
            rows.add(row);
        }
        return rows;
    }
}
