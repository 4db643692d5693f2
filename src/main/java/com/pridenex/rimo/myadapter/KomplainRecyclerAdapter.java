/*
 * Shows complaints as row_komplain rows and passes taps, with the adapter position, to one
 * optional listener; there is no long-press hook. Each bind fills every text view from the
 * Komplain at that position. The status and solution lines appear only for complaints that have a
 * repair date.
 */
package com.pridenex.rimo.myadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridenex.rimo.R;
import com.pridenex.rimo.entity.Komplain;

import java.util.List;

/**
 * Rows of complaints: tanggal, customer number and name, address and masalah. Once handled
 * (tgl_perbaikan not empty) the row also shows the handler, the date and the solution.
 */
public class KomplainRecyclerAdapter extends RecyclerView.Adapter<KomplainRecyclerAdapter.ViewHolder> {

    List<Komplain> data;
    LayoutInflater inflater;
    ItemClickListener clickListener;

    public KomplainRecyclerAdapter(Context context, List<Komplain> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.row_komplain, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Komplain komplain = data.get(position);
        holder.textTanggal.setText(komplain.tanggal);
        holder.textNoPlg.setText(komplain.pelanggan_no_plg);
        holder.textNama.setText(komplain.pelanggan_nama);
        holder.textAlamat.setText(komplain.pelanggan_alamat);
        holder.textMasalah.setText(komplain.masalah);
        // tgl_perbaikan must not be null, since equals is called on it. Both branches set the
        // visibility of the two views, because recycled rows would otherwise keep the status of a
        // complaint bound earlier. For example, a row first used for a handled complaint and then
        // for an open one has its status hidden again here.
        if (komplain.tgl_perbaikan.equals("")) {
            holder.textStatus.setVisibility(View.GONE);
            holder.textSolusi.setVisibility(View.GONE);
        } else {
            // Builds "Ditangani " + user_nama + " " + tgl_perbaikan; a null user_nama would print
            // as "null".
            holder.textStatus.setText("Ditangani " + komplain.user_nama + " " + komplain.tgl_perbaikan);
            holder.textSolusi.setText(komplain.solusi);
            holder.textStatus.setVisibility(View.VISIBLE);
            holder.textSolusi.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * MaintenActivity uses this to get the complaint id for the detail screen.
     */
    public Komplain getItem(int position) {
        return data.get(position);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textTanggal, textNoPlg, textNama, textAlamat, textMasalah, textStatus, textSolusi;

        ViewHolder(View itemView) {
            super(itemView);
            textTanggal = (TextView) itemView.findViewById(R.id.textTanggal);
            textNoPlg = (TextView) itemView.findViewById(R.id.textNoPlg);
            textNama = (TextView) itemView.findViewById(R.id.textNama);
            textAlamat = (TextView) itemView.findViewById(R.id.textAlamat);
            textMasalah = (TextView) itemView.findViewById(R.id.textMasalah);
            textStatus = (TextView) itemView.findViewById(R.id.textStatus);
            textSolusi = (TextView) itemView.findViewById(R.id.textSolusi);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Passes -1 (NO_POSITION) unchanged if the row is being removed, which getItem would
            // reject.
            if (clickListener != null) clickListener.onItemClick(view, getAdapterPosition());
        }
    }
}
