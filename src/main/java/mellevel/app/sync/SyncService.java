package mellevel.app.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts SyncAdapter for the platform's sync framework (manifest: android.content.SyncAdapter).
 */
public class SyncService extends Service {

    private static final Object syncAdapterLock = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // One adapter for the process, however often the service is created.
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
