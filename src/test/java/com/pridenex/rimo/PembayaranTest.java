/*
 * Tests the payment page, its pay, bulk-pay, cancel and export actions, the receipt printout and
 * the two printer settings screens, all under Robolectric. Tests open the page through login and
 * the third tab, read rows by laying out the RecyclerView, and work option lists and date pickers
 * through helpers that act on the latest dialog. Payment state is checked twice, on screen through
 * daftar and on the server through the month's rows of transaksi.php. Bluetooth is shadowed:
 * printer registers a bonded device, kertas captures what its socket receives, and the static
 * Session printer fields are cleared before each test. Expected status lines are built from the
 * current month, because the fixture's payments fall in it.
 */
package com.pridenex.rimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Waktu;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.konfigurasi.Session;
import com.pridenex.rimo.mitra.MitraActivity;
import com.zj.btsdk.BluetoothService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13-17, 25 and the payment half of 8: the PEMBAYARAN page, its dialogs and the printer. */
public class PembayaranTest extends AppTest {
    /**
     * Transaction endpoint, read for one month through the "bulan" parameter.
     */
    static final String TRX = KonfigSistem.SERVER_API + "transaksi.php";
    /**
     * JUnit creates a new instance for each test, so now and the strings derived from it are
     * computed once per test.
     */
    Calendar now = Calendar.getInstance();
    String bln = tgl("yyyy-MM", now);
    /**
     * Expected status lines: RN0001 paid on the 1st of this month by Andi Karyawan, RN0003 paid
     * today by Sari Admin.
     */
    String lunas1 = "RN0001 LUNAS " + bln + "-01 oleh Andi Karyawan\n";
    String lunas3 = "RN0003 LUNAS " + tgl("yyyy-MM-dd", now) + " oleh Sari Admin\n";

    /**
     * The Session printer fields are static and outlive a test; clearing them starts each test
     * with no printer, which the setup prompts in payOneRowThenCancelIt and
     * partnerActsOnOwnGroupOnly depend on.
     */
    @Before
    public void noPrinter() {
        Session.mService = null;
        Session.con_dev = null;
        Session.mBluetoothAdapter = null;
        Session.namaprinter = null;
    }

    static String tgl(String format, Calendar c) {
        return new SimpleDateFormat(format).format(c.getTime());
    }

    /** "DESEMBER 2026" for that month. */
    static String bulan(Calendar c) {
        // Calendar.MONTH counts from 0, so adding 1 gives the 1 to 12 number passed to
        // getNamaBulan; for example, MONTH 11 gives 12.
        return (new Waktu().getNamaBulan(c.get(Calendar.MONTH) + 1) + " " + c.get(Calendar.YEAR)).toUpperCase();
    }

    /**
     * The payment page is tab index 2, found by the tag "halaman2" after idle has attached it.
     */
    static PembayaranFragment halaman(MainActivity main) {
        main.tabLayout.getTabAt(2).select();
        idle();
        return (PembayaranFragment) main.getSupportFragmentManager().findFragmentByTag("halaman2");
    }

    static PembayaranFragment buka() {
        return halaman((MainActivity) login("owner", "owner123"));
    }

    /** The row at that position, laid out as the screen shows it. */
    static View baris(PembayaranFragment f, int i) {
        // The 9000 pixel height is tall enough to bind every fixture row, so each position has a
        // holder.
        f.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        f.recyclerView.layout(0, 0, 1000, 9000);
        return f.recyclerView.findViewHolderForAdapterPosition(i).itemView;
    }

