/*
 * Handles keyboard actions in the search field. For done, go, next, search or none, it hands the
 * search view's stored keyword, not text read from v, to the search listener and consumes the
 * event. Any other action returns false so the default handling runs.
 */
package app.client;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.evrefen.powerbiz.ViewBarSearch;

/** Passes the current keyword to the search listener when an editor
 * action is performed.
 */
public class SearchEditorActionListener implements TextView.OnEditorActionListener
{
    public final ViewBarSearch searchView;

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if ((actionId != EditorInfo.IME_ACTION_DONE)
                && (actionId != EditorInfo.IME_ACTION_GO)
                && (actionId != EditorInfo.IME_ACTION_NEXT)
                && (actionId != EditorInfo.IME_ACTION_SEARCH)
                && (actionId != EditorInfo.IME_ACTION_NONE))
        {
            return false; // Needed to add default behavior
        }
        ViewBarSearch.OnSearchListener listener = this.searchView.listener;
        if (listener != null)
        {
            // keyword can be null here, for instance after the clear click listener resets it.
            listener.onSearchSubmitted(this.searchView.keyword);
        }
        return true;
    }

    public SearchEditorActionListener(ViewBarSearch searchView)
    {
        this.searchView = searchView;
    }
}
