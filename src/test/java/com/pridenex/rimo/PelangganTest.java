/*
 * Exercises the owner's customer tab through its activities and dialogs. It covers the list and
 * its search, the add and edit form with its package spinner and group picker, the detail screen's
 * delete, selection mode with a group change and a bulk delete, XLS export and import through jxl,
 * and the group list. Robolectric starts no activity by itself, so helpers take each started
 * intent and either read the activity through next, build GrupActivity from the intent, or hand
 * results back with receiveResult. Returning from a finished screen is simulated by kembali, after
 * which the list or detail shows the reloaded data. Results are checked on screen and against the
 * rows the server's endpoints return.
 */
package com.pridenex.rimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.pridenex.rimo.konfigurasi.KonfigSistem;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-10: the Pelanggan page, the customer form and detail, selection mode, XLS export/import, groups. */
public class PelangganTest extends AppTest {
    /**
     * Set by buka at the start of each test; the helpers and tests reach the tab through these
     * fields, so buka must run first.
     */
    MainActivity main;
    PelangganFragment page;

    /** Logs in as owner and opens the PELANGGAN tab. */
    private void buka() {
        // Tab 1 is the customer tab; its fragment carries the tag "halaman1".
        main = (MainActivity) login("owner", "owner123");
        main.tabLayout.getTabAt(1).select();
        idle();
        page = (PelangganFragment) main.getSupportFragmentManager().findFragmentByTag("halaman1");
    }

