/*
 * Hosts the main screen: a navigation drawer whose items swap a fragment into the frame container,
 * plus an options menu with shortcuts to two of those fragments. onCreate wires the drawer, fills
 * the drawer header with the stored mobile number, shows the home fragment and starts the app
 * update check. Each launch method replaces the fragment, records its menu id in currentMenuItemId
 * and checks the matching drawer item. onBackPressed reads that field, so Back first returns to
 * the home fragment and only leaves the activity from there.
 */
package mellevel.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import mellevel.app.R;
import mellevel.app.api.AppUpdateAPI;
import mellevel.app.api.BaseAPI;
import mellevel.app.app.AppConfig;
import mellevel.app.app.MyApplication;
import mellevel.app.fragment.HistoryFragment;
import mellevel.app.fragment.HomeFragment;
import mellevel.app.fragment.RedeemFragment;
import mellevel.app.fragment.ReferFragment;
import mellevel.app.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Log tag used by the JSON error handler in callAppUpdateAPI.
     */
    final String tag = MainActivity.class.getSimpleName();
    private AppUpdateAPI appUpdateAPI;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Id of the menu item last acted on. onBackPressed compares it with offer_menu_item to decide
     * whether Back shows home or leaves.
     */
    int currentMenuItemId;

    /**
     * Keeps one AppUpdateAPI per activity and sets a fresh listener before every call. Only
     * onParsedData acts; the other three callbacks ignore the outcome.
     */
    private void callAppUpdateAPI() {
        if (appUpdateAPI == null) {
            appUpdateAPI = new AppUpdateAPI(this);
        }

        appUpdateAPI.setApiListener(new BaseAPI.ApiListener() {
            @Override
            public void onSuccessful() {

            }

            @Override
            public void onParsedData(Object parsedData) {
                try {
                    // The parsed data is cast to a JSONObject whose string fields update and
                    // message are read. A missing field throws JSONException, which is reported
                    // and logged, so no dialog is shown.
                    JSONObject response = (JSONObject) parsedData;
                    String update = response.getString("update");
                    String message = response.getString("message");
                    // The second argument is true only when update is exactly force_update; any
                    // other value gives the same dialog with false.
                    MyApplication.getInstance().getAppUpdateAndMessageUtil()
                            .showAlertDialog(message, update.equals("force_update"));
                } catch (JSONException e) {
                    MyApplication.getInstance().trackException(e);
                    Log.e(tag, "JSON Exception", e);
                }
            }

            @Override
            public void onVolleyError(VolleyError error) {

            }

            @Override
            public void onError(String errorMessage) {

            }
        });
        appUpdateAPI.call();
    }

    private void launchContactUs() {
        // ACTION_SENDTO with a mailto URI offers only apps that handle mail. Subject and body come
        // from Utils.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@mail.example", null));

        intent.putExtra(Intent.EXTRA_SUBJECT, Utils.getEmailSubject());
        intent.putExtra(Intent.EXTRA_TEXT, Utils.getEmailBody());
        startActivity(Intent.createChooser(intent,
                "Contact " + AppConfig.APP_NAME));

        // Contact shows no fragment, so the current fragment stays. Because this id is not
        // offer_menu_item, a later Back press still switches to home.
        currentMenuItemId = R.id.contact_menu_item;
    }

    /**
     * Each launch method follows the same steps: a new fragment instance replaces whatever is in
     * R.id.frame. Nothing is added to the back stack, so Back is handled by onBackPressed and not
     * by the fragment manager.
     */
    private void launchHistoryFragment() {
        HistoryFragment historyFragment = new HistoryFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        fragmentTransaction.replace(R.id.frame, historyFragment);
        fragmentTransaction.commit();

        currentMenuItemId = R.id.history_menu_item;

        // Keeps the drawer highlight in step when this is reached from the options menu and not
        // from the drawer.
        navigationView.setCheckedItem(R.id.history_menu_item);
    }

    private void launchHomeFragment() {
        HomeFragment homeFragment = new HomeFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        fragmentTransaction.replace(R.id.frame, homeFragment);
        fragmentTransaction.commit();

        // Home is tracked through offer_menu_item, the id that onBackPressed treats as the exit
        // point.
        currentMenuItemId = R.id.offer_menu_item;

        navigationView.setCheckedItem(R.id.offer_menu_item);
    }

    private void launchRedeemFragment() {
        RedeemFragment redeemFragment = new RedeemFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        fragmentTransaction.replace(R.id.frame, redeemFragment);
        fragmentTransaction.commit();

        currentMenuItemId = R.id.redeem_menu_item;
        navigationView.setCheckedItem(R.id.redeem_menu_item);
    }

    private void launchReferFragment() {
        ReferFragment referFragment = new ReferFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        fragmentTransaction.replace(R.id.frame, referFragment);
        fragmentTransaction.commit();

        currentMenuItemId = R.id.refer_menu_item;
        navigationView.setCheckedItem(R.id.refer_menu_item);
    }

    /**
     * Example: on the redeem fragment, Back rebuilds the options menu, shows home and sets
     * currentMenuItemId to offer_menu_item. A second Back reaches super and leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (currentMenuItemId != R.id.offer_menu_item) {
            invalidateOptionsMenu();
            launchHomeFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        navigationView = (NavigationView) findViewById(R.id.navigation_view);

        navigationView.setNavigationItemSelectedListener(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        String mobileNumber = MyApplication.getInstance().getPrefManager()
                .getMobileNumber();

        // The header text is set only when a number is stored; an empty or null number leaves the
        // layout's own text. The number is shown after a fixed prefix.
        if (!TextUtils.isEmpty(mobileNumber)) {
            View headerView = navigationView.getHeaderView(0);

            TextView mobileTextView = (TextView) headerView
                    .findViewById(R.id.mobile_number_header_text_view);
            mobileTextView.setText("+91-" + mobileNumber);
        }

        // Home is shown first, so currentMenuItemId holds a known value before any Back press. The
        // update check is started after that.
        launchHomeFragment();
        callAppUpdateAPI();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        // The drawer closes before the switch, so it also closes for the contact item and for
        // unknown ids.
        drawerLayout.closeDrawers();

        // Stored before the switch; each launch method then writes the same id again.
        currentMenuItemId = menuItem.getItemId();

        switch (menuItem.getItemId()) {

            case R.id.contact_menu_item:
                launchContactUs();
                break;

            case R.id.history_menu_item:
                launchHistoryFragment();
                break;

            case R.id.offer_menu_item:
                launchHomeFragment();
                break;

            case R.id.redeem_menu_item:
                launchRedeemFragment();
                break;

            case R.id.refer_menu_item:
                launchReferFragment();
                break;

            default:
                // An id not handled above only shows a toast. currentMenuItemId keeps that id, so
                // Back still returns home.
                Toast.makeText(getApplicationContext(),
                        "Somethings Wrong", Toast.LENGTH_SHORT).show();

        }

        // Returning true marks the item as handled, so the drawer shows it as selected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Share opens the refer fragment and redeem opens the redeem fragment; other ids go to the
        // base class.
        switch (item.getItemId()) {
            case R.id.action_share:
                launchReferFragment();
                return true;

            case R.id.action_redeem:
                launchRedeemFragment();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
