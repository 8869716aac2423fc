/*
 * Walks the login and verification screens under Robolectric against the test server.
 * LoginActivity validates a mobile number and starts WaitingActivity. That screen runs a
 * countdown, then shows a code field with Register (only with device integrity) or a resend
 * button; Register starts APIService. Time is simulated by idling the main looper. Started
 * activities and services are only recorded, so tests pull each intent from the shadow application
 * and run APIService themselves. An existing account makes both screens forward to MainActivity.
 */
package mellevel.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.RequestQueue;

import mellevel.app.AppTestBase;
import mellevel.app.R;
import mellevel.app.service.APIService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTestBase {

    private static void idle(int seconds) {
        // Advances the main looper's virtual clock, firing every timer due in that span; the
        // countdowns below depend on it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Polls until an activity start is recorded, consumes it and asserts which activity it
     * targets.
     */
    private Intent started(Class<?> expected) throws Exception {
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    private TextInputLayout typeNumber(LoginActivity a, String number) {
        TextInputLayout input = a.findViewById(R.id.mobile_number_text_input);
        input.getEditText().setText(number);
        a.findViewById(R.id.login_button).performClick();
        return input;
    }

    private WaitingActivity login(String mobile) throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        typeNumber(login, mobile);
        // A valid number moves on to WaitingActivity without finishing the login screen.
        assertFalse(login.isFinishing());
        return Robolectric.buildActivity(WaitingActivity.class, started(WaitingActivity.class)).setup().get();
    }

    /** Types the code after 30 s, clicks Register and runs the started APIService intent. */
    private void register(WaitingActivity w, String code) {
        idle(30);
        assertTrue(shown(w, R.id.verification_code) && shown(w, R.id.register_button));
        ((TextInputLayout) w.findViewById(R.id.verification_code)).getEditText().setText(code);
        w.findViewById(R.id.register_button).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(APIService.ACTION_REGISTER, service.getAction());
        // Robolectric records started services without running them, so the register intent is
        // handled here synchronously; callers wait for its network reply.
        Robolectric.buildIntentService(APIService.class, service).create().handleIntent();
    }

    @Test
    public void signUpThroughTheScreens() throws Exception {
        String mobile = newMobile();
        // Integrity starts off, yet register() asserts that the code field appears after 30 s, so
        // the login steps are expected to turn it on.
        assertFalse(app.getPrefManager().getDeviceIntegrity());
        WaitingActivity w = login(mobile);
        register(w, server.codeFor(mobile));
        waitFor(() -> app.getAccountUtil().hasAccount());
        assertEquals(mobile, app.getAccountUtil().getAccount().name);
        started(MainActivity.class);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(w); // Main's new task closes it
        // No dialog may still be showing once the waiting screen is destroyed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void mobileNumberMustBeTenAsciiDigits() throws Exception {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        // Rejected inputs: empty, nine digits, eleven digits, an embedded space, and ten digit
        // characters outside ASCII.
        for (String bad : new String[]{"", "987654321", "98765432101", "98765 4321", "٩٨٧٦٥٤٣٢١٠"}) {
            assertEquals(bad, "Invalid mobile number!", String.valueOf(typeNumber(a, bad).getError()));
            // Each rejection keeps the user on the login screen.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        String mobile = newMobile();
        assertNull(typeNumber(a, mobile).getError());
        started(WaitingActivity.class);
        // The accepted number is stored for the later registration step.
        assertEquals(mobile, app.getPrefManager().getMobileNumber());
    }

    @Test
    public void codeFieldAt30SecondsOnlyWithDeviceIntegrity() {
        app.getPrefManager().setDeviceIntegrity(true);
        WaitingActivity w = Robolectric.setupActivity(WaitingActivity.class);
        // At 29 s the field is still hidden; one more second reaches 30 and shows both views.
        idle(29);
        assertFalse(shown(w, R.id.verification_code));
        idle(1);
        assertTrue(shown(w, R.id.verification_code) && shown(w, R.id.register_button));

        app.getPrefManager().setDeviceIntegrity(false);
        w = Robolectric.setupActivity(WaitingActivity.class);
        // Without device integrity, neither view appears even at 60 s.
        idle(60);
        assertFalse(shown(w, R.id.verification_code) || shown(w, R.id.register_button));
    }

    @Test
    public void withAnAccountSignUpScreensOpenMain() throws Exception {
        signUp(newMobile());
        for (Class<? extends Activity> c : new Class[]{LoginActivity.class, WaitingActivity.class}) {
            // Each screen finishes itself at once and starts MainActivity instead.
            assertTrue(Robolectric.setupActivity(c).isFinishing());
            started(MainActivity.class);
        }
    }

    @Test
    public void wrongCodeMakesNoAccount() throws Exception {
        WaitingActivity w = login(newMobile());
        boolean[] done = new boolean[1];
        // A wrong code creates no account, so there is nothing to poll for; the queue's finished
        // listener signals that the register request completed either way.
        app.getRequestQueue().addRequestFinishedListener((RequestQueue.RequestFinishedListener<Object>) r -> done[0] = true);
        register(w, "0");
        waitFor(() -> done[0]);
        assertFalse(app.getAccountUtil().hasAccount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resendAfterCountdownGoesBackToLogin() throws Exception {
        WaitingActivity w = Robolectric.setupActivity(WaitingActivity.class);
        assertFalse(shown(w, R.id.resend_button));
        // After 120 s the countdown has ended, and the resend button replaces the timer.
        idle(120);
        assertTrue(shown(w, R.id.resend_button));
        assertFalse(shown(w, R.id.timer_text_view));
        w.findViewById(R.id.resend_button).performClick();
        // The new login screen stays open because no account exists yet.
        assertFalse(Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get().isFinishing());
    }

    @Test
    public void pagerAutoScrollsThroughItsThreePages() {
        WaitingActivity w = Robolectric.setupActivity(WaitingActivity.class);
        ViewPager pager = w.findViewById(R.id.pager);
        int[] layouts = {R.layout.pager_item_one, R.layout.pager_item_two, R.layout.pager_item_three};
        assertEquals(3, pager.getAdapter().getCount());
        for (int page : new int[]{0, 1, 2, 0}) {
            assertEquals(page, pager.getCurrentItem());
            TextView shown = (TextView) w.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
            // Each page must show the same text as its layout inflated on its own.
            assertEquals(((TextView) LayoutInflater.from(w).inflate(layouts[page], null)).getText(), shown.getText());
            // Two seconds per page; the fourth check expects page 0, so the pager wraps around
            // after page 2.
            idle(2);
        }
    }
}
