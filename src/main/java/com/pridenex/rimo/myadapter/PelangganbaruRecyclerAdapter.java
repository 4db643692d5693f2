/*
 * Shows new-customer requests as row_pelangganbaru rows. Each row has the request date, name,
 * address, phone, package, group and note, plus a status line. The status depends only on whether
 * tgl_pasang is empty: a red-style "BELUM DIPASANG" in the belumLunas color, or the install
 * details in the lunas color. Taps and long presses go to optional listeners with the adapter
 * position.
 */
package com.pridenex.rimo.myadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pridenex.rimo.R;
import com.pridenex.rimo.entity.Pelangganbaru;

import java.util.List;

/**
 * Rows of new-customer (installation) requests. An empty tgl_pasang means not installed yet;
 * otherwise the row shows when, with which SN and by whom it was installed.
 */
public class PelangganbaruRecyclerAdapter extends RecyclerView.Adapter<PelangganbaruRecyclerAdapter.ViewHolder> {

    /**
     * Kept only to look up the two status colors while binding.
     */
    Context context;
    List<Pelangganbaru> data;
    LayoutInflater inflater;
    ItemClickListener clickListener;
    ItemLongClickListener longClickListener;

    public PelangganbaruRecyclerAdapter(Context context, List<Pelangganbaru> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Not copied; changes the caller makes to the list show only after the adapter is
        // notified.
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.row_pelangganbaru, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Pelangganbaru pelanggan = data.get(position);
        holder.textTanggal.setText(pelanggan.tanggal);
        holder.textNama.setText(pelanggan.nama);
        holder.textAlamat.setText(pelanggan.alamat);
        holder.textHp.setText(pelanggan.hp);
        holder.textPaket.setText(pelanggan.namapaket);
        holder.textGrup.setText(pelanggan.namagrup);
        holder.textCatatan.setText(pelanggan.catatan);
        // tgl_pasang must not be null because equals is called on it; the server has to send ""
        // for a request that is not installed.
        if (pelanggan.tgl_pasang.equals("")) {
            // Text and color are both set in each branch, because a recycled row would otherwise
            // keep the other state's color.
            holder.textStatusPasang.setText("BELUM DIPASANG");
            holder.textStatusPasang.setTextColor(ContextCompat.getColor(context, R.color.belumLunas));
        } else {
            // Builds "TERPASANG <tgl_pasang> SN <sn> oleh <namauser>"; a null sn or namauser would
            // appear as the word "null".
            holder.textStatusPasang.setText("TERPASANG " + pelanggan.tgl_pasang + " SN " + pelanggan.sn + " oleh " + pelanggan.namauser);
            holder.textStatusPasang.setTextColor(ContextCompat.getColor(context, R.color.lunas));
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public Pelangganbaru getItem(int position) {
        // Throws for a position outside the list, such as -1 from a row being removed.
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
        TextView textTanggal, textNama, textAlamat, textHp, textPaket, textGrup, textCatatan, textStatusPasang;

        ViewHolder(View itemView) {
            super(itemView);
            textTanggal = (TextView) itemView.findViewById(R.id.textTanggal);
            textNama = (TextView) itemView.findViewById(R.id.textNama);
            textAlamat = (TextView) itemView.findViewById(R.id.textAlamat);
            textHp = (TextView) itemView.findViewById(R.id.textHp);
            textPaket = (TextView) itemView.findViewById(R.id.textPaket);
            textGrup = (TextView) itemView.findViewById(R.id.textGrup);
            textCatatan = (TextView) itemView.findViewById(R.id.textCatatan);
            textStatusPasang = (TextView) itemView.findViewById(R.id.textStatusPasang);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored until a listener is set; the position may be -1 while the row is
            // being removed.
            if (clickListener != null) clickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // With no listener the method returns false, so the press is reported as not handled.
            return longClickListener != null && longClickListener.onItemLongClick(view, getAdapterPosition());
        }
    }
}
