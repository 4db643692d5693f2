/*
 * Saves the stack trace of an uncaught exception to a text file, then passes the exception on to
 * the handler that was the default when this object was built. The constructor does not install
 * the instance; a caller has to register it, for instance with
 * Thread.setDefaultUncaughtExceptionHandler. The file goes through InputOutputFile into the err
 * subdirectory of the root directory, named from Waktu's date and time.
 */
package com.pridenex.rimo.fungsi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.StrictMode;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SendError implements Thread.UncaughtExceptionHandler {
    Activity activity;
    private Thread.UncaughtExceptionHandler defaultUEH;

    /**
     * Relaxes StrictMode for the constructing thread only, so disk writes on it are not flagged;
     * the handler recorded is whichever is default at this moment.
     */
    public SendError(Activity activity) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        String stacktrace = stringWriter.toString();
        printWriter.close();
        sendToServer(stacktrace, "error" + System.nanoTime() + ".stacktrace");
        StackTraceElement[] trace = e.getStackTrace();
        String report = e.toString() + "\n\n";
        report = report + "--------- Stack trace ---------\n\n";
        for (int i = 0; i < trace.length; i++) {
            report = report + "    " + trace[i].toString() + "\n";
        }
        report = report + "-------------------------------\n\n";
        report = report + "--------- Cause ---------\n\n";
        Throwable cause = e.getCause();
        if (cause != null) {
            report = report + cause.toString() + "\n\n";
            StackTraceElement[] causeTrace = cause.getStackTrace();
            for (int i = 0; i < causeTrace.length; i++) {
                report = report + "    " + causeTrace[i].toString() + "\n";
            }
        }
        this.defaultUEH.uncaughtException(t, e);
    }

    private void sendToServer(String stacktrace, String filename) {
        // Written at once: the handler called after this ends the process, and a queued task with it.
        new AsyncTaskClass(stacktrace, filename, getAppLable(activity)).doInBackground("");
    }

    public class AsyncTaskClass extends AsyncTask<String, String, String> {
        String applicationName;
        String stacktrace;

        AsyncTaskClass(final String stacktrace, final String filename, String applicationName) {
            this.applicationName = applicationName;
            this.stacktrace = stacktrace;
        }

        /**
         * Runs on whichever thread calls it and writes Err_ plus the yyyy-MM-dd date, an
         * underscore, the HH:mm:ss time and .txt, so a second crash within the same second
         * replaces the first file.
         */
        @Override
        protected String doInBackground(String... params) {
            InputOutputFile inputOutputFile = new InputOutputFile(null, "err");
            inputOutputFile.writeFile("Err_" + new Waktu().getTanggal() + "_" + new Waktu().getJam() + ".txt", this.stacktrace);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Looks up the application's own label through the package manager, falling back to "Unknown"
     * when the package info cannot be found.
     */
    public String getAppLable(Context pContext) {
        PackageManager lPackageManager = pContext.getPackageManager();
        ApplicationInfo lApplicationInfo = null;
        try {
            lApplicationInfo = lPackageManager.getApplicationInfo(pContext.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (String) (lApplicationInfo != null ? lPackageManager.getApplicationLabel(lApplicationInfo) : "Unknown");
    }
}
