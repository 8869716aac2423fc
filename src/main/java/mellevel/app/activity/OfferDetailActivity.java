/*
 * Shows one offer and drives its next pending task. onCreate reads the offer passed in the intent,
 * renders it, lists its tasks in a RecyclerView and starts a loader. Every loader result
 * re-renders the offer from the database, so the header, thumbnail and action button follow
 * changes in task status. renderOffer picks activeTask, the first task not at status 2, and labels
 * the action button from it. actionClicked either launches the offer's app or runs CheckTaskAPI
 * from a background task. It then acts by task type: it shows a review to copy, opens a share
 * chooser, launches the app or follows a tracking URL. progressDialog is shared between those
 * steps and onStop.
 */
package mellevel.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import mellevel.app.R;
import mellevel.app.adapter.TaskAdapter;
import mellevel.app.api.BaseAPI;
import mellevel.app.api.CheckTaskAPI;
import mellevel.app.app.MyApplication;
import mellevel.app.data.OfferDbHandler;
import mellevel.app.data.TaskDbHandler;
import mellevel.app.data.model.Offer;
import mellevel.app.data.model.Task;
import mellevel.app.service.FloatingViewService;
import mellevel.app.util.Utils;

public class OfferDetailActivity extends BaseActivity {

    /**
     * Request code passed to startActivityForResult when the overlay settings screen is opened.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;

    private Button action;
    private Task activeTask;
    private TaskAdapter adapter;
    private Cursor cursor;
    private ImageLoader imageLoader;
    private TextView instruction;
    private Offer offer;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    private ImageView thumbnail;
    private TextView title;
    /**
     * Reference to this activity for the anonymous listeners below, where this means the listener.
     */
    private Activity thisActivity = this;

