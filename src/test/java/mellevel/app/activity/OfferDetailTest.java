/*
 * Drives OfferDetailActivity under Robolectric against the test server's offers. The @Before step
 * signs up and loads the offers and their tasks. Each test opens an offer after marking some of
 * its tasks completed (status 2), then reads the action button's label or clicks it. It then
 * checks what the click produced: services, activities, dialogs or clipboard content. Started
 * activities and services are only recorded by the shadow application, so each check pulls the
 * next recorded intent, and tests must consume them in the order they were started.
 */
package mellevel.app.activity;

import android.app.usage.UsageStatsManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mellevel.app.AppTestBase;
import mellevel.app.R;
import mellevel.app.api.OffersAPI;
import mellevel.app.data.OfferDbHandler;
import mellevel.app.data.TaskDbHandler;
import mellevel.app.data.model.Offer;
import mellevel.app.data.model.Task;
import mellevel.app.service.AppUsageService;
import mellevel.app.service.FloatingViewService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfferDetailTest extends AppTestBase {

    @Before
    public void offers() throws Exception {
        signUp(newMobile());
        new OffersAPI(app).call();
        // Waiting for task 303, a row several tests use, holds setup until the asynchronous fetch
        // has stored it.
        waitFor(() -> task(303) != null);
        shadowOf(app).clearNextStartedActivities(); // sign-up's MainActivity
    }

    // as HomeFragment's tap opens it, after completing the given tasks
    private OfferDetailActivity open(long offerId, long... completed) {
        // Statuses are written before the activity is built, so its first render already sees
        // them; with no varargs every task stays as fetched.
        for (long id : completed) tasks().updateStatus(id, 2);
        Intent i = new Intent(app, OfferDetailActivity.class)
                .putExtra("offer", (Offer) OfferDbHandler.getInstance(app).get(offerId));
        // setup() drives the activity through create, start, resume and visibility, so its views
        // exist when this returns.
        return Robolectric.buildActivity(OfferDetailActivity.class, i).setup().get();
    }

    /**
     * Same as open(), then one click on the action button; the results show up as recorded
     * intents, dialogs or clipboard content.
     */
    private OfferDetailActivity click(long offerId, long... completed) {
        OfferDetailActivity a = open(offerId, completed);
        a.findViewById(R.id.action_button).performClick();
        return a;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String label(OfferDetailActivity a) {
        return text(a.findViewById(R.id.action_button));
    }

    private TaskDbHandler tasks() {
        return TaskDbHandler.getInstance(app);
    }

    private Task task(long id) {
        return (Task) tasks().get(id);
    }

    // an app with a launcher; usage stats grant AppUsageUtil its permission
    private void install(String pkg) throws Exception {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
        // The entry spans the last second before now, so a daily-interval query covering now
        // includes the package.
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).build());
    }

    private Intent started() throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals; the
        // intent waitFor finds is consumed from the shadow's queue.
        final Intent[] i = {null};
        waitFor(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        return i[0];
    }

    @Test
    public void tappedOfferShowsDetail() throws Exception {
        app.getPrefManager().markAutoOfferFetchTimestamp(); // fetched: no reload mid-tap
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView offers = (RecyclerView) main.findViewById(R.id.recycler_view);
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        // Waits for a laid-out card and for the fragment's loaders to finish, so the tap targets a
        // list that is no longer changing.
        waitFor(() -> offers.getChildCount() > 0 && !home.getLoaderManager().hasRunningLoaders());
        View card = offers.getChildAt(0);
        // Centre of the first card in the RecyclerView's coordinates, since getLeft and getTop are
        // relative to the parent.
        float x = (card.getLeft() + card.getRight()) / 2f, y = (card.getTop() + card.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        // A raw DOWN/UP pair 50 ms apart goes through the list's touch handling like a real tap,
        // rather than calling performClick on the card.
        offers.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        offers.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        offers.getAdapter().notifyDataSetChanged(); // a rebind during the delay moves the cursor
        // Advances the main looper's clock 100 ms past the UP event, so click work posted with a
        // delay runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

        Intent i = started();
        assertEquals(OfferDetailActivity.class.getName(), i.getComponent().getClassName());
        OfferDetailActivity a = Robolectric.buildActivity(OfferDetailActivity.class, i).setup().get();
        assertEquals("Quick Notes", text(a.findViewById(R.id.title_text_view)));
        assertTrue(text(a.findViewById(R.id.instruction_text_view)).startsWith("Install Quick Notes, open it"));
        ImageView thumb = (ImageView) a.findViewById(R.id.thumbnail_circular_image_view);
        // An ImageView keeps only a Drawable, so the shadow's source resource id shows which
        // resource was loaded.
        assertEquals(R.drawable.ic_offer_white_24dp, shadowOf(thumb.getDrawable()).getCreatedFromResId());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler_view);
        // Task rows bind asynchronously; this waits until all three rows of the offer are on
        // screen.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("Rate 5 stars", text(list.getChildAt(2).findViewById(R.id.task_name_text_view)));
        assertEquals("Install & open", label(a));
    }

    @Test
    public void actionButtonFollowsActiveTask() throws Exception {
        install("com.example.quicknotes");
        // With the app installed, offer 1's label counts the usage seconds still needed: 30 at
        // first, and 120 once task 101 is completed.
        assertEquals("Use app for 30 more seconds", label(open(1)));
        assertEquals("Use app for 120 more seconds", label(open(1, 101)));

        final OfferDetailActivity a = open(3);
        assertEquals("Visit the website", label(a));
        // These updates happen while the activity is open, so the label can only change through
        // the loader re-running on the data change.
        tasks().updateStatus(301, 2);
        tasks().updateStatus(302, 2);
        // the loader re-renders; the pending type 6 task is started when shown
        waitFor(() -> "Sign-up bonus".equals(label(a)));
        assertEquals(1, task(303).getStatus());
        tasks().updateStatus(303, 2);
        // With 301, 302 and 303 completed, the button goes GONE instead of being relabelled.
        waitFor(() -> a.findViewById(R.id.action_button).getVisibility() == View.GONE);
    }

    @Test
    public void reviewTaskCopiesSuggestionAndOpensStore() throws Exception {
        // Granting the overlay permission skips the prompt tested in
        // missingOverlayPermissionPromptsWithoutCheck, so the click reaches task 103.
        ShadowSettings.setCanDrawOverlays(true);
        click(1, 101, 102);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        String s = text(d.findViewById(android.R.id.message));
        // The dialog may show either of two suggestion texts, so both are accepted and the actual
        // text becomes the failure message.
        assertTrue(s, s.startsWith("Simple and fast") || s.startsWith("Best notes app"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // The dialog's text must reach both the clipboard and FloatingViewService's extra; after
        // that, the store page opens at task 103's URL.
        assertEquals(s, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(FloatingViewService.class.getName(), svc.getComponent().getClassName());
        assertEquals(s, svc.getStringExtra("reviewSuggestion"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(task(103).getUrl(), view.getDataString());
    }

    @Test
    public void actionPerTaskType() throws Exception {
        // install task, app there without a launcher: tracking only
        PackageInfo noLauncher = new PackageInfo();
        noLauncher.packageName = "com.example.quicknotes";
        // The package is present, but no launcher activity is registered for it, so it cannot be
        // launched.
        shadowOf(app.getPackageManager()).installPackage(noLauncher);
        // Installing cityquiz adds the usage-stats entry the tracking path needs, while quicknotes
        // itself stays without a launcher.
        install("com.example.cityquiz");
        click(1);
        assertEquals(AppUsageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Tracking starts, but with no launcher intent for the package nothing is launched.
        assertNull(shadowOf(app).getNextStartedActivity());
        // with a launcher: tracking and launch
        install("com.example.quicknotes");
        click(1);
        assertEquals(AppUsageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("com.example.quicknotes", started().getComponent().getPackageName());

        ShadowSettings.setCanDrawOverlays(true);
        // Offer 2 with task 201 completed gives a share action wrapped in a chooser.
        click(2, 201);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Hey buddy!! Check this: https://pocketbudget.example/get", send.getStringExtra(Intent.EXTRA_TEXT));

        // others: the URL with google_aid, where its redirects end
        ContentValues visit = new ContentValues();
        visit.put("_id", 301L);
        visit.put("url", server.baseUrl() + "go");
        // bulkInsert updates existing rows, so only 301's URL changes, to the test server's path
        // that redirects.
        tasks().bulkInsert(new ContentValues[]{visit});
        app.getPrefManager().setGoogleAdvertiserId("aid-1");
        click(3);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The final address carries the google_aid parameter built from the stored advertiser id
        // aid-1.
        assertEquals(server.baseUrl() + "go?google_aid=aid-1", view.getDataString());
        // The last dialog shown must no longer be showing once the URL has opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        install("com.example.cityquiz");
        // With 301 completed, offer 3's next task opens the installed cityquiz app instead of a
        // URL.
        click(3, 301);
        assertEquals("com.example.cityquiz", started().getComponent().getPackageName());
    }

    @Test
    public void missingOverlayPermissionPromptsWithoutCheck() throws Exception {
        // Without the overlay permission, the click shows this prompt instead of acting.
        OfferDetailActivity a = click(3);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please provide us with Permit drawing over other app permission.",
                text(d.findViewById(android.R.id.message)));
        // no task check reached the server
        tasks().updateStatus(301, 9);
        new OffersAPI(app).call();
        waitFor(() -> task(301).getStatus() != 9);
        assertEquals(0, task(301).getStatus());

        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The settings screen is started for a result, so it is recorded on the activity's shadow,
        // not the application's.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:mellevel.app", settings.getDataString());
    }
}
