/*
 * Shows offers from a Cursor as cards tinted with each offer's brand colour. Each card has the
 * name, an optional hot label, and a thumbnail loaded through the application's shared Volley
 * ImageLoader. Each bind moves the cursor to the row's position and builds an Offer from that row,
 * so the cursor's order is the list order. swapCursor replaces the cursor and redraws every row; a
 * null cursor shows an empty list.
 */
package mellevel.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import mellevel.app.R;
import mellevel.app.app.MyApplication;
import mellevel.app.data.model.Offer;
import mellevel.app.util.Utils;

/**
 * Offer cards over a cursor of the offer table.
 */
public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.ViewHolder> {

    private Context context;
    private Cursor cursor;

    public OfferAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    /**
     * The cursor passed in is not closed here. notifyDataSetChanged rebinds every row because no
     * per-row change is known.
     */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as zero rows, so the list can be set up before data arrives.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A position the cursor cannot reach leaves the holder showing whatever it last held.
        if (!cursor.moveToPosition(position)) return;
        Offer offer = new Offer(cursor);

        holder.card.setCardBackgroundColor(Utils.getResourceFromHex(offer.getBrandColor()));
        holder.name.setText(offer.getName());

        // Both branches set the visibility because holders are reused for other offers. GONE, not
        // INVISIBLE, lets the label take no space when it is absent.
        if (offer.isHot() && !TextUtils.isEmpty(offer.getHotText())) {
            holder.hotText.setText(offer.getHotText());
            holder.hotText.setVisibility(View.VISIBLE);
        } else {
            holder.hotText.setVisibility(View.GONE);
        }

        // The placeholder shows while loading and for an empty or failing thumbnail.
        holder.thumbnail.setDefaultImageResId(R.drawable.ic_offer_white_24dp);
        holder.thumbnail.setErrorImageResId(R.drawable.ic_offer_white_24dp);
        // setImageUrl replaces any request the recycled card still had, so a card does not end up
        // with a previous offer's image.
        holder.thumbnail.setImageUrl(offer.getThumbnail(), MyApplication.getInstance().getImageLoader());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_offer, parent, false));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        NetworkImageView thumbnail;
        TextView name;
        TextView hotText;

        ViewHolder(View view) {
            super(view);
            card = (CardView) view.findViewById(R.id.offer_card_view);
            thumbnail = (NetworkImageView) view.findViewById(R.id.offer_thumbnail_image_view);
            name = (TextView) view.findViewById(R.id.offer_name_text_view);
            hotText = (TextView) view.findViewById(R.id.offer_hot_text_view);
        }
    }
}
