/*
 * Drives the new-request page end to end under Robolectric and checks both the screen and what the
 * server's endpoints return afterwards. Each test logs in as the owner through buka, opens the
 * page's tab, taps list rows and fills the dialog that is on top, then reads rows back through
 * pelangganbaru.php, pelanggan.php or the history endpoint. The helpers share one implicit piece
 * of state, the latest dialog: isi, klik and the dialog lookups all act on whatever dialog was
 * opened last. For that reason a row click is followed by idle before its dialog is read. The
 * fixture's two requests are the baseline for the counts that follow: three after an add, two
 * after a delete, one after an accept or a reject.
 */
package com.pridenex.rimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridenex.rimo.konfigurasi.KonfigSistem;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PelangganbaruTest extends AppTest {

    /**
     * The requests listed and searched; one added, one edited by a tap, one deleted by a long
     * press. A refused save keeps its form open; offline, no package is there to choose.
     */
    @Test
    public void pelangganbaruListSearchAddEditDelete() throws Exception {
        PelangganbaruFragment page = buka();
        // The fixture holds two requests, one not yet installed and one installed; the later
        // counts build on this number.
        assertEquals(2, page.adapter.getItemCount());
        assertEquals("BELUM DIPASANG", teks(baris(page, "Eko Prasetyo"), R.id.textStatusPasang));
        // Only the end of an installed request's status is checked, the SN and the installer's
        // name, because the text before it is not fixed by this test.
        assertTrue(teks(baris(page, "Lina Marlina"), R.id.textStatusPasang).endsWith(" SN ZTEG9X8Y7Z02 oleh Joko Instalasi"));
        // Search narrows the adapter itself, so getItem(0) is the single match; clearing the text
        // restores both rows before the add step, which expects three.
        page.textCari.setText("selatan");
        assertEquals("1 data ditemukan", page.textJmlCari.getText().toString());
        assertEquals("Lina Marlina", page.adapter.getItem(0).nama);
        page.textCari.setText("");

        klik(page.getView(), R.id.btnTambah);
        // Saving the empty form is refused with a toast while the dialog stays open, so the
        // following isi fills the same form.
        klik(R.id.btnSimpan);
        assertEquals("Masukkan nama", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        isi("Tono Sugiarto", "Jl. Kamboja 9", "081322220003", "Pagi");
        ((Spinner) dialog().findViewById(R.id.spinnerPaket)).setSelection(2);
        ((Spinner) dialog().findViewById(R.id.spinnerGrup)).setSelection(1);
        klik(R.id.btnSimpan);
        assertEquals("Data berhasil disimpan", teks(dialog().getWindow().getDecorView(), R.id.textPesan));
        klik(R.id.btnOk);
        // After btnOk the list reloads with the new row; spinner positions 2 and 1 come back as
        // "Paket 50 Mbps" and group "SELATAN".
        assertEquals(3, page.adapter.getItemCount());
        View baru = baris(page, "Tono Sugiarto");
        assertEquals("Tono Sugiarto", teks(baru, R.id.textNama));
        assertEquals("Paket 50 Mbps", teks(baru, R.id.textPaket));
        assertEquals("SELATAN", teks(baru, R.id.textGrup));

        // A tap opens the edit form already filled, including the package spinner set to the
        // request's package.
        baris(page, "Eko Prasetyo").performClick();
        idle();
        assertEquals("Eko Prasetyo", teks(dialog().getWindow().getDecorView(), R.id.textNama));
        assertEquals("Paket 10 Mbps", ((Spinner) dialog().findViewById(R.id.spinnerPaket)).getSelectedItem());
        // The empty address is refused with "Masukkan alamat", so the second isi repeats all four
        // values with an address.
        isi("Eko Prasetya", "", "081322220001", "Rumah cat biru");
        klik(R.id.btnSimpan);
        assertEquals("Masukkan alamat", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        isi("Eko Prasetya", "Jl. Flamboyan 8", "081322220001", "Rumah cat biru");
        klik(R.id.btnSimpan);
        klik(R.id.btnOk);
        // The row is found under the new name, which shows that both the name and the note were
        // saved.
        assertEquals("Rumah cat biru", teks(baris(page, "Eko Prasetya"), R.id.textCatatan));

        // A long press asks for confirmation, and btnYa performs the delete.
        baris(page, "Tono Sugiarto").performLongClick();
        idle();
        klik(R.id.btnYa);
        assertEquals("Data berhasil dihapus", teks(dialog().getWindow().getDecorView(), R.id.textPesan));
        klik(R.id.btnOk);
        assertEquals(2, page.adapter.getItemCount());
        // The server list itself is read back: two rows, the edited address present, and the added
        // and then deleted request gone.
        JSONArray rows = rows(KonfigSistem.SERVER_API + "pelangganbaru.php");
        assertEquals(2, rows.length());
        assertTrue(rows.toString().contains("Jl. Flamboyan 8") && !rows.toString().contains("Tono"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server is stopped and waited for before the tab is selected, so the page opens with
        // no server to load its packages from.
        server.destroy(); // offline, the page opened has no packages to offer
        server.waitFor();
        main.tabLayout.getTabAt(3).select();
        idle();
        klik(main.getSupportFragmentManager().findFragmentByTag("halaman3").getView(), R.id.btnTambah);
        // Name, address and phone are valid, so the empty package list gives the refusal; the
        // empty note does not stop the save before that check.
        isi("Tono Sugiarto", "Jl. Kamboja 9", "081322220003", "");
        klik(R.id.btnSimpan);
        assertEquals("Pilih paket", ShadowToast.getTextOfLatestToast());
    }

    /** An installed request accepted with no. pelanggan, SN and IP (asked for again if missing) becomes a customer of its group. */
    @Test
    public void pelangganbaruAccBecomesCustomer() throws Exception {
        PelangganbaruFragment page = buka();
        // The positive button of the choice accepts; the accept form comes filled with the
        // request's SN.
        pilih(page, AlertDialog.BUTTON_POSITIVE);
        assertEquals("ZTEG9X8Y7Z02", teks(dialog().getWindow().getDecorView(), R.id.textSn));
        ((TextView) dialog().findViewById(R.id.textNoPlg)).setText("RN0006");
        // Only the customer number is given, so the save is refused for the missing IP and the
        // dialog stays open.
        klik(R.id.btnSimpan);
        assertEquals("Masukkan IP Address", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        ((TextView) dialog().findViewById(R.id.textIp)).setText("192.168.20.16");
        klik(R.id.btnSimpan);
        assertEquals("Data berhasil disimpan", teks(dialog().getWindow().getDecorView(), R.id.textPesan));
        klik(R.id.btnOk);
        // The accepted request leaves the list, so two rows become one.
        assertEquals(1, page.adapter.getItemCount());
        // The new customer is the last row of pelanggan.php; six rows means the fixture held five
        // customers before the accept.
        JSONArray plg = rows(KonfigSistem.SERVER_API + "pelanggan.php");
        JSONObject baru = plg.getJSONObject(plg.length() - 1);
        assertEquals(6, plg.length());
        assertEquals("RN0006", baru.getString("no_plg"));
        assertEquals("Lina Marlina", baru.getString("nama"));
        assertEquals("ZTEG9X8Y7Z02", baru.getString("sn"));
        assertEquals("192.168.20.16", baru.getString("ip"));
        assertEquals("SELATAN", baru.getString("grup_nama"));
        assertEquals("Paket 20 Mbps", baru.getString("namapaket"));
    }

    /** Rejecting needs a reason; an empty one is refused with the dialog kept, a given one closes the request. */
    @Test
    public void pelangganbaruTolakNeedsReason() throws Exception {
        PelangganbaruFragment page = buka();
        // The negative button rejects; its form asks for a reason.
        pilih(page, AlertDialog.BUTTON_NEGATIVE);
        klik(R.id.btnSimpan);
        assertEquals("Masukkan alasan penolakan", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        // The refused save changed nothing on the server, which still lists both requests.
        assertEquals(2, rows(KonfigSistem.SERVER_API + "pelangganbaru.php").length());

        ((TextView) dialog().findViewById(R.id.textAlasan)).setText("Di luar jangkauan");
        klik(R.id.btnSimpan);
        klik(R.id.btnOk);
        assertEquals(1, page.adapter.getItemCount());
        // The history is queried for the current month in "yyyy-MM" form; the rejected entry has
        // status "2", and the reason is appended to its original note.
        JSONArray history = rows(KonfigSistem.SERVER_API + "pelangganbaru_history.php",
                "bulan", new SimpleDateFormat("yyyy-MM").format(new Date()));
        assertEquals("2", history.getJSONObject(0).getString("status"));
        assertEquals("Pasang sore hari (Ditolak: Di luar jangkauan)", history.getJSONObject(0).getString("catatan"));
    }

    /**
     * Selects tab index 3 and runs idle so the fragment is attached before it is looked up by its
     * tag "halaman3".
     */
    private static PelangganbaruFragment buka() {
        MainActivity main = (MainActivity) login("owner", "owner123");
        main.tabLayout.getTabAt(3).select();
        idle();
        return (PelangganbaruFragment) main.getSupportFragmentManager().findFragmentByTag("halaman3");
    }

    /** Taps the installed request and picks a button of the Acc / Tolak choice. */
    private static void pilih(PelangganbaruFragment page, int button) {
        baris(page, "Lina Marlina").performClick();
        idle();
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Sets the four text fields of the latest dialog; an empty string leaves a field blank, which
     * is how the tests trigger the refusals.
     */
    private static void isi(String nama, String alamat, String hp, String catatan) {
        ((TextView) dialog().findViewById(R.id.textNama)).setText(nama);
        ((TextView) dialog().findViewById(R.id.textAlamat)).setText(alamat);
        ((TextView) dialog().findViewById(R.id.textHp)).setText(hp);
        ((TextView) dialog().findViewById(R.id.textCatatan)).setText(catatan);
    }

    /** The laid-out row of the request with this name (the list's order follows the dates). */
    private static View baris(PelangganbaruFragment page, String nama) {
        // Measuring and laying out at an exact 1080 by 1920 makes the RecyclerView bind its
        // holders; findViewHolderForAdapterPosition returns null for a position that is not laid
        // out.
        RecyclerView list = page.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < page.adapter.getItemCount(); i++) {
            // Names are matched exactly and the first match wins; with no match the method returns
            // null, and the caller then fails on that null.
            if (page.adapter.getItem(i).nama.equals(nama)) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        return null;
    }
}
