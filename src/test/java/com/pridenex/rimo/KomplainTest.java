/*
 * Drives the complaint screens end to end as the owner, against a test server that AppTest starts
 * fresh for each test, so each test starts with the same single open complaint. One test filters
 * the complaint list, adds a complaint for a customer chosen in the picker, then deletes it. The
 * other saves a solution, accepts the complaint and checks that it moves into the customer's
 * history, then stops the server to check the screen's error toast. Both tests check results on
 * screen and also read komplain.php directly to confirm the server's count.
 */
package com.pridenex.rimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridenex.rimo.konfigurasi.KonfigSistem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class KomplainTest extends AppTest {

    /** Open complaints listed and searched; a new one for a customer picked from the list, then deleted. */
    @Test
    public void komplainSearchAddForPickedCustomerAndDelete() throws Exception {
        MainActivity main = (MainActivity) login("owner", "owner123");
        // Tab 4 holds the complaints page under the tag "halaman4".
        KomplainFragment page = buka(main);
        assertEquals(1, page.adapter.getItemCount());
        assertEquals("Siti Aminah", teks(baris(page.recyclerView, 0), R.id.textNama));
        // Setting the search text filters at once: "kabel" matches nothing, while "lampu los"
        // matches the one complaint, whose text contains "lampu LOS", so matching ignores case.
        page.textCari.setText("kabel");
        assertEquals(0, page.adapter.getItemCount());
        page.textCari.setText("lampu los");
        assertEquals(1, page.adapter.getItemCount());

        klik(page.getView(), R.id.btnTambah);
        // The picker is started from MainActivity, so next() is read from main.
        KomplainPilihPelangganActivity pilih = next(main);
        pilih.textCari.setText("anggrek");
        assertEquals("1 data ditemukan", pilih.textJmlCari.getText().toString());
        baris(pilih.recyclerView, 0).performClick();
        // Picking a customer closes the picker and starts that customer's complaint screen, so the
        // next activity is read from the picker.
        assertTrue(pilih.isFinishing());
        KomplainPelangganActivity plg = next(pilih);
        assertEquals("Rina Wati", plg.textPelangganNama.getText().toString());
        // The picked customer has no complaints yet, so the complaint section is hidden.
        assertEquals(View.GONE, plg.mainLayoutKomplain.getVisibility());

        klik(plg.getWindow().getDecorView(), R.id.btnTambah);
        // Saving with an empty description shows a toast and leaves the dialog open, so the same
        // dialog is filled in and saved again.
        klik(R.id.btnSimpan);
        assertEquals("Masukkan uraian permasalahan pelanggan", ShadowToast.getTextOfLatestToast());
        ((TextView) dialog().findViewById(R.id.textMasalah)).setText("Lampu PON berkedip");
        klik(R.id.btnSimpan);
        assertEquals("Data berhasil disimpan", teks(dialog().getWindow().getDecorView(), R.id.textPesan));
        klik(R.id.btnOk);
        assertEquals(1, plg.layoutKomplain.getChildCount());
        assertEquals("Lampu PON berkedip", teks(plg.layoutKomplain.getChildAt(0), R.id.textMasalah));
        // Two rows: the one complaint the test starts with plus the one just added.
        assertEquals(2, rows(KonfigSistem.SERVER_API + "komplain.php").length());

        // A long press on the complaint opens a yes/no confirmation; idle() runs what the press
        // posted before the button is found.
        plg.layoutKomplain.getChildAt(0).performLongClick();
        idle();
        klik(R.id.btnYa);
        assertEquals("Data berhasil dihapus", teks(dialog().getWindow().getDecorView(), R.id.textPesan));
        klik(R.id.btnOk);
        assertEquals(View.GONE, plg.mainLayoutKomplain.getVisibility());
        // Back to the one starting complaint, and the section is hidden again because the customer
        // has none left.
        assertEquals(1, rows(KonfigSistem.SERVER_API + "komplain.php").length());
    }

    /**
     * A tapped complaint is handled with a solution, then accepted and moved to the customer's
     * history; a failed load of that screen shows its error.
     */
    @Test
    public void komplainSolusiAccAndHistory() throws Exception {
        MainActivity main = (MainActivity) login("owner", "owner123");
        baris(buka(main).recyclerView, 0).performClick();
        KomplainPelangganActivity plg = next(main);
        assertEquals("RN0002", plg.textPelangganNoPlg.getText().toString());
        // History stays hidden while the customer has no handled complaints.
        assertEquals(View.GONE, plg.mainLayoutRiwayatKomplain.getVisibility());
        View item = plg.layoutKomplain.getChildAt(0);
        assertEquals(View.GONE, item.findViewById(R.id.layoutSolusi).getVisibility());

        item.performClick();
        idle();
        ((TextView) dialog().findViewById(R.id.textSolusi)).setText("Restart ONT dari jarak jauh");
        klik(R.id.btnSimpan);
        klik(R.id.btnOk);
        // The child is read again after saving, because the old view reference may no longer be
        // the one shown.
        item = plg.layoutKomplain.getChildAt(0);
        assertEquals(View.VISIBLE, item.findViewById(R.id.layoutSolusi).getVisibility());
        assertEquals("Restart ONT dari jarak jauh", teks(item, R.id.textSolusi));
        assertEquals("Budi Owner", teks(item, R.id.textUser));

        // The item's accept button opens a confirmation whose own btnAcc commits; btnOk then
        // closes the result message.
        klik(item, R.id.btnAcc);
        assertEquals("Komplain telah ditangani", teks(dialog().getWindow().getDecorView(), R.id.textPesan));
        klik(R.id.btnAcc);
        klik(R.id.btnOk);
        assertEquals(View.GONE, plg.mainLayoutKomplain.getVisibility());
        assertEquals(View.VISIBLE, plg.mainLayoutRiwayatKomplain.getVisibility());
        ViewGroup riwayat = plg.layoutRiwayatKomplain;
        assertEquals("Internet mati sejak pagi, lampu LOS merah", teks(riwayat.getChildAt(0), R.id.textMasalah));
        assertEquals("Restart ONT dari jarak jauh", teks(riwayat.getChildAt(0), R.id.textSolusi));
        // Zero rows, so an accepted complaint no longer counts as open.
        assertEquals(0, rows(KonfigSistem.SERVER_API + "komplain.php").length());

        // With the server stopped, the next load fails and the screen shows the exception text in
        // a toast.
        server.destroy(); // offline, the screen says why it shows no complaints
        server.waitFor();
        // Rebuilt from the same intent so it loads the same customer.
        Robolectric.buildActivity(KomplainPelangganActivity.class, plg.getIntent()).setup();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.net.ConnectException"));
    }

    private static KomplainFragment buka(MainActivity main) {
        main.tabLayout.getTabAt(4).select();
        idle();
        return (KomplainFragment) main.getSupportFragmentManager().findFragmentByTag("halaman4");
    }

    /**
     * Measures and lays the list out first, because without a layout pass the RecyclerView has
     * created no view holders, and findViewHolderForAdapterPosition would return null.
     */
    private static View baris(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }
}
