/*
 * Opens the settings screen in a Robolectric host and checks that its rows write the preferences
 * other screens read. show() scrolls the list one position at a time until a text is on screen,
 * tap() clicks that row as a list item, and choose() picks an entry in the list dialog a row
 * opens. open() must run first, since all helpers read settings and host.
 */
package com.evrefen.powerbiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.client.PermissionUtil;
import app.client.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    Host host;
    ActivityConfig settings;

    void open(Host host)
    {
        this.host = host;
        settings = (ActivityConfig) host.open(new Intent(RuntimeEnvironment.getApplication(), ActivityConfig.class));
    }

    /** Scrolls the settings list until a row shows this text. */
    View show(String text)
    {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
        {
            // Each step scrolls to the next position, and run(20) lets the list lay out before its
            // children are searched; the first match is returned.
            list.setSelection(i);
            host.run(20);
            View row = Views.withText(list, text);
            if (row != null) return row;
        }
        throw new AssertionError("not shown: " + text);
    }

    /** Taps the settings row that shows this text. */
    void tap(String text)
    {
        ListView list = settings.findViewById(android.R.id.list);
        View row = show(text);
        // The position is read from the shown row view and passed as both position and id.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
        host.run(100);
    }

    void choose(String entry)
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The entry is found by exact text among the dialog's items.
        int index = java.util.Arrays.asList(shadowOf(dialog).getItems()).indexOf(entry);
        dialog.getListView().performItemClick(null, index, index);
        host.run(100);
    }

    @Test
    public void switchesAndListsWriteTheSettingsTheOtherScreensRead() throws Exception
    {
        open(new Host().grantManifestPermissions());
        Preferences prefs = Preferences.getInstance(settings);
        show("명함 앞면 언어 : 한국어");
        show(" > 연락처/기기\n");

        // The duplicate check switch starts off; tapping its row turns it on.
        assertFalse(prefs.getBoolean("save_add_duplicate"));
        tap("연락처 중복 확인");
        assertTrue(prefs.getBoolean("save_add_duplicate"));

        tap("중복 확인 조건 : 이름 + 휴대폰");
        choose("이름 + 이메일");
        // 이름 + 이메일 is stored as 2, and the row then shows the new condition.
        assertEquals("2", prefs.getString("reg_cond_duplicate"));
        show("중복 확인 조건 : 이름 + 이메일");

        tap("명함 뒷면 언어 : 한국어");
        choose("영어");
        // 영어 is stored as 0.
        assertEquals("0", prefs.getString("reg_lang_back"));
        show("명함 뒷면 언어 : 영어");
    }

    @Test
    public void smallTextMakesTheTextSmallerFromTheNextStartOfTheApp() throws Exception
    {
        Host off = new Host().grantManifestPermissions();
        off.launch();
        ActivityUserLogin login = off.runUntilTop(ActivityUserLogin.class, 10000);
        // Before the setting, the id field and login button read 20 and 16 dp.
        assertEquals("20|16", sizes(login));

        open(off);
        tap("작은 글씨");
        assertTrue(Preferences.getInstance(settings).getBoolean("info_text_size"));

        // A second launch on a new Host reads the stored setting and gives 17 and 14 dp.
        Host on = new Host().grantManifestPermissions();
        on.launch();
        login = on.runUntilTop(ActivityUserLogin.class, 10000);
        assertEquals("17|14", sizes(login));
    }

    /** The login screen's id field and login button text sizes in dp: DisplaySizes' textMaxSize and textMidSize. */
    static String sizes(ActivityUserLogin login)
    {
        float density = login.getResources().getDisplayMetrics().density;
        // Text sizes are in pixels; dividing by density and rounding gives dp.
        return Math.round(((ViewEditInput) login.findViewById(R.id.userID)).valueEdit.getTextSize() / density) + "|"
                + Math.round(((TextView) login.findViewById(R.id.loginBtn)).getTextSize() / density);
    }

    @Test
    public void saveToContactsAsksForTheContactPermissionsAndSaysWhenRefused()
    {
        // No permissions are granted, so tapping the row must ask for them.
        open(new Host());
        tap("인식 후 연락처에 추가");
        ShadowActivity.PermissionsRequest request = shadowOf(settings).getLastRequestedPermission();
        assertEquals(1700, request.requestCode);
        assertArrayEquals(PermissionUtil.contactPermissions, request.requestedPermissions);
        // Every requested permission is answered as denied.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        settings.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals("연락처에 접근할 권한이 없습니다.", ShadowToast.getTextOfLatestToast());
        // By this point two toasts have been shown in total.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