    /** The row at that position of the list, laid out. */
    private static View row(RecyclerView list, int i) {
        // The list is laid out 9000 pixels tall so that rows further down, up to position 6 in the
        // import test, are bound; findViewHolderForAdapterPosition returns null for a row that was
        // not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 9000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * Reads the message of the custom dialog that dialog() returns, unlike alertPesan, which reads
     * a platform AlertDialog.
     */
    private static String pesan() {
        return ((TextView) dialog().findViewById(R.id.textPesan)).getText().toString();
    }

    /** The user comes back to an activity from one it started: it stops and starts again. */
    private static void kembali(Activity a) {
        // Stop, restart, start is the platform's order for returning to a stopped activity. The
        // tests rely on it to see saved customers appear and deleted ones vanish, and idle lets
        // the reload finish.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnStop(a);
        in.callActivityOnRestart(a);
        in.callActivityOnStart(a);
        idle();
    }

    /** Opens GrupActivity as the form's textGrup starts it for a result. */
    private static GrupActivity grup(PelangganFormActivity form) {
        klik(root(form), R.id.textGrup);
        // textGrup starts GrupActivity for a result. That activity is not launched here, so it is
        // built from the same intent, which makes its getIntent match the request.
        Intent intent = shadowOf(form).getNextStartedActivityForResult().intent;
        GrupActivity grup = Robolectric.buildActivity(GrupActivity.class, intent).setup().get();
        idle();
        return grup;
    }

    /** Picks the group at that row and hands GrupActivity's result back to the form. */
    private static void pilihGrup(PelangganFormActivity form, int i) {
        GrupActivity grup = grup(form);
        row(grup.recyclerView, i).performClick();
        // receiveResult matches the request by the intent GrupActivity was built from, and
        // delivers the result code and data that the row click set.
        shadowOf(form).receiveResult(grup.getIntent(), shadowOf(grup).getResultCode(), shadowOf(grup).getResultIntent());
    }

    /**
     * Fills every field, using fixed values for all but the number and name; paket is a spinner
     * index, where 0 is "Paket 10 Mbps" and 2 is "Paket 50 Mbps" in these tests.
     */
    private static void isi(PelangganFormActivity form, String noPlg, String nama, int paket) {
        form.textNoPlg.setText(noPlg);
        form.textNama.setText(nama);
        form.textAlamat.setText("Jl. Teratai 9");
        form.textHp.setText("081211110006");
        form.textIp.setText("192.168.30.16");
        form.spinnerPaket.setSelection(paket);
    }

    /**
     * which is a DialogInterface button constant; GrupActivity's choices and messages are platform
     * AlertDialogs, read through ShadowAlertDialog rather than dialog().
     */
    private static void alertKlik(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private static String alertPesan() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The page lists the stand-in's customers; typing filters them and counts the matches. */
    @Test
    public void listShowsCustomersAndSearchFilters() {
        buka();
        // Five customers are listed, with RN0001 first.
        assertEquals(5, page.adapter.getItemCount());
        assertEquals("RN0001", teks(row(page.recyclerView, 0), R.id.textNoPlg));
        page.textCari.setText("selatan");
        // The query narrows the adapter itself to two items, and textJmlCari becomes visible with
        // the count.
        assertEquals(2, page.adapter.getItemCount());
        assertEquals("Bambang Susilo", teks(row(page.recyclerView, 0), R.id.textNama));
        assertEquals("2 data ditemukan", page.textJmlCari.getText().toString());
        assertEquals(View.VISIBLE, page.textJmlCari.getVisibility());
    }

    /** A customer added with a package and a picked group shows in the list; edited from its detail. */
    @Test
    public void addAndEditCustomer() throws Exception {
        buka();
        klik(page.getView(), R.id.btnTambah);
        // The form opens for a new customer; pilihGrup then picks group row 1, which is SELATAN.
        PelangganFormActivity form = next(main);
        isi(form, "RN0006", "Yusuf Maulana", 2);
        pilihGrup(form, 1);
        assertEquals("SELATAN", form.textGrup.getText().toString());
        klik(root(form), R.id.btnSimpan);
        assertEquals("Data berhasil disimpan", pesan());
        klik(R.id.btnOk);
        // OK on the success message closes the form. kembali then lets the list reload, with the
        // new customer at position 5 after the five existing ones.
        assertTrue(form.isFinishing());
        kembali(main);
        View baris = row(page.recyclerView, 5);
        assertEquals("Yusuf Maulana", teks(baris, R.id.textNama));
        assertEquals("Paket 50 Mbps", teks(baris, R.id.textPaket));
        assertEquals("SELATAN", teks(baris, R.id.textGrup));

        baris.performClick();
        PelangganDetailActivity detail = next(main);
        klik(root(detail), R.id.btnUbah);
        // UBAH opens the form from the detail, with the stored package and group already selected.
        form = next(detail);
        assertEquals("Paket 50 Mbps", form.spinnerPaket.getSelectedItem());
        assertEquals("SELATAN", form.textGrup.getText().toString());
        form.textNama.setText("Yusuf M");
        // Package index 0 and group row 0 replace the previous choices; after the save,
        // kembali(detail) makes the detail show the new values.
        form.spinnerPaket.setSelection(0);
        pilihGrup(form, 0);
        klik(root(form), R.id.btnSimpan);
        klik(R.id.btnOk);
        kembali(detail);
        assertEquals("Yusuf M", teks(root(detail), R.id.textNama));
        assertEquals("Paket 10 Mbps", teks(root(detail), R.id.textPaket));
        assertEquals("UTARA", teks(root(detail), R.id.textGrup));

        // a second UBAH from the same detail screen opens with the first edit's values
        klik(root(detail), R.id.btnUbah);
        form = next(detail);
        assertEquals("Yusuf M", form.textNama.getText().toString());
        assertEquals("Paket 10 Mbps", form.spinnerPaket.getSelectedItem());
        assertEquals("UTARA", form.textGrup.getText().toString());
        form.textHp.setText("081399990006");
        klik(root(form), R.id.btnSimpan);
        klik(R.id.btnOk);
        // The saved row holds ids rather than names: package index 0 and group row 0 are stored as
        // paket 1 and grup 1, so the joined string has 1 and 1 between the new name and the new
        // number.
        JSONObject simpan = rows(KonfigSistem.SERVER_API + "pelanggan.php", "id", "6").getJSONObject(0);
        assertEquals("Yusuf M 1 1 081399990006", simpan.getString("nama") + " " + simpan.getString("paket") + " "
                + simpan.getString("grup") + " " + simpan.getString("hp"));
    }

    /** The form refuses an empty field with its toast, and shows the server's refusal of a taken number. */
    @Test
    public void formRefusesEmptyFieldAndTakenNumber() {
        buka();
        klik(page.getView(), R.id.btnTambah);
        PelangganFormActivity form = next(main);
        // RN0001 is already taken, but the empty name is refused first by a toast without reaching
        // the server. Once a name is set, the taken number comes back in the message dialog.
        isi(form, "RN0001", "", 0);
        klik(root(form), R.id.btnSimpan);
        assertEquals("Masukkan nama", ShadowToast.getTextOfLatestToast());
        form.textNama.setText("Yusuf");
        klik(root(form), R.id.btnSimpan);
        assertEquals("Nomor pelanggan RN0001 sudah dipakai", pesan());
    }

    /** A tapped row opens its detail; deleting it there removes it from the stand-in and the list. */
    @Test
    public void detailShowsCustomerAndDeletes() throws Exception {
        buka();
        row(page.recyclerView, 0).performClick();
        PelangganDetailActivity detail = next(main);
        assertEquals("Ahmad Fauzi", teks(root(detail), R.id.textNama));
        assertEquals("Paket 10 Mbps", teks(root(detail), R.id.textPaket));
        assertEquals("UTARA", teks(root(detail), R.id.textGrup));
        // Delete asks for confirmation; btnYa deletes, and OK on the message finishes the detail.
        klik(root(detail), R.id.btnHapus);
        klik(R.id.btnYa);
        assertEquals("Data berhasil dihapus", pesan());
        klik(R.id.btnOk);
        assertTrue(detail.isFinishing());
        kembali(main);
        // After kembali the list reloads: four customers remain, RN0002 is now first, and the
        // server also has four rows.
        assertEquals(4, page.adapter.getItemCount());
        assertEquals("RN0002", page.adapter.getItem(0).no_plg);
        assertEquals(4, rows(KonfigSistem.SERVER_API + "pelanggan.php").length());
    }

    /** Two long-pressed customers get a group from the option list, then are deleted together. */
    @Test
    public void selectionSetsGroupAndDeletes() throws Exception {
        buka();
        // Long presses put rows 0 and 1 in selection, and textJmlCari switches from the search
        // count to the selected count.
        row(page.recyclerView, 0).performLongClick();
        row(page.recyclerView, 1).performLongClick();
        assertEquals("2 data dipilih", page.textJmlCari.getText().toString());
        klik(page.getView(), R.id.centangGrup);
        // The group option dialog lists the groups in layoutMain; child 1 is SELATAN, and picking
        // it is followed by a message that OK closes.
        ViewGroup opsi = dialog().findViewById(R.id.layoutMain);
        assertEquals("SELATAN", ((TextView) opsi.getChildAt(1)).getText().toString());
        opsi.getChildAt(1).performClick();
        idle();
        klik(R.id.btnOk);
        assertEquals("SELATAN", page.adapter.getItem(0).grup_nama);
        assertEquals("SELATAN", teks(row(page.recyclerView, 1), R.id.textGrup));
        // Only the selected rows changed: item 4 keeps UTARA.
        assertEquals("UTARA", page.adapter.getItem(4).grup_nama);

        // Rows 0 and 1 are selected again for the bulk delete; two are removed, leaving three with
        // RN0003 first.
        row(page.recyclerView, 0).performLongClick();
        row(page.recyclerView, 1).performLongClick();
        klik(page.getView(), R.id.centangDelete);
        klik(R.id.btnYa);
        assertEquals("Data berhasil dihapus", pesan());
        klik(R.id.btnOk);
        assertEquals(3, page.adapter.getItemCount());
        assertEquals("RN0003", page.adapter.getItem(0).no_plg);
        assertEquals(3, rows(KonfigSistem.SERVER_API + "pelanggan.php").length());
    }

    /** The XLS item writes exactly the rows the filtered page shows. */
    @Test
    public void exportWritesTheShownRows() throws Exception {
        buka();
        // The filter is set before the menu item, so the export sees only the three rows that the
        // search for "utara" leaves.
        page.textCari.setText("utara");
        shadowOf(main).clickMenuItem(R.id.menuXls);
        File file = new File(KonfigSistem.DIR_ROOT + "pelanggan.xls");
        assertEquals("File tersimpan di " + file, ShadowToast.getTextOfLatestToast());
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        // One header row plus one row per shown customer; column 7 is GRUP, the same layout that
        // xls writes.
        assertEquals(1 + 3, sheet.getRows());
        assertEquals("NO PELANGGAN", sheet.getCell(0, 0).getContents());
        for (int i = 0; i < 3; i++) {
            assertEquals(page.adapter.getItem(i).no_plg, sheet.getCell(0, i + 1).getContents());
            assertEquals("UTARA", sheet.getCell(7, i + 1).getContents());
        }
    }

    /** Writes an .xls in the export's layout: header row, then the rows given. */
    private static File xls(String[]... isi) throws Exception {
        // Written to the cache dir and handed to the import as a file Uri.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "impor.xls");
        WritableWorkbook workbook = Workbook.createWorkbook(file);
        WritableSheet sheet = workbook.createSheet("PELANGGAN", 0);
        String[] header = {"NO PELANGGAN", "NAMA", "ALAMAT", "HP", "TGL PASANG", "PAKET", "SN", "GRUP", "IP"};
        // Only as many columns as the first row has are written, header included, so a short row
        // makes a file of another layout. Every row must be at least that long, and at least one
        // row must be given, or isi[0] throws.
        for (int j = 0; j < isi[0].length; j++) {
            sheet.addCell(new Label(j, 0, header[j]));
            for (int i = 0; i < isi.length; i++) {
                sheet.addCell(new Label(j, i + 1, isi[i][j]));
            }
        }
        // The workbook must be written and closed before the import reads the file.
        workbook.write();
        workbook.close();
        return file;
    }

    /** The import button, its LANJUTKAN, and the picker answered with the file. */
    private void impor(File file) {
        // btnImport shows a dialog whose btnOk starts the GET_CONTENT picker for a result. The
        // picker is answered here with the file's Uri, and idle lets the import finish.
        klik(page.getView(), R.id.btnImport);
        klik(R.id.btnOk);
        Intent pilih = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pilih.getAction());
        shadowOf(main).receiveResult(pilih, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private static String[] plg(String noPlg, String paket, String grup) {
        // The columns follow xls's header: number, name, address, phone, install date, package
        // name, SN, group name and IP.
        return new String[]{noPlg, "Nama " + noPlg, "Jl. Baru", "0813", "2024-05-01", paket, "SN" + noPlg, grup, "10.0.0.1"};
    }

    /** The rows of a picked .xls become customers with their package and group, shown on the page. */
    @Test
    public void importAddsTheFilesRows() throws Exception {
        buka();
        impor(xls(plg("RN0006", "Paket 20 Mbps", "SELATAN"), plg("RN0007", "Paket 10 Mbps", "")));
        // Both rows are saved, so the list grows from five to seven, with the imported rows at
        // positions 5 and 6; the package and group names in the file end up as the customers'
        // package and group.
        assertEquals("2 data berhasil diimport", pesan());
        assertEquals(7, page.adapter.getItemCount());
        assertEquals("Paket 20 Mbps", page.adapter.getItem(5).namapaket);
        assertEquals("SELATAN", page.adapter.getItem(5).grup_nama);
        assertEquals("Nama RN0007", teks(row(page.recyclerView, 6), R.id.textNama));
    }

    /** Import stops at the first row the server refuses (rows before it stay); a file of another layout is refused. */
    @Test
    public void importStopsAtRefusedRowAndRefusesOtherLayout() throws Exception {
        buka();
        // RN0006 is saved and RN0001 is refused as taken; RN0008 after it is not saved, which
        // leaves six.
        impor(xls(plg("RN0006", "Paket 20 Mbps", "UTARA"), plg("RN0001", "Paket 10 Mbps", ""), plg("RN0008", "Paket 10 Mbps", "")));
        assertEquals("Nomor pelanggan RN0001 sudah dipakai", pesan());
        assertEquals(6, page.adapter.getItemCount());
        // A two-column file fails the layout check with a toast, and the server still has six
        // rows.
        impor(xls(new String[]{"RN0009", "Nama"}));
        assertEquals("Format file tidak sesuai", ShadowToast.getTextOfLatestToast());
        assertEquals(6, rows(KonfigSistem.SERVER_API + "pelanggan.php").length());
    }

    /** GrupActivity lists the groups; one is added, renamed (long press, Ubah) and deleted (Hapus). */
    @Test
    public void groupsAddEditDelete() throws Exception {
        buka();
        klik(page.getView(), R.id.btnTambah);
        // GrupActivity is reached the same way the form reaches it; it lists UTARA and SELATAN.
        GrupActivity grup = grup((PelangganFormActivity) next(main));
        assertEquals("UTARA", teks(row(grup.recyclerView, 0), R.id.textNama));
        assertEquals(2, grup.adapter.getItemCount());

        klik(root(grup), R.id.btnTambah);
        ((TextView) dialog().findViewById(R.id.textNama)).setText("BARAT");
        klik(R.id.btnSimpan);
        // Group messages come as platform AlertDialogs, so they are read and dismissed with
        // alertPesan and alertKlik.
        assertEquals("Data berhasil disimpan", alertPesan());
        alertKlik(DialogInterface.BUTTON_POSITIVE);
        assertEquals("BARAT", teks(row(grup.recyclerView, 2), R.id.textNama));

        row(grup.recyclerView, 2).performLongClick();
        // A long press offers a choice: the positive button opens the edit dialog filled with the
        // current name, and the negative button, used below, deletes.
        alertKlik(DialogInterface.BUTTON_POSITIVE);
        TextView nama = dialog().findViewById(R.id.textNama);
        assertEquals("BARAT", nama.getText().toString());
        nama.setText("TIMUR");
        klik(R.id.btnSimpan);
        alertKlik(DialogInterface.BUTTON_POSITIVE);
        assertEquals("TIMUR", teks(row(grup.recyclerView, 2), R.id.textNama));
        // The server's third group row carries the new name, matching position 2 in the list.
        assertEquals("TIMUR", rows(KonfigSistem.SERVER_API + "grup.php").getJSONObject(2).getString("nama"));

        row(grup.recyclerView, 2).performLongClick();
        // The delete needs no further confirmation: the negative choice goes straight to the
        // message.
        alertKlik(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Data berhasil dihapus", alertPesan());
        alertKlik(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, grup.adapter.getItemCount());
        assertEquals(2, rows(KonfigSistem.SERVER_API + "grup.php").length());
    }

    /** The group dialog refuses an empty name with a toast and shows the server's refusal of a taken name. */
    @Test
    public void groupRefusesEmptyAndTakenName() {
        buka();
        klik(page.getView(), R.id.btnTambah);
        GrupActivity grup = grup((PelangganFormActivity) next(main));
        klik(root(grup), R.id.btnTambah);
        klik(R.id.btnSimpan);
        // An empty name is refused by a toast before any request.
        assertEquals("Masukkan nama", ShadowToast.getTextOfLatestToast());
        ((TextView) dialog().findViewById(R.id.textNama)).setText("utara");
        klik(R.id.btnSimpan);
        // The lowercase name is refused even though the stored group is UTARA, and the message
        // echoes the name as typed.
        assertEquals("Nama grup utara sudah ada", alertPesan());
    }
}
