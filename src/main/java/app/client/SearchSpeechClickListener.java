/*
 * Empties the search bar's keyword state and text. If speech input is on, it also switches speech
 * off and tells the listener, with taps debounced.
 */
package app.client;

import android.os.Handler;
import android.view.View;

import com.evrefen.powerbiz.ViewBarSearch;

/**
 * 클리어 클릭 리스너.
 */
public class SearchSpeechClickListener extends DebouncedClickListener
{
    public final ViewBarSearch searchBar;

    public SearchSpeechClickListener(ViewBarSearch searchBar)
    {
        this.searchBar = searchBar;
    }

    @Override
    public void onDebouncedClick(View v)
    {
        // ignoreTextChange is true only while the field is emptied here, so code that reads it can
        // tell this clear from typing.
        searchBar.ignoreTextChange = true;
        // Both keyword and lastKeyword are cleared, so no earlier search text survives the clear.
        searchBar.keyword = null;
        searchBar.lastKeyword = null;
        searchBar.searchEdit.setText("");
        searchBar.hintView.setVisibility(View.GONE);
        searchBar.ignoreTextChange = false;

        // 마이크가 사용 중이면 STOP 을 실행
        if (searchBar.speechEnabled && searchBar.listener != null)
        {
            // Speech is switched off at once. The listener hears onSpeechClicked 50 ms later, and
            // only if it is still set then.
            searchBar.setSpeechEnabled(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchBar.listener !=null)
                        searchBar.listener.onSpeechClicked();
                }
            }, 50);
        }
    }
}
