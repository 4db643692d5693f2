/*
 * Drives MainActivity's user tab under Robolectric. buka logs in as owner and opens the tab,
 * form() builds the UserFormActivity the page asked to start, and simpan clicks save and hands the
 * form's result back to MainActivity by hand. The tests check list rows, dialogs and toasts, and
 * also the rows read from user.php. buka must run first, since form and simpan both read main's
 * shadow.
 */
package com.pridenex.rimo;

import static com.pridenex.rimo.PaketTest.baris;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pridenex.rimo.konfigurasi.KonfigSistem;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class UserTest extends AppTest {
    MainActivity main;
    UserFragment page;

    /**
     * The users listed; one added through UserFormActivity, one edited (name, level, and the
     * group picked in GrupActivity) with its password left unshown and kept, the added one deleted by
     * a long press.
     */
    @Test
    public void userListAddEditDelete() throws Exception {
        buka();
        // The list starts with six users, and row 0 is the owner.
        assertEquals(6, page.adapter.getItemCount());
        assertEquals("Budi Owner", teks(baris(page.recyclerView, 0), R.id.textNama));
        assertEquals("OWNER", teks(baris(page.recyclerView, 0), R.id.textLevel));

        klik(page.getView(), R.id.btnTambah);
        UserFormActivity form = form();
        isi(form, "Tono Teknisi", "tono", "tono123");
        // Spinner position 4 shows up on the row as INSTALASI; in the edit below, position 2 shows
        // up as ADMINISTRATOR.
        form.spinnerLevel.setSelection(4);
        simpan(form);
        assertEquals("Data berhasil disimpan", teks(dialog().getWindow().getDecorView(), R.id.textPesan));
        klik(R.id.btnOk);
        assertEquals(7, page.adapter.getItemCount());
        // The new user lands at row 4, not at the end. Row 4 is also the row long-pressed for
        // deletion further down.
        View baru = baris(page.recyclerView, 4);
        assertEquals("Tono Teknisi", teks(baru, R.id.textNama));
        assertEquals("tono", teks(baru, R.id.textUsername));
        assertEquals("INSTALASI", teks(baru, R.id.textLevel));

        baris(page.recyclerView, 2).performClick();
        idle();
        form = form();
        assertEquals("Andi Karyawan", form.textNama.getText().toString());
        assertEquals(3, form.spinnerLevel.getSelectedItemPosition());
        // When editing, the password field is left empty. The final login as karyawan checks that
        // saving kept the old password.
        assertEquals("", form.textPassword.getText().toString());
        form.textNama.setText("Andi Admin");
        form.spinnerLevel.setSelection(2);
        form.textGrup.performClick();
        // GrupActivity is started for a result by the form, not by main. Its result is passed back
        // by hand through receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        GrupActivity grup = Robolectric.buildActivity(GrupActivity.class, pick.intent).setup().get();
        idle();
        // Row 1 of the group list is SELATAN, as the next assertion shows.
        baris(grup.recyclerView, 1).performClick();
        shadowOf(form).receiveResult(pick.intent, shadowOf(grup).getResultCode(), shadowOf(grup).getResultIntent());
        assertEquals("SELATAN", form.textGrup.getText().toString());
        simpan(form);
        klik(R.id.btnOk);
        View andi = baris(page.recyclerView, 2);
        assertEquals("Andi Admin", teks(andi, R.id.textNama));
        assertEquals("ADMINISTRATOR", teks(andi, R.id.textLevel));
        assertEquals("SELATAN", teks(andi, R.id.textGrup));

        // The long press asks for confirmation, and btnYa confirms the delete.
        baris(page.recyclerView, 4).performLongClick();
        idle();
        klik(R.id.btnYa);
        assertEquals("Data berhasil dihapus", teks(dialog().getWindow().getDecorView(), R.id.textPesan));
        klik(R.id.btnOk);
        assertEquals(6, page.adapter.getItemCount());
        // Checks the server side as well: six rows remain, and "tono" appears nowhere in the
        // returned JSON.
        JSONArray users = rows(KonfigSistem.SERVER_API + "user.php");
        assertEquals(6, users.length());
        assertFalse(users.toString().contains("tono"));
        assertTrue(login("karyawan", "karyawan123") instanceof MainActivity);
    }

    /** An empty field or no level keeps the form open with a toast; a username in use: the server's message. */
    @Test
    public void userFormRefusesEmptyFieldsAndTakenUsername() throws Exception {
        buka();
        klik(page.getView(), R.id.btnTambah);
        UserFormActivity form = form();
        // Each click reports only the first missing input, checked in the order name, password,
        // level. The username "owner" passes these local checks.
        klik(form.getWindow().getDecorView(), R.id.btnSimpan);
        assertEquals("Masukkan nama", ShadowToast.getTextOfLatestToast());
        isi(form, "Tono", "owner", "");
        klik(form.getWindow().getDecorView(), R.id.btnSimpan);
        assertEquals("Masukkan password", ShadowToast.getTextOfLatestToast());
        isi(form, "Tono", "owner", "tono123");
        klik(form.getWindow().getDecorView(), R.id.btnSimpan);
        assertEquals("Pilih level", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        // Once local checks pass, the form returns RESULT_OK. The server's refusal then comes back
        // as a Gagal dialog on the page.
        form.spinnerLevel.setSelection(3);
        simpan(form);
        assertEquals("Gagal", teks(dialog().getWindow().getDecorView(), R.id.textJudul));
        assertEquals("Username owner sudah dipakai", teks(dialog().getWindow().getDecorView(), R.id.textPesan));
        // The refused add leaves the server count at six.
        assertEquals(6, rows(KonfigSistem.SERVER_API + "user.php").length());
    }

    private void buka() {
        main = (MainActivity) login("owner", "owner123");
        // Tab index 6 matches the fragment tag "halaman6".
        main.tabLayout.getTabAt(6).select();
        idle();
        page = (UserFragment) main.getSupportFragmentManager().findFragmentByTag("halaman6");
    }

    /** The form the page started for a result, as the system starts it. */
    private UserFormActivity form() {
        // peek leaves the intent queued, so simpan can later take the same intent and pass it to
        // receiveResult.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(UserFormActivity.class, intent).setup().get();
    }

    private static void isi(UserFormActivity form, String nama, String username, String password) {
        form.textNama.setText(nama);
        form.textUsername.setText(username);
        form.textPassword.setText(password);
    }

    /** Clicks Simpan and hands the form's result back to the page that started it. */
    private void simpan(UserFormActivity form) {
        klik(form.getWindow().getDecorView(), R.id.btnSimpan);
        // Precondition: the form must have finished with RESULT_OK; otherwise there is no result
        // to deliver.
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // get, unlike peek, removes the intent from the queue, so the next form() sees the next
        // request.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // Lets the page act on the result before assertions read its dialog or list.
        idle();
    }
}
