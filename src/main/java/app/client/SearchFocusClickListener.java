/*
 * Sends a click on the view it is attached to on to the search field by requesting focus there.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ViewBarSearch;

public class SearchFocusClickListener implements View.OnClickListener
{
    public final ViewBarSearch searchView;

    @Override
    public void onClick(View v)
    {
        searchView.searchEdit.requestFocus();
    }

    public SearchFocusClickListener(ViewBarSearch searchView)
    {
        this.searchView = searchView;
    }

}
