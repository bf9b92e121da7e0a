/*
 * Robolectric tests of signing in: launching the app, checking its input, failing, and auto login
 * at start-up from saved values. `session()` opens a `SessionStore` over the application, so the
 * asserts read back exactly what the app wrote. Each test starts `Server` and a fresh `Host`,
 * launches through `host`, and waits for a screen with `runUntilTop`. `later()` is called between
 * taps because the app ignores a second tap that comes too soon.
 */
package com.evrefen.powerbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;

import app.client.SessionStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.Server;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
    Host host;

    @Before
    public void start() throws Exception
    {
        Server.start();
        host = new Host().grantManifestPermissions();
    }

    static SessionStore session()
    {
        // A new store each call reads the app's current saved values.
        return new SessionStore(RuntimeEnvironment.getApplication());
    }

    static void type(ActivityUserLogin login, String id, String password)
    {
        login.userIdInput.valueEdit.setText(id);
        login.passwordInput.valueEdit.setText(password);
    }

    /** Lets more than the half second pass in which the app ignores another tap. */
    void later()
    {
        long tap = SystemClock.uptimeMillis();
        // Runs the looper rather than sleeping, so that posted work keeps running while the time
        // passes.
        host.runUntil(() -> SystemClock.uptimeMillis() - tap > 500, 5000);
    }

    @Test
    public void logInStoresTheMemberAndOpensTheMainMenu() throws Exception
    {
        host.launch();
        ActivityUserLogin login = host.runUntilTop(ActivityUserLogin.class, 10000);
        // Each tap on the checkbox row saves the auto-login flag right away, YES and then NO; the
        // wait between the taps keeps the second one from being ignored.
        login.autoLoginCheck.rootView.performClick();
        assertEquals("YES", session().getValue("<AUTO_LOGIN>"));
        later();
        login.autoLoginCheck.rootView.performClick();
        assertEquals("NO", session().getValue("<AUTO_LOGIN>"));

        type(login, "tester", "test1234");
        login.findViewById(R.id.loginBtn).performClick();
        // A successful login replaces the login screen, so the main menu is the only screen on the
        // stack.
        host.runUntilTop(ActivityWorker.class, 10000);
        assertEquals(1, host.stack.size());
        SessionStore session = session();
        assertEquals("tester", session.getValue("<USER_UID>"));
        assertEquals("test1234", session.getValue("<USER_PWD>"));
        // The member number, name, grade and states come from the server's answer, not from the
        // typed input.
        assertEquals("101", session.getValue("<USER_PID>"));
        assertEquals("홍길동", session.getValue("<USER_NAME>"));
        assertEquals("1", session.getValue("<USER_GRADE>"));
        assertEquals("Y", session.getValue("<USER_STATE>"));
        assertEquals("Y", session.getValue("<REG_STATE>"));
    }

    @Test
    public void shortFieldsSendNothingAWrongPasswordShowsWhyAndBackEndsTheApp() throws Exception
    {
        host.launch();
        ActivityUserLogin login = host.runUntilTop(ActivityUserLogin.class, 10000);
        // An id of two characters is refused on the device; the count of 1 shows that only this
        // one toast appeared.
        type(login, "te", "test1234");
        login.findViewById(R.id.loginBtn).performClick();
        host.run(1000);
        assertEquals("아이디를 입력해 주십시오.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        later();

        // A password of three characters is refused the same way.
        type(login, "tester", "tes");
        login.findViewById(R.id.loginBtn).performClick();
        host.run(1000);
        assertEquals("비밀번호를 입력해 주십시오.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        later();

        type(login, "tester", "wrong-password");
        login.findViewById(R.id.loginBtn).performClick();
        // A server refusal comes back as a toast with a prefix, and the login screen stays on top.
        host.runUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("로그인:"), 10000);
        assertEquals("로그인:아이디 또는 비밀번호가 맞지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof ActivityUserLogin);

        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(300);
        // Back on the login screen ends the app, leaving no screen on top.
        assertNull(host.top());
    }

    @Test
    public void autoLoginAtStartUpOpensTheMainMenu() throws Exception
    {
        // Saved values that make the start-up screen sign in without showing the login form.
        session().setValue("<AUTO_LOGIN>", "YES");
        session().setValue("<USER_UID>", "kim");
        session().setValue("<USER_PWD>", "pass5678");
        List<String> screens = new ArrayList<>();
        // Records each created screen by class name, so the assert below proves that the login
        // form was never created.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            public void onActivityCreated(Activity activity, Bundle state) { screens.add(activity.getClass().getSimpleName()); }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
        host.launch();
        host.runUntilTop(ActivityWorker.class, 10000);
        assertEquals(List.of("ActivityStartup", "ActivityWorker"), screens);
        assertEquals(1, host.stack.size());
        // The member number and name stored here come from the server's answer for this id.
        assertEquals("102", session().getValue("<USER_PID>"));
        assertEquals("김영희", session().getValue("<USER_NAME>"));
    }

    @Test
    public void autoLoginRefusedOpensTheLoginScreen() throws Exception
    {
        session().setValue("<AUTO_LOGIN>", "YES");
        session().setValue("<USER_UID>", "kim");
        // With an empty saved password the server refuses, and start-up falls back to the login
        // form.
        session().setValue("<USER_PWD>", "");
        host.launch();
        ActivityUserLogin login = host.runUntilTop(ActivityUserLogin.class, 10000);
        assertEquals(1108, host.stack.get(host.stack.size() - 1).requestCode);
        assertTrue(ShadowToast.showedToast("아이디 또는 비밀번호가 맞지 않습니다."));
        // The form is filled with the saved id, and its checkbox stays checked.
        assertEquals("kim", login.userIdInput.getValue());
        assertTrue(login.autoLoginCheck.checked);
    }
}
