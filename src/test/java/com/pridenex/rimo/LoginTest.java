/*
 * Logs in under each of four roles and checks which start screen the returned activity is. It then
 * checks that WelcomeActivity routes by the stored session, and that refused logins give no
 * activity and a toast.
 */
package com.pridenex.rimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pridenex.rimo.instalasi.InstalasiActivity;
import com.pridenex.rimo.mainten.MaintenActivity;
import com.pridenex.rimo.mitra.MitraActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /** Each role's credentials open its start screen and store the session. */
    @Test
    public void loginOpensTheRolesStartScreen() {
        assertTrue(login("owner", "owner123") instanceof MainActivity);
        // The level is read through a new Sesi, so it comes from the stored session and not from
        // the activity.
        assertEquals("1", new Sesi().getLevel(org.robolectric.RuntimeEnvironment.getApplication()));
        assertTrue(login("instalasi", "instalasi123") instanceof InstalasiActivity);
        assertTrue(login("mainten", "mainten123") instanceof MaintenActivity);
        assertTrue(login("mitra", "mitra123") instanceof MitraActivity);
    }

    /** A stored session logs in again from WelcomeActivity; without one, LoginActivity. */
    @Test
    public void welcomeFollowsTheStoredSession() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The next started activity is read only after idle(3), which gives the welcome screen
        // time to start it.
        idle(3);
        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // This login leaves a maintenance session stored, so the second WelcomeActivity goes to
        // MaintenActivity instead of LoginActivity.
        login("mainten", "mainten123");
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle(3);
        Intent started = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MaintenActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Empty fields are refused before any request; a wrong password shows the server's message. */
    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        // Null means login opened no start screen; the toast text tells an empty password apart
        // from a wrong one.
        assertNull(login("owner", ""));
        assertEquals("Masukkan password", ShadowToast.getTextOfLatestToast());
        assertNull(login("owner", "salah"));
        assertEquals("Username atau password salah", ShadowToast.getTextOfLatestToast());
    }
}
