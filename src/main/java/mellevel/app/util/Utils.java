package mellevel.app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import mellevel.app.app.AppConfig;
import mellevel.app.app.MyApplication;
import mellevel.app.data.model.Offer;
import mellevel.app.data.model.Task;

public class Utils {
    /**
     * Redirects followed at most by goToRedirectedURL.
     */
    private static final int MAX_REDIRECTS = 10;

    public static void clearClipboard() {
        copyToClipboard("");
    }

    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) MyApplication.getInstance()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static String getEmailSubject() {
        return AppConfig.APP_NAME + " - Support";
    }

    /**
     * Leaves room for the user's text, then the details support needs.
     */
    public static String getEmailBody() {
        MyApplication app = MyApplication.getInstance();
        String version;
        try {
            version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        PrefManager prefManager = app.getPrefManager();
        return "\n\n\n----\nApp: " + AppConfig.APP_NAME
                + "\nVersion: " + version
                + "\nUUID: " + prefManager.getUUID()
                + "\nMobile: " + prefManager.getMobileNumber();
    }

    /**
     * "#RRGGBB" (or "#AARRGGBB") to a colour int.
     */
    public static int getResourceFromHex(String hex) {
        return Color.parseColor(hex);
    }

    public static String getUseButtonText(Task task) {
        return "Use app for " + (task.getUseTime() - task.getUsedTime()) + " more seconds";
    }

    public static void goToURL(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Follows the URL's HTTP redirects off the main thread, then on the main thread dismisses the
     * dialog if it still shows and opens where the redirects ended. A failing hop stops the walk
     * there.
     */
    public static void goToRedirectedURL(final Activity activity, final ProgressDialog progressDialog,
                                         final Uri uri) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String url = uri.toString();
                try {
                    // Stops at a scheme that is not HTTP, such as a market: link.
                    for (int i = 0; i < MAX_REDIRECTS && url.startsWith("http"); i++) {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setInstanceFollowRedirects(false);
                        int code = connection.getResponseCode();
                        String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        if (code < 300 || code >= 400 || location == null) break;
                        // A relative Location is resolved against the current URL.
                        url = URI.create(url).resolve(location).toString();
                    }
                } catch (Exception e) {
                    MyApplication.getInstance().trackException(e);
                }
                return url;
            }

            @Override
            protected void onPostExecute(String url) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                goToURL(activity, url);
            }
        }.execute();
    }

    public static boolean isInstalledFromPlaystore(String packageName) {
        return "com.android.vending".equals(MyApplication.getInstance().getPackageManager()
                .getInstallerPackageName(packageName));
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            MyApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True for an install or use task, not yet complete, whose offer's app is on the device.
     */
    public static boolean isShowUseApp(Offer offer, Task task) {
        return task.isTypeInstallOrUse() && task.getStatus() != 2
                && isPackageInstalled(offer.getPackageName());
    }
}
