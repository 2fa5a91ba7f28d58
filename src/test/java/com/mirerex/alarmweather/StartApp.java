/*
 * Runs the app on the JVM against the local YQL server. It starts the server, writes the server's
 * URLs into the "data" preferences, then has Robolectric build the manifest's launcher activity
 * and prints its visible view tree, followed by any dialog that is still showing.
 */
package com.mirerex.alarmweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import yql.YqlStandIn;

/**
 * The start command (see README): the stand-in server of stubs/ is started and the data
 * preferences point at it, then Robolectric, the phone's stand-in, opens the launcher activity of
 * the manifest and this prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, so the URLs below are built from the port the
        // server actually bound.
        YqlStandIn server = YqlStandIn.start(YqlStandIn.defaultDataFile(), 0);
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the URLs are stored before the activity is created and
        // reads them.
        app.getSharedPreferences("data", 0).edit()
                .putString("yqlUrl", server.yqlUrl()).putString("mainUrl", server.baseUrl() + "/").commit();

        // This relies on the manifest declaring a launcher activity; without one this call returns
        // null.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start and resume, so its layout is inflated
        // before printing.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        System.out.println("== " + activity.getTitle() + " (" + activityClass.getSimpleName() + ")");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        // Only the most recently shown dialog is checked, and only if it is still showing.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog over the screen:");
            print(dialog.getWindow().getDecorView(), "");
        }
        server.stop();
    }

    private static void print(View view, String indent) {
        // Returning here skips the whole subtree, so children of an invisible or gone view are
        // never printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Text is trimmed and its line breaks joined, so "Mon\n12°" prints as "Mon / 12°".
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText().toString().trim().replace("\n", " / ") + "\"" : "";
        // A view with neither id nor text prints no line, but its children still print, one indent
        // level deeper.
        if (!id.isEmpty() || !text.isEmpty())
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text
                    + (view.isClickable() ? " [clickable]" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
