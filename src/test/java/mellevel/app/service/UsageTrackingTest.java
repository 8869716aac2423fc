/*
 * Tests AppUsageService in two cases. With usage tasks left, it reads usage stats for offer
 * packages, records whole seconds of foreground time on the matching task, and hands that task to
 * APIService as an update intent. With none left, it stops itself. Each test first signs up and
 * loads offers. Afterwards the shared static timer is cancelled.
 */
package mellevel.app.service;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import mellevel.app.AppTestBase;
import mellevel.app.api.OffersAPI;
import mellevel.app.data.TaskDbHandler;
import mellevel.app.data.model.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UsageTrackingTest extends AppTestBase {

    @Before
    public void offers() throws Exception {
        signUp(newMobile());
        new OffersAPI(app).call();
        waitFor(() -> TaskDbHandler.getInstance(app).get(303) != null);
    }

    @After
    public void stopTimer() {
        // The timer is static, so a schedule left running would fire during the next test.
        if (AppUsageService.timer != null) AppUsageService.timer.cancel();
    }

    private Task task(long id) {
        return (Task) TaskDbHandler.getInstance(app).get(id);
    }

    @Test
    public void usedTimeCompletesTaskAndCreditsWallet() throws Exception {
        long now = System.currentTimeMillis();
        // 60.9 s in the foreground: 60 whole seconds, task 201's use time
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName("com.example.pocketbudget")
                        .setFirstTimeStamp(now - 60000).setLastTimeStamp(now).setTotalTimeInForeground(60900).build());
        Robolectric.buildService(AppUsageService.class).create().startCommand(0, 1);

        final Intent[] sent = {null};
        // The assignment inside the lambda keeps the first started service intent, so it can be
        // checked after the wait.
        waitFor(() -> (sent[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(APIService.ACTION_UPDATE_TASK, sent[0].getAction());
        Task sentTask = (Task) sent[0].getSerializableExtra(APIService.EXTRA_TASK);
        assertEquals(201, sentTask.getId());
        // 60900 ms is cut to 60 whole seconds; task 101 staying at 0 shows that only the
        // pocketbudget task was credited.
        assertEquals(60, sentTask.getUsedTime());
        assertEquals(60, task(201).getUsedTime());
        assertEquals(0, task(101).getUsedTime());

        // Robolectric does not run started services by itself, so the captured intent is handed to
        // APIService by hand.
        Robolectric.buildIntentService(APIService.class, sent[0]).create().get().onHandleIntent(sent[0]);
        waitFor(() -> task(201).getStatus() == 2);
        // The wallet reads 8 only after the server accepts the update and task 201 reaches status
        // 2.
        assertEquals(8f, app.getPrefManager().getWalletAmount(), 0);
    }

    @Test
    public void stopsWhenNoUsageTaskRemains() throws Exception {
        // Marking tasks 101, 102 and 201 done (status 2) leaves no usage task, so the service
        // should stop itself.
        for (long id : new long[]{101, 102, 201}) TaskDbHandler.getInstance(app).updateStatus(id, 2);
        final AppUsageService s = Robolectric.buildService(AppUsageService.class).create().get();
        s.onStartCommand(null, 0, 1);
        waitFor(() -> shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(app).getNextStoppedService().getComponent().getClassName().endsWith("AppUsageService"));
    }
}
