/*
 * Robolectric tests of the main menu, opened straight on `ActivityWorker` with the session values
 * a login leaves behind. Its tiles open web pages or the card list, back twice in time ends the
 * app, and the gear popup opens settings or logs out. Each test reads the host's stack, the intent
 * extras and the toasts, and checks the stored session after logging out.
 */
package com.evrefen.powerbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import app.client.SessionStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.Server;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest
{
    Host host;
    ActivityWorker worker;

    /** The main menu as a login leaves it. */
    @Before
    public void openTheMainMenu() throws Exception
    {
        Server.start();
        host = new Host().grantManifestPermissions();
        SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());
        session.setValue("<USER_UID>", "tester");
        session.setValue("<USER_PWD>", "test1234");
        session.setValue("<USER_PID>", "101");
        session.setValue("<USER_NAME>", "홍길동");
        // `host.open` starts the menu directly, skipping start-up and login.
        worker = (ActivityWorker) host.open(new Intent(RuntimeEnvironment.getApplication(), ActivityWorker.class));
    }

    void back(android.app.Activity activity)
    {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(100);
    }

    @Test
    public void showsTheMemberAndOpensThePortalPagesAndTheCardList()
    {
        assertTrue(host.texts().contains("사용자: 홍길동"));
        int[] tiles = {R.id.item00, R.id.item01, R.id.item02};
        // Each row holds the tile's title, the page name built into the URL, and the request code
        // expected.
        String[][] pages = {{"전자결제", "report_main", "11002"}, {"영업관리", "sales_main", "11002"}, {"업무관리", "work_main", "11004"}};
        for (int i = 0; i < tiles.length; i++)
        {
            worker.findViewById(tiles[i]).performClick();
            ActivityWebview page = host.runUntilTop(ActivityWebview.class, 3000);
            // Index 1 is the screen opened over the menu.
            assertEquals(Integer.parseInt(pages[i][2]), host.stack.get(1).requestCode);
            // The URL extra is built from the page name, and the stored credentials travel as
            // extras.
            assertEquals("https://portal.example//mobile/" + pages[i][1] + ".php", page.getIntent().getStringExtra("<URL>"));
            assertEquals("tester", page.getIntent().getStringExtra("<UID>"));
            assertEquals("test1234", page.getIntent().getStringExtra("<PWD>"));
            assertTrue(host.texts().contains(pages[i][0]));
            back(page);
            // Back returns to the same menu instance, not a new one.
            assertSame(worker, host.top());
        }
        worker.findViewById(R.id.item03).performClick();
        host.runUntilTop(ActivityNCardList.class, 3000);
        assertEquals(11001, host.stack.get(1).requestCode);
    }

    @Test
    public void backTwiceWithinTwoSecondsEndsTheApp()
    {
        // The menu does not consume other keys.
        assertFalse(worker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        back(worker);
        assertEquals("한번 더 누르면 종료합니다.", ShadowToast.getTextOfLatestToast());
        long first = SystemClock.uptimeMillis();
        // Lets more than two seconds pass, so the next back counts as a first press again and only
        // repeats the toast.
        host.runUntil(() -> SystemClock.uptimeMillis() - first > 2000, 3000);
        back(worker);
        assertSame(worker, host.top());
        assertEquals(2, ShadowToast.shownToastCount());
        // A back within two seconds of the last one ends the app.
        back(worker);
        assertNull(host.top());
    }

    PopupWindow popup()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    void chooseFromTheGearMenu(String label)
    {
        // Waits out the half second in which the app ignores another tap before tapping the gear.
        long tap = SystemClock.uptimeMillis();
        host.runUntil(() -> SystemClock.uptimeMillis() - tap > 500, 5000);
        ((ViewBarTool) worker.findViewById(R.id.toolBar)).buttons[2].performClick();
        host.runUntil(() -> popup() != null && popup().isShowing(), 3000);
        PopupWindow popup = popup();
        View item = Views.withText(popup.getContentView(), label);
        GridView grid = popup.getContentView().findViewById(R.id.gridView);
        int position = grid.getPositionForView(item);
        // Clicks the item found by its label at its own position in the grid.
        grid.performItemClick(item, position, position);
        host.runUntil(() -> !popup.isShowing(), 3000);
    }

    @Test
    public void gearMenuOpensTheSettingsAndLogsOut()
    {
        chooseFromTheGearMenu("앱 설정");
        host.runUntilTop(ActivityConfig.class, 3000);
        assertEquals(1110, host.stack.get(1).requestCode);
        ((ViewBarTool) host.top().findViewById(R.id.toolBar)).buttons[0].performClick();
        host.runUntilTop(ActivityWorker.class, 3000);

        chooseFromTheGearMenu("로그아웃");
        assertEquals("로그아웃 되었습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(host.top());
        SessionStore session = new SessionStore(RuntimeEnvironment.getApplication());
        // Logging out clears the password and sets the member number to 0 but keeps the id, and it
        // closes every screen.
        assertEquals("", session.getValue("<USER_PWD>"));
        assertEquals("0", session.getValue("<USER_PID>"));
        assertEquals("tester", session.getValue("<USER_UID>"));
    }
}
