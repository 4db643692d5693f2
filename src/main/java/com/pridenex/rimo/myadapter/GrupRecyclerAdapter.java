/*
 * Shows a list of Grup as row_grup rows with the group name. Taps and long presses are passed to
 * optional listeners, together with the row's adapter position. The list is kept by reference, so
 * a caller that changes it must notify the adapter before the rows match.
 */
package com.pridenex.rimo.myadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridenex.rimo.R;
import com.pridenex.rimo.entity.Grup;

import java.util.List;

/**
 * Rows of groups (nama). Positions passed to the listeners index the list given here.
 */
public class GrupRecyclerAdapter extends RecyclerView.Adapter<GrupRecyclerAdapter.ViewHolder> {

    List<Grup> data;
    LayoutInflater inflater;
    ItemClickListener clickListener;
    ItemLongClickListener longClickListener;

    public GrupRecyclerAdapter(Context context, List<Grup> data) {
        this.inflater = LayoutInflater.from(context);
        // Stored as given, not copied; getItem and getItemCount read the caller's list directly.
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.row_grup, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Grup grup = data.get(position);
        holder.textNama.setText(grup.nama);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public Grup getItem(int position) {
        // A position outside 0..size-1 throws IndexOutOfBoundsException, including the -1 that
        // getAdapterPosition gives for a row being removed.
        return data.get(position);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public void setLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.longClickListener = itemLongClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemLongClickListener {
        /**
         * Returning true consumes the long press.
         */
        boolean onItemLongClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView textNama;

        ViewHolder(View itemView) {
            super(itemView);
            textNama = (TextView) itemView.findViewById(R.id.textNama);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Without a listener taps do nothing; the position may be -1 (NO_POSITION) while the
            // row is being removed or laid out.
            if (clickListener != null) clickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // Without a listener the method returns false, so the long press is reported as not
            // handled.
            return longClickListener != null && longClickListener.onItemLongClick(view, getAdapterPosition());
        }
    }
}
