/*
 * Starts the app as the launcher does and checks two startup paths. With every manifest permission
 * granted, it reaches the login screen. With permissions refused, a dialog appears whose retry
 * asks again and whose quit closes every screen. Each test makes its own Host and runs the looper
 * with Host.run between an action and the check on its effect.
 */
package com.evrefen.powerbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
    @Test
    public void launcherReachesTheLoginScreen() throws Exception
    {
        Host host = new Host().grantManifestPermissions();
        host.launch();
        // Waits up to ten seconds of real time for the login activity, since startup may pass
        // other screens first; runUntilTop fails naming the top activity if the login never comes.
        ActivityUserLogin login = host.runUntilTop(ActivityUserLogin.class, 10000);
        assertNotNull(login.findViewById(R.id.userID));
        assertNotNull(login.findViewById(R.id.userPWD));
        assertTrue(host.texts().contains("로그인"));
        // The top entry keeps the request code it was started for, so this checks the login was
        // started for a result with code 1108.
        assertEquals(1108, host.stack.get(host.stack.size() - 1).requestCode);
    }

    @Test
    public void refusedPermissionShowsTheDialogAndQuitEndsTheApp()
    {
        Host host = new Host();
        Activity startup = host.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(startup).getLastRequestedPermission();
        // The startup screen's first permission request uses request code 0.
        assertEquals(0, request.requestCode);
        // a request cut short hands back no results: the dialog asks again
        startup.onRequestPermissionsResult(0, new String[0], new int[0]);
        host.run(100);
        Views.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "재시도").performClick();
        host.run(100);
        ShadowActivity.PermissionsRequest again = shadowOf(startup).getLastRequestedPermission();
        // A new request object shows the retry really asked again, rather than the old request
        // being read back.
        assertNotSame(request, again);
        assertEquals(0, again.requestCode);
        // One denied result per requested name, so the results line up with requestedPermissions.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        startup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        host.run(100);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View quit = Views.withText(dialog.getWindow().getDecorView(), "종료");
        quit.performClick();
        host.run(300);
        // An empty stack means every activity has finished, that is, the app has ended.
        assertNull(host.top());
    }
}
