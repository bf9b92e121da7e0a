/*
 * On a debounced click, turns the current result view into saved request data for
 * ActivityNCardRequest and switches it to view mode 100. The parent's listener must be an
 * ActivityNCardRequest.NCardRequestListener, whose outer activity holds all the state changed
 * here.
 */
package app.client;

import android.view.View;

import app.util.text.StringHelper;

import com.evrefen.powerbiz.ActivityNCardRequest;
import com.evrefen.powerbiz.ViewNCardResult;

public class RequestClickListener extends DebouncedClickListener
{
    public final ViewNCardResult.CommandBarView callback;

    public RequestClickListener(ViewNCardResult.CommandBarView callback)
    {
        this.callback = callback;
    }

    @Override
    public void onDebouncedClick(View view)
    {
        if(callback.parent.listener != null)
        {
            ActivityNCardRequest.NCardRequestListener listener = (ActivityNCardRequest.NCardRequestListener) callback.parent.listener;

            listener.outer.resultView.recycleBitmaps();

            listener.outer.cornerAdjusted = true;

            // resultData is requestText with "<GROUP>" replaced by "<*****>", followed by the
            // output of the result view's buildBulkData.
            String requestResult = listener.outer.requestText.replace("<GROUP>", "<*****>");
            requestResult = StringHelper.newBuilder(requestResult).append(listener.outer.resultView.buildBulkData()).toString();

            // -- Save Layout Position Info
            listener.outer.resultData = requestResult;

            // 새로운 모습의 결과를 보여줍니다.
            listener.outer.noOp();
            listener.outer.setViewMode(100);

            // While processing is set, the image is reloaded from recentImagePath. The go button,
            // corner view reset and recentFlag below are then skipped.
            if(listener.outer.processing)
            {
                listener.outer.loadImage(false, listener.outer.recentImagePath);
                return;
            }

            listener.outer.showGoButton();
            // The corner view is marked clean, enabled and redrawn through invalidate.
            listener.outer.cornerView.dirty = false;
            listener.outer.cornerView.setEnable(true);
            listener.outer.cornerView.invalidate();

            listener.outer.recentFlag = true;
        }
    }
}
