package app.client;

import android.view.View;

import com.evrefen.powerbiz.ActivityNCardList;

public class CardPlusClickListener extends DebouncedClickListener
{
    public final ActivityNCardList.FooterView card;

    public CardPlusClickListener(ActivityNCardList.FooterView card)
    {
        this.card = card;
    }

    @Override
    public void onDebouncedClick(View view)
    {
        ActivityNCardList.reloadPage(card.outer, card.count + 1);
    }
}
