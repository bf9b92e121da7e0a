/*
 * Unlike a real WebView, postUrl here sends no request; it only keeps the body for getLastPostData
 * and loads the URL locally.
 */
package stubs;

// Stand-in for the part of the phone's web view renderer that Robolectric's own web view (the
// host's renderer) leaves out: a form POST (WebView.postUrl, which Robolectric ignores) is taken as
// a load of that URL with its body kept, and each page loaded is entered in the back history, as
// a renderer does once the page is shown. Nothing is fetched or drawn. A test that needs it names
// it in @Config(shadows = ShadowWebViewRenderer.class).

import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewRenderer extends ShadowWebView
{
    private byte[] lastPostData;

    @Implementation
    protected void postUrl(String url, byte[] postData)
    {
        lastPostData = postData;
        loadUrl(url);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders)
    {
        super.loadUrl(url, additionalHttpHeaders);
        pushEntryToHistory(url);
    }

    /** The body of the last POST, as the page's server would receive it. */
    public byte[] getLastPostData()
    {
        return lastPostData;
    }
}