    /**
     * Opens the system screen for this package's draw-over-other-apps permission. The dialog has
     * only a positive button.
     */
    private void promptUserForOverlayPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("OverDraw Permission");
        builder.setMessage("Please provide us with Permit drawing over other app permission.");
        builder.setPositiveButton("Goto Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
            }
        });
        builder.show();
    }

    private void renderOffer() {

        // Reloads the offer by id from the database, so only the id is taken from the current
        // object. If the row is gone, the activity closes and opens MainActivity.
        offer = (Offer) OfferDbHandler.getInstance(OfferDetailActivity.this).get(offer.getId());

        if (offer == null) {
            finish();
            startActivity(new Intent(OfferDetailActivity.this, MainActivity.class));
            return;
        }

        getSupportActionBar().setTitle(offer.getName());
        title.setText(offer.getName());
        title.setSelected(true);

        findViewById(R.id.action_button)
                .setBackgroundColor(Utils.getResourceFromHex(offer.getBrandColor()));

        // The tinted placeholder is set before any load, so no old image stays while the cover is
        // fetched. A loaded bitmap replaces it and clears the tint.
        thumbnail.setImageResource(R.drawable.ic_offer_white_24dp);
        thumbnail.setColorFilter(getResources().getColor(R.color.divide_color),
                android.graphics.PorterDuff.Mode.MULTIPLY);
        // The cover is fetched only if it is non-null, longer than four characters and matches
        // WEB_URL; otherwise the tinted placeholder stays.
        if (offer.getCover() != null && offer.getCover().length() > 4 && Patterns.WEB_URL
                .matcher(offer.getCover()).matches()) {
            imageLoader.get(offer.getCover(), new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    thumbnail.setImageResource(R.drawable.ic_offer_white_24dp);
                    thumbnail.setColorFilter(getResources().getColor(R.color.divide_color),
                            android.graphics.PorterDuff.Mode.MULTIPLY);
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                    // Volley's ImageLoader can call onResponse with a null bitmap while the image
                    // is not yet cached. That call is skipped, and the placeholder stays until a
                    // bitmap arrives.
                    if (response.getBitmap() != null) {
                        thumbnail.setImageBitmap(response.getBitmap());
                        thumbnail.clearColorFilter();
                    }
                }
            });
        } else {
            thumbnail.setImageResource(R.drawable.ic_offer_white_24dp);
            thumbnail.setColorFilter(getResources().getColor(R.color.divide_color),
                    android.graphics.PorterDuff.Mode.MULTIPLY);
        }

        instruction.setText(offer.getInstruction());

        // The first task in getTasks order whose status isn't 2 becomes activeTask. When none
        // qualifies, activeTask is null.
        activeTask = null;
        for (Task task : OfferDbHandler.getInstance(this).getTasks(offer)) {
            if (task.getStatus() != 2) {
                activeTask = task;
                break;
            }
        }

        // A type 6 task still at status 0 is moved to status 1 before it is shown
        if (activeTask != null && activeTask.getType() == 6 && activeTask
                .getStatus() == 0) {
            TaskDbHandler.getInstance(this)
                    .updateStatus(activeTask.getId(), 1);
            // Re-read after the update so activeTask holds the stored status 1 and not the old
            // in-memory 0.
            activeTask = (Task) TaskDbHandler.getInstance(OfferDetailActivity.this)
                    .get(activeTask.getId());
        }

        // With no pending task, the action button is hidden.
        if (activeTask == null) {
            action.setVisibility(View.GONE);

        } else {
            action.setVisibility(View.VISIBLE);

            // Utils.isShowUseApp chooses between a use-app label from getUseButtonText and the
            // task's own name.
            if (Utils.isShowUseApp(offer, activeTask)) {
                action.setText(Utils.getUseButtonText(activeTask));
            } else {
                action.setText(activeTask.getName());
            }

        }

    }

    /**
     * Handler for the action button. It uses the activeTask chosen by the last renderOffer. An
     * install task in use-app state launches the offer's app with usage tracking. Every other case
     * first needs the overlay permission on Android M and later, and then runs CheckTaskAPI.
     */
    public void actionClicked(View v) {

        // Cleared on every press, before either branch runs.
        Utils.clearClipboard();

        if (activeTask.isTypeInstall() && Utils.isShowUseApp(offer, activeTask)) {

            MyApplication.getInstance().getAppUsageUtil()
                    .startTrackingAndLaunchApp(this, offer);

        } else {

            // Settings.canDrawOverlays exists from API 23. On older versions the check is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    promptUserForOverlayPermission();
                    // Returns without calling the API; the user has to press the button again
                    // after granting the permission.
                    return;
                }
            }

            // A non-cancelable dialog. It is dismissed by the error, successful and Volley error
            // callbacks, by onParsedData for the branches that set success, and by onStop. The
            // redirect branch passes it to Utils.goToRedirectedURL instead.
            progressDialog = ProgressDialog.show(OfferDetailActivity.this,
                    "Please wait ...", "Checking ...", true);

            progressDialog.setCancelable(false);

            // Declared final so the AsyncTask below can call it.
            final CheckTaskAPI api = new CheckTaskAPI(this, activeTask);

            api.setApiListener(new BaseAPI.ApiListener() {

                @Override
                public void onError(String errorMessage) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(thisActivity, errorMessage, Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onParsedData(Object parsedData) {

                    // The parsed data is cast to String. For type 5 it is used as the suggested
                    // review text, which may be empty.
                    final String reviewSuggestion = (String) parsedData;
                    boolean success = false;

                    // Type 5 shows the suggestion to copy, or opens the task URL directly when the
                    // suggestion is empty.
                    if (activeTask.getType() == 5) {

                        if (!TextUtils.isEmpty(reviewSuggestion)) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                            builder
                                    .setTitle("Copy & Paste the review below: ")
                                    .setIcon(R.drawable.ic_review_white_48dp)
                                    .setMessage(reviewSuggestion)
                                    .setCancelable(false)
                                    .setPositiveButton("COPY",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int id) {

                                                    // COPY copies the text, stores it in preferences,
                                                    // starts FloatingViewService with the text as the
                                                    // reviewSuggestion extra and opens the task URL. The
                                                    // dialog is not cancelable, so COPY is its only
                                                    // button.
                                                    Utils.copyToClipboard(
                                                            reviewSuggestion);

                                                    MyApplication.getInstance().getPrefManager()
                                                            .setReviewSuggestions(
                                                                    reviewSuggestion);

                                                    Toast.makeText(getApplicationContext(),
                                                            "Review copied. " +
                                                                    "Paste " +
                                                                    "it on Playstore page.",
                                                            Toast.LENGTH_SHORT)
                                                            .show();

                                                    Intent serviceIntent = new Intent(
                                                            OfferDetailActivity.this,
                                                            FloatingViewService.class);
                                                    serviceIntent.putExtra("reviewSuggestion",
                                                            reviewSuggestion);

                                                    startService(serviceIntent);

                                                    Utils.goToURL(thisActivity,
                                                            activeTask.getUrl());
                                                }
                                            });

                            AlertDialog alertDialog = builder.create();

                            alertDialog.show();

                        } else {
                            Utils.clearClipboard();
                            Utils.goToURL(thisActivity, activeTask.getUrl());
                        }

                        // Set as soon as the dialog is shown, before COPY is pressed, so the
                        // progress dialog closes behind it.
                        success = true;

                    } else if (activeTask.getType() == 4) {

                        // Type 4 shares the task URL as plain text through a chooser titled with
                        // the task name.
                        String message = "Hey buddy!! Check this: " + activeTask
                                .getUrl();

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        sendIntent.setType("text/plain");

                        startActivity(Intent.createChooser(sendIntent, activeTask.getName()));

                        success = true;

                    } else if (activeTask.getType() == 7 && Utils
                            .isPackageInstalled(offer.getPackageName())) {

                        // Type 7 launches the app only when the offer's package is installed. If
                        // it is not installed, the task falls through to the URL branch below.
                        MyApplication.getInstance().getAppUsageUtil()
                                .startTrackingAndLaunchApp(thisActivity, offer);

                        success = true;

                    } else {

                        // Default branch: the stored advertiser id is appended to the task URL as
                        // google_aid. Example: a URL ending in ?a=1 becomes ?a=1&google_aid=<id>.
                        // The progress dialog goes to goToRedirectedURL, and success stays false,
                        // so it is not dismissed here.
                        Uri uri = Uri.parse(activeTask.getUrl()).buildUpon()
                                .appendQueryParameter("google_aid",
                                        MyApplication.getInstance().getPrefManager()
                                                .getGoogleAdvertiserId()).build();

                        Utils.goToRedirectedURL(thisActivity, progressDialog, uri);
                    }

                    // Only the three branches that set success close the dialog here.
                    if (success && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onSuccessful() {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                }

                @Override
                public void onVolleyError(VolleyError volleyError) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                }
            });

            // api.call() runs in doInBackground on the AsyncTask's worker thread and not in the
            // click handler.
            new AsyncTask<Void, Integer, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    api.call();

                    return null;
                }
            }.execute();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offer_detail);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageLoader = MyApplication.getInstance().getImageLoader();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        title = (TextView) findViewById(R.id.title_text_view);
        thumbnail = (ImageView) findViewById(R.id.thumbnail_circular_image_view);
        instruction = (TextView) findViewById(R.id.instruction_text_view);
        action = (Button) findViewById(R.id.action_button);

        // The offer arrives as a Serializable extra. renderOffer takes its id and reloads the rest
        // from the database.
        offer = (Offer) getIntent().getSerializableExtra("offer");

        // renderOffer runs once here, before the list is set up, and again on every loader result.
        renderOffer();

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // An initial cursor fills the adapter at once; the loader later swaps in its own cursor.
        cursor = TaskDbHandler.getInstance(this).getAll(offer);

        adapter = new TaskAdapter(this, cursor);
        recyclerView.setAdapter(adapter);

        // Loader 0 watches this offer's tasks. Each new cursor is swapped into the adapter and
        // kept in the cursor field, and then renderOffer picks the active task again.
        getSupportLoaderManager()
                .initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                    @Override
                    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

                        return TaskDbHandler.getInstance(getApplicationContext())
                                .getOfferTaskCursorLoader(offer);
                    }

                    @Override
                    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                        adapter.swapCursor(cursor);
                        OfferDetailActivity.this.cursor = cursor;
                        renderOffer();
                    }

                    @Override
                    public void onLoaderReset(Loader<Cursor> loader) {
                        // On reset the adapter drops its cursor.
                        adapter.swapCursor(null);
                    }
                });

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Setting the field to null after dismissing makes the API callbacks skip their own
        // dismiss, because each checks for null first.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

        progressDialog = null;
    }

}
