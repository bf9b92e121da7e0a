/*
 * Handles the reply to a card update. A RESULT of OK marks the edit activity dirty, shows a
 * confirmation toast and returns the result from the activity. Any other RESULT shows the server's
 * MESG as a toast.
 */
package app.client;

import app.util.AppUtil;

import com.evrefen.powerbiz.ActivityNCardEdit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 수정 완료 콜백.
 */
public class NCardEditCallback implements ApiClient.ApiCallback
{
    public final ActivityNCardEdit editActivity;

    public NCardEditCallback(ActivityNCardEdit editActivity)
    {
        this.editActivity = editActivity;
    }

    @Override
    public void onSuccess(JSONObject object)
    {
        ActivityNCardEdit.logTraceFrom(editActivity, "doUpdateInfo::result=" + object);
        String mesg = null;
        try
        {
            // getString throws JSONException when RESULT or MESG is missing, which leads to the
            // connection error toast instead.
            String result = AppUtil.safeString(object.getString("RESULT"));
            if (result.equals("OK"))
            {
                // 넘어간다.
                editActivity.dirty = true;
                mesg = "변경 되었습니다.";
                AppUtil.showToast(editActivity.activity, mesg, -1, 100);
                ActivityNCardEdit.returnResult(editActivity);
                return;
            }
            else
            {
                mesg = AppUtil.safeString(object.getString("MESG"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            mesg = "서버에 연결할 수 없습니다.";
        }
        AppUtil.showToast(editActivity.activity, mesg, -1, 100);
    }

    @Override
    public void onError(String msgError)
    {
        // Transport and parse errors from ApiClient arrive here and are shown as they are.
        AppUtil.showToast(editActivity.activity, msgError, -1, 100);
    }
}
