package com.pridenex.rimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Waktu;
import com.pridenex.rimo.konfigurasi.KonfigSistem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HomeTest extends AppTest {

    /**
     * The pages of MainActivity live through it: searches typed on three pages are kept when it is
     * recreated (as on rotation) and applied once the data is in; pages still loading when it
     * closes end quietly.
     */
    @Test
    public void pagesOutliveRecreationAndClosing() {
        login("owner", "owner123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        for (int tab = 1; tab <= 3; tab++) {
            main.get().tabLayout.getTabAt(tab).select();
            idle();
            View page = main.get().getSupportFragmentManager().findFragmentByTag("halaman" + tab).getView();
            ((TextView) page.findViewById(R.id.textCari)).setText("selatan");
        }
        main.recreate();
        idle();
        PelangganFragment pelanggan = (PelangganFragment) main.get().getSupportFragmentManager().findFragmentByTag("halaman1");
        assertEquals("selatan", pelanggan.textCari.getText().toString());
        assertEquals("2 data ditemukan", pelanggan.textJmlCari.getText().toString());

        for (int tab = 1; tab <= 6; tab++) {
            main.get().tabLayout.getTabAt(tab).select();
        }
        main.get().tabLayout.getTabAt(0).select();
        main.pause().stop().destroy();
        idle();
    }

    /**
     * The month's figures from the data; the first run takes the counts as baselines, a later
     * start shows the growth on the Pelanggan / Pelanggan Baru tabs, and opening a page takes its new
     * baseline and hides its badge.
     */
    @Test
    public void dashboardShowsTheMonthAndBadgesForGrowth() throws Exception {
        MainActivity main = (MainActivity) login("owner", "owner123");
        View home = main.getSupportFragmentManager().findFragmentByTag("halaman0").getView();
        assertEquals("5", teks(home, R.id.textPelanggan));
        assertEquals("2", teks(home, R.id.textLunas));
        assertEquals("3", teks(home, R.id.textBelumLunas));
        assertEquals("300.000", teks(home, R.id.textPendapatan));
        assertEquals("1", teks(home, R.id.textPelangganbaru));
        assertEquals(View.GONE, main.textNotifPelanggan.getVisibility());
        assertEquals(View.GONE, main.textNotifPelangganbaru.getVisibility());

        // RN0004 paid on PEMBAYARAN: HOME, opened again by its tab, shows the new figures
        PembayaranTest.baris(PembayaranTest.halaman(main), 3).performClick();
        Dialog bayar = dialog();
        klik(R.id.textTglLunas);
        PembayaranTest.tanggal(Calendar.getInstance(), 5);
        klik(bayar.getWindow().getDecorView(), R.id.btnLunas);
        klik(R.id.btnOk);
        main.tabLayout.getTabAt(0).select();
        idle();
        assertEquals("3", teks(home, R.id.textLunas));
        assertEquals("2", teks(home, R.id.textBelumLunas));
        assertEquals("650.000", teks(home, R.id.textPendapatan));

        tambahPelanggan("RN0006");
        tambah("pelangganbaru_tambah.php", "nama", "Yani", "alamat", "Jl. Teratai 1", "hp", "0813", "paket", "1", "grup", "1");
        main = restart();
        home = main.getSupportFragmentManager().findFragmentByTag("halaman0").getView();
        assertEquals("6", teks(home, R.id.textPelanggan));
        assertEquals("2", teks(home, R.id.textPelangganbaru));
        assertEquals(View.VISIBLE, main.textNotifPelanggan.getVisibility());
        assertEquals("1", main.textNotifPelanggan.getText().toString());
        assertEquals(View.VISIBLE, main.textNotifPelangganbaru.getVisibility());
        assertEquals("1", main.textNotifPelangganbaru.getText().toString());

        main.tabLayout.getTabAt(1).select();
        main.tabLayout.getTabAt(3).select();
        idle();
        assertEquals(View.GONE, main.textNotifPelanggan.getVisibility());
        assertEquals(View.GONE, main.textNotifPelangganbaru.getVisibility());
        tambahPelanggan("RN0007");
        main = restart();
        assertEquals("1", main.textNotifPelanggan.getText().toString());
        assertEquals(View.GONE, main.textNotifPelangganbaru.getVisibility());
    }

    /** Staff (level 3) see the dashboard without the customer and revenue panels. */
    @Test
    public void dashboardHidesCustomersAndRevenueFromStaff() {
        MainActivity main = (MainActivity) login("karyawan", "karyawan123");
        View home = main.getSupportFragmentManager().findFragmentByTag("halaman0").getView();
        assertEquals(View.GONE, home.findViewById(R.id.layoutPelanggan).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layoutPendapatan).getVisibility());
    }

    /** The app started again with the stored session, as WelcomeActivity does. */
    private static MainActivity restart() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle(3);
        return next(welcome);
    }

    private static void tambahPelanggan(String noPlg) throws Exception {
        tambah("pelanggan_tambah.php", "no_plg", noPlg, "nama", "Tono", "alamat", "Jl. Teratai 2", "hp", "0812",
                "tgl_pasang", new Waktu().getTanggal(), "paket", "1", "grup", "1", "ip", "10.0.0.6");
    }

    /** Adds a row in the stand-in through the app's own connection class, as the app's forms post it. */
    private static void tambah(String php, String... params) throws Exception {
        List<String[]> list = new ArrayList<>();
        list.add(new String[]{"key", KonfigSistem.TOKEN});
        list.add(new String[]{"perusahaan", "riyadnetwork"});
        for (int i = 0; i < params.length; i += 2) {
            list.add(new String[]{params[i], params[i + 1]});
        }
        assertTrue(new HttpsConnection().request(KonfigSistem.SERVER_API + php, list).getBoolean("result"));
    }
}
