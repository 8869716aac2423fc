/*
 * Binds each element of a server JSONArray to an item_history row that shows its title, its amount
 * after a rupee sign and its created_at date. The adapter keeps the array it is given, so the row
 * count follows that array's current length.
 */
package mellevel.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mellevel.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * History rows over the JSONArray that HistoryFragment fills with the server's entries.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private Context context;
    private JSONArray history;

    public HistoryAdapter(Context context, JSONArray history) {
        this.context = context;
        this.history = history;
    }

    @Override
    public int getItemCount() {
        return history.length();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject entry = history.optJSONObject(position);
        // optString gives "" for a missing key. So an entry without amount shows the rupee sign
        // alone, and a missing title or date shows as blank.
        holder.title.setText(entry.optString("title"));
        holder.amount.setText("\u20B9 " + entry.optString("amount"));
        holder.date.setText(entry.optString("created_at"));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history, parent, false));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView amount;
        TextView date;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.history_title_text_view);
            amount = (TextView) view.findViewById(R.id.history_amount_text_view);
            date = (TextView) view.findViewById(R.id.history_date_text_view);
        }
    }
}
