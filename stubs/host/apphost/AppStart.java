// Stands in for the device that runs the app: Robolectric hosts it. It starts the API server
// stand-in on loopback, points the base URL setting at it, launches the launcher activity, starts
// the activities and services the app asks for as the platform would, then prints the texts on the
// screen and writes a screenshot (target/screenshot.png).
// With -Dsignup=<10-digit number> it also plays the user who signs up: types the number, reads the
// code off the SMS (the server stand-in's SMS gateway) and types it.
package apphost;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.design.widget.TextInputLayout;

import apiserver.ApiServer;

import mellevel.app.R;
import mellevel.app.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final ApiServer server;

    static {
        try {
            server = ApiServer.start(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("mellevel.base_url", server.baseUrl());
    }

    private Activity shown;

    /** Runs the app for a while, starting what it asks the platform to start. */
    @SuppressWarnings("unchecked")
    private void run(long millis) throws Exception {
        ShadowApplication platform = shadowOf(shown.getApplication());
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            Intent service = platform.getNextStartedService();
            if (service != null) {
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(c, service).create().startCommand(0, 1);
            }
            Intent activity = platform.getNextStartedActivity();
            if (activity != null && activity.getComponent() != null) {
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(activity.getComponent().getClassName());
                shown = Robolectric.buildActivity(c, activity).setup().get();
            }
        }
    }

    private void type(int id, String text) {
        ((TextInputLayout) shown.findViewById(id)).getEditText().setText(text);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) System.out.println("  " + text.getText());
            else if (text.getHint() != null) System.out.println("  [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        shown = Robolectric.buildActivity(LoginActivity.class).setup().get();
        run(1000);
        String mobile = System.getProperty("signup");
        if (mobile != null) {
            type(R.id.mobile_number_text_input, mobile);
            shown.findViewById(R.id.login_button).performClick();
            run(31000);
            type(R.id.verification_code, server.codeFor(mobile));
            shown.findViewById(R.id.register_button).performClick();
            run(3000);
        }
        View root = shown.getWindow().getDecorView().getRootView();
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("shot.file", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
