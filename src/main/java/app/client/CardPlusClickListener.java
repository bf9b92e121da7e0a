/*
 * Click handler that reloads the footer's card list page, passing one more than the footer's
 * current count to ActivityNCardList.reloadPage.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ActivityNCardList;

public class CardPlusClickListener extends DebouncedClickListener
{
    public final ActivityNCardList.FooterView footer;

    public CardPlusClickListener(ActivityNCardList.FooterView footer)
    {
        this.footer = footer;
    }

    @Override
    public void onDebouncedClick(View view)
    {
        ActivityNCardList.reloadPage(footer.outer, footer.count + 1);
    }
}
