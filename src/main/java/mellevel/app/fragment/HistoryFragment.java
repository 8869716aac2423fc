/*
 * Shows the user's transaction history in a vertical list. onCreateView builds the list on an
 * empty JSONArray, shows a non-cancelable progress dialog and starts a HistoryAPI call with this
 * fragment as listener. onParsedData appends the returned entries and refreshes the adapter. Every
 * outcome except onSuccessful dismisses the dialog.
 */
package mellevel.app.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;

import mellevel.app.R;
import mellevel.app.adapter.HistoryAdapter;
import mellevel.app.api.BaseAPI;
import mellevel.app.api.HistoryAPI;
import mellevel.app.app.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryFragment extends BaseFragment implements BaseAPI.ApiListener {

    RecyclerView recyclerView;
    ProgressDialog progressDialog;
    JSONArray history = new JSONArray();
    HistoryAdapter adapter;
    private String TAG = HistoryFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Lets BaseFragment record the container; the toolbar assigned below is what
        // BaseFragment.onViewCreated installs.
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        // Inserting Toolbar into the layout
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("History");


        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // A new array for each view creation, so a recreated view starts empty; onParsedData
        // appends to it and then calls notifyDataSetChanged on the adapter built from it.
        history = new JSONArray();
        adapter = new HistoryAdapter(getActivity(), history);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        progressDialog = ProgressDialog.show(getActivity(), "Please wait ...",
                "Fetching ...", true);
        // The dialog can only be closed by the API callbacks below.
        progressDialog.setCancelable(false);
        HistoryAPI historyAPI = new HistoryAPI();
        historyAPI.setApiListener(this);
        historyAPI.call();

        return view;
    }

    @Override
    public void onError(String message) {
        progressDialog.dismiss();
    }

    @Override
    public void onParsedData(Object data) {

        progressDialog.dismiss();

        // The parsed data must be a JSONArray, or the cast throws ClassCastException.
        JSONArray tempArray = (JSONArray) data;

        // An empty response only shows a toast, while the screen is still shown; the list is left
        // as it is.
        if (tempArray.length() == 0 && isAdded())
            Toast.makeText(getActivity(), "No Transactions yet. :(", Toast.LENGTH_SHORT).show();

        // Entries are appended, not replaced. An entry that is not a JSON object is reported and
        // skipped, so a response of three entries with a bad second one shows two rows.
        for (int i = 0; i < tempArray.length(); i++) {
            try {
                history.put(tempArray.getJSONObject(i));
            } catch (JSONException e) {
                MyApplication.getInstance().trackException(e);
            }
        }

            adapter.notifyDataSetChanged();

    }

    @Override
    public void onVolleyError(VolleyError volleyError) {
        progressDialog.dismiss();
    }

    @Override
    public void onSuccessful() {

    }
}
