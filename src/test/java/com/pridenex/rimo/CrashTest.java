package com.pridenex.rimo;

import static org.junit.Assert.assertTrue;

import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.konfigurasi.KonfigSistem;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class CrashTest extends AppTest {

    /**
     * The screens install SendError as the default handler; an uncaught exception leaves its
     * stack trace in a file under DIR_ROOT/err/, written before it is passed on to the handler before
     * it, which ends the process.
     */
    @Test
    public void uncaughtExceptionLeavesItsStackTrace() throws Exception {
        AtomicBoolean diteruskan = new AtomicBoolean();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> diteruskan.set(true));
        login("owner", "owner123");
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof SendError);

        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the process ends: nothing queued runs
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("uji crash"));
        boolean ada = false;
        for (File file : new File(KonfigSistem.DIR_ROOT + "err/").listFiles()) {
            String isi = new String(Files.readAllBytes(file.toPath()));
            ada |= file.getName().startsWith("Err_") && isi.startsWith("java.lang.IllegalStateException: uji crash")
                    && isi.contains("at com.pridenex.rimo.CrashTest.uncaughtExceptionLeavesItsStackTrace");
        }
        assertTrue(ada);
        assertTrue(diteruskan.get());
    }
}
