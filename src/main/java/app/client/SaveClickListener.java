/*
 * Confirms the card result shown in the result view, with taps debounced. It hands the shown
 * image's path and the card id to the request screen's listener, and does nothing while there is
 * no listener.
 */
package app.client;

import android.view.View;

import com.evrefen.powerbiz.ActivityNCardRequest;
import com.evrefen.powerbiz.ViewNCardResult;

public class SaveClickListener extends DebouncedClickListener {
    public final ViewNCardResult.CommandBarView owner;

    public SaveClickListener(ViewNCardResult.CommandBarView owner) {
        this.owner = owner;
    }

    @Override
    public void onDebouncedClick(View v) {
        ViewNCardResult parent = owner.parent;
        if (parent.listener == null) return;
        // With no saved card (cardId -1) and edited fields, the edited field text is copied into
        // dataText before the request goes out.
        if (parent.cardId == -1L && parent.fieldGroup.isDirty()) {
            owner.parent.dataText = owner.parent.fieldGroup.getBulkData().getText();
            owner.parent.cardId = -1L;
        }
        // The listener is cast to NCardRequestListener, so any other ResultCallback type throws
        // ClassCastException here.
        ViewNCardResult.ResultCallback listener = owner.parent.listener;
        ViewNCardResult nCardResult = owner.parent;
        // index selects the image currently shown and must lie within imagePaths, otherwise an
        // ArrayIndexOutOfBoundsException is thrown before onConfirm.
        String imagePath = nCardResult.imagePaths[nCardResult.index];
        // cardId is read after the dirty-data step above, so onConfirm gets -1 for an unsaved
        // card.
        long cardId = owner.parent.cardId;
        ((ActivityNCardRequest.NCardRequestListener) listener).onConfirm(imagePath, cardId);
    }
}
