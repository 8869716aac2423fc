/*
 * Shows the user's referral code and message and lets them share an invitation link through any
 * app that takes plain text. Both values are read from the preference manager by renderTextViews.
 * When the view is created it renders the stored values, starts a ReferralAPI request and
 * registers a preference listener. That listener re-renders whenever the referral code or message
 * key changes, so values stored later appear without reopening the screen.
 */
package mellevel.app.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mellevel.app.R;
import mellevel.app.api.ReferralAPI;
import mellevel.app.app.EndPoints;
import mellevel.app.app.MyApplication;
import mellevel.app.util.PrefManager;

public class ReferFragment extends BaseFragment {
    final String logTag = ReferFragment.class.getSimpleName();
    private Button shareButton;
    private TextView referMessageTextView, referCodeTextView;

    public ReferFragment() {
    }

    /**
     * Builds the share text from the app name resource and EndPoints.getReferUrl(). createChooser
     * makes the system show the app picker, titled "Refer App", on every share.
     */
    private void referClicked(){
        String message = "Hey buddy!! Checkout " + getActivity().getResources().getString(R.string.app_name) + ": " +  EndPoints.getReferUrl();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(shareIntent, "Refer App"));
    }
    /**
     * Reads both values fresh from preferences on each call, so it can safely run again whenever
     * either key changes.
     */
    private void renderTextViews(){
        referCodeTextView.setText(MyApplication.getInstance().getPrefManager().getReferralCode());
        referMessageTextView.setText(MyApplication.getInstance().getPrefManager().getReferralMessage());
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v =  inflater.inflate(R.layout.fragment_refer, container, false);
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setTitle("Refer");
        referCodeTextView = (TextView) v.findViewById(R.id.referral_code_text_view);
        referMessageTextView = (TextView) v.findViewById(R.id.refer_message_text_view);
        renderTextViews();
        MyApplication.getInstance().getPrefManager().setOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Changes to any other preference key are ignored.
                if(key.equals(PrefManager.KEY_REFERRAL_MESSAGE) || key.equals(PrefManager.KEY_REFERRAL_CODE)) {
                    renderTextViews();
                }
            }
        });
        shareButton = (Button) v.findViewById(R.id.share_fab);
        shareButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        referClicked();
                    }
                }
        );
        // A new request starts each time the view is created.
        ReferralAPI api = new ReferralAPI(getActivity());
        api.call();
        // Registers a listener with the same effect, keyed by a switch on the changed key; both
        // listeners re-render only for the code and message keys.
        MyApplication.getInstance().getPrefManager().setOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                switch (key) {
                    case PrefManager.KEY_REFERRAL_CODE:
                    case PrefManager.KEY_REFERRAL_MESSAGE:
                        renderTextViews();
                        break;
                }
            }
        });
        return v;
    }

}
