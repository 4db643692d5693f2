/*
 * Opens the owner's package tab and works its list and dialog. The list starts with three packages
 * priced in rupiah; a dialog adds, edits and deletes them, and each save or delete ends in a
 * message dialog, after whose OK the list shows the change. Final checks compare against the rows
 * paket.php returns. A second test covers the dialog's refusals.
 */
package com.pridenex.rimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridenex.rimo.konfigurasi.KonfigSistem;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PaketTest extends AppTest {

    /** The packages listed; one added, one edited by a tap, one deleted by a long press. */
    @Test
    public void paketListAddEditDelete() throws Exception {
        PaketFragment page = buka();
        assertEquals(3, page.adapter.getItemCount());
        assertEquals("Paket 10 Mbps", teks(baris(page.recyclerView, 0), R.id.textNama));
        // The price 150000 is shown with dots as thousands separators, between "Rp " and ",-".
        assertEquals("Rp 150.000,-", teks(baris(page.recyclerView, 0), R.id.textHarga));

        klik(page.getView(), R.id.btnTambah);
        isi("Paket 100 Mbps", "500000");
        klik(R.id.btnSimpan);
        assertEquals("Data berhasil disimpan", teks(dialog().getWindow().getDecorView(), R.id.textPesan));
        klik(R.id.btnOk);
        // The new package is appended, so it sits at position 3 after the three existing ones.
        assertEquals(4, page.adapter.getItemCount());
        assertEquals("Paket 100 Mbps", teks(baris(page.recyclerView, 3), R.id.textNama));
        assertEquals("Rp 500.000,-", teks(baris(page.recyclerView, 3), R.id.textHarga));

        baris(page.recyclerView, 0).performClick();
        idle();
        assertEquals("Paket 10 Mbps", teks(dialog().getWindow().getDecorView(), R.id.textNama));
        // The edit dialog shows the raw price without formatting, so it can be saved back as a
        // number.
        assertEquals("150000", teks(dialog().getWindow().getDecorView(), R.id.textHarga));
        isi("Paket 15 Mbps", "175000");
        klik(R.id.btnSimpan);
        klik(R.id.btnOk);
        assertEquals("Paket 15 Mbps", teks(baris(page.recyclerView, 0), R.id.textNama));
        assertEquals("Rp 175.000,-", teks(baris(page.recyclerView, 0), R.id.textHarga));

        // A long press asks for confirmation; btnYa then deletes the package added above, which is
        // row 3.
        baris(page.recyclerView, 3).performLongClick();
        idle();
        klik(R.id.btnYa);
        assertEquals("Data berhasil dihapus", teks(dialog().getWindow().getDecorView(), R.id.textPesan));
        klik(R.id.btnOk);
        assertEquals(3, page.adapter.getItemCount());
        JSONArray rows = rows(KonfigSistem.SERVER_API + "paket.php");
        assertEquals(3, rows.length());
        assertEquals("Paket 15 Mbps", rows.getJSONObject(0).getString("nama"));
        // The edit persisted: the server's row 0 carries the new name and the price as an integer.
        assertEquals(175000, rows.getJSONObject(0).getInt("harga"));
    }

    /** Empty name or price: a toast and the dialog stays; a name already used: the server's message. */
    @Test
    public void paketRefusesEmptyFieldsAndDuplicateName() throws Exception {
        PaketFragment page = buka();
        klik(page.getView(), R.id.btnTambah);
        klik(R.id.btnSimpan);
        // With both fields empty, the name is reported first; with a name but no price, the price
        // is reported.
        assertEquals("Masukkan nama paket", ShadowToast.getTextOfLatestToast());
        isi("Paket 20 Mbps", "");
        klik(R.id.btnSimpan);
        assertEquals("Masukkan harga paket", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        isi("Paket 20 Mbps", "250000");
        klik(R.id.btnSimpan);
        // The duplicate refusal arrives as a message dialog titled "Gagal", and no row is added.
        assertEquals("Gagal", teks(dialog().getWindow().getDecorView(), R.id.textJudul));
        assertEquals("Nama paket Paket 20 Mbps sudah ada", teks(dialog().getWindow().getDecorView(), R.id.textPesan));
        assertEquals(3, rows(KonfigSistem.SERVER_API + "paket.php").length());
    }

    private static PaketFragment buka() {
        MainActivity main = (MainActivity) login("owner", "owner123");
        // Tab 5 holds the packages; its fragment is found by the tag "halaman5", the same pattern
        // PelangganTest uses for tab 1.
        main.tabLayout.getTabAt(5).select();
        idle();
        return (PaketFragment) main.getSupportFragmentManager().findFragmentByTag("halaman5");
    }

    /** Types into dialog_paket's fields. */
    private static void isi(String nama, String harga) {
        ((TextView) dialog().findViewById(R.id.textNama)).setText(nama);
        ((TextView) dialog().findViewById(R.id.textHarga)).setText(harga);
    }

    /** Row i of the list, laid out so it can be read and clicked. */
    static View baris(RecyclerView list, int i) {
        // RecyclerView binds holders only during layout, so the list is laid out before row i is
        // fetched. A row outside the 1920-pixel height has no holder, and the call would then
        // throw a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }
}
