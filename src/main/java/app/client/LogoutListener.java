/*
 * Menu handler for ActivityWorker. Item 0 logs out by blanking the stored password, resetting the
 * user pid to "0" and finishing the worker. Item 1 opens ActivityConfig with request code 1110,
 * and other ids do nothing.
 */
package app.client;

import app.util.AppUtil;

import android.content.Intent;

import com.evrefen.powerbiz.ActivityConfig;
import com.evrefen.powerbiz.ActivityWorker;

public class LogoutListener implements PopupMenu.MenuListener
{
    public final ActivityWorker worker;

    public LogoutListener(ActivityWorker worker)
    {
        this.worker = worker;
    }

    @Override
    public void onItemSelected(int menuId, int resourceId, int position, String label, boolean enabled, boolean checkType)
    {
        switch(menuId)
        {
            case 0:
                // USER_UID and the other profile values are not cleared here.
                SessionStore session = new SessionStore(worker.activity);
                session.setValue("<USER_PWD>", "");
                session.setValue("<USER_PID>", "0");

                AppUtil.showToast(worker.activity, "로그아웃 되었습니다.", -1, 100);
                worker.finish();
                break;
            case 1:
                worker.activity.startActivityForResult(new Intent(worker.activity, ActivityConfig.class), 1110);
                break;
        }
    }

    @Override
    public void onDismissed()
    {

    }
}
