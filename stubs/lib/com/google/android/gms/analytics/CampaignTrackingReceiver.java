// Stand-in for Google Analytics' CampaignTrackingReceiver (install referrer attribution): a plain
// receiver base; there is no analytics service here, so it does nothing itself.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
