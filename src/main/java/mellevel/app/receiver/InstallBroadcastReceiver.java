/*
 * Reacts to new app installs. When the installed package belongs to a stored offer that has a
 * pending install or use task, it shows the task's instructions in a toast and opens that offer's
 * detail screen.
 */
package mellevel.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import mellevel.app.activity.OfferDetailActivity;
import mellevel.app.data.OfferDbHandler;
import mellevel.app.data.model.Offer;
import mellevel.app.data.model.Task;
import mellevel.app.util.Utils;

import java.util.List;

public class InstallBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = InstallBroadcastReceiver.class.getSimpleName();
    public InstallBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals("android.intent.action.PACKAGE_ADDED")) {
            // The broadcast data is a "package:" URI, so "package:com.example.app" yields
            // "com.example.app".
            String packageName = intent.getData().getSchemeSpecificPart();
            // Installs that Utils.isInstalledFromPlaystore rejects are ignored.
            if(!Utils.isInstalledFromPlaystore(packageName)) return;
            OfferDbHandler offerDbHandler = OfferDbHandler.getInstance(context);
            Offer offer = offerDbHandler.fromPackageName(packageName);
            if(offer == null) return;
            List<Task> tasks = offerDbHandler.getTasks(offer);
            for(Task task: tasks) {
                // Only tasks of type 1 or 2 with status 0 qualify. The break after the first match
                // means at most one toast and one activity launch per install.
                if(!((task.getType() == 1 || task.getType() == 2) && task.getStatus() == 0)) continue;
                String message = "Use " + offer.getName() + " for " + task.getUseTime() + " seconds to get ₹" + task.getAmount() +" credits.";
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                Intent offerIntent = new Intent(context, OfferDetailActivity.class);
                // The offer travels as an intent extra, so Offer must be Serializable or
                // Parcelable for this call to compile.
                offerIntent.putExtra("offer", offer);
                // NEW_TASK is required to start an activity from a receiver's context. Combined
                // with CLEAR_TASK, it also clears any task the detail screen already belongs to.
                offerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(offerIntent);
                break;
            }
        }
    }
}
