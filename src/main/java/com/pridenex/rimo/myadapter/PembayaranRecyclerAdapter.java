/*
 * Binds a list of Pembayaran bills into row_pembayaran rows and forwards taps on those rows to the
 * screen that owns the list. onBindViewHolder fills every text field on each bind and picks the
 * status text, status colour and row background from trx_id and centang. The adapter keeps the
 * caller's list itself, so edits the caller makes, such as ticking centang, show up once the
 * caller notifies the adapter. Each ViewHolder registers itself for clicks and long clicks and
 * passes the row's adapter position to whichever listener is set at that moment.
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
import com.pridenex.rimo.entity.Pembayaran;

import java.util.List;

/**
 * Rows of the month's bills: customer fields, the paid state (trx_id != 0 is LUNAS) and, for rows
 * ticked for a bulk payment (centang), a highlight.
 */
public class PembayaranRecyclerAdapter extends RecyclerView.Adapter<PembayaranRecyclerAdapter.ViewHolder> {

    /**
     * Kept only to resolve colour resources in onBindViewHolder.
     */
    Context context;
    /**
     * The caller's list, held by reference; its size and order define the rows.
     */
    List<Pembayaran> data;
    LayoutInflater inflater;
    /**
     * Stays null until setClickListener is called; the ViewHolder checks for null before calling
     * it.
     */
    ItemClickListener clickListener;
    ItemLongClickListener longClickListener;

    public PembayaranRecyclerAdapter(Context context, List<Pembayaran> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params resolve.
        return new ViewHolder(inflater.inflate(R.layout.row_pembayaran, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Pembayaran pembayaran = data.get(position);
        holder.textNoPlg.setText(pembayaran.no_plg);
        holder.textNama.setText(pembayaran.nama);
        holder.textAlamat.setText(pembayaran.alamat);
        holder.textHp.setText(pembayaran.hp);
        holder.textTglPasang.setText(pembayaran.tgl_pasang);
        holder.textPaket.setText(pembayaran.namapaket);
        holder.textSn.setText(pembayaran.sn);
        holder.textGrup.setText(pembayaran.namagrup);
        // A nonzero trx_id means the bill is paid. For example, trx_id 7 produces "LUNAS
        // <tgl_lunas> oleh <namauser>", and trx_id 0 produces "BELUM LUNAS".
        if (pembayaran.trx_id != 0) {
            holder.textStatusBayar.setText("LUNAS " + pembayaran.tgl_lunas + " oleh " + pembayaran.namauser);
            // Both branches set the colour because holders are reused, and a paid row's colour
            // would otherwise carry over to an unpaid one.
            holder.textStatusBayar.setTextColor(ContextCompat.getColor(context, R.color.lunas));
        } else {
            holder.textStatusBayar.setText("BELUM LUNAS");
            holder.textStatusBayar.setTextColor(ContextCompat.getColor(context, R.color.belumLunas));
        }
        // Unticked rows are reset to transparent for the same reuse reason, so a highlight never
        // lingers on a recycled row.
        holder.itemView.setBackgroundColor(pembayaran.centang ? ContextCompat.getColor(context, R.color.dipilih) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Reads the shared list directly; a position outside 0..size-1 throws.
     */
    public Pembayaran getItem(int position) {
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
     * An inner class, so it reads the adapter's current listener fields at tap time; a listener
     * set after the rows exist still receives taps.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView textNoPlg, textNama, textAlamat, textHp, textTglPasang, textPaket, textSn, textGrup, textStatusBayar;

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
            textStatusBayar = (TextView) itemView.findViewById(R.id.textStatusBayar);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's index in data at the moment of the tap, not the
            // index it had when it was bound.
            if (clickListener != null) clickListener.onItemClick(view, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // With no listener this returns false, which leaves the long press unconsumed.
            return longClickListener != null && longClickListener.onItemLongClick(view, getAdapterPosition());
        }
    }
}
