/*
 * Coordinates app-usage tracking. It checks whether usage-stats access is granted, asks for it
 * with a dialog that opens the system usage-access settings, and starts or stops AppUsageService.
 * startTrackingAndLaunchApp ties these together: on Lollipop and later without access it only
 * prompts; otherwise it restarts tracking and opens the offer's app. stopTracking cancels the
 * service's static timer before stopping the service, and startTracking always calls stopTracking
 * first.
 */
package mellevel.app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import java.util.List;

import mellevel.app.app.MyApplication;
import mellevel.app.data.model.Offer;
import mellevel.app.service.AppUsageService;

public class AppUsageUtil {
    private String TAG = AppUsageUtil.class.getSimpleName();
    Context context;

    public AppUsageUtil(Context context) {
        this.context = context;
    }

    /**
     * Only a positive button is set, and the dialog stays cancelable, so back or an outside tap
     * closes it without opening the settings.
     */
    private void promptUserForPermission(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("App Usage Stats Permission");
        builder.setMessage("Please provide us with app usage stats permission.");

        builder.setPositiveButton("Goto Settings",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        activity.startActivity(intent);
                    }
                }
        );
        builder.show();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean doIHavePermission()
    {
        long current = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        // The query runs from the epoch (0 ms) to now in daily buckets, so any recorded day of
        // usage makes the list non-empty.
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, current);
        return !stats.isEmpty(); //stats is empty when no permission
    }
    /**
     * On Lollipop and later this takes the process name of the first running process. Below
     * Lollipop it takes the package of the top activity in the most recent task. Both branches
     * read element 0 directly.
     */
    public String getForegroundAppOldWay() {
        String foregroundPackageName = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningAppProcessInfo> tasks = activityManager.getRunningAppProcesses();
            foregroundPackageName = tasks.get(0).processName;
        } else {
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            foregroundPackageName = tasks.get(0).topActivity.getPackageName();


        }
        return foregroundPackageName;
    }



    public void startTracking(){
        // Stopping first cancels any running timer and stops the service, so each start begins
        // from a stopped state.
        stopTracking();
        Intent startIntent = new Intent(context, AppUsageService.class);
        context.startService(startIntent);
    }


    public void startTrackingAndLaunchApp(final Activity activity, Offer offer){
        // The permission check goes through the application's shared AppUsageUtil instead of this
        // instance. Below Lollipop there is no check, and tracking starts at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !MyApplication.getInstance().getAppUsageUtil().doIHavePermission()) {
            promptUserForPermission(activity);
        }else{
            startTracking();
            // The launch intent comes from the offer's package name and is started from the
            // application context.
            Intent startApp = MyApplication.getInstance().getPackageManager().getLaunchIntentForPackage(offer.getPackageName());
            // An app with no launcher activity is tracked but not launched.
            if (startApp != null) MyApplication.getInstance().startActivity(startApp);
        }

    }



    public void stopTracking(){
        // The timer is a static field of the service and is cancelled before the stop request.
        if(AppUsageService.timer!=null)
            AppUsageService.timer.cancel();
        Intent stopIntent = new Intent(context, AppUsageService.class);
        context.stopService(stopIntent);
    }
}
