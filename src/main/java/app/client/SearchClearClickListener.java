package app.client;

import android.os.Handler;
import android.view.View;

import com.evrefen.powerbiz.ViewBarSearch;

/**
 * Clears the search field and notifies the listener
 */
public class SearchClearClickListener  extends DebouncedClickListener
{
    public final ViewBarSearch searchView;

    @Override
    public void onDebouncedClick(View v)
    {
        // clear the search and inhibit text-changes callback
        searchView.ignoreTextChange = true;
        // Cancelled first so a pending search cannot fire after clearing.
        if (searchView.searchTimer != null)
        {
            searchView.searchTimer.cancel();
        }
        searchView.setSearchFocus(false);
        // When disabled or without a listener the text is kept, yet ignoreTextChange stays true.
        if (searchView.enabled && (searchView.listener != null))
        {
            // clear the saved keywords and the text field
            searchView.keyword = null;
            searchView.lastKeyword = null;
            searchView.searchEdit.setText("");

            // notify the listener after 100 ms
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // listener is read when the delay ends, not when the runnable is posted.
                    searchView.listener.onCloseClicked();
                }
            }, 100);
        }
    }

    public SearchClearClickListener(ViewBarSearch searchView)
    {
        super();
        this.searchView = searchView;
    }
}
