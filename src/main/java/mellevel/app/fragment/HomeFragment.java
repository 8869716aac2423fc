/*
 * Shows the home screen: earnings and task progress read from preferences, and a fan-shaped card
 * list of offers backed by a database cursor. The list first binds to the cursor from
 * OfferDbHandler.getAll. A loader then delivers fresh cursors that replace both the adapter's
 * cursor and the cursor field, which the tap handler reads to build the tapped Offer. Offers are
 * fetched from the server on swipe-to-refresh, and also automatically once the configured period
 * has passed, unless the activity was opened from a notification. Changes to the offer or earned
 * totals in preferences redraw the progress bar and labels.
 */
package mellevel.app.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.cleveroad.fanlayoutmanager.FanLayoutManager;
import com.cleveroad.fanlayoutmanager.FanLayoutManagerSettings;
import com.cleveroad.fanlayoutmanager.callbacks.FanChildDrawingOrderCallback;

import mellevel.app.R;
import mellevel.app.activity.OfferDetailActivity;
import mellevel.app.adapter.OfferAdapter;
import mellevel.app.api.BaseAPI;
import mellevel.app.api.OffersAPI;
import mellevel.app.app.AppConfig;
import mellevel.app.app.MyApplication;
import mellevel.app.data.OfferDbHandler;
import mellevel.app.data.model.Offer;
import mellevel.app.util.PrefManager;
import mellevel.app.util.RecyclerTouchListener;

import java.util.Date;

