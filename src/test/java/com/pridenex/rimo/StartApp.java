package com.pridenex.rimo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): WelcomeActivity under Robolectric against the backend stand-in, followed to the
 * app's first screen; with -Drimo.user and -Drimo.password it logs in through LoginActivity's own
 * fields and button and follows to that role's start screen. Saves target/start.png and prints the
 * screen. Its name keeps it out of the normal test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle(3);
        Activity screen = next(welcome);
        String username = System.getProperty("rimo.user", "");
        if (!username.isEmpty() && screen instanceof LoginActivity) {
            ((TextView) screen.findViewById(R.id.textUsername)).setText(username);
            ((TextView) screen.findViewById(R.id.textPassword)).setText(System.getProperty("rimo.password", ""));
            screen.findViewById(R.id.btnLogin).performClick();
            idle();
            screen = next(screen);
        }
        idle(1);
        View root = screen.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/start.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("SCREEN: " + screen.getClass().getSimpleName() + "  PNG: " + out.getAbsolutePath());
    }
}
