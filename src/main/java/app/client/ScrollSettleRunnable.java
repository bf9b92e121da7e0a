package app.client;

import com.evrefen.powerbiz.ExScrollView;

public  class ScrollSettleRunnable implements Runnable
{
    public final ExScrollView scrollView;

    @Override
    public void run()
    {
        int scrollY = scrollView.getScrollY();
        // An offset equal to the previous check means scrolling has stopped, so it is reported.
        // Otherwise the offset is recorded and checked again after settleDelay ms, until two
        // readings match.
        if (scrollView.lastOffset - scrollY == 0)
        {
            if (scrollView.scrollListener != null)
            {
                scrollView.scrollListener.onScrollStopped(scrollView.getScrollY());
            }
        }
        else
        {
            scrollView.lastOffset = scrollView.getScrollY();
            scrollView.postDelayed(scrollView.settleCheck, scrollView.settleDelay);
        }
    }

    public ScrollSettleRunnable(ExScrollView scrollView)
    {
        this.scrollView = scrollView;
    }
}