public class HomeFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener, AppBarLayout.OnOffsetChangedListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private FanLayoutManager fanLayoutManager;
    private RecyclerView recyclerView;
    /**
     * The cursor the adapter is showing: it is set from getAll at view creation and replaced on
     * each onLoadFinished, so position lookups in the tap handler match the visible rows.
     */
    private Cursor cursor;
    private OfferAdapter adapter;
    private PopupWindow mPopupWindow;
    private OffersAPI offersAPI;
    LinearLayout homeContainer;
    ProgressBar progressBar;
    Drawable progressDrawable;
    TextView walletAmountView, totalOfferView, completedTasksView;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process death.
     */
    public HomeFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu below to be called for this fragment.
        setHasOptionsMenu(true);

    }

    // Hooking menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_home_fragment, menu);

        // Wraps each icon with DrawableCompat so the menu_icon tint also works on older API
        // levels, then puts the wrapped drawable back on the item.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = DrawableCompat.wrap(menu.getItem(i).getIcon());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(MyApplication.getInstance(), R.color.menu_icon));
            menu.getItem(i).setIcon(drawable);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Settings is consumed here with no further action; other items go to the default
            // handling below.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setTitle() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Lets BaseFragment record the container, whose root view it searches for the drawer in
        // onViewCreated.
        super.onCreateView(inflater, container, savedInstanceState);


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        homeContainer = (LinearLayout) view.findViewById(R.id.home_fragment_LinLay);
        setTitle();


        // Inserting Toolbar into the layout
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The toolbar must be assigned in this method because BaseFragment.onViewCreated, which
        // runs after it returns, installs the toolbar as the action bar and attaches the drawer
        // toggle to it.
        toolbar.setBackgroundColor(Color.TRANSPARENT);

        progressDrawable = getResources().getDrawable(R.drawable.custom_progressbar_home);
        walletAmountView = (TextView) view.findViewById(R.id.you_earn_textview);
        totalOfferView = (TextView) view.findViewById(R.id.can_earnTV);
        completedTasksView = (TextView) view.findViewById(R.id.textview_totalcompleted_outof);
        // setProgressYouEarned, called next, fills in all four views found here, so these lookups
        // must come first.
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // Updating the views
        setProgressYouEarned();

        // Inserting recyclerview
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);


        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView,
                new RecyclerTouchListener.ClickListener() {

                    @Override
                    public void onClick(View view, final int position) {

                        // moveToPosition returns false when position is outside the cursor's rows,
                        // and the tap is then ignored.
                        if (cursor.moveToPosition(position)) {
                            // Opens the detail screen 100 ms after the tap. The Offer is read at
                            // tap time: the list moves the shared cursor when it rebinds.
                            final Offer offer = new Offer(cursor);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent offerDetailActivity = new Intent(getActivity(), OfferDetailActivity.class);
                                    offerDetailActivity.putExtra("offer", offer);
                                    startActivity(offerDetailActivity);

                                    MyApplication.getInstance().trackEvent("Offer","Click","Offer Name -"+offer.getName());

                                }
                            }, 100);
                        }
                        //handle single click event. Do what you need to show details of selected item
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                        //handle long press if needed
                    }
                }));

        // Fan manager settings
        FanLayoutManagerSettings settings = FanLayoutManagerSettings
                .newBuilder(getContext())
                .withFanRadius(true)
                .withAngleItemBounce(2)
                .withViewHeightDp(230)
                .withViewWidthDp(197)
                .build();

        // Applying Fan manager
        fanLayoutManager = new FanLayoutManager(getContext(), settings);
        recyclerView.setLayoutManager(fanLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Connecting Cursor loader to Offer adapter
        cursor = OfferDbHandler.getInstance(getActivity()).getAll();
        // The adapter starts on the cursor from getAll, so offers already stored show at once,
        // before the loader delivers its first cursor.
        adapter = new OfferAdapter(getActivity(), cursor);
        recyclerView.setAdapter(adapter);
        // The drawing-order callback is built on the same fanLayoutManager, so child drawing order
        // follows that manager's layout.
        recyclerView.setChildDrawingOrderCallback(new FanChildDrawingOrderCallback(fanLayoutManager));

        // Loader id 0 is this fragment's only loader; after a configuration change, initLoader
        // reuses an existing loader with that id instead of creating a new one.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                return OfferDbHandler.getInstance(getContext()).getAllCursorLoader();
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                adapter.swapCursor(cursor);
                HomeFragment.this.cursor = cursor;
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // Clears the adapter's cursor once the loader's data is no longer valid.
                adapter.swapCursor(null);
            }
        });

        // Swipe refresh layout
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchOffers();
            }
        });

        Intent intent = getActivity().getIntent();
        // Skipped when MainActivity was opened from a notification tap, whose intent carries the
        // is_from_notification extra set by MyFcmListenerService.
        if (!intent.getBooleanExtra("is_from_notification", false)) {
            // Posted to the refresh layout so the check runs after the view is laid out, when
            // setRefreshing(true) shows the spinner.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    long now = new Date().getTime();
                    long lastFetchOfferTimeMills = MyApplication.getInstance().getPrefManager().getAutoOfferFetchTimestamp();
                    // With the last mark at time T, a view creation fetches only when now is
                    // strictly greater than T plus AUTO_FETCH_OFFER_TIME_PERIOD.
                    if (now - lastFetchOfferTimeMills > AppConfig.AUTO_FETCH_OFFER_TIME_PERIOD) {
                        swipeRefreshLayout.setRefreshing(true);
                        // Marked before fetchOffers, so a fetch that fails still counts and the
                        // next automatic one waits a full period.
                        MyApplication.getInstance().getPrefManager().markAutoOfferFetchTimestamp();
                        fetchOffers();
                    }
                }
            });
        }

        // setting preference change listener
        MyApplication.getInstance().getPrefManager().setOnSharedPreferenceChangeListener(this);

        return view;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {

        // Offset 0 means the app bar is fully expanded; any other offset disables pull-to-refresh.
        if (offset == 0) {
            swipeRefreshLayout.setEnabled(true);
        } else {
            swipeRefreshLayout.setEnabled(false);
        }
    }

    /**
     * One OffersAPI instance is reused across refreshes, and its listener is replaced on every
     * call. The spinner stops on onSuccessful, onError or onVolleyError; onParsedData leaves it
     * running.
     */
    private void fetchOffers() {
        swipeRefreshLayout.setRefreshing(true);
        if (offersAPI == null) {
            offersAPI = new OffersAPI(getActivity());
        }
        offersAPI.setApiListener(new BaseAPI.ApiListener() {
            @Override
            public void onError(String error) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onParsedData(Object parsedData) {

            }

            @Override
            public void onSuccessful() {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onVolleyError(VolleyError volleyError) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        offersAPI.call();
    }


    /**
     * updating amount and setting progress bar
     */
    private void setProgressYouEarned() {


        // Applies the custom drawable, tints the indeterminate drawable white and switches to
        // determinate mode so that setProgress below takes effect.
        progressBar.setProgressDrawable(progressDrawable);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        progressBar.setIndeterminate(false);

        // Applying updated values
        int totalOfferAmount = (int) MyApplication.getInstance().getPrefManager().getFromPreferenceTotalOfferAmount();
        int totalEarnedAmount = (int) MyApplication.getInstance().getPrefManager().getFromPreferenceTotalEarnedAmount();
        // Both totals are truncated to int first; for example, 150 earned of 600 gives 0.25 * 100
        // = 25. A zero offer total with zero earned gives NaN, which the int cast turns into 0.
        float rawPercentage = (float) totalEarnedAmount / (float) totalOfferAmount * 100;
        int progress = (int) rawPercentage;

        progressBar.setProgress(progress);
        walletAmountView.setText("\u20B9 " + MyApplication.getInstance().getPrefManager().getWalletAmount());
        totalOfferView.setText("\u20B9 " + totalOfferAmount);

        int totalTasks = MyApplication.getInstance().getPrefManager().getKeyTotalTasks();
        int totalCompletedTasks = MyApplication.getInstance().getPrefManager().getKeyTotalCompletedTasks();
        // For example, 3 completed of 10 total shows "3 tasks completed of 10".
        completedTasksView.setText(totalCompletedTasks + " tasks completed of " + totalTasks);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        // Only the offer and earned totals redraw the progress bar and labels; a wallet amount
        // change calls setTitle, and other keys are ignored.
        if (key.equals(PrefManager.KEY_WALLET_AMOUNT)) {
            setTitle();

        }
        if (key.equals(PrefManager.KEY_TOTAL_OFFER_AMOUNT)) {
            setProgressYouEarned();


        }
        if (key.equals(PrefManager.KEY_TOTAL_EARNED)) {
            setProgressYouEarned();
        }
    }

    /**
     * Showing alert dialog
     */
    public void showAlertDialog(final String message, final boolean isForced) {

        LayoutInflater li = LayoutInflater.from(getActivity());
        // Inflated without a parent, since AlertDialog.setView attaches the view to the dialog
        // later.
        View promptsView = li.inflate(R.layout.message_popup, null);

        final AlertDialog dialog = new AlertDialog.Builder(
                getActivity()).create();

        final TextView messageText = (TextView) promptsView
                .findViewById(R.id.id_message);
        final Button negativeButton = (Button) promptsView
                .findViewById(R.id.negative_button);
        final Button positiveButton = (Button) promptsView
                .findViewById(R.id.positive_button);

        // A forced dialog hides the negative button, which keeps its space but cannot be tapped,
        // and blocks dismissal with the back button; both modes label the positive button Update
        // Now.
        if (isForced) {

            negativeButton.setVisibility(Button.INVISIBLE);
            positiveButton.setText("Update Now");
            dialog.setCancelable(false);
        } else {
            negativeButton.setVisibility(Button.VISIBLE);
            positiveButton.setText("Update Now");

        }
        messageText.setText(message);
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Launch market
                String appPackageName = getActivity().getApplicationContext().getPackageName();

                // Opens the store app through the market scheme first; when no activity handles
                // that intent, startActivity throws ActivityNotFoundException and the store web
                // page is opened instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id="
                                    + appPackageName));
                    startActivity(intent);
                }
            }
        });
        dialog.setView(promptsView);

        dialog.show();
    }

}
