package com.pridenex.rimo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.konfigurasi.KonfigSistem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared setup of the job tests: a fresh backend stand-in (stubs/server.py) for each test, AsyncTasks
 * run at once on the main thread, and small steps that drive the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static Process server;

    @Before
    public void startServer() throws Exception {
        server = new ProcessBuilder("python3", "stubs/server.py", "--port", "8181").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening")) { }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** Runs what the main looper holds, advancing the clock by the given seconds. */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the app (WelcomeActivity stores the company code) and logs in through LoginActivity's own
     * fields and button; returns the activity it started, or null.
     */
    static Activity login(String username, String password) {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.textUsername)).setText(username);
        ((TextView) login.findViewById(R.id.textPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        return next(login);
    }

    /** Starts the activity that the given one started last, as the system would; null if none. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) { // a permission request
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a view of the latest dialog and runs what follows. */
    static void klik(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    static void klik(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static String teks(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The stand-in's rows, read through the app's own connection class: data of a list endpoint. */
    static JSONArray rows(String url, String... params) throws Exception {
        List<String[]> list = new ArrayList<>();
        list.add(new String[]{"key", KonfigSistem.TOKEN});
        list.add(new String[]{"perusahaan", "riyadnetwork"});
        for (int i = 0; i < params.length; i += 2) {
            list.add(new String[]{params[i], params[i + 1]});
        }
        JSONObject json = new HttpsConnection().request(url, list);
        return json.getJSONArray("data");
    }
}
