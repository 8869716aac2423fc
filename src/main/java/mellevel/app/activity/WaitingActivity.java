/*
 * Screen shown while a verification SMS is awaited. onCreate starts an auto-scrolling pager and a
 * countdown timer. Each tick updates the remaining seconds and a progress bar. At 30 elapsed
 * seconds a tick reveals the code field, if the stored device-integrity flag is set. When the
 * timer finishes, the resend button is shown. Register sends the typed code to APIService, and
 * resend opens LoginActivity.
 */
package mellevel.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.ToxicBakery.viewpager.transforms.DefaultTransformer;

import mellevel.app.R;
import mellevel.app.adapter.ViewPagerAdapter;
import mellevel.app.app.AppConfig;
import mellevel.app.app.MyApplication;
import mellevel.app.service.APIService;

public class WaitingActivity extends BaseActivity {

    AutoScrollViewPager viewPager;
    TextView timerTextView;
    ViewPagerAdapter pagerAdapter;
    Button registerButton;
    Button resendButton;
    ProgressBar progressBar;
    /**
     * Created in startTimer, which onCreate calls, so onDestroy can cancel it.
     */
    MyCountDownTimer countDownTimer;
    TextInputLayout verificationCodeLayout;
    /**
     * Set only in registerClicked; onDestroy dismisses it if present.
     */
    ProgressDialog progressDialog;

    private void showResend() {
        resendButton.setVisibility(View.VISIBLE);
        timerTextView.setVisibility(View.GONE);
    }

    private void showTextField() {
        verificationCodeLayout.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.VISIBLE);
    }

    /**
     * The bar is determinate during the countdown. Resend is set to INVISIBLE so it keeps its
     * space until showResend makes it VISIBLE and hides the timer text.
     */
    private void showTimer() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        timerTextView.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.INVISIBLE);
    }

    private void startTimer() {
        showTimer();

        progressBar.setProgress(0);
        // SMS_WAIT_TIME (120000 ms) in total, with a tick every 1000 ms.
        countDownTimer = new MyCountDownTimer(AppConfig.SMS_WAIT_TIME, 1000);
        countDownTimer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting);

        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        viewPager = (AutoScrollViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // An exception while setting the page transformer is ignored, and the pager carries on
        // without it.
        try {
            viewPager.setPageTransformer(true, new DefaultTransformer());
        } catch (Exception ignored) { }

        // Cycling is on, so pages advance every 2000 ms and wrap from the last page back to the
        // first.
        viewPager.startAutoScroll();
        viewPager.setCycle(true);
        viewPager.setInterval(2000);
        viewPager.setScrollDurationFactor(5);
        viewPager.setBorderAnimation(false);

        Drawable drawable = getResources().getDrawable(R.drawable.custom_progressbar);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setProgressDrawable(drawable);
        // Rotated 180 degrees, so the bar fills from the opposite side.
        progressBar.setRotation(180);
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);

        resendButton = (Button) findViewById(R.id.resend_button);
        registerButton = (Button) findViewById(R.id.register_button);
        timerTextView = (TextView) findViewById(R.id.timer_text_view);

        verificationCodeLayout = (TextInputLayout) findViewById(R.id.verification_code);

        verificationCodeLayout.setHint("Verification Code");

        startTimer();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        // verifyIfLoggedOut runs before super.onResume.
        verifyIfLoggedOut();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        countDownTimer.cancel();
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * The code is sent as typed, with no empty check, through the register action of APIService.
     * The dialog stays until this activity is destroyed.
     */
    public void registerClicked(View view) {
        String verificationCode = verificationCodeLayout.getEditText().getText().toString();

        Intent registerIntent = new Intent(this, APIService.class);
        registerIntent.setAction(APIService.ACTION_REGISTER);
        registerIntent.putExtra(APIService.EXTRA_VERIFICATION_CODE, verificationCode);
        startService(registerIntent);

        progressDialog = ProgressDialog.show(WaitingActivity.this, "Please wait ...",
                "Registering ...", true);

        progressDialog.setCancelable(false);

    }

    /**
     * Resend opens LoginActivity and does not restart the timer.
     */
    public void resendClicked(View view) {
        Intent loginActivityIntent = new Intent(this, LoginActivity.class);
        startActivity(loginActivityIntent);
    }

    /**
     * Inner class, so its callbacks can use the activity's views and show methods.
     */
    public class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            showResend();
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Example: with a 120000 ms wait and 89500 ms remaining, timePassed is 30500,
            // timePassedInt 30, seconds 89 and progress 25.
            long timePassed = AppConfig.SMS_WAIT_TIME - millisUntilFinished;
            int timePassedInt = ((int) timePassed) / 1000;
            int seconds = (int) (millisUntilFinished / 1000);

            // Tested on each tick. Because the test is for equality, showTextField runs only on a
            // tick in the 30th elapsed second, and never when getDeviceIntegrity is false.
            if (timePassedInt == 30 && MyApplication.getInstance()
                    .getPrefManager().getDeviceIntegrity())
                showTextField();

            // seconds is truncated, so 89500 ms remaining shows as 89 sec.
            timerTextView.setText(seconds + " sec");
            // Percent of the wait that has passed, from 0 to 100. It is computed as a double and
            // then truncated to int.
            progressBar.setProgress((int) ((timePassed * 1.0 / AppConfig.SMS_WAIT_TIME) * 100));

        }
    }

}
