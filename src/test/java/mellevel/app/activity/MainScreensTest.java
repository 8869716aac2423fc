/*
 * Drives MainActivity through its drawer, options menu and back key under Robolectric, against the
 * test API server, after signing up a number no other test has used. A request listener counts
 * calls that have been queued but not yet finished, so tests can wait until no answer is still
 * pending and able to overwrite the wallet. credit() makes the wallet 5 by fetching offers and
 * then reporting 30 seconds of use on task 101. Most tests build on credit(), then assert on
 * views, dialogs, toasts, started intents and preferences.
 */
package mellevel.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import mellevel.app.AppTestBase;
import mellevel.app.R;
import mellevel.app.api.OffersAPI;
import mellevel.app.api.UpdateTaskAPI;
import mellevel.app.app.EndPoints;
import mellevel.app.data.OfferDbHandler;
import mellevel.app.data.TaskDbHandler;
import mellevel.app.data.model.Task;
import mellevel.app.fragment.HistoryFragment;
import mellevel.app.fragment.HomeFragment;
import mellevel.app.fragment.RedeemFragment;
import mellevel.app.fragment.ReferFragment;
import mellevel.app.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainScreensTest extends AppTestBase {

    /** Requests sent and not yet answered: an answer still on its way may overwrite the wallet. */
    private final AtomicInteger inFlight = new AtomicInteger();

    @Before
    public void countRequests() {
        // Every request the app sends through its queue is counted, including those the activity
        // fires itself when it opens.
        app.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.decrementAndGet();
        });
    }

    /**
     * setup() takes the activity to resumed; idling the looper then runs work posted during
     * startup, such as fragment transactions.
     */
    private MainActivity open(Intent intent) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    private MainActivity open() {
        return open(new Intent(app, MainActivity.class));
    }

    /**
     * Idles first so a pending fragment transaction commits; otherwise the lookup could return the
     * previous screen.
     */
    private static Fragment frame(MainActivity a) {
        shadowOf(getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static NavigationView nav(MainActivity a) {
        return a.findViewById(R.id.navigation_view);
    }

    /**
     * Fires the navigation listener as a tap would, then returns whatever fragment ends up in the
     * frame.
     */
    private static Fragment drawer(MainActivity a, int id) {
        nav(a).getMenu().performIdentifierAction(id, 0);
        return frame(a);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static RecyclerView.Adapter list(Fragment f) {
        return ((RecyclerView) f.getView().findViewById(R.id.recycler_view)).getAdapter();
    }

    private static SwipeRefreshLayout swipe(Fragment f) {
        return (SwipeRefreshLayout) f.getView().findViewById(R.id.swipe_refresh_layout);
    }

    /** The server credits task 101 (5 rupees) for 30 s of use. */
    private void credit() throws Exception {
        // The offer fetch stores task 101 locally; waiting on the counter ensures its answer is
        // handled before the row is read.
        new OffersAPI(app).call();
        waitFor(() -> inFlight.get() == 0);
        Task t = (Task) TaskDbHandler.getInstance(app).get(101);
        // Thirty seconds of use makes the server credit task 101's 5, which the answer writes to
        // the wallet.
        t.setUsedTime(30);
        new UpdateTaskAPI(app, t).call();
        // An exact float comparison works here because 5 is exactly representable.
        waitFor(() -> app.getPrefManager().getWalletAmount() == 5f);
    }

    /**
     * Returns the input so a caller can read the field error that the click sets.
     */
    private TextInputLayout redeem(Fragment f, String amount) {
        TextInputLayout in = f.getView().findViewById(R.id.amount_text_input);
        in.getEditText().setText(amount);
        f.getView().findViewById(R.id.recharge_button).performClick();
        return in;
    }

    @Test
    public void homeFetchesAndListsOffers() throws Exception {
        signUp(newMobile());
        credit();
        Fragment home = frame(open());
        // Waits for both conditions so the assertions run after the fetch's answer is handled, not
        // on a half-filled list.
        waitFor(() -> list(home).getItemCount() == 3 && !swipe(home).isRefreshing());
        assertEquals(3, OfferDbHandler.getInstance(app).getAll().getCount());
        // The earned figure is the 5 credited above, formatted as a float.
        assertEquals("\u20B9 5.0", text(home, R.id.you_earn_textview));
        assertEquals("\u20B9 40", text(home, R.id.can_earnTV));
        assertEquals(12, ((ProgressBar) home.getView().findViewById(R.id.progress_bar)).getProgress());
        assertEquals("1 tasks completed of 9", text(home, R.id.textview_totalcompleted_outof));
    }

    @Test
    public void historyListsEntriesOrToastsWhenEmpty() throws Exception {
        signUp(newMobile());
        MainActivity a = open();
        drawer(a, R.id.history_menu_item);
        // Before any credit the history is empty, and the screen reports this with a toast instead
        // of a list.
        waitFor(() -> "No Transactions yet. :(".equals(ShadowToast.getTextOfLatestToast()));
        credit();
        // Opening history again after credit() refetches and shows the one credit entry.
        Fragment h = drawer(a, R.id.history_menu_item);
        waitFor(() -> list(h).getItemCount() == 1);
    }

    @Test
    public void redeemShowsServerMessage() throws Exception {
        String mobile = signUp(newMobile());
        credit();
        Fragment r = drawer(open(), R.id.redeem_menu_item);
        assertEquals("₹ 5.0", text(r, R.id.balance_textview));
        redeem(r, "5");
        // Taken right after the click, this is the progress dialog; ProgressDialog is itself an
        // AlertDialog, so the wait skips it until the server's answer dialog appears.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertFalse(progress.isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("₹5 will reach PayTM " + mobile + " soon.", shadowOf(d).getMessage().toString());
        // A successful redeem of the full 5 leaves the wallet at 0.
        assertEquals(0f, app.getPrefManager().getWalletAmount(), 0);
    }

    @Test
    public void referShowsServerCodeAndSharesUrl() throws Exception {
        signUp(newMobile());
        // The server's code is saved and the preferences are overwritten with "-", so the wait
        // proves the screen shows a freshly fetched code and message, not cached ones.
        String code = app.getPrefManager().getReferralCode();
        app.getPrefManager().setReferralCode("-");
        app.getPrefManager().setReferralMessage("-");
        MainActivity a = open();
        Fragment r = drawer(a, R.id.refer_menu_item);
        waitFor(() -> text(r, R.id.referral_code_text_view).equals(code));
        assertEquals("Earn ₹5 when your friend completes his first task.", text(r, R.id.refer_message_text_view));
        r.getView().findViewById(R.id.share_fab).performClick();
        // Share starts a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text must end with the referral URL, which in turn ends with the code.
        assertTrue(EndPoints.getReferUrl().endsWith(code));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(EndPoints.getReferUrl()));
    }

    @Test
    public void contactOpensMailChooser() throws Exception {
        signUp(newMobile());
        MainActivity a = open();
        drawer(a, R.id.contact_menu_item);
        // The contact item starts a mail chooser at once; the wrapped intent is taken from it.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals(Utils.getEmailSubject(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Compared with a body built now; it matches only while version, UUID and mobile are
        // unchanged since the click.
        assertEquals(Utils.getEmailBody(), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void navigationSwitchesScreens() throws Exception {
        String mobile = signUp(newMobile());
        MainActivity a = open();
        assertEquals("+91-" + mobile, ((TextView) nav(a).getHeaderView(0)
                .findViewById(R.id.mobile_number_header_text_view)).getText().toString());
        assertTrue(frame(a) instanceof HomeFragment);
        assertTrue(drawer(a, R.id.history_menu_item) instanceof HistoryFragment);
        assertTrue(drawer(a, R.id.redeem_menu_item) instanceof RedeemFragment);
        assertTrue(drawer(a, R.id.refer_menu_item) instanceof ReferFragment);
        assertTrue(drawer(a, R.id.offer_menu_item) instanceof HomeFragment);
        // The options menu's share and redeem items open the refer and redeem screens.
        shadowOf(a).clickMenuItem(R.id.action_share);
        assertTrue(frame(a) instanceof ReferFragment);
        shadowOf(a).clickMenuItem(R.id.action_redeem);
        assertTrue(frame(a) instanceof RedeemFragment);
    }

    @Test
    public void updatePromptOnlyWhenServerSaysSo() throws Exception {
        signUp(newMobile());
        final int[] checks = {0};
        // Counts only finished update checks, so the first open can be confirmed to have checked
        // without prompting.
        app.getRequestQueue().addRequestFinishedListener(r -> {
            if (r.getUrl().equals(EndPoints.UPDATE_APP_API)) checks[0]++;
        });
        open();
        waitFor(() -> checks[0] == 1);
        assertNull(ShadowDialog.getLatestDialog());

        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Reinstalling the package with versionCode 1 makes the server answer with an optional
        // update, whose dialog shows the negative button.
        pi.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(pi);
        open();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog optional = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, optional.findViewById(R.id.negative_button).getVisibility());
        // Clears earlier starts so the next started activity is the one from the positive button.
        shadowOf(app).clearNextStartedActivities();
        optional.findViewById(R.id.positive_button).performClick();
        assertEquals("market://details?id=mellevel.app", shadowOf(app).getNextStartedActivity().getDataString());

        // With versionCode 0, the server answers that this version is unsupported; the wait looks
        // for a dialog other than the optional one.
        pi.versionCode = 0;
        shadowOf(app.getPackageManager()).installPackage(pi);
        open();
        waitFor(() -> ShadowDialog.getLatestDialog() != optional);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("This version is no longer supported. Please update to go on earning.",
                ((TextView) d.findViewById(R.id.id_message)).getText().toString());
    }

    @Test
    public void answersAfterRotationFindNoScreen() throws Exception {
        signUp(newMobile());
        // The controller is kept so recreate() can destroy and rebuild the activity as a rotation
        // would.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        drawer(c.get(), R.id.history_menu_item);
        // The history answer then arrives after its fragment is gone; the test passes only if that
        // is handled without a crash.
        c.recreate(); // before the empty history comes
        waitFor(() -> inFlight.get() == 0);
        credit();
        redeem(drawer(c.get(), R.id.redeem_menu_item), "5");
        // Recreated before the redeem answer comes; the wallet still reaches 0, showing the answer
        // is applied without a screen.
        c.recreate();
        waitFor(() -> inFlight.get() == 0 && app.getPrefManager().getWalletAmount() == 0f);
    }

    @Test
    public void redeemAmountErrors() throws Exception {
        signUp(newMobile());
        Fragment r = drawer(open(), R.id.redeem_menu_item);
        // An empty amount and a non-number each set a field error and send nothing, so no dialog
        // appears.
        assertEquals("Mandatory field.", redeem(r, "").getError());
        assertEquals("Invalid amount!", redeem(r, "12x").getError());
        assertNull(ShadowDialog.getLatestDialog());
        // No credit was made in this test, so the server refuses the redeem.
        redeem(r, "5"); // balance 0: the server refuses
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        // After the refusal the progress dialog closes and no other dialog replaces it.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backReturnsHomeThenLeaves() throws Exception {
        signUp(newMobile());
        MainActivity a = open();
        shadowOf(a).clickMenuItem(R.id.action_redeem);
        frame(a);
        a.onBackPressed();
        assertTrue(frame(a) instanceof HomeFragment);
        Fragment home = frame(a);
        drawer(a, R.id.contact_menu_item);
        a.onBackPressed();
        // With home showing, back puts a new HomeFragment in place instead of finishing; only the
        // next back finishes the activity.
        assertNotSame(home, frame(a));
        assertTrue(frame(a) instanceof HomeFragment);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void autoFetchRules() throws Exception {
        signUp(newMobile());
        // Opened from a notification, home does not fetch, and the fetch timestamp stays at 0.
        Fragment f = frame(open(new Intent(app, MainActivity.class).putExtra("is_from_notification", true)));
        assertFalse(swipe(f).isRefreshing());
        assertEquals(0, app.getPrefManager().getAutoOfferFetchTimestamp());

        // Nine minutes ago does not trigger a fetch, while eleven minutes ago below does, so the
        // auto-fetch window lies between the two.
        long recentTs = System.currentTimeMillis() - 9 * 60 * 1000;
        // Written straight into the "pref" file under the key PrefManager reads; commit() makes it
        // visible to the next open.
        app.getSharedPreferences("pref", 0).edit().putLong("auto_offer_fetch_timestamp", recentTs).commit();
        Fragment recent = frame(open());
        assertFalse(swipe(recent).isRefreshing());
        assertEquals(recentTs, app.getPrefManager().getAutoOfferFetchTimestamp());

        // The private listener is read by reflection to start a refresh as a swipe would, since
        // the gesture itself is not simulated.
        Field l = SwipeRefreshLayout.class.getDeclaredField("mListener");
        l.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) l.get(swipe(recent))).onRefresh();
        assertTrue(swipe(recent).isRefreshing());
        waitFor(() -> list(recent).getItemCount() == 3 && !swipe(recent).isRefreshing());

        long old = System.currentTimeMillis() - 11 * 60 * 1000;
        app.getSharedPreferences("pref", 0).edit().putLong("auto_offer_fetch_timestamp", old).commit();
        open();
        // A later timestamp shows this open fetched and stamped the current time.
        assertTrue(app.getPrefManager().getAutoOfferFetchTimestamp() > old);
    }
}
