/*
 * Tests two receivers by calling them directly under Robolectric. InstallBroadcastReceiver, given
 * a package-added broadcast, should open the offer detail screen and show a toast only when the
 * package came from the Play store installer and has a pending install task. ReferralReceiver
 * should always store the raw referrer, and store a code only for the referral campaign.
 */
package mellevel.app.receiver;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import mellevel.app.AppTestBase;
import mellevel.app.activity.OfferDetailActivity;
import mellevel.app.api.OffersAPI;
import mellevel.app.data.TaskDbHandler;
import mellevel.app.data.model.Offer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ReceiversTest extends AppTestBase {

    /** Installs the package from this installer and tells the receiver; returns the activity it started. */
    private Intent install(String pkg, String installer) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.getPackageManager().setInstallerPackageName(pkg, installer);
        // The receiver is called directly rather than broadcast, so the only package it sees is
        // the one in the "package:" data URI. The result is the next started activity, or null if
        // the receiver started none.
        new InstallBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        return shadowOf(app).getNextStartedActivity();
    }

    private void loadOffers() throws Exception {
        signUp(newMobile());
        new OffersAPI(app).call();
        // OffersAPI works asynchronously; once task 303 is stored, the offers and tasks are in the
        // database before any install is simulated.
        waitFor(() -> TaskDbHandler.getInstance(app).get(303) != null);
        // Drops the activities started during sign-up, so install() returns only what the receiver
        // starts.
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void storeInstallOpensOffer() throws Exception {
        loadOffers();
        Intent i = install("com.example.quicknotes", "com.android.vending");
        assertEquals(OfferDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, ((Offer) i.getSerializableExtra("offer")).getId());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Use Quick Notes for 30 seconds"));
    }

    @Test
    public void otherInstallerOrNoPendingInstallTaskDoesNothing() throws Exception {
        loadOffers();
        // No case may start an activity: this one because of a non-store installer, the next two
        // because there is no pending install task for the package.
        assertNull(install("com.example.pocketbudget", "com.other.store"));
        assertNull(install("com.example.cityquiz", "com.android.vending"));
        assertNull(install("com.example.unknown", "com.android.vending"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private void refer(String referrer) {
        new ReferralReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
    }

    @Test
    public void referrerStoresRawAndCode() {
        // The referrer is percent-encoded. It must be stored exactly as given, yet decoded well
        // enough to find utm_campaign=app_referral and take utm_content as the code K7XQ2P.
        String raw = "utm_source%3Dapp%26utm_campaign%3Dapp_referral%26utm_content%3DK7XQ2P";
        refer(raw);
        assertEquals(raw, app.getPrefManager().getRawRefer());
        assertEquals("K7XQ2P", app.getPrefManager().getReferrerCode());
    }

    @Test
    public void otherCampaignStoresRawOnly() {
        refer("utm_source=app&utm_campaign=summer&utm_content=K7XQ2P");
        assertEquals("utm_source=app&utm_campaign=summer&utm_content=K7XQ2P", app.getPrefManager().getRawRefer());
        // With a campaign other than app_referral, the code is left as the empty string.
        assertEquals("", app.getPrefManager().getReferrerCode());
    }
}
