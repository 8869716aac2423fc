/*
 * Lists one offer's tasks from a Cursor as rows that show the name, the amount after a rupee sign
 * and a completion mark. The cursor works as in OfferAdapter: each bind moves it to the row's
 * position and reads a Task from the current row, and swapCursor replaces it and redraws
 * everything.
 */
package mellevel.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mellevel.app.R;
import mellevel.app.data.model.Task;

/**
 * An offer's task rows over a cursor of the task table.
 */
public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {

    private Context context;
    private Cursor cursor;

    public TaskAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        // Every row is rebound; a replaced cursor is not closed here.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as zero rows.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // An unreachable position leaves the holder as it was.
        if (!cursor.moveToPosition(position)) return;
        Task task = new Task(cursor);

        holder.name.setText(task.getName());
        // The amount is appended exactly as getAmount returns it, with no number formatting.
        holder.amount.setText("\u20B9 " + task.getAmount());
        // A check mark for a completed task (status 2), nothing otherwise.
        holder.status.setVisibility(task.getStatus() == 2 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_task, parent, false));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView amount;
        TextView status;

        ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.task_name_text_view);
            amount = (TextView) view.findViewById(R.id.task_amount_text_view);
            status = (TextView) view.findViewById(R.id.task_status_text_view);
        }
    }
}
