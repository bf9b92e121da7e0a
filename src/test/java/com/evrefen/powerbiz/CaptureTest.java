/*
 * Robolectric tests of the two capture screens, the portrait card screen and the landscape
 * document screen, as the card-request screen starts them for a result. Each test opens a fresh
 * request screen and feeds the shadow camera a drawn scene. It then drives detection, touch, the
 * shutter, the tool buttons and the keys, and checks the returned intent, the saved cut image and
 * what the request screen does next. The helpers at the end build scenes, fake the preview
 * surface, snapshot views, and read the saved JPEG's quality through its quantisation table.
 */
package com.evrefen.powerbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.core.content.FileProvider;

import app.client.AppStorage;
import app.client.Preferences;
import com.brivilin.NCRLib.SmdtCnrKit;
import stubs.Host;
import stubs.ShadowCameraDevice;

/** The capture screens, started by the request screen (or with its extras), the phone's camera in front of a card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko", shadows = { ShadowCameraDevice.class, ShadowCameraDevice.Yuv.class })
public class CaptureTest
{
    /** The card as the portrait screen shows it (view pixels), inside its guide frame (20,60)-(300,221). */
    static final Rect CARD = new Rect(50, 80, 270, 200);

    // Host keeps the screen stack. top() is the screen in front, and it is null once every screen
    // has finished.
    Host host;
    // The request screen under the capture screen. Most tests wait for it to come back to the
    // front.
    ActivityNCardRequest request;

    @Before
    public void freshApp() throws Exception
    {
        // Each test is a new run of the app (see ScanCardTest), in front of a new scene.
        SmdtCnrKit.instance = null;
        // The singletons are cleared so the new run rebuilds storage, preferences and the scan kit
        // from scratch.
        AppStorage.instance = null;
        Preferences.instance = null;
        // FileProvider keeps a private static map across tests. It is cleared by reflection so no
        // entry from an earlier test is reused.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // No scene and no opened camera, so each test sets its own scene and reads the camera the
        // screen opens.
        ShadowCameraDevice.scene = null;
        ShadowCameraDevice.opened = null;
    }

    // ---- portrait card capture ----

    @Test
    public void twoReadyDetectionsTakeTheCardCutToTheGuideUprightAndTheRequestScreenPreparesIt() throws Exception
    {
        ActivityCapturePort port = (ActivityCapturePort) capture("NDC_NCARD");
        // Stack index 1 is the capture screen, started for a result by the request screen at index
        // 0.
        assertEquals(1101, host.stack.get(1).requestCode);
        // Preview only begins once the surface callbacks run, so surface() has to come before any
        // preview check.
        surface(port.previewView);
        assertTrue(shadowOf(port.camera).isPreviewing());
        // A portrait preview from a sensor turned a quarter from upright needs a display
        // orientation of 90.
        assertEquals(90, shadowOf(port.camera).getDisplayOrientation());
        assertEquals(new Rect(20, 60, 300, 221), port.frameRect);
        Bitmap shown = shot(port.overlay);
        // Outside the frame the overlay paints its mask colour. Inside, at (50, 90), it is
        // transparent, and the guide line at the guide rect's left edge is white.
        assertEquals(0x80000000, shown.getPixel(5, 5));
        assertEquals(0, shown.getPixel(port.frameRect.left + 30, port.frameRect.top + 30));
        assertEquals(Color.WHITE, shown.getPixel(port.overlay.guideRect.left, port.overlay.guideRect.top + 3));
        // A second size change of the overlay draws its mask again.
        port.overlay.layout(port.overlay.getLeft(), port.overlay.getTop(), port.overlay.getRight(), port.overlay.getBottom() - 1);
        assertEquals(0x80000000, shot(port.overlay).getPixel(5, 5));

        ShadowCameraDevice.scene = portrait(CARD);
        ShadowCameraDevice.frame();
        // The first ready frame only counts a hit and vibrates for 50 ms. Autofocus waits for the
        // second ready frame.
        host.runUntil(() -> port.focusHits == 1, 3000);
        assertEquals("자동 촬영을 시작합니다.", port.overlay.hintText);
        assertEquals(50, vibrated());
        assertFalse(shadowOf(port.camera).hasRequestedAutoFocus());
        ShadowCameraDevice.frame();
        host.runUntil(() -> shadowOf(port.camera).hasRequestedAutoFocus(), 3000);
        assertEquals("촬영시작 움직이지 마세요.", port.overlay.hintText);
        // A successful focus callback takes the picture, which closes the capture screen and
        // brings the request screen back.
        shadowOf(port.camera).invokeAutoFocusCallback(true, port.camera);
        host.runUntil(() -> host.top() == request, 3000);

        assertEquals(Activity.RESULT_OK, shadowOf(port).getResultCode());
        Intent result = shadowOf(port).getResultIntent();
        // AUTO_CAPTURE is true because detection, not the shutter, started the picture.
        assertTrue(result.getBooleanExtra("AUTO_CAPTURE", false));
        String saved = AppStorage.getInstance2(port).getTempPath("caprure.jpg.tmp");
        assertEquals(saved, result.getStringExtra("SAVE_PATH"));
        // The encoder's first table value must match the quality. quality(54) gives 200 − 108 =
        // 92, then (16·92 + 50)/100 = 15.
        assertEquals(quality(54), dqt(saved));
        // The guide frame's part of the picture, upright: the card's corner mark is at its top left.
        Bitmap card = BitmapFactory.decodeFile(saved);
        assertTrue(card.getWidth() > card.getHeight());
        // Traced in view pixels over the 280 × 161 guide: (0.05, 0.05) is the table at (34, 68).
        // (0.2, 0.25) hits the mark at (76, 100), and the other two points hit the light card.
        assertTrue(dark(card, 0.05f, 0.05f));
        assertTrue(dark(card, 0.2f, 0.25f));
        assertFalse(dark(card, 0.5f, 0.5f));
        assertFalse(dark(card, 0.8f, 0.75f));

        host.runUntil(() -> request.cornerView.hasCorners, 5000);
        int[] found = request.cornerView.getImgCorner();
        // The card's guide-relative edges scaled to the saved image. For example, the left edge is
        // (50 − 20)/280 ≈ 0.107 of its width, and the top edge is 20/161 ≈ 0.124 of its height.
        float left = (CARD.left - 20) / 280f * card.getWidth(), top = (CARD.top - 60) / 161f * card.getHeight();
        // The corner view works on a sampled image, so its values are multiplied back by
        // sampleSize and may differ by up to 12 pixels.
        assertEquals(left, found[0] * request.scanKit.sampleSize, 12);
        assertEquals(top, found[1] * request.scanKit.sampleSize, 12);
        assertEquals((CARD.right - 20) / 280f * card.getWidth(), found[4] * request.scanKit.sampleSize, 12);
    }

    @Test
    public void aCardTooSmallOrPastTheGuideNeverStartsTheCapture() throws Exception
    {
        ActivityCapturePort port = (ActivityCapturePort) capture("NDC_NCARD");
        surface(port.previewView);
        // The first card is only 90 pixels wide against the 280-pixel guide. The second card's
        // right edge, 310, is past the guide's right edge, 300.
        for (Rect card : new Rect[] { new Rect(60, 90, 150, 140), new Rect(40, 64, 310, 200) })
        {
            ShadowCameraDevice.scene = portrait(card);
            for (int i = 0; i < 3; i++)
            {
                ShadowCameraDevice.frame();
                // Each frame is waited out until the preview clears frameReady, then 100 ms pass
                // so the next frame is treated as new.
                host.runUntil(() -> !port.previewView.frameReady, 3000);
                host.run(100);
            }
            assertEquals("카메라를 좀 더 가까이 해주세요.", port.overlay.hintText);
            assertEquals(0, port.focusHits);
            assertFalse(shadowOf(port.camera).hasRequestedAutoFocus());
        }
    }

    @Test
    public void aTouchOnlyFocusesAndATapOnTheShutterFocusesAndTakesThePicture() throws Exception
    {
        ActivityCapturePort port = (ActivityCapturePort) capture("NDC_NCARD");
        surface(port.previewView);
        ShadowCameraDevice.scene = portrait(CARD);
        long now = SystemClock.uptimeMillis();
        // The touch lands at (160, 140), the centre of CARD.
        port.previewView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 140, 0));
        assertTrue(shadowOf(port.camera).hasRequestedAutoFocus());
        shadowOf(port.camera).invokeAutoFocusCallback(true, port.camera);
        // Focusing after a touch takes no picture, so the capture screen stays in front.
        host.run(300);
        assertEquals(port, host.top());

        // The shutter while a touch's focus runs, then a touch while the capture's focus runs.
        port.previewView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 140, 0));
        ((ViewBtnCircle) port.findViewById(R.id.btnCapture)).itemView.performClick();
        // The shutter vibrates for 30 ms, unlike the 50 ms that detection uses.
        assertEquals(30, vibrated());
        port.previewView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 140, 0));
        // The touch made while the capture's focus runs does not stop the autofocus request the
        // shutter made.
        assertTrue(shadowOf(port.camera).hasRequestedAutoFocus());
        shadowOf(port.camera).invokeAutoFocusCallback(true, port.camera);
        host.runUntil(() -> host.top() == request, 3000);
        assertEquals(Activity.RESULT_OK, shadowOf(port).getResultCode());
        // The default passed is true, so a false result shows the extra was set to false for a
        // shutter picture.
        assertFalse(shadowOf(port).getResultIntent().getBooleanExtra("AUTO_CAPTURE", true));
        assertTrue(new File(shadowOf(port).getResultIntent().getStringExtra("SAVE_PATH")).isFile());
    }

    @Test
    public void focusModeTorchAndTheGalleryWhichTheRequestScreenOpens() throws Exception
    {
        // The flash feature is declared before the screen starts, so the torch item comes up
        // enabled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ActivityCapturePort port = (ActivityCapturePort) capture("NDC_NCARD");
        surface(port.previewView);
        port.toolBar.buttons[1].performClick();
        host.run(100);
        assertEquals("Focus mode is MACRO.", ShadowToast.getTextOfLatestToast());
        // The tool bar icon changes along with the toast.
        assertEquals(R.drawable.ic_focus_macro, shadowOf(port.toolBar.icons[1].getDrawable()).getCreatedFromResId());

        View torch = port.actionBar.items[4].container;
        torch.performClick();
        host.run(600);
        // The torch sets the camera's flash mode itself, not only the icon.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, port.camera.getParameters().getFlashMode());
        assertEquals(R.drawable.icb_action_flash, shadowOf(port.actionBar.items[4].icon.getDrawable()).getCreatedFromResId());
        torch.performClick();
        host.run(100);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, port.camera.getParameters().getFlashMode());

        // Action item 0 is the gallery. The capture screen closes, and the request screen itself
        // sends the pick intent, which Host records in outside.
        port.actionBar.items[0].container.performClick();
        host.runUntil(() -> host.top() == request, 3000);
        host.run(100);
        Intent picker = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Opening the picker leaves the request screen running.
        assertFalse(request.isFinishing());
    }

    @Test
    public void withoutAFlashTheTorchCannotBeTurnedOn() throws Exception
    {
        ActivityCapturePort port = (ActivityCapturePort) capture("NDC_NCARD");
        surface(port.previewView);
        // Without the flash feature the torch item is disabled. A click still leaves the flash off
        // and flashOn false.
        assertFalse(port.actionBar.items[4].enabled);
        port.actionBar.items[4].container.performClick();
        host.run(100);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, port.camera.getParameters().getFlashMode());
        assertFalse(port.flashOn);
        // The disabled icon is drawn at alpha 128.
        assertEquals(128, port.actionBar.items[4].icon.getImageAlpha());
    }

    @Test
    public void cancelBackAndLeavingReturnACancelAndCloseTheRequestScreen() throws Exception
    {
        // Way 0 is the tool bar's cancel button, way 1 the back key, and way 2 leaving the app
        // with home.
        for (int way = 0; way < 3; way++)
        {
            ActivityCapturePort port = (ActivityCapturePort) capture("NDC_NCARD");
            surface(port.previewView);
            if (way == 0) port.toolBar.buttons[0].performClick();
            if (way == 1) port.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            if (way == 2) host.home();
            // Each way closes both screens, the capture screen and then the request screen.
            host.runUntil(() -> host.top() == null, 3000);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(port).getResultCode());
            // A result intent is set, but it carries no extras.
            assertNull(shadowOf(port).getResultIntent().getExtras());
            assertTrue(request.isFinishing());
        }
    }

    @Test
    public void theTimerRunningOutEndsTheScreenLikeCancel() throws Exception
    {
        ActivityCapturePort port = (ActivityCapturePort) capture("NDC_NCARD");
        surface(port.previewView);
        // The timer's ticks (1 s each), then its end after 120 of them, as the task hands them on.
        port.frameTask.onProgressUpdate(60L);
        host.run(200);
        assertEquals(port, host.top());
        port.frameTask.onPostExecute(120L);
        host.runUntil(() -> host.top() == null, 3000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(port).getResultCode());
        assertNull(shadowOf(port).getResultIntent().getExtras());
    }

    // ---- landscape document capture ----

    @Test
    public void theShutterTakesTheDocumentCutToTheGuideAndTheRequestScreenPreparesIt() throws Exception
    {
        ActivityCaptureLand land = (ActivityCaptureLand) capture("NDC_DOCUMENT");
        // The document screen is started with the same request code as the card screen.
        assertEquals(1101, host.stack.get(1).requestCode);
        SurfaceView preview = landPreview(land);
        surface(preview);
        Camera camera = ShadowCameraDevice.opened;
        assertTrue(shadowOf(camera).isPreviewing());
        // The overlay is the frame's second child, above the preview.
        View overlay = ((FrameLayout) preview.getParent()).getChildAt(1);
        Bitmap shown = shot(overlay);
        // The document overlay's mask colour differs from the card screen's. A point 30 by 20
        // pixels from the centre is inside the guide and transparent.
        assertEquals(0x50000000, shown.getPixel(5, 5));
        assertEquals(0, shown.getPixel(shown.getWidth() / 2 - 30, shown.getHeight() / 2 - 20));
        overlay.layout(overlay.getLeft(), overlay.getTop(), overlay.getRight(), overlay.getBottom() - 1);
        assertEquals(0x50000000, shot(overlay).getPixel(5, 5));

        ShadowCameraDevice.scene = document();
        ((ViewBtnCircle) land.findViewById(R.id.btnCapture)).itemView.performClick();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // The shutter needs a successful focus callback before the picture is taken.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        host.runUntil(() -> host.top() == request, 3000);

        assertEquals(Activity.RESULT_OK, shadowOf(land).getResultCode());
        Intent result = shadowOf(land).getResultIntent();
        // REQ_LANG carries the request screen's language index. This is checked again below.
        assertEquals(2, result.getIntExtra("REQ_LANG", -1));
        String saved = AppStorage.getInstance2(land).getTempPath("caprure.jpg.tmp");
        assertEquals(saved, result.getStringExtra("SAVE_PATH"));
        // quality(52) is (16·96 + 50)/100 = 15.
        assertEquals(quality(52), dqt(saved));
        // The guide's part of the picture (its middle 76 % across, 1.52 : 1), as the camera holds it.
        Bitmap page = BitmapFactory.decodeFile(saved);
        // 608 is 76 % of the 800-pixel scene width.
        assertEquals(608, page.getWidth());
        assertEquals(398, page.getHeight());
        assertTrue(dark(page, 0.05f, 0.05f));
        // Across, 0.13 × 608 ≈ 79 pixels into the cut. Taking the middle 608 of 800 columns, this
        // is scene x 96 + 79 = 175, inside the mark's 160 to 190.
        assertTrue(dark(page, 0.13f, 0.17f));
        assertFalse(dark(page, 0.5f, 0.5f));
        host.runUntil(() -> request.cornerView.hasCorners, 5000);
        assertEquals(2, request.languageIndex);
    }

    @Test
    public void focusOrderIsStoredTheTorchTurnsAndTheCameraKeyTakesThePictureAtOnce() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ActivityCaptureLand land = (ActivityCaptureLand) capture("NDC_DOCUMENT");
        SurfaceView preview = landPreview(land);
        // The supported focus modes are set before surface(), so the screen sees auto and macro
        // when it sets the camera up.
        shadowOf(ShadowCameraDevice.opened.getParameters()).setSupportedFocusModes("auto", "macro");
        surface(preview);
        Camera camera = ShadowCameraDevice.opened;
        Preferences prefs = Preferences.getInstance(land);
        View focus = land.workBar.items[2].container;
        focus.performClick();
        // The first click switches to macro and stores cap_focus_first as false. The second click
        // switches back to auto and stores true.
        assertFalse(prefs.getBoolean("cap_focus_first"));
        assertEquals("접사", land.workBar.items[2].label.getText().toString());
        assertEquals("Focus mode is MACRO", ShadowToast.getTextOfLatestToast());
        assertEquals("macro", camera.getParameters().getFocusMode());
        host.run(600);
        focus.performClick();
        assertTrue(prefs.getBoolean("cap_focus_first"));
        assertEquals("자동", land.workBar.items[2].label.getText().toString());
        assertEquals("auto", camera.getParameters().getFocusMode());

        View torch = land.workBar.items[1].container;
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        host.run(600);
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        ShadowCameraDevice.scene = document();
        // The camera key takes the picture without an autofocus request, as the check below shows.
        land.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        host.runUntil(() -> host.top() == request, 3000);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(Activity.RESULT_OK, shadowOf(land).getResultCode());
    }

    @Test
    public void withoutAFlashTheTorchIsOffAndTheFocusToggleStillWorks() throws Exception
    {
        ActivityCaptureLand land = (ActivityCaptureLand) capture("NDC_DOCUMENT");
        surface(landPreview(land));
        // Without the flash feature the torch item is disabled, while the focus item stays enabled
        // and still stores its preference.
        assertFalse(land.workBar.items[1].enabled);
        land.workBar.items[1].container.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, ShadowCameraDevice.opened.getParameters().getFlashMode());
        assertTrue(land.workBar.items[2].enabled);
        land.workBar.items[2].container.performClick();
        assertFalse(Preferences.getInstance(land).getBoolean("cap_focus_first"));
    }

    @Test
    public void theChosenLanguageReturnsWithTheCardPicture() throws Exception
    {
        // A card (CAP_OBJECT 100) in the landscape screen: any caller may ask for it.
        host = new Host().grantManifestPermissions();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ActivityCaptureLand.class).putExtra("CAP_OBJECT", 100)
                .putExtra("SAVE_NAME", "caprure.jpg.tmp").putExtra("SAVE_PATH", AppStorage.getInstance2(app).getTempPath(""))
                .putExtra("IMG_TYPE", 100).putExtra("IMG_QFACT", 52).putExtra("MIN_RESX", 3200).putExtra("MIN_RESY", 2400);
        ActivityCaptureLand land = (ActivityCaptureLand) host.open(intent);
        surface(landPreview(land));
        TextView language = land.findViewById(R.id.langBtn);
        assertEquals("한국어", language.getText().toString());
        language.performClick();
        host.run(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The language dialog lists 5 entries. Picking index 4 changes the button text and is
        // returned as REQ_LANG 4.
        assertEquals(5, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(4);
        assertEquals("일본어", language.getText().toString());

        ShadowCameraDevice.scene = document();
        ((ViewBtnCircle) land.findViewById(R.id.btnCapture)).itemView.performClick();
        shadowOf(ShadowCameraDevice.opened).invokeAutoFocusCallback(true, ShadowCameraDevice.opened);
        // With no request screen below, the stack empties once the picture is taken.
        host.runUntil(() -> host.top() == null, 3000);
        assertEquals(Activity.RESULT_OK, shadowOf(land).getResultCode());
        assertEquals(4, shadowOf(land).getResultIntent().getIntExtra("REQ_LANG", -1));
    }

    @Test
    public void theGalleryOpensThePickerAndQuitClosesTheRequestScreen() throws Exception
    {
        ActivityCaptureLand land = (ActivityCaptureLand) capture("NDC_DOCUMENT");
        surface(landPreview(land));
        land.findViewById(R.id.photoBtn).performClick();
        host.runUntil(() -> host.top() == request, 3000);
        host.run(100);
        assertEquals(Intent.ACTION_PICK, host.outside.get(host.outside.size() - 1).getAction());

        // capture() builds a new Host and request screen, so the second half starts fresh.
        land = (ActivityCaptureLand) capture("NDC_DOCUMENT");
        surface(landPreview(land));
        land.findViewById(R.id.quitBtn).performClick();
        host.runUntil(() -> host.top() == null, 3000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(land).getResultCode());
        assertNull(shadowOf(land).getResultIntent().getExtras());
    }

    @Test
    public void aFixedFocusCameraWithNoPictureSizeOfThePreviewRatioStillTakesThePicture() throws Exception
    {
        // Both screens are run against a camera with fixed focus and only one picture size.
        for (String kind : new String[] { "NDC_NCARD", "NDC_DOCUMENT" })
        {
            Activity screen = capture(kind);
            SurfaceView preview = screen instanceof ActivityCapturePort ? ((ActivityCapturePort) screen).previewView : landPreview((ActivityCaptureLand) screen);
            Camera.Parameters device = ShadowCameraDevice.opened.getParameters();
            shadowOf(device).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
            // The only picture size, 1920 × 1080, does not match the preview's ratio, so the
            // screen still has to pick a size.
            device.set("picture-size-values", "1920x1080");
            surface(preview);
            ShadowCameraDevice.scene = kind.equals("NDC_NCARD") ? portrait(CARD) : document();
            ((ViewBtnCircle) screen.findViewById(R.id.btnCapture)).itemView.performClick();
            // No autofocus callback is invoked, so with fixed focus the shutter takes the picture
            // straight away.
            host.runUntil(() -> host.top() == request, 3000);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            Bitmap cut = BitmapFactory.decodeFile(shadowOf(screen).getResultIntent().getStringExtra("SAVE_PATH"));
            assertTrue(dark(cut, 0.05f, 0.05f));
            assertFalse(dark(cut, 0.5f, 0.5f));
        }
    }

    // ---- the request screen's part, the device's part ----

    /** The request screen, opened as the card list opens it with the app's own capture on, starts the capture screen. */
    Activity capture(String kind) throws Exception
    {
        host = new Host().grantManifestPermissions();
        Context app = RuntimeEnvironment.getApplication();
        // cap_private_image makes the request screen use the app's own capture screens.
        Preferences.getInstance(app).putBoolean("cap_private_image", true);
        // The command text is ScanCardTest's, with NDC_NCARD replaced by the kind under test. That
        // kind picks the portrait or the landscape screen.
        host.open(new Intent(app, ActivityNCardRequest.class).putExtra("<START_CAMERA>", true)
                .putExtra("REQ_CMD_TEXT", ScanCardTest.command().replace("NDC_NCARD", kind)));
        // The request screen stays at stack index 0. The capture screen it started is on top.
        request = (ActivityNCardRequest) host.stack.get(0).controller.get();
        return host.top();
    }

    /** The device makes the preview's surface once the screen shows (Robolectric's never does). */
    static void surface(SurfaceView view)
    {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
        {
            // Each registered callback gets a created surface and then a change to the view's own
            // size, in the order a device would use.
            callback.surfaceCreated(view.getHolder());
            callback.surfaceChanged(view.getHolder(), PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
        }
    }

    /** The landscape screen opens its camera and adds its preview a moment after it starts. */
    SurfaceView landPreview(ActivityCaptureLand land)
    {
        FrameLayout frame = land.findViewById(R.id.viewFrame);
        // The preview and the overlay arrive together, so waiting for 2 children covers both.
        host.runUntil(() -> frame.getChildCount() == 2, 2000);
        return (SurfaceView) frame.getChildAt(0);
    }

    /** The portrait screen's view with the card in it, as the sensor (a quarter turn from upright) sees it. */
    static Bitmap portrait(Rect card)
    {
        Bitmap upright = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(upright);
        // 1200/320 = 3.75 maps the 320-pixel-wide view onto 1200 pixels, so CARD's x span 50 to
        // 270 becomes 187.5 to 1012.5.
        canvas.scale(1200 / 320f, 1200 / 320f);
        drawCard(canvas, card);
        Matrix turn = new Matrix();
        // Turning by −90 yields a 1600 × 1200 bitmap, the sensor's landscape frame.
        turn.postRotate(-90);
        return Bitmap.createBitmap(upright, 0, 0, 1200, 1600, turn, true);
    }

    /** A document in the middle of the landscape sensor's view. */
    static Bitmap document()
    {
        Bitmap scene = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // A 500 × 300 card centred in the 800 × 600 frame.
        drawCard(new Canvas(scene), new Rect(150, 150, 650, 450));
        return scene;
    }

    /** A light card with a dark mark at its top left, on a dark table. */
    static void drawCard(Canvas canvas, Rect card)
    {
        // The table's red value is 32 and the card's is 240, on either side of dark()'s threshold
        // of 100.
        canvas.drawColor(0xFF202020);
        Paint paint = new Paint();
        paint.setColor(0xFFF0F0F0);
        canvas.drawRect(card, paint);
        paint.setColor(Color.BLACK);
        // A black 30 × 20 mark, 10 pixels in from the card's top-left corner.
        canvas.drawRect(card.left + 10, card.top + 10, card.left + 40, card.top + 30, paint);
    }

    static Bitmap shot(View view)
    {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    static boolean dark(Bitmap image, float x, float y)
    {
        // x and y are fractions of the image size. A value of 1.0 would index one past the last
        // pixel.
        return Color.red(image.getPixel((int) (x * image.getWidth()), (int) (y * image.getHeight()))) < 100;
    }

    long vibrated()
    {
        // The duration of the last vibration the shadow vibrator recorded.
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    /** The first value of a JPEG's first quantisation table. */
    static int dqt(String path) throws Exception
    {
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        // Scanning starts after the two-byte start marker. i + 5 must stay inside the file.
        for (int i = 2; i + 5 < jpeg.length; i++)
        {
            // After the FF DB marker come two length bytes and one table-id byte, so i + 5 is the
            // table's first value. -1 means no table was found.
            if ((jpeg[i] & 0xff) == 0xFF && (jpeg[i + 1] & 0xff) == 0xDB) return jpeg[i + 5] & 0xff;
        }
        return -1;
    }

    /** That value for a JPEG quality (the usual scaling of the standard table, whose first value is 16). */
    static int quality(int q)
    {
        // The standard scaling, applied to the first value of 16. For example, q = 40 gives
        // 5000/40 = 125, then (16·125 + 50)/100 = 20.
        return (16 * (q < 50 ? 5000 / q : 200 - 2 * q) + 50) / 100;
    }
}
