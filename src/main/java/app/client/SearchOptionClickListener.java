/*
 * Hands the search bar's option tap to its listener 10 ms later. The bar's top layout is passed
 * along.
 */
package app.client;

import android.os.Handler;
import android.view.View;

import com.evrefen.powerbiz.ViewBarSearch;

/**
 * 클릭 시 잠시 후 검색바 리스너에 전달.
 */
public class SearchOptionClickListener extends DebouncedClickListener
{
    public final ViewBarSearch searchBar;

    public SearchOptionClickListener(ViewBarSearch searchBar)
    {
        this.searchBar = searchBar;
    }

    @Override
    public void onDebouncedClick(View v)
    {
        if (searchBar.listener !=null)
        {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    // The listener is read again when the runnable runs, 10 ms after the null
                    // check above.
                    searchBar.listener.onOptionClicked(searchBar.topLayout);
                }
            }, 10);
        }
    }
}
