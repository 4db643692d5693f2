/*
 * Drives the maintenance role from its start list to a complaint's detail. Photos are fed in
 * through InstalasiTest's helpers and checked both in the upload and on screen. The fix dialog is
 * then filled and saved, after which the detail screen and the server row both show the complaint
 * as done. A second test reads the history screen's adapter and changes its month with the date
 * picker.
 */
package com.pridenex.rimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridenex.rimo.entity.Komplain;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.mainten.MaintenActivity;
import com.pridenex.rimo.mainten.MaintenDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Real image decoding (NATIVE graphics): the photo path decodes, draws and re-encodes JPEGs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaintenTest extends AppTest {

    /**
     * Maintenance opens a complaint, uploads the before and after photos (the after one
     * only once the before one exists) and records the fix (a trouble type is required); the
     * complaint then shows as handled.
     */
    @Test
    public void maintenUploadsPhotosAndRecordsFix() throws Exception {
        MaintenActivity start = (MaintenActivity) login("mainten", "mainten123");
        RecyclerView list = start.findViewById(R.id.recyclerView);
        // A RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at a fixed 1080x1920 before row 0 is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        MaintenDetailActivity detail = next(start);
        View layar = detail.getWindow().getDecorView();
        assertEquals("Siti Aminah", teks(layar, R.id.textNama));
        assertEquals("081211110002", teks(layar, R.id.textHp));
        // The fix button starts hidden; it is clicked only after both photos below are uploaded.
        assertEquals(View.GONE, detail.findViewById(R.id.btnPenanganan).getVisibility());
        // The next started activity is peeked before and after tapping the after-photo; assertSame
        // proves the tap started nothing while no before photo exists.
        Intent terakhir = shadowOf(detail).peekNextStartedActivity();
        detail.findViewById(R.id.fotoSesudah).performClick();
        assertSame(terakhir, shadowOf(detail).peekNextStartedActivity());

        InstalasiTest.foto(detail, R.id.fotoSebelum, Activity.RESULT_OK);
        // Both photo URLs share this prefix and differ only in the sebelum or sesudah suffix.
        String url = "http://localhost:8181/foto/komplain/komplain_1_";
        assertEquals(url + "sebelum.jpg", InstalasiTest.unggah("maintenance.php").getString("foto_sebelum"));
        // tampil reads the shown photo back; the same 300 is expected for both photos.
        assertEquals(300, InstalasiTest.tampil(detail.findViewById(R.id.fotoSebelum)));
        InstalasiTest.foto(detail, R.id.fotoSesudah, Activity.RESULT_OK);
        assertEquals(url + "sesudah.jpg", InstalasiTest.unggah("maintenance.php").getString("foto_sesudah"));
        assertEquals(300, InstalasiTest.tampil(detail.findViewById(R.id.fotoSesudah)));
        // The uploaded after photo is read back by InstalasiTest.jpeg, so the file the app
        // re-encoded is checked too and not only the upload's URL.
        assertEquals(0xD8FF, InstalasiTest.jpeg(url + "sesudah.jpg"));

        klik(layar, R.id.btnPenanganan);
        ((TextView) dialog().findViewById(R.id.textSolusi)).setText("Ganti ONT");
        ((TextView) dialog().findViewById(R.id.textAlat)).setText("ONT ZTE F609");
        ((TextView) dialog().findViewById(R.id.textJumlah)).setText("1");
        // The solution, tool and amount are filled but the trouble type is not, so saving is
        // refused with a toast and the same dialog stays open for the steps below.
        klik(R.id.btnSimpan);
        assertEquals("Masukkan jenis trouble", ShadowToast.getTextOfLatestToast());
        View fix = dialog().getWindow().getDecorView();
        // Tapping textJenis opens an option dialog; its layoutMain holds the three trouble types,
        // and child 1 is picked.
        klik(fix, R.id.textJenis);
        ViewGroup opsi = dialog().findViewById(R.id.layoutMain);
        assertEquals(3, opsi.getChildCount());
        opsi.getChildAt(1).performClick();
        assertEquals("Modem / ONT rusak", teks(fix, R.id.textJenis));
        klik(fix, R.id.btnSimpan);
        assertEquals("Penanganan komplain berhasil disimpan", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutPerbaikan).getVisibility());
        assertEquals("Ganti ONT", teks(layar, R.id.textSolusi));
        // Tool and amount are shown joined by one space.
        assertEquals("ONT ZTE F609 1", teks(layar, R.id.textAlat));
        assertEquals("Rudi Maintenance", teks(layar, R.id.textUser));
        // The row is fetched by id from the v2 maintenance endpoint, so the checks cover what was
        // stored and not just the screen.
        JSONObject row = rows(KonfigSistem.SERVER_API_V2 + "maintenance.php", "id", "1").getJSONObject(0);
        assertEquals(1, row.getInt("status"));
        assertEquals("Selesai", row.getString("status_detail"));
    }

    /** The history item lists this month's complaints; another month shows none. */
    @Test
    public void historyKomplainOfTheMonth() {
        MaintenActivity start = (MaintenActivity) login("mainten", "mainten123");
        shadowOf(start).clickMenuItem(R.id.menuHistory);
        HistoryKomplainActivity history = next(start);
        assertEquals(2, history.adapter.getItemCount());
        // The order of the two items is not fixed by the test, so the one with id 2 is found by
        // checking item 0's id.
        Komplain selesai = history.adapter.getItem(history.adapter.getItem(0).id == 2 ? 0 : 1);
        assertEquals("Koneksi sering putus", selesai.masalah);
        assertEquals("Ganti konektor kabel drop core", selesai.solusi);
        assertEquals("Rudi Maintenance", selesai.user_nama);

        history.textBulan.performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Month 0 is January in DatePickerDialog, so the label becomes "JANUARI 2020".
        picker.updateDate(2020, 0, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // idle lets the month's load finish before the label and the empty view are read.
        idle();
        assertEquals("JANUARI 2020", history.textBulan.getText().toString());
        assertEquals(View.VISIBLE, history.layoutKosong.getVisibility());
    }
}
