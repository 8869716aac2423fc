/*
 * Tracks how long the apps linked to pending usage tasks stay in the foreground and records that
 * progress. Each start creates a Timer whose task first runs after 500 ms and then every
 * APP_TRACKING_INTERVAL. On Lollipop and later, each tick adds up foreground time from
 * UsageStatsManager over the last ten minutes. On older versions it adds a fixed 5 seconds
 * whenever a tracked app is in front. Tasks that reach their required time are handed to
 * APIService as ACTION_UPDATE_TASK. Once no usage tasks remain, the timer task stops tracking,
 * cancels itself and stops the service.
 */
package mellevel.app.service;

import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import mellevel.app.app.AppConfig;
import mellevel.app.app.MyApplication;
import mellevel.app.data.OfferDbHandler;
import mellevel.app.data.TaskDbHandler;
import mellevel.app.data.model.Offer;
import mellevel.app.data.model.Task;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AppUsageService extends Service {
    final String logTag = AppUsageService.class.getSimpleName();
    Context context;
    /**
     * Reassigned to a new Timer on every onStartCommand call.
     */
    public static Timer timer;
    TaskDbHandler taskDbHandler;
    OfferDbHandler offerDbHandler;
    /**
     * Hands the task to APIService as a serialized extra; the network update happens in that
     * service.
     */
    private void markTaskComplete(Task task){
        Intent intent = new Intent(context, APIService.class);
        intent.setAction(APIService.ACTION_UPDATE_TASK);
        intent.putExtra(APIService.EXTRA_TASK, task);
        context.startService(intent);
    }
    public AppUsageService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is unsupported; the service only works when started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        taskDbHandler = TaskDbHandler.getInstance(context);
        offerDbHandler = OfferDbHandler.getInstance(context);
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                List<Task> usageTasks = taskDbHandler.getUsageTasks();
                if(usageTasks.size() > 0) {
                    // Maps each package to its foreground seconds, starting at 0. Several tasks of
                    // the same offer share one entry, so each package is counted once.
                    HashMap<String, Integer> usedSecondsByPackage = new HashMap<>();
                    for(Task task: usageTasks) {
                        Offer offer = taskDbHandler.getOffer(task);
                        String packageName = offer.getPackageName();
                        if(!usedSecondsByPackage.containsKey(packageName)) {
                            usedSecondsByPackage.put(packageName, 0);
                        }
                    }
                    Set<String> packageNames = usedSecondsByPackage.keySet();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                        Date now = new Date();
                        // 60 * 10 * 1000 = 600000 ms, so the query covers the ten minutes before
                        // now, grouped into daily buckets.
                        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now.getTime() - 60 * 10 * 1000, now.getTime());
                        for(int i = 0; i < stats.size(); i++) {
                            UsageStats stat = stats.get(i);
                            if(packageNames.contains(stat.getPackageName())) {
                                // Milliseconds are truncated to whole seconds, so 90500 ms counts
                                // as 90.
                                int usedSeconds = (int)(stat.getTotalTimeInForeground() / 1000);
                                // A package can appear in several buckets, and their seconds are
                                // added together.
                                usedSecondsByPackage.put(stat.getPackageName(), usedSecondsByPackage.get(stat.getPackageName()) + usedSeconds);
                            }
                        }
                        for(String packageName: packageNames) {
                            int usedSeconds = usedSecondsByPackage.get(packageName);
                            // Packages with no measured foreground time are skipped.
                            if(usedSeconds == 0) continue;
                            Offer offer = offerDbHandler.fromPackageName(packageName);
                            List<Task> tasks = offerDbHandler.getTasks(offer);
                            for(Task task: tasks) {
                                // A task's used time only ever rises. With a stored 40, a measured
                                // 55 sets it to 55, while a measured 30 leaves it at 40.
                                if(task.getStatus() == 0 && task.isTypeInstallOrUse() && task.getUsedTime() < usedSeconds) {
                                    task.setUsedTime(usedSeconds);
                                    taskDbHandler.update(task);
                                    // Completion happens when used time reaches the required time:
                                    // a task needing 60 seconds completes at 60 or more.
                                    if(task.getUseTime() <= task.getUsedTime()) {
                                        markTaskComplete(task);
                                    }
                                }
                            }
                        }
                    } else {
                        // Adds a fixed 5 seconds for each tick in which the tracked package is in
                        // front, so 12 such ticks count as 60 seconds.
                        final int LOOP_DELAY_SECONDS = 5;
                        String packageName = MyApplication.getInstance().getAppUsageUtil().getForegroundAppOldWay();
                        if(packageNames.contains(packageName)) {
                            Offer offer = offerDbHandler.fromPackageName(packageName);
                            List<Task> tasks = offerDbHandler.getTasks(offer);
                            for(Task task: tasks) {
                                if(task.getStatus() == 0 && task.isTypeInstallOrUse()) {
                                    task.setUsedTime(task.getUsedTime() + LOOP_DELAY_SECONDS);
                                    taskDbHandler.update(task);
                                    if (task.getUseTime() <= task.getUsedTime()) {
                                        markTaskComplete(task);
                                    }
                                }
                            }
                        }
                    }
                    // Returning here keeps the timer running while usage tasks remain.
                    return;
                }
                MyApplication.getInstance().getAppUsageUtil().stopTracking();
                // This is TimerTask.cancel, which stops future runs of this task before the
                // service stops itself.
                cancel();
                AppUsageService.this.stopSelf();
            }
        }, 500, AppConfig.APP_TRACKING_INTERVAL);
        // START_STICKY asks the system to restart the service after it is killed. onStartCommand
        // ignores the intent, so a restart simply builds a new timer.
        return START_STICKY;
    }
}
