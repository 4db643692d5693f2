/*
 * Shows packages as row_paket rows: the name and a price line built around the result of
 * Uang.convertToRibuan. Taps and long presses go to optional listeners with the adapter position.
 * The list is held by reference, so a caller that changes it must notify the adapter.
 */
package com.pridenex.rimo.myadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridenex.rimo.R;
import com.pridenex.rimo.entity.Paket;
import com.pridenex.rimo.fungsi.Uang;

import java.util.List;

/**
 * Rows of packages: nama and the monthly price, e.g. "Rp 150.000,-".
 */
public class PaketRecyclerAdapter extends RecyclerView.Adapter<PaketRecyclerAdapter.ViewHolder> {

    List<Paket> data;
    LayoutInflater inflater;
    ItemClickListener clickListener;
    ItemLongClickListener longClickListener;

    public PaketRecyclerAdapter(Context context, List<Paket> data) {
        this.inflater = LayoutInflater.from(context);
        // Not copied; getItem returns the same Paket objects the caller holds.
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.row_paket, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Paket paket = data.get(position);
        holder.textNama.setText(paket.nama);
        // A new Uang is made on each bind. Whatever convertToRibuan returns for harga is wrapped
        // between "Rp " and ",-".
        holder.textHarga.setText("Rp " + new Uang().convertToRibuan(paket.harga) + ",-");
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public Paket getItem(int position) {
        // Throws for a position outside the list, including -1 from a row being removed.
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
         * Returning true consumes the long press; returning false leaves it unhandled.
         */
        boolean onItemLongClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView textNama, textHarga;

        ViewHolder(View itemView) {
            super(itemView);
            textNama = (TextView) itemView.findViewById(R.id.textNama);
            textHarga = (TextView) itemView.findViewById(R.id.textHarga);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored until setClickListener has been called.
            if (clickListener != null) clickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // Without a listener the method returns false, so the press counts as not handled.
            return longClickListener != null && longClickListener.onItemLongClick(view, getAdapterPosition());
        }
    }
}
