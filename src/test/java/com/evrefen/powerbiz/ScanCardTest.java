/*
 * Drives the card request screen through whole scans in a Robolectric run with Korean resources.
 * open() starts the screen the way the card list does, takePicture() plays the camera app by
 * writing a synthetic JPEG to the URI the screen handed out, and recognise() presses the send
 * button and waits for the result view. The engine is a shadow, so the request text is recorded in
 * the shadow and read back from there. Each test then works corners, language, fields, buttons and
 * dialogs through the real views. open() must run first, since it sets host and screen, and
 * takePicture() must follow before anything touches the corner view.
 */
package com.evrefen.powerbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;


import app.client.AppStorage;
import app.client.Preferences;
import app.client.TextBuffer;
import com.brivilin.NCRLib.SmdtCnrKit;
import stubs.Host;
import stubs.ShadowSmdtCnrKit;

/** Scanning a card: the request screen opened as the card list opens it, the engine stand-in, the result view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko")
public class ScanCardTest
{
    /** The card in the test picture (1200 x 800): a bright rectangle on a dark background. */
    static final int[] CARD = { 200, 150, 1000, 150, 1000, 650, 200, 650 };

    /**
     * Set by open(). outside is read as the intents sent to other apps, such as the camera, and
     * stack as the started activities with their request codes.
     */
    Host host;
    /**
     * The request screen under test, opened fresh by each test through open().
     */
    ActivityNCardRequest screen;

    @Test
    public void theCameraAppTakesThePictureAndItsCornersAreShown() throws Exception
    {
        open();
        // open() passes START_CAMERA, so the screen asks for the camera at once and the first
        // outside intent is the capture request.
        Intent camera = host.outside.get(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture goes to a content URI of the app's own share provider, which takePicture()
        // later opens for writing.
        assertEquals("content://com.evrefen.powerbiz/share/caprure.jpg.tmp", output.toString());

        takePicture();
        // Both norm.jpg and prev.jpg must exist under Temp once the corners show; norm.jpg is the
        // file a request sends, as the failed-request test shows by deleting it.
        String temp = AppStorage.getInstance2(screen).ndkPath + "/Temp/";
        assertTrue(new File(temp + "norm.jpg").isFile());
        assertTrue(new File(temp + "prev.jpg").isFile());
        ViewNCardCorner corners = screen.cornerView;
        // The corner view works on a bitmap 300 pixels wide, a quarter of the 1200-pixel picture.
        assertEquals(300, corners.bitmap.getWidth());
        Bitmap shown = Bitmap.createBitmap(corners.getWidth(), corners.getHeight(), Bitmap.Config.ARGB_8888);
        corners.draw(new Canvas(shown));
        // Drawing the view into a bitmap and reading the pixel at the third mapped corner checks
        // that a cyan marker is painted exactly where mapCorners says.
        assertEquals(0xFF00FFFF, shown.getPixel((int) corners.mapCorners[4], (int) corners.mapCorners[5]));
        int[] found = corners.getImgCorner();
        // Found corners are in the scaled image, so multiplying by the kit's sampleSize brings
        // them back to picture pixels, each within 32 of CARD; with a sampleSize of 4, a corner
        // found at (50, 37) maps to (200, 148), 2 off the top-left (200, 150).
        for (int i = 0; i < 8; i++) assertEquals(CARD[i], found[i] * screen.scanKit.sampleSize, 32);
        // Once corners exist, the send button is shown.
        assertEquals(View.VISIBLE, screen.actionGoButton.getVisibility());

        // With the private capture setting on, the app's own capture screen takes the picture.
        Preferences.getInstance(screen).putBoolean("cap_private_image", true);
        ((ViewBtnCircle) screen.findViewById(R.id.m_actionCap)).itemView.performClick();
        // 300 ms of simulated time lets the app's own capture screen start after the capture
        // button is clicked.
        host.run(300);
        assertTrue(host.top() instanceof ActivityCapturePort);
        // The capture screen is started for a result with code 1101, and no second camera intent
        // goes out, so outside still holds one.
        assertEquals(1101, host.stack.get(host.stack.size() - 1).requestCode);
        assertEquals(1, host.outside.size());
    }

    @Test
    public void dragMovesTheNearestCornerAndDoubleTapSwitchesToThePictureEdges() throws Exception
    {
        open();
        takePicture();
        ViewNCardCorner view = screen.cornerView;
        // A copy, because mapCorners is changed in place as corners move.
        float[] found = view.mapCorners.clone();
        // Lets 450 ms pass so this gesture is apart in time from earlier touches.
        host.run(450);
        // The touch lands 5 px off the third corner, close enough for that corner to be picked as
        // the nearest.
        touch(MotionEvent.ACTION_DOWN, found[4] - 5, found[5] - 5);
        touch(MotionEvent.ACTION_MOVE, found[4] - 45, found[5] - 35);
        touch(MotionEvent.ACTION_UP, found[4] - 45, found[5] - 35);
        // The finger moved by (-40, -30) from down to up, yet the corner moves by (-20, -15): half
        // as far as the finger. The first corner stays exactly where it was, and dirty turns true.
        assertEquals(found[4] - 20, view.mapCorners[4], 0.5f);
        assertEquals(found[5] - 15, view.mapCorners[5], 0.5f);
        assertEquals(found[0], view.mapCorners[0], 0f);
        assertTrue(view.dirty);

        host.run(450);
        // Two down-up pairs at one spot with no time between them are a double tap; it puts the
        // corners on the picture edges, offsetX and offsetY to maxX and maxY, in the same
        // clockwise order as CARD.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        float[] edges = { view.offsetX, view.offsetY, view.maxX, view.offsetY, view.maxX, view.maxY, view.offsetX, view.maxY };
        for (int i = 0; i < 8; i++) assertEquals(edges[i], view.mapCorners[i], 0f);

        host.run(450);
        // A second double tap brings back the corners detected before the drag, not the dragged
        // ones.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        for (int i = 0; i < 8; i++) assertEquals(found[i], view.mapCorners[i], 0.01f);
    }

    @Test
    public void theChosenLanguageGoesIntoTheRequest() throws Exception
    {
        open();
        takePicture();
        // The button starts at the device language, Korean under the ko qualifier.
        assertEquals("한국어", screen.langButton.getText().toString());
        screen.langButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The language dialog lists five entries.
        assertEquals(5, dialog.getListView().getCount());
        assertEquals("영문명함", dialog.getListView().getItemAtPosition(0));
        shadowOf(dialog).clickOnItem(0);
        assertEquals("영문명함", screen.langButton.getText().toString());

        recognise();
        // The shadowed engine keeps the last request text it was given.
        String request = ((ShadowSmdtCnrKit) Shadow.extract(screen.scanKit)).request;
        // The request is the list's command text with further lines after it; choosing entry 0
        // makes it end with a LANG line of 0.
        assertTrue(request, request.startsWith(command()));
        assertTrue(request, request.endsWith("<LANG>0\r\n"));
    }

    @Test
    public void sendShowsProgressThenTheCutCardAndEmptyFields() throws Exception
    {
        open();
        takePicture();
        // Clicked directly rather than through recognise() so the progress state can be checked
        // before the request ends.
        screen.actionGoButton.itemView.performClick();
        assertEquals(View.VISIBLE, screen.progressPane.getVisibility());
        assertEquals(View.VISIBLE, screen.progressBody.getVisibility());
        assertTrue(host.texts().contains("취소"));
        // viewMode is 200 once the result view shows; 100, asserted elsewhere, is the corner view.
        host.runUntil(() -> screen.viewMode == 200, 10000);
        assertEquals(View.GONE, screen.progressPane.getVisibility());

        Bitmap card = screen.resultView.mainBitmap;
        // The cut card should be about CARD's 800 x 500 rectangle, within 40 px either way.
        assertEquals(800, card.getWidth(), 40);
        assertEquals(500, card.getHeight(), 40);
        for (int[] at : new int[][] { { 8, 8 }, { card.getWidth() - 8, 8 }, { 8, card.getHeight() - 8 }, { card.getWidth() - 8, card.getHeight() - 8 } })
        {
            // The card fill is 240 and the background 32, so pixels 8 px in from each corner of
            // the cut read above 200 only when no background was kept at the corners.
            assertTrue(Color.red(card.getPixel(at[0], at[1])) > 200);
        }
        // The test card carries no text, so all twelve field rows come back empty.
        for (String key : new String[] { "<NAME>", "<COMPANY>", "<PART>", "<DUTY>", "<MOB1>", "<TEL1>", "<FAX1>", "<EMAIL1>", "<HOMEPAGE1>", "<ADDR1>", "<ADDR1_EXT>", "<ZIPCODE1>" })
        {
            assertEquals(key, "", field(key).row.valueEdit.getText().toString());
        }
        assertTrue(host.texts().containsAll(Arrays.asList("이름", "회사명", "휴대폰", "이메일", "우편번호", "연락처 추가", "명함 공유", "재인식", "저장", "재촬영")));

        // A pinch whose first finger stays still zooms the card.
        LibZoomImageView image = screen.resultView.cardImage;
        float[] before = new float[9], after = new float[9];
        image.getImageMatrix().getValues(before);
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        // The first finger rests at (50, 50) and the second starts at (100, 50), 50 px apart.
        at[0].x = at[0].y = at[1].y = 50;
        at[1].x = 100;
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Pointer index 1 shifted into the action marks the second finger going down.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Moving the second finger to x 200 makes the span 150, three times 50, so the scale must
        // triple.
        at[1].x = 200;
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        image.getImageMatrix().getValues(after);
        assertEquals(3 * before[Matrix.MSCALE_X], after[Matrix.MSCALE_X], 0.01f);
    }

    @Test
    public void saveReturnsTheFilledFieldsTheSwitchesAndTheCardImage() throws Exception
    {
        open();
        takePicture();
        recognise();
        type("<NAME>", "김철수");
        type("<COMPANY>", "에브레펜");
        type("<MOB1>", "01012345678");
        // Checking the contact switch makes ADD_CONTACT come back Y.
        screen.resultView.contactSwitch.switchView.setChecked(true);
        tap("저장");
        // Gives the screen time to set its result and finish.
        host.run(200);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The result carries the fields as tagged text in NCARD_RESULT, read back with TextBuffer.
        TextBuffer text = new TextBuffer(result.getStringExtra("<NCARD_RESULT>"));
        assertEquals("김철수", text.getValue("<NAME>"));
        assertEquals("에브레펜", text.getValue("<COMPANY>"));
        // The mobile number typed as 01012345678 comes back formatted with dashes.
        assertEquals("010-1234-5678", text.getValue("<MOB1>"));
        assertEquals("Y", text.getValue("<ADD_CONTACT>"));
        // Only the contact switch was set, and MGR_SHARE comes back N.
        assertEquals("N", text.getValue("<MGR_SHARE>"));
        // 101, NDC_NCARD and 미분류 are the values put into command(), carried through into the
        // result.
        assertEquals("101", text.getValue("<MID>"));
        assertEquals("NDC_NCARD", text.getValue("<DOC_TYPE>"));
        assertEquals("미분류", text.getValue("<*****>"));
        // The image path points at a JPEG of the cut card, again about 800 wide.
        Bitmap image = BitmapFactory.decodeFile(result.getStringExtra("<IMG_PATH1>"));
        assertEquals(800, image.getWidth(), 40);
    }

    @Test
    public void reRecogniseKeepsTheFieldsAndRetakeStartsTheCameraAgain() throws Exception
    {
        open();
        takePicture();
        recognise();
        type("<NAME>", "김철수");

        tap("재인식");
        // Back on the corner view, with the corners not marked as changed.
        assertEquals(100, screen.viewMode);
        assertFalse(screen.cornerView.dirty);
        // With corners left as they were, sending again reaches the result view within 200 ms and
        // the typed name is kept.
        screen.actionGoButton.itemView.performClick();
        host.run(200);
        assertEquals(200, screen.viewMode);
        assertEquals("김철수", field("<NAME>").row.valueEdit.getText().toString());
        host.run(200);

        // Corners moved after 재인식: a new request, whose result has the fields empty again.
        tap("재인식");
        float[] at = screen.cornerView.mapCorners;
        host.run(450);
        // Dragging the first corner by (20, 20) changes the corners, so the next send makes a new
        // request and the fields come back empty.
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(MotionEvent.ACTION_MOVE, at[0] + 20, at[1] + 20);
        touch(MotionEvent.ACTION_UP, at[0] + 20, at[1] + 20);
        recognise();
        assertEquals("", field("<NAME>").row.valueEdit.getText().toString());

        tap("재촬영");
        host.run(100);
        // The retake sends a second camera intent.
        assertEquals(2, host.outside.size());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, host.outside.get(1).getAction());
    }

    @Test
    public void abortDuringTheRequestClosesWithFail() throws Exception
    {
        open();
        takePicture();
        screen.actionGoButton.itemView.performClick();
        // Waits until the bar reads 60 so the request is under way when the user leaves.
        host.runUntil(() -> screen.progressBar.getProgress() == 60, 5000);
        // The user leaves the app and comes back while the request runs.
        host.home();
        host.comeBack();
        // The progress pane is still shown after coming back, so its cancel button can be tapped.
        assertEquals(View.VISIBLE, screen.progressPane.getVisibility());
        tap("취소");
        host.run(300);

        // Cancelling shows a toast and ends the screen with RESULT_CANCELED and PROC_MESG set to
        // FAIL.
        assertEquals("작업이 중지됨.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("FAIL", shadowOf(screen).getResultIntent().getStringExtra("PROC_MESG"));
    }

    @Test
    public void backInTheResultViewAsksToSave() throws Exception
    {
        open();
        takePicture();
        recognise();
        // Back in the result view opens a confirm dialog instead of closing.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Views.withText(dialog.getWindow().getDecorView(), "정보를 저장하시겠습니까 ?") != null);
        // Answering yes saves, so the screen returns RESULT_OK as the save button does.
        Views.withText(dialog.getWindow().getDecorView(), "예").performClick();
        host.run(200);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aFailedRequestShowsTheEngineMessageWhileTheNetworkIsUp() throws Exception
    {
        open();
        takePicture();
        // The picture to send has gone: the engine cannot send it.
        new File(AppStorage.getInstance2(screen).ndkPath + "/Temp/norm.jpg").delete();
        screen.actionGoButton.itemView.performClick();
        host.runUntil(() -> screen.progressPane.getVisibility() != View.VISIBLE, 5000);
        assertEquals("파일정보 전송중 오류가 발생 하였습니다.", ShadowToast.getTextOfLatestToast());
        // The screen goes back to corners (100) and stays open, so the user can send again.
        assertEquals(100, screen.viewMode);
        assertFalse(screen.isFinishing());

        // Without a network no request starts.
        ConnectivityManager network = screen.getApplicationContext().getSystemService(ConnectivityManager.class);
        // The active network is replaced by a disconnected Wi-Fi network.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        host.run(200);
        screen.actionGoButton.itemView.performClick();
        // The send is refused with a toast before the progress pane shows.
        assertEquals("네트워크에 접속할 수 없습니다,\n네트워크 연결 상태를 확인해 주세요", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.progressPane.getVisibility());
    }

    // ---- the list's part, the camera app's part, the user's part ----

    /** The command the card list sends (ActivityNCardList.startCardScan) for member tester. */
    static String command()
    {
        // ScanSaveTest compares the command the list really sends against this same text, so the
        // two must be kept in step.
        TextBuffer command = new TextBuffer();
        command.addString("<MID>", "101");
        command.addString("<UID>", "tester");
        command.addString("<MEMBER>", "홍길동");
        command.addString("<GROUP>", "미분류");
        command.addString("<KIND>", "NDC_NCARD");
        command.addString("<FACE>", "FRONT");
        command.addString("<SRC>", "CAMERA");
        command.addString("<HTTP_POST>", "NOT_POST");
        return command.getText();
    }

    void open() throws Exception
    {
        host = new Host().grantManifestPermissions();
        // START_CAMERA makes the screen ask for the camera at once; REQ_CMD_TEXT carries the
        // command text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityNCardRequest.class)
                .putExtra("<START_CAMERA>", true).putExtra("REQ_CMD_TEXT", command());
        screen = (ActivityNCardRequest) host.open(intent);
    }

    /** The camera app writes the picture to the URI it was given and answers OK. */
    void takePicture() throws Exception
    {
        // The newest outside intent is used, so after a retake the new capture URI gets the
        // picture.
        Uri output = host.outside.get(host.outside.size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // A dark background under a light rectangle spanning CARD's first and third corners gives
        // the corner finder a sharp edge.
        canvas.drawColor(0xFF202020);
        Paint paint = new Paint();
        paint.setColor(0xFFF0F0F0);
        canvas.drawRect(CARD[0], CARD[1], CARD[4], CARD[5], paint);
        try (OutputStream out = screen.getContentResolver().openOutputStream(output))
        {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answering OK makes the screen read the file; the wait ends when corners are found and
        // the progress pane is gone.
        host.answer(Activity.RESULT_OK, null);
        host.runUntil(() -> screen.cornerView.hasCorners && screen.progressPane.getVisibility() != View.VISIBLE, 5000);
    }

    void recognise()
    {
        screen.actionGoButton.itemView.performClick();
        // Waits up to 10 s of simulated time for the result view.
        host.runUntil(() -> screen.viewMode == 200, 10000);
    }

    /** The user taps a shown text: the tap goes to the clickable view that holds it. */
    void tap(String text)
    {
        // withText finds the view showing the text; the loop climbs to the first ancestor with a
        // click listener, since labels inside rows and buttons do not hold it themselves.
        View view = Views.withText(screen.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    void touch(int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, so time between gestures comes only from
        // host.run.
        screen.cornerView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    ViewGroupField.FieldItem field(String key)
    {
        for (ViewGroupField.FieldItem item : screen.resultView.fieldGroup.items)
        {
            // The first item with the key is returned; a missing key fails the test.
            if (item.key.equals(key)) return item;
        }
        throw new AssertionError("no field " + key);
    }

    /** The user taps the field and types. */
    void type(String key, String value)
    {
        ViewGroupField.FieldItem item = field(key);
        // The row is clicked first, as a user would, before the text is set.
        item.row.rootView.performClick();
        item.row.valueEdit.setText(value);
    }
}
