/*
 * Configures and triggers sync for the app's account and authority string resource.
 * setSyncSettings turns automatic sync on, and syncNow asks for an immediate sync. Both take the
 * account from the application's AccountUtil.
 */
package mellevel.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import mellevel.app.R;
import mellevel.app.app.MyApplication;

public class SyncUtil {
    private String TAG = SyncUtil.class.getSimpleName();



    private Context context;

    public SyncUtil(Context context) {
        this.context = context;
    }


    public void setSyncSettings(){
        ContentResolver.setSyncAutomatically(MyApplication.getInstance().getAccountUtil().getAccount(), context.getString(R.string.authority), true);
    }

    public void syncNow() {
        Bundle bundle = new Bundle();
        // The manual flag makes the framework ignore the auto-sync setting and backoff, and the
        // expedited flag puts this sync ahead of queued ones.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(MyApplication.getInstance().getAccountUtil().getAccount(),
                MyApplication.getInstance().getResources().getString(R.string.authority), bundle);
    }

}
