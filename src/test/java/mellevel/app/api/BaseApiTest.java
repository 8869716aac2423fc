/*
 * Checks how BaseAPI subclasses report results. A server refusal arrives at onError with the
 * server's message, and an unreachable host arrives at onVolleyError as a NoConnectionError.
 * Recorder notes which listener callback fired, and run() polls until one has.
 */
package mellevel.app.api;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import mellevel.app.AppTestBase;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.*;

public class BaseApiTest extends AppTestBase {

    /** Records the one callback a call reaches. */
    static class Recorder implements BaseAPI.ApiListener {
        String got;
        VolleyError error;
        public void onSuccessful() { got = "ok"; }
        public void onParsedData(Object d) { got = "data " + d; }
        public void onVolleyError(VolleyError e) { got = "volley"; error = e; }
        public void onError(String m) { got = "error " + m; }
    }

    private Recorder run(BaseAPI api) throws Exception {
        final Recorder r = new Recorder();
        api.setApiListener(r);
        api.call();
        waitFor(() -> r.got != null);
        return r;
    }

    @Test
    public void refusalReachesOnErrorWithServerMessage() throws Exception {
        // a number the SMS never reached: any code is wrong
        app.getPrefManager().setMobileNumber(newMobile());
        // A fresh number was never sent a code, so "1234" is refused and no account is made.
        assertEquals("error Wrong verification code.", run(new RegisterAPI(app, "1234")).got);
        assertFalse(app.getAccountUtil().hasAccount());

        String mobile = signUp(newMobile());
        assertEquals("error Your balance is too low for ₹50.", run(new RedeemAPI(app, 1, mobile, 50)).got);
    }

    @Test
    public void networkFailureReachesOnVolleyError() throws Exception {
        // Binding port 0 gets a free loopback port; closing it leaves nothing listening there, so
        // the connection is refused.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final int port = s.getLocalPort();
        s.close();
        // An anonymous subclass given only a base URL is enough to exercise the error path.
        Recorder r = run(new BaseAPI("http://127.0.0.1:" + port + "/api/") {});
        assertEquals("volley", r.got);
        assertTrue(r.error instanceof NoConnectionError);
    }
}
