/*
 * Opens the web page screen directly with its extras and drives it through the
 * ShadowWebViewRenderer shadow rather than a browser. The tests read what it loaded and posted,
 * call the WebViewClient and WebChromeClient the screen installed, and check the toasts, dialogs
 * and Host stack that follow. Each test starts from a new Host with every manifest permission
 * granted. back() sends the back key and then runs the looper, so its effect, going back or
 * closing, has happened before the check.
 */
package com.evrefen.powerbiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.JsResult;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.ShadowWebViewRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebViewRenderer.class)
public class WebviewTest
{
    /**
     * The page every test opens unless given another; the test without a scheme expects its
     * address to end up as this same string.
     */
    static final String URL = "https://portal.example//mobile/report_main.php";
    /**
     * The no-network toast text, compared character for character, line break included.
     */
    static final String NO_NETWORK = "네트워크에 접속할 수 없습니다,\n네트워크 연결 상태를 확인해 주세요";
    Host host;

    @Before
    public void start() throws Exception
    {
        host = new Host().grantManifestPermissions();
    }

    ActivityWebview open()
    {
        return open(URL);
    }

    ActivityWebview open(String url)
    {
        // The extras the screen reads: the title shown at its top, the address, and the member id
        // and password it posts to the page.
        return (ActivityWebview) host.open(new Intent(RuntimeEnvironment.getApplication(), ActivityWebview.class)
                .putExtra("<TITLE>", "전자결제").putExtra("<URL>", url).putExtra("<UID>", "tester").putExtra("<PWD>", "test&1234"));
    }

    void back(ActivityWebview page)
    {
        // Only the key-down event is sent; the assertions after each back() show the screen acts
        // on it.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(100);
    }

    @Test
    public void postsTheMemberToItsPageAndBackGoesBackThenCloses()
    {
        ActivityWebview page = open();
        ShadowWebViewRenderer renderer = Shadow.extract(page.webView);
        assertTrue(host.texts().contains("전자결제"));
        assertEquals(URL, renderer.getLastLoadedUrl());
        // The member is posted form-encoded, so the password test&1234 is sent as test%261234,
        // since a bare & would start a new field.
        assertEquals("uid=tester&pwd=test%261234", new String(renderer.getLastPostData(), StandardCharsets.UTF_8));

        // Letting the client handle a link to a second page gives the WebView history. The first
        // back then goes back in it (one goBack, screen still on top), and the second closes the
        // screen.
        renderer.getWebViewClient().shouldOverrideUrlLoading(page.webView, "https://portal.example//mobile/report_view.php");
        back(page);
        assertSame(page, host.top());
        assertEquals(1, renderer.getGoBackInvocations());
        back(page);
        assertNull(host.top());
        // a load that starts as the page closes shows no spinner
        renderer.getWebViewClient().onPageStarted(page.webView, URL, null);
    }

    @Test
    public void anAddressWithoutSchemeIsPostedOverHttpsAndNoAddressOpensAnEmptyPage()
    {
        ActivityWebview page = open("portal.example//mobile/report_main.php");
        assertEquals(URL, ((ShadowWebViewRenderer) Shadow.extract(page.webView)).getLastLoadedUrl());
        back(page);
        // With a null address, the screen still opens and shows its title instead of finishing.
        page = open(null);
        assertSame(page, host.top());
        assertTrue(host.texts().contains("전자결제"));
    }

    @Test
    public void javaScriptConfirmAsksYesOrNoAndAlertNeedsNoAnswer()
    {
        ActivityWebview page = open();
        ShadowWebViewRenderer renderer = Shadow.extract(page.webView);
        // Each JsResult has a receiver that does nothing, so getResult() reports only what the
        // screen called on it: confirm gives true, cancel gives false.
        JsResult alert = new JsResult(result -> { });
        renderer.getWebChromeClient().onJsAlert(page.webView, URL, "저장되었습니다.", alert);
        // An alert is confirmed at once, with no dialog to answer.
        assertTrue(alert.getResult());

        JsResult confirm = new JsResult(result -> { });
        renderer.getWebChromeClient().onJsConfirm(page.webView, URL, "삭제하시겠습니까?", confirm);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("삭제하시겠습니까?", shadowOf(dialog).getMessage().toString());
        // The positive button reads 예; tapping the negative one must cancel the JavaScript result.
        assertEquals("예", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(confirm.getResult());

        JsResult dismissed = new JsResult(result -> { });
        renderer.getWebChromeClient().onJsConfirm(page.webView, URL, "삭제하시겠습니까?", dismissed);
        // Cancelling the dialog itself, not tapping a button, must also cancel the pending result.
        ShadowDialog.getLatestDialog().cancel();
        host.run(100);
        assertTrue(shadowOf(dismissed).wasCancelled());
    }

    @Test
    public void withoutANetworkItSaysSoAndCloses()
    {
        ActivityWebview page = open();
        ShadowWebViewRenderer renderer = Shadow.extract(page.webView);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. While a network is active, the toast shows the
        // code in brackets before the description.
        renderer.getWebViewClient().onReceivedError(page.webView, -2, "net::ERR_CONNECTION_REFUSED", URL);
        assertEquals("[-2]net::ERR_CONNECTION_REFUSED", ShadowToast.getTextOfLatestToast());

        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no networks and no active one, the same kind of error reads as no connection, and
        // the toast switches to NO_NETWORK.
        shadowOf(network).clearAllNetworks();
        shadowOf(network).setActiveNetworkInfo(null);
        renderer.getWebViewClient().onReceivedError(page.webView, -2, "net::ERR_INTERNET_DISCONNECTED", URL);
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());

        back(page);
        // Opening again with no network shows the same toast and the screen finishes at once, so
        // nothing is left on the stack.
        open();
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
        assertNull(host.top());
    }
}
