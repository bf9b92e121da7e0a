/*
 * Handles the server's reply to a card-delete request. The refresh spinner stops on every outcome.
 * A RESULT of "OK" marks the screen dirty and finishes it. Any other RESULT shows the server's
 * MESG in a toast, and a reply missing either key shows a fixed connection-failure toast.
 */
package app.client;

import app.util.AppUtil;

import com.evrefen.powerbiz.ActivityNCardInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CardInfoDeleteCallback implements ApiClient.ApiCallback {
	public final ActivityNCardInfo info;

	public CardInfoDeleteCallback(ActivityNCardInfo info) {
		this.info = info;
	}

	@Override
	public void onSuccess(JSONObject body) {
		info.swipeRefresh.setRefreshing(false);
		try {
			// safeString turns null or the text "null" into an empty string, so equals() is never
			// called on null.
			String result = AppUtil.safeString(body.getString("RESULT"));
			if (result.equals("OK")) {
				info.dirty = true;
				info.finishWithResult();
				return;
			} else {
				result = body.getString("MESG");
				AppUtil.showToast(info.activity, result, -1, 100);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			AppUtil.showToast(info.activity, "서버에 연결할 수 없습니다.", -1, 100);
		}
	}

	@Override
	public void onError(String errorMessage) {
		info.swipeRefresh.setRefreshing(false);
		AppUtil.showToast(info.activity, errorMessage, -1, 100);
	}
}