    /** What the list shows: "no_plg status" per row. */
    static String daftar(PembayaranFragment f) {
        // Builds one line per row, "no_plg status"; a paid row's status carries its date and the
        // name of the user who recorded it.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < f.adapter.getItemCount(); i++) {
            View v = baris(f, i);
            s.append(teks(v, R.id.textNoPlg)).append(' ').append(teks(v, R.id.textStatusBayar)).append('\n');
        }
        return s.toString();
    }

    /** Text of a view of the latest dialog. */
    static String d(int id) {
        // Casts to TextView, so the id must name a text view of the dialog on top.
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** Opens the option list behind the label and taps the entry. */
    static void pilih(View label, String isi) {
        // The label's tap opens a dialog whose layoutMain has one child per option; the first
        // child with exactly this text is tapped, otherwise an AssertionError names the missing
        // option.
        label.performClick();
        ViewGroup list = dialog().findViewById(R.id.layoutMain);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.textView);
            if (t.getText().toString().equals(isi)) {
                t.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + isi);
    }

    /** Sets the date on the open DatePickerDialog and confirms it. */
    static void tanggal(Calendar c, int hari) {
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // updateDate takes a 0-based month, the same as Calendar; the positive button runs the
        // page's date listener, and idle lets the reload that follows finish.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), hari);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Posts to the stand-in as another user of the app would. */
    static void server(String endpoint, String... kv) throws Exception {
        // The token and company come first, then kv is read in pairs; an odd count throws on kv[i
        // + 1].
        List<String[]> params = new ArrayList<>();
        params.add(new String[]{"key", KonfigSistem.TOKEN});
        params.add(new String[]{"perusahaan", "riyadnetwork"});
        for (int i = 0; i < kv.length; i += 2) {
            params.add(new String[]{kv[i], kv[i + 1]});
        }
        // A result of false fails at once, so a server change that did not apply cannot pass
        // silently into the test.
        assertTrue(new HttpsConnection().request(KonfigSistem.SERVER_API + endpoint, params).getBoolean("result"));
    }

    /** A bonded printer "RPP02N" on an enabled adapter. */
    static BluetoothDevice printer() {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        // Enables the default adapter and makes this device its only bonded one.
        shadowOf(a).setEnabled(true);
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(dev).setName("RPP02N");
        shadowOf(a).setBondedDevices(new HashSet<>(Collections.singleton(dev)));
        return dev;
    }

    /** What the printer's socket receives from now on. */
    static ByteArrayOutputStream kertas(BluetoothDevice dev) throws Exception {
        // The UUID is the standard Serial Port Profile id.
        BluetoothSocket sock = dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both write methods send bytes into out instead of a pipe, so out.toString gives
        // everything printed; the pipe is never connected and is never written to.
        shadowOf(sock).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
            }
        });
        return out;
    }

    /** Waits for the background connect, then runs the handler messages. */
    static void terhubung() throws InterruptedException {
        // The connect runs on another thread, so the state is polled up to 100 times at 50 ms,
        // about five seconds, before the assert; idle then delivers the queued handler messages,
        // such as the toast.
        for (int i = 0; i < 100 && Session.mService.getState() != 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, Session.mService.getState());
        idle();
    }

    /** The month's rows, LUNAS / BELUM LUNAS and group filters, search, totals, month picker. */
    @Test
    public void monthViewFiltersSearchAndTotals() {
        PembayaranFragment f = buka();
        assertEquals(bulan(now), f.textBulan.getText().toString());
        // Five customers for the month, in order RN0001 to RN0005, with only RN0001 and RN0003
        // paid.
        assertEquals(lunas1 + "RN0002 BELUM LUNAS\n" + lunas3 + "RN0004 BELUM LUNAS\nRN0005 BELUM LUNAS\n", daftar(f));
        // The total sums only paid rows; the detail dialog splits it 150.000 per group.
        assertEquals("Rp 300.000,-", f.textTotal.getText().toString());
        klik(f.getView(), R.id.layoutTotal);
        assertEquals("GRUP UTARA Rp 150.000,-\nGRUP SELATAN Rp 150.000,-\n", d(R.id.textDetail));
        klik(R.id.btnOk);

        // The status and group filters combine: BELUM LUNAS with SELATAN leaves only RN0004, and
        // SEMUA with SELATAN adds RN0003.
        pilih(f.textOpsi, "LUNAS");
        assertEquals(lunas1 + lunas3, daftar(f));
        pilih(f.textOpsi, "BELUM LUNAS");
        pilih(f.textGrup, "SELATAN");
        assertEquals("RN0004 BELUM LUNAS\n", daftar(f));
        pilih(f.textOpsi, "SEMUA");
        assertEquals(lunas3 + "RN0004 BELUM LUNAS\n", daftar(f));
        // The search works inside the group filter still set, so "bambang" leaves only RN0003 of
        // SELATAN.
        f.textCari.setText("bambang");
        assertEquals(lunas3, daftar(f));
        assertEquals("1 data ditemukan", f.textJmlCari.getText().toString());
        f.textCari.setText("");
        // Resets the group so the month step below sees all five rows.
        pilih(f.textGrup, "SEMUA GRUP");

        // the picker opens on the shown month; the month before shows its own payments and total
        f.textBulan.performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Comparing year times 12 plus month checks both at once; a picker one year off would
        // differ by 12.
        assertEquals(now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH), picker.getDatePicker().getYear() * 12 + picker.getDatePicker().getMonth());
        Calendar lalu = (Calendar) now.clone();
        lalu.add(Calendar.MONTH, -1);
        // Only the month counts; day 20 just has to exist in it.
        tanggal(lalu, 20);
        assertEquals(bulan(lalu), f.textBulan.getText().toString());
        // In the previous month only RN0001 is paid, so the total falls to a single 150.000.
        assertEquals("RN0001 LUNAS " + tgl("yyyy-MM", lalu) + "-01 oleh Andi Karyawan\nRN0002 BELUM LUNAS\n"
                + "RN0003 BELUM LUNAS\nRN0004 BELUM LUNAS\nRN0005 BELUM LUNAS\n", daftar(f));
        assertEquals("Rp 150.000,-", f.textTotal.getText().toString());
    }

    /** An unpaid row is paid with the picked date, then the payment is cancelled. */
    @Test
    public void payOneRowThenCancelIt() throws Exception {
        PembayaranFragment f = buka();
        // Row 1 is RN0002, unpaid this month.
        baris(f, 1).performClick();
        Dialog bayar = dialog();
        assertEquals("RN0002", d(R.id.textNoPlg));
        // Paying without a date is refused by a toast, and the pay dialog stays open.
        klik(R.id.btnLunas);
        assertEquals("Masukkan tanggal pelunasan", ShadowToast.getTextOfLatestToast());
        klik(R.id.textTglLunas);
        // Day 5 of this month is written back into the field as yyyy-MM-05.
        tanggal(now, 5);
        String lunas = bln + "-05";
        assertEquals(lunas, teks(bayar.getWindow().getDecorView(), R.id.textTglLunas));
        // The button is looked up in the saved pay dialog, which has come back to the top now that
        // the picker has closed.
        klik(bayar.getWindow().getDecorView(), R.id.btnLunas);
        assertEquals("Data berhasil disimpan", d(R.id.textPesan));
        assertEquals("LUNAS " + lunas + " oleh Budi Owner", teks(baris(f, 1), R.id.textStatusBayar));
        // Index 1 of the month's rows is RN0002; a non-zero trx_id marks a payment, and it returns
        // to 0 after the cancel.
        assertNotEquals(0, rows(TRX, "bulan", bln).getJSONObject(1).getInt("trx_id"));
        assertEquals(lunas, rows(TRX, "bulan", bln).getJSONObject(1).getString("tgl_lunas"));

        // no printer set up: CETAK of the success dialog prompts and opens the printer settings
        klik(R.id.btnCetak);
        assertEquals("Silahkan setting printer terlebih dahulu", d(R.id.textPesan));
        klik(R.id.btnOk);
        Intent setup = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(PengaturanPrinterActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals("MAIN", setup.getStringExtra("induk"));

        // A long press on a paid row offers to cancel its payment.
        baris(f, 1).performLongClick();
        assertEquals("Batalkan pembayaran?", d(R.id.textPesan));
        klik(R.id.btnYa);
        assertEquals("Pembayaran berhasil dibatalkan", d(R.id.textPesan));
        klik(R.id.btnOk);
        assertEquals("BELUM LUNAS", teks(baris(f, 1), R.id.textStatusBayar));
        assertEquals(0, rows(TRX, "bulan", bln).getJSONObject(1).getInt("trx_id"));
    }

    /** Rows ticked by long press and tap are paid together; paid rows can't be ticked. */
    @Test
    public void bulkPaymentOfTickedRows() throws Exception {
        PembayaranFragment f = buka();
        // A long press starts ticking with row 1; tapping row 0 (RN0001, already paid) ticks
        // nothing, and tapping row 3 adds RN0004, giving two.
        baris(f, 1).performLongClick();
        baris(f, 0).performClick();
        baris(f, 3).performClick();
        assertEquals(View.VISIBLE, f.layoutCentang.getVisibility());
        assertEquals("2 data dipilih", f.textJmlCari.getText().toString());
        klik(f.getView(), R.id.centangBayar);
        Dialog masal = dialog();
        // The bulk dialog lists each ticked customer in list order: number, name, address, phone,
        // package and SN, followed by a blank line.
        assertEquals("RN0002\nSiti Aminah\nJl. Melati 5\n081211110002\nPaket 20 Mbps\nZTEG1A2B3C02\n\n"
                + "RN0004\nRina Wati\nJl. Anggrek 3\n081211110004\nPaket 50 Mbps\nZTEG1A2B3C04\n\n", d(R.id.textView));
        klik(R.id.btnLunas);
        assertEquals("Masukkan tanggal pelunasan", ShadowToast.getTextOfLatestToast());
        klik(R.id.textTglLunas);
        tanggal(now, 9);
        klik(masal.getWindow().getDecorView(), R.id.btnLunas);
        assertEquals("Data berhasil disimpan", d(R.id.textPesan));
        // Both rows get day 09 by Budi Owner, and ticking mode ends, which hides layoutCentang.
        String oleh = " LUNAS " + bln + "-09 oleh Budi Owner\n";
        assertEquals(lunas1 + "RN0002" + oleh + lunas3 + "RN0004" + oleh + "RN0005 BELUM LUNAS\n", daftar(f));
        assertEquals(View.GONE, f.layoutCentang.getVisibility());
        // Index 3 is RN0004, now paid on the server as well.
        assertNotEquals(0, rows(TRX, "bulan", bln).getJSONObject(3).getInt("trx_id"));
    }

    /** The XLS item writes exactly the shown rows of the picked month. */
    @Test
    public void exportWritesTheShownRows() throws Exception {
        MainActivity main = (MainActivity) login("owner", "owner123");
        PembayaranFragment f = halaman(main);
        Calendar lalu = (Calendar) now.clone();
        lalu.add(Calendar.MONTH, -1);
        f.textBulan.performClick();
        tanggal(lalu, 1);
        // In the previous month, UTARA holds RN0001, RN0002 and RN0005.
        pilih(f.textGrup, "UTARA");
        shadowOf(main).clickMenuItem(R.id.menuXls);
        // The file name is the month label lowercased with its space turned into an underscore,
        // under DIR_ROOT.
        File file = new File(KonfigSistem.DIR_ROOT + "pembayaran_" + bulan(lalu).toLowerCase().replace(' ', '_') + ".xls");
        assertEquals("File tersimpan di " + file.getPath(), ShadowToast.getTextOfLatestToast());
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        StringBuilder s = new StringBuilder();
        // Reads columns 0, 5, 6 and 7 of every row, the header included; an unpaid row's date cell
        // is empty.
        for (int r = 0; r < sheet.getRows(); r++) {
            s.append(sheet.getCell(0, r).getContents()).append('|').append(sheet.getCell(5, r).getContents()).append('|')
                    .append(sheet.getCell(6, r).getContents()).append('|').append(sheet.getCell(7, r).getContents()).append('\n');
        }
        assertEquals("NO PELANGGAN|GRUP|STATUS|TGL LUNAS\nRN0001|UTARA|LUNAS|" + tgl("yyyy-MM", lalu) + "-01\n"
                + "RN0002|UTARA|BELUM LUNAS|\nRN0005|UTARA|BELUM LUNAS|\n", s.toString());
    }

    /** The partner's page acts only on its own group SELATAN; printing keeps it the parent. */
    @Test
    public void partnerActsOnOwnGroupOnly() {
        MainActivity mitra = (MainActivity) login("mitra", "mitra123");
        // The partner's login gives a MitraActivity with the tab bar hidden and the payment page
        // already shown.
        assertTrue(mitra instanceof MitraActivity);
        assertEquals(View.GONE, mitra.tabLayout.getVisibility());
        PembayaranFragment f = (PembayaranFragment) mitra.getSupportFragmentManager().findFragmentByTag("halaman2");
        assertTrue(f.isVisible());
        // Only SELATAN's payments count in the total and in its detail.
        assertEquals("Rp 150.000,-", f.textTotal.getText().toString());
        klik(f.getView(), R.id.layoutTotal);
        assertEquals("GRUP SELATAN Rp 150.000,-\n", d(R.id.textDetail));
        Dialog total = dialog();
        // Row 1 is RN0002 of UTARA: its tap and long press open nothing, so the total dialog is
        // still on top, and no ticking starts.
        baris(f, 1).performClick();
        baris(f, 1).performLongClick();
        assertSame(total, dialog());
        assertEquals(View.GONE, f.layoutCentang.getVisibility());
        // Row 3, RN0004 of SELATAN, opens the pay dialog.
        baris(f, 3).performClick();
        assertEquals("RN0004", d(R.id.textNoPlg));

        // the receipt's setup prompt (no printer) and the printer item: back leads to the partner's screen
        baris(f, 2).performClick();
        klik(R.id.btnCetak);
        klik(R.id.btnOk);
        kembaliKe(MitraActivity.class, next(mitra));
        shadowOf(mitra).clickMenuItem(R.id.menuPrinter);
        kembaliKe(MitraActivity.class, next(mitra));
    }

    static void kembaliKe(Class<?> induk, PengaturanPrinterActivity printer) {
        // Back from the settings screen must start the screen named as its parent, checked by
        // class name.
        printer.onBackPressed();
        assertEquals(induk.getName(), shadowOf(printer).getNextStartedActivity().getComponent().getClassName());
    }

    /** CETAK on a paid row writes the NOTA template filled with that payment to the printer. */
    @Test
    public void receiptGoesToTheConnectedPrinter() throws Exception {
        PembayaranFragment f = buka();
        BluetoothDevice dev = printer();
        ByteArrayOutputStream out = kertas(dev);
        // The app prints through the static Session.mService, so connecting it here is what CETAK
        // finds.
        Session.mService = new BluetoothService(f.getActivity(), null);
        Session.mService.connect(dev);
        terhubung();
        // Row 0 is RN0001, paid; CETAK on its dialog prints right away because the service is
        // connected.
        baris(f, 0).performClick();
        klik(R.id.btnCetak);
        String garis = "--------------------------------\n";
        // The bytes are read as GBK; the rule is 32 dashes, and the paid date is shown as
        // dd-MM-yyyy.
        assertEquals("RIYAD NETWORK\nWA 0812-3456-7890\n" + garis + "BUKTI PEMBAYARAN INTERNET\nNo Plg  : RN0001\n"
                + "Nama    : Ahmad Fauzi\nAlamat  : Jl. Mawar 12\nKontak  : 081211110001\nPasang  : 15-01-2023\n"
                + "Paket   : Paket 10 Mbps\nSN      : ZTEG1A2B3C01\nBulan   : " + bulan(now) + "\nLunas   : 01-"
                + tgl("MM-yyyy", now) + "\nPetugas : Andi Karyawan\n" + garis + "Terima kasih atas pembayaran Anda\n\n\n",
                out.toString("GBK"));
    }

    /**
     * A bonded or discovered printer is listed, chosen, connected, test-printed, disconnected
     * (and shown so when the screen opens again).
     */
    @Test
    public void printerSettingsConnectTestPrintDisconnect() throws Exception {
        BluetoothDevice dev = printer();
        ByteArrayOutputStream out = kertas(dev);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PengaturanPrinterActivity.class).putExtra("induk", "MAIN");
        PengaturanPrinterActivity a = Robolectric.buildActivity(PengaturanPrinterActivity.class, start).setup().get();
        // Before a connection, the search button is white and the test button grey.
        assertEquals(Color.WHITE, a.btnCariPrinterBluetooth.getCurrentTextColor());
        assertEquals(Color.LTGRAY, a.btnTesPrinter.getCurrentTextColor());
        a.btnCariPrinterBluetooth.performClick();
        // The search starts the device list for a result, and the test builds that list activity
        // from the same intent.
        ShadowActivity.IntentForResult cari = shadowOf(a).getNextStartedActivityForResult();
        PengaturanPrinterDeviceListActivity list = Robolectric.buildActivity(PengaturanPrinterDeviceListActivity.class, cari.intent).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        assertEquals(1, paired.getAdapter().getCount());
        assertEquals("RPP02N\n00:11:22:33:44:55", paired.getAdapter().getItem(0));

        // The shadow adapter discovers nothing by itself, so the found device and the end of
        // discovery are broadcast by hand.
        klik(list.getWindow().getDecorView(), R.id.button_scan);
        BluetoothDevice lain = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(lain).setName("LAIN");
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, lain));
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        ListView baru = list.findViewById(R.id.new_devices);
        assertEquals("LAIN\nAA:BB:CC:DD:EE:FF", baru.getAdapter().getItem(0));
        assertEquals("Pilih perangkat", list.getTitle().toString());

        // Choosing the bonded entry finishes the list; its result is handed back with
        // receiveResult, and the connection is then awaited.
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        assertTrue(list.isFinishing());
        shadowOf(a).receiveResult(cari.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        terhubung();
        assertEquals("Koneksi sukses", ShadowToast.getTextOfLatestToast());
        assertEquals("RPP02N", a.textPrinter.getText().toString());
        assertEquals(Color.LTGRAY, a.btnCariPrinterBluetooth.getCurrentTextColor());
        assertEquals(Color.WHITE, a.btnTesPrinter.getCurrentTextColor());
        a.btnTesPrinter.performClick();
        assertEquals("Test\n\n", out.toString("GBK"));

        a.btnPutuskanPrinter.performClick();
        idle();
        // After the disconnect the state is 0 and the colours swap back; a screen opened afresh
        // also shows the test button grey.
        assertEquals(0, Session.mService.getState());
        assertEquals(Color.WHITE, a.btnCariPrinterBluetooth.getCurrentTextColor());
        assertEquals(Color.LTGRAY, a.btnTesPrinter.getCurrentTextColor());
        PengaturanPrinterActivity lagi = Robolectric.buildActivity(PengaturanPrinterActivity.class, start).setup().get();
        assertEquals(Color.LTGRAY, lagi.btnTesPrinter.getCurrentTextColor());

        // A placeholder row chooses nothing; with Bluetooth off the greyed buttons do nothing.
        PengaturanPrinterDeviceListActivity kosong = Robolectric.buildActivity(PengaturanPrinterDeviceListActivity.class, cari.intent).setup().get();
        kosong.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        ListView tidakAda = kosong.findViewById(R.id.new_devices);
        assertEquals("Perangkat tidak ditemukan", tidakAda.getAdapter().getItem(0));
        tidakAda.performItemClick(tidakAda.getAdapter().getView(0, null, tidakAda), 0, 0);
        assertFalse(kosong.isFinishing());
        // With Bluetooth off, the test and disconnect taps must return without throwing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PengaturanPrinterActivity mati = Robolectric.buildActivity(PengaturanPrinterActivity.class, start).setup().get();
        mati.btnTesPrinter.performClick();
        mati.btnPutuskanPrinter.performClick();
    }

    /**
     * Refusals: the server's "result false" for a payment or a cancel made stale by another user shows
     * in dialog_gagal; no cancel offer while rows are ticked; level 4 may not pay in bulk.
     */
    @Test
    public void refusalsOfThePaymentPage() throws Exception {
        PembayaranFragment f = buka();
        // Another user pays RN0002 for this month on the server, so the page's unpaid row is out
        // of date and its payment comes back refused.
        server("transaksi_tambah.php", "bulan", bln, "pelanggan", "2", "paket", "2", "tgl_lunas", bln + "-02", "user", "2");
        baris(f, 1).performClick();
        Dialog bayar = dialog();
        klik(R.id.textTglLunas);
        tanggal(now, 3);
        klik(bayar.getWindow().getDecorView(), R.id.btnLunas);
        assertEquals("Gagal", d(R.id.textJudul));
        assertEquals("Pelanggan sudah lunas untuk bulan " + bln, d(R.id.textPesan));

        // The server deletes transaction 1, so a later cancel of RN0001 finds nothing.
        server("transaksi_hapus.php", "id", "1");
        // A long press on RN0004 starts ticking without opening a dialog, so the Gagal dialog
        // stays on top; while ticking, a long press on row 0 offers no cancel.
        baris(f, 3).performLongClick();
        Dialog gagal = dialog();
        baris(f, 0).performLongClick();
        assertSame(gagal, dialog());
        // Leaving ticking mode lets the long press offer the cancel, which the server then
        // refuses.
        klik(f.getView(), R.id.centangBack);
        baris(f, 0).performLongClick();
        klik(R.id.btnYa);
        assertEquals("Pembayaran tidak ditemukan", d(R.id.textPesan));

        // Not reachable in the app: levels 4 and 5 log in to their own screens, which lead to no
        // payment page. Here the installer's login replaces the session under the open page.
        login("instalasi", "instalasi123");
        // With the installer's session, bulk payment is refused with a toast.
        klik(f.getView(), R.id.centangBayar);
        assertEquals("Akses ditolak", ShadowToast.getTextOfLatestToast());
    }
}
