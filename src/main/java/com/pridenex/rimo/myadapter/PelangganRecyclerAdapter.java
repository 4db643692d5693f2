/*
 * Shows customers as row_pelanggan rows with number, name, address, phone, install date, package,
 * SN, group and IP. Rows whose centang flag is set get the dipilih color as background. Taps and
 * long presses go to optional listeners with the adapter position. A caller that flips centang or
 * edits the list must notify the adapter before the rows redraw.
 */
package com.pridenex.rimo.myadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridenex.rimo.R;
import com.pridenex.rimo.entity.Pelanggan;

import java.util.List;

/**
 * Rows of customers with the fields the search covers. A checked row (centang) is highlighted.
 * grup_nama and ip stay null in KomplainPilihPelangganActivity, so they are only passed to setText.
 */
public class PelangganRecyclerAdapter extends RecyclerView.Adapter<PelangganRecyclerAdapter.ViewHolder> {

    /**
     * Kept only to resolve the highlight color during binding.
     */
    Context context;
    List<Pelanggan> data;
    LayoutInflater inflater;
    ItemClickListener clickListener;
    ItemLongClickListener longClickListener;

    public PelangganRecyclerAdapter(Context context, List<Pelanggan> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Held by reference, so a row's Pelanggan is the caller's own object.
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.row_pelanggan, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Pelanggan pelanggan = data.get(position);
        holder.textNoPlg.setText(pelanggan.no_plg);
        holder.textNama.setText(pelanggan.nama);
        holder.textAlamat.setText(pelanggan.alamat);
        holder.textHp.setText(pelanggan.hp);
        holder.textTglPasang.setText(pelanggan.tgl_pasang);
        holder.textPaket.setText(pelanggan.namapaket);
        holder.textSn.setText(pelanggan.sn);
        holder.textGrup.setText(pelanggan.grup_nama);
        holder.textIp.setText(pelanggan.ip);
        // The background is set in both cases so that a recycled row that was highlighted loses
        // the color when it shows an unchecked customer. The color resource is looked up again on
        // each bind.
        holder.itemView.setBackgroundColor(pelanggan.centang ? ContextCompat.getColor(context, R.color.dipilih) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public Pelanggan getItem(int position) {
        // Returns the list's own object, so a caller can set centang on it directly and then
        // notify the adapter to repaint that row.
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
        TextView textNoPlg, textNama, textAlamat, textHp, textTglPasang, textPaket, textSn, textGrup, textIp;

        ViewHolder(View itemView) {
            super(itemView);
            textNoPlg = (TextView) itemView.findViewById(R.id.textNoPlg);
            textNama = (TextView) itemView.findViewById(R.id.textNama);
            textAlamat = (TextView) itemView.findViewById(R.id.textAlamat);
            textHp = (TextView) itemView.findViewById(R.id.textHp);
            textTglPasang = (TextView) itemView.findViewById(R.id.textTglPasang);
            textPaket = (TextView) itemView.findViewById(R.id.textPaket);
            textSn = (TextView) itemView.findViewById(R.id.textSn);
            textGrup = (TextView) itemView.findViewById(R.id.textGrup);
            textIp = (TextView) itemView.findViewById(R.id.textIp);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Position -1 (NO_POSITION) is passed on as is if the row is being removed, and
            // getItem would throw for it.
            if (clickListener != null) clickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // Without a listener the method returns false and the press is reported as not
            // handled.
            return longClickListener != null && longClickListener.onItemLongClick(view, getAdapterPosition());
        }
    }
}
