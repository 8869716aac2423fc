/*
 * Runs a background sync. Each onPerformSync builds a new SyncInstalledAPI on the adapter's
 * context, registers this adapter as its listener, starts the call, and then notifies syncListener
 * if one is set.
 */
package mellevel.app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.android.volley.VolleyError;

import mellevel.app.api.BaseAPI;
import mellevel.app.api.SyncInstalledAPI;

public class SyncAdapter extends AbstractThreadedSyncAdapter implements BaseAPI.ApiListener {
    private static final String TAG = SyncAdapter.class.getSimpleName();
    Context context;
    SyncInstalledAPI syncInstalledApi;
    public interface SyncListener{
        void onSyncCompleted();
    }

    /**
     * Static, so every adapter instance shares this one listener, and the last value assigned is
     * the one notified.
     */
    public static SyncListener syncListener;



    public SyncAdapter(Context context, boolean autoInitialize){
        super(context, autoInitialize);
        this.context  =context;
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        // A fresh API object is made on every sync, so no state carries over from an earlier run.
        syncInstalledApi = new SyncInstalledAPI(getContext());
        syncInstalledApi.setApiListener(this);
        syncInstalledApi.call();
        // This runs as soon as call() returns and does not look at the API's result; a null
        // listener is skipped.
        if(syncListener!=null) {
            syncListener.onSyncCompleted();
        }
    }

    /**
     * The ApiListener callbacks take no action, and nothing is written to syncResult.
     */
    @Override
    public void onSuccessful() {

    }

    @Override
    public void onParsedData(Object server_msg) {

    }

    @Override
    public void onVolleyError(VolleyError error) {

    }

    @Override
    public void onError(String message) {

    }
}
