/*
 * Shows a list of User records as row_user rows with the name, username, level name and group
 * name. It follows the same pattern as the bill adapter: the caller's list is read as it stands,
 * holders fill four text views on each bind, and taps reach optional listeners as adapter
 * positions. Unlike the bill adapter it keeps no Context, because binding needs no resources
 * beyond the inflater.
 */
package com.pridenex.rimo.myadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridenex.rimo.R;
import com.pridenex.rimo.entity.User;

import java.util.List;

/**
 * Rows of users: nama, username, level_nama and grup_nama.
 */
public class UserRecyclerAdapter extends RecyclerView.Adapter<UserRecyclerAdapter.ViewHolder> {

    /**
     * The caller's list, held by reference; getItemCount and getItem read it as it stands.
     */
    List<User> data;
    LayoutInflater inflater;
    ItemClickListener clickListener;
    ItemLongClickListener longClickListener;

    public UserRecyclerAdapter(Context context, List<User> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the inflated row to the parent itself.
        return new ViewHolder(inflater.inflate(R.layout.row_user, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every field is set on each bind, so a reused holder never shows the previous user's
        // text.
        User user = data.get(position);
        holder.textNama.setText(user.nama);
        holder.textUsername.setText(user.username);
        holder.textLevel.setText(user.level_nama);
        holder.textGrup.setText(user.grup_nama);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Lets a listener turn the position it receives into the User behind the row; an out-of-range
     * position throws.
     */
    public User getItem(int position) {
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
        boolean onItemLongClick(View view, int position);
    }

    /**
     * Inner, not static, so clicks read the adapter's listener fields as they are when the row is
     * tapped.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView textNama, textUsername, textLevel, textGrup;

        ViewHolder(View itemView) {
            super(itemView);
            textNama = (TextView) itemView.findViewById(R.id.textNama);
            textUsername = (TextView) itemView.findViewById(R.id.textUsername);
            textLevel = (TextView) itemView.findViewById(R.id.textLevel);
            textGrup = (TextView) itemView.findViewById(R.id.textGrup);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored until a click listener is set.
            if (clickListener != null) clickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns false when no long-click listener is set, which leaves the long press
            // unconsumed.
            return longClickListener != null && longClickListener.onItemLongClick(view, getAdapterPosition());
        }
    }
}
