/*
 * Handles the server reply to a card update for ActivityNCardInfo. An OK result marks the card
 * dirty, shows a success toast and reloads the card by recId, while any other outcome shows one
 * error toast.
 */
package app.client;

import app.util.AppUtil;

import com.evrefen.powerbiz.ActivityNCardInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CardInfoUpdateCallback implements ApiClient.ApiCallback {
	public final ActivityNCardInfo info;

	public CardInfoUpdateCallback(ActivityNCardInfo info) {
		this.info = info;
	}

	@Override
	public void onSuccess(JSONObject data) {
		info.tracePoint("doUpdateInfo::result=" + data);

		String result = "";
		try {
			result = AppUtil.safeString(data.getString("RESULT"));
			if (result.equals("OK")) {
				info.dirty = true;
				AppUtil.showToast(info.activity, "공유명함으로 처리되었습니다.", -1, 100);
				info.loadCardInfo(info.recId);
				// Returning here skips the error toast at the end.
				return;
			} else {
				result = AppUtil.safeString(data.getString("MESG"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = "서버에 연결할 수 없습니다.";
		}
		AppUtil.showToast(info.activity, result, -1, 100);
	}

	@Override
	public void onError(String errorMessage) {
		AppUtil.showToast(info.activity, errorMessage, -1, 100);
	}
}
