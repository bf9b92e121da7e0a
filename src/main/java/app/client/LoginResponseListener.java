/*
 * Handles the server's login reply for ActivityStartup. When the result is OK, it saves the
 * credentials given to the constructor and the profile fields from the reply into SessionStore,
 * opens ActivityWorker and finishes the startup screen. Any other result shows the server message.
 * That case and a JSON error both end in ActivityStartup.startLogin. A transport error instead
 * shows its message and opens ActivityUserLogin for a result.
 */
package app.client;

import app.util.AppUtil;

import android.content.Intent;

import com.evrefen.powerbiz.ActivityStartup;
import com.evrefen.powerbiz.ActivityUserLogin;
import com.evrefen.powerbiz.ActivityWorker;
import com.evrefen.powerbiz.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponseListener implements ApiClient.ApiCallback
{
    public final ActivityStartup startup;
    public final String userUid;
    public final String userPwd;

    public LoginResponseListener(ActivityStartup startup, String userUid, String userPwd)
    {
        this.startup = startup;
        this.userUid = userUid;
        this.userPwd = userPwd;
    }

    @Override
    public void onSuccess(JSONObject result)
    {
        try
        {
            String resultText = result.getString("RESULT");
            if(resultText.equals("OK"))
            {
                SessionStore userSession = new SessionStore(startup.activity);

                userSession.setValue("<USER_UID>", userUid);
                userSession.setValue("<USER_PWD>", userPwd);

                // getString throws JSONException when a key is missing, which jumps to the catch
                // block. Values saved before the missing key stay in the session.
                userSession.setValue("<USER_PID>", AppUtil.safeString(result.getString("rec_id")));
                userSession.setValue("<USER_NAME>", AppUtil.safeString(result.getString("user_name")));
                userSession.setValue("<USER_GRADE>", AppUtil.safeString(result.getString("user_grade")));
                userSession.setValue("<USER_STATE>", AppUtil.safeString(result.getString("user_state")));
                userSession.setValue("<REG_STATE>", AppUtil.safeString(result.getString("reg_state")));

                // --------------
                // SUCCESS
                // --------------
                startup.startActivity(new Intent(startup.activity, ActivityWorker.class));
                startup.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                startup.finish();
                // The return keeps the success path from falling through to startLogin below.
                return;
            }
            else
            {
                String message = AppUtil.safeString(result.getString("MESG"));
                AppUtil.showToast(startup.activity, message, -1, 100);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        ActivityStartup.startLogin(startup);
    }

    @Override
    public void onError(String errorMessage)
    {
        AppUtil.showToast(startup.activity, errorMessage, -1, 100);
        // The login screen's result comes back to the startup activity under request code 1108.
        startup.startActivityForResult(new Intent(startup.activity, ActivityUserLogin.class), 1108);
    }
}
