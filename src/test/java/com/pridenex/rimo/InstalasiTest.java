package com.pridenex.rimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pridenex.rimo.instalasi.InstalasiActivity;
import com.pridenex.rimo.instalasi.InstalasiDetailActivity;
import com.pridenex.rimo.konfigurasi.KonfigSistem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Real image decoding (NATIVE graphics): the photo path decodes, draws and re-encodes JPEGs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstalasiTest extends AppTest {

    /** The installer opens a request, records its SN, and a cropped photo is stamped, uploaded and shown. */
    @Test
    public void instalasiRecordsSnAndPhoto() throws Exception {
        InstalasiDetailActivity detail = buka("Eko Prasetyo");
        View layar = detail.getWindow().getDecorView();
        assertEquals("Jl. Flamboyan 7", teks(layar, R.id.textAlamat));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btnInstalasi).getVisibility());

        klik(layar, R.id.btnInstalasi);
        ((TextView) dialog().findViewById(R.id.textSn)).setText("ZTEGAB12CD01");
        klik(R.id.btnSimpan);
        assertEquals("Pemasangan berhasil disimpan", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutInstalasi).getVisibility());
        assertEquals("ZTEGAB12CD01", teks(layar, R.id.textSn));
        assertEquals("Joko Instalasi", teks(layar, R.id.textUser));

        Dialog preview = foto(detail, R.id.foto, Activity.RESULT_OK);
        assertTrue(teks(preview.getWindow().getDecorView(), R.id.textWaktu).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        String url = "http://localhost:8181/foto/pelangganbaru/pelangganbaru_1.jpg";
        assertEquals(url, unggah("instalasi.php").getString("foto"));
        assertFalse(preview.isShowing());
        assertEquals(0xD8FF, jpeg(url));
        assertEquals(300, tampil(detail.findViewById(R.id.foto)));
    }

    /** The install dialog refuses an empty SN; a failed crop (204) opens no preview. */
    @Test
    public void instalasiRefusesEmptySnAndFailedCrop() throws Exception {
        InstalasiDetailActivity detail = buka("Eko Prasetyo");
        klik(detail.getWindow().getDecorView(), R.id.btnInstalasi);
        Dialog pasang = dialog();
        klik(R.id.btnSimpan);
        assertEquals("Masukkan SN", ShadowToast.getTextOfLatestToast());
        assertTrue(pasang.isShowing());
        assertEquals("", rows(KonfigSistem.SERVER_API_V2 + "instalasi.php", "id", "1").getJSONObject(0).getString("tgl_pasang"));
        klik(R.id.btnBatal);

        assertSame(pasang, foto(detail, R.id.foto, 204));
    }

    /** The history item lists this month's installations; another month shows none. */
    @Test
    public void historyPemasanganOfTheMonth() {
        InstalasiActivity start = (InstalasiActivity) login("instalasi", "instalasi123");
        shadowOf(start).clickMenuItem(R.id.menuHistory);
        HistoryPemasanganActivity history = next(start);
        assertEquals(1, history.adapter.getItemCount());
        assertEquals("Lina Marlina", history.adapter.getItem(0).nama);
        assertEquals("ZTEG9X8Y7Z02", history.adapter.getItem(0).sn);
        assertEquals("Joko Instalasi", history.adapter.getItem(0).namauser);

        history.textBulan.performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(2020, 0, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("JANUARI 2020", history.textBulan.getText().toString());
        assertEquals(View.VISIBLE, history.layoutKosong.getVisibility());
    }

    /** Logs in as the installer and taps the request with this name. */
    private static InstalasiDetailActivity buka(String nama) {
        InstalasiActivity start = (InstalasiActivity) login("instalasi", "instalasi123");
        RecyclerView list = start.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (teks(row, R.id.textNama).equals(nama)) {
                row.performClick();
            }
        }
        return next(start);
    }

    /**
     * Taps a photo view, checks that the cropper was started for code 203 and hands back a crop
     * result (a real JPEG for RESULT_OK, an Exception for the error code); returns the latest dialog.
     */
    static Dialog foto(Activity activity, int id, int resultCode) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(id).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.canhub.cropper.CropImageActivity", crop.intent.getComponent().getClassName());
        assertEquals(203, crop.requestCode);
        File f = new File(activity.getCacheDir(), "crop.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(0xFF3366CC);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = resultCode == Activity.RESULT_OK ? Uri.fromFile(f) : null;
        Exception error = resultCode == Activity.RESULT_OK ? null : new Exception("crop gagal");
        Intent data = new Intent().putExtra(com.canhub.cropper.CropImage.CROP_IMAGE_EXTRA_RESULT,
                new com.canhub.cropper.CropImage.ActivityResult(null, uri, error, new float[0], null, 0, null, 1));
        shadowOf(activity).receiveResult(crop.intent, resultCode, data);
        idle();
        return dialog();
    }

    /**
     * Presses the preview's save and waits for the upload on Retrofit's thread until the app's
     * callback has closed the preview and reloaded; returns the stand-in's row 1 of the endpoint.
     */
    static JSONObject unggah(String endpoint) throws Exception {
        Dialog preview = dialog();
        klik(R.id.btnSimpan);
        for (int i = 0; i < 100 && preview.isShowing(); i++) {
            Thread.sleep(100);
            idle();
        }
        idle();
        return rows(KonfigSistem.SERVER_API_V2 + endpoint, "id", "1").getJSONObject(0);
    }

    /** Waits for ImageLoader to show the loaded photo in the view; returns the shown bitmap's width. */
    static int tampil(View view) throws Exception {
        int width = 0;
        for (int i = 0; i < 50 && width != 300; i++) {
            Thread.sleep(100);
            idle();
            width = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth();
        }
        return width;
    }

    /** The first two bytes (little-endian) of what the stand-in serves at the URL. */
    static int jpeg(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.read() | in.read() << 8;
        }
    }
}
