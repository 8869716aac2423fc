/*
 * Receives the install-referrer broadcast, lets the analytics superclass handle it, then keeps the
 * raw referrer string. If the decoded referrer names the app's own referral campaign, it also
 * stores the referrer code carried in utm_content.
 */
package mellevel.app.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import mellevel.app.app.MyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ReferralReceiver extends CampaignTrackingReceiver {
    final String logTag = ReferralReceiver.class.getSimpleName();
    private void trackReferrerAttributes(String referrer, Context context) {
        try {
            // A malformed percent escape throws IllegalArgumentException and ends processing. By
            // then the raw string has already been stored by onReceive.
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return;
        }
        if (TextUtils.isEmpty(referrer)) {
            return;
        }

        // The "?" prefix lets Uri parse the referrer as a query string. For example
        // "utm_source=app&utm_campaign=app_referral&utm_content=ABC" yields content "ABC".
        Uri uri = Uri.parse("?" + referrer);
        // Campaign source
        String source = uri.getQueryParameter("utm_source");
        String campaign = uri.getQueryParameter("utm_campaign");
        String content = uri.getQueryParameter("utm_content");
        // All three parameters must be present and non-empty; otherwise nothing is stored.
        if(TextUtils.isEmpty(campaign) || TextUtils.isEmpty(source) || TextUtils.isEmpty(content)) return;
        if(campaign.equals("app_referral") && source.equals("app")) {
            MyApplication.getInstance().getPrefManager().setReferrerCode(content);
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass runs first so the analytics library still receives the campaign data.
        super.onReceive(context, intent);
        // try to load any existing referral attributes
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            MyApplication.getInstance().getPrefManager().setRawRefer(referrer);
            trackReferrerAttributes(referrer, context);
        }
    }
}
