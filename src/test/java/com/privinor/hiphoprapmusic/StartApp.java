/*
 * Launches the player screen the way the launcher does and replays a comma-separated list of steps
 * read from a system property, settling after each one. It then prints the toolbar, menu, rows,
 * player bar, buttons, and any toast, started activity or visible dialog, and draws the window
 * into a PNG file. If a playlist file is named, it is copied into place before the activity is
 * built, so the first load finds it. When run with no steps and no playlist, the test also checks
 * that the rows match the shipped track titles. Native graphics mode and a fixed screen size make
 * the drawing real and repeatable.
 */
package com.privinor.hiphoprapmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The app's start: launches the player screen through its launcher intent, runs the steps given
 * in -Dsteps (comma separated: tap:ROW play pause prev next shuffle repeat seek:MS wait:MS
 * menu:ITEM context:GROUP:ROW long:ROW restart rotate), prints what the screen shows and saves it
 * as a PNG (-Dscreen, default target/screen.png). -Dplaylist names a saved playlist file to start
 * from (the JSON the app writes), such as one with remote or live rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Kept in a field so that run() and the restart and rotate steps act on the same activity
     * controller.
     */
    private ActivityController<Audio170238> controller;

    @Test
    public void start() throws Exception {
        Host.install();
        Application app = RuntimeEnvironment.getApplication();
        // The copy has to happen before the activity is built; Files.copy throws if the target
        // already exists.
        if (System.getProperty("playlist") != null) {
            Files.copy(Paths.get(System.getProperty("playlist")), new File(app.getFilesDir(), "Audio170238_playlist.json").toPath());
        }
        // Uses the package's launcher intent, so the activity starts with the same intent a
        // launcher would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio170238.class, launch).setup();
        Host.settle();
        // The default empty property splits into one empty string, which is skipped; each step is
        // split on ':' into a name and its arguments, so "seek:5000" becomes seek with 5000.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.isEmpty()) {
                System.out.println("> " + step);
                run(step.split(":"));
                Host.settle();
            }
        }
        Audio170238 activity = controller.get();
        print(activity);
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; drawing fills it only because native
        // graphics mode is on.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The quality of 100 is ignored for PNG, which is lossless.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The title check runs only on a plain start, because steps or a supplied playlist can
        // change the rows.
        if (System.getProperty("steps", "").isEmpty() && (System.getProperty("playlist") == null)) {
            String[] titles = activity.getResources().getStringArray(R.array.Audio170238_track_titles);
            RecyclerView rows = activity.findViewById(R.id.recycler);
            assertEquals(titles.length, rows.getChildCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText());
            }
        }
    }

    private void run(String[] step) {
        Audio170238 activity = controller.get();
        RecyclerView rows = activity.findViewById(R.id.recycler);
        switch (step[0]) {
            case "tap":
                // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
                // tapping such a row throws.
                rows.findViewHolderForAdapterPosition(Integer.parseInt(step[1])).itemView.performClick();
                break;
            case "long":
                rows.findViewHolderForAdapterPosition(Integer.parseInt(step[1])).itemView.performLongClick();
                break;
            case "seek": {
                SeekBar seekBar = activity.findViewById(R.id.seekbar);
                // The listener is called directly with fromUser true, as if the user had dragged;
                // the bar's own progress is not changed by this call.
                shadowOf(seekBar).getOnSeekBarChangeListener()
                        .onProgressChanged(seekBar, Integer.parseInt(step[1]), true);
                break;
            }
            case "wait":
                // Moves the main looper's clock forward by the given milliseconds and runs the
                // tasks that fall due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(step[1])));
                break;
            case "menu": {
                Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
                // The item is looked up by resource name through id(), so "menu:refresh" runs
                // R.id.refresh.
                menu.performIdentifierAction(id(step[1]), 0);
                break;
            }
            case "context": {
                // A fake item with id ROW in group GROUP goes straight to onContextItemSelected,
                // and no context menu is shown.
                RoboMenuItem item = new RoboMenuItem(Integer.parseInt(step[2]));
                item.setGroupId(Integer.parseInt(step[1]));
                activity.onContextItemSelected(item);
                break;
            }
            case "restart":
                // Pauses and stops, settles so that work started on stop can finish, then restarts
                // and resumes.
                controller.pause().stop();
                Host.settle();
                controller.restart().resume();
                break;
            case "rotate":
                controller.recreate();
                break;
            default:
                // Any other step is a view id name to click, so "play" clicks R.id.play.
                activity.findViewById(id(step[0])).performClick();
                break;
        }
    }

    private static int id(String name) {
        // Returns 0 when no id of that name exists in the app's package.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
                RuntimeEnvironment.getApplication().getPackageName());
    }

    private static void print(Audio170238 activity) {
        System.out.println("toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            items.append(" [").append(menu.getItem(i).getTitle()).append(']');
        }
        System.out.println("menu:" + items);
        RecyclerView rows = activity.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // A row is printed as title, then description, then "marked" when its state view is
            // visible.
            System.out.println("row " + i + ": " + ((TextView) row.findViewById(R.id.row_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.row_description)).getText()
                    + (row.findViewById(R.id.row_state).getVisibility() == View.VISIBLE ? " | marked" : ""));
        }
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The current time is tagged as hidden when its view is not visible, and the seek bar
        // shows progress over max.
        System.out.println("player bar: title=\"" + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "\" time=" + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + (activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? "" : "(hidden)")
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText()
                + " seek=" + seekBar.getProgress() + "/" + seekBar.getMax());
        ViewGroup bar = activity.findViewById(R.id.music_controls);
        StringBuilder shown = new StringBuilder();
        for (String name : new String[] {"indicator_shuffle", "prev", "play", "pause", "next", "indicator_repeat"}) {
            // Any button that is not VISIBLE, whether invisible or gone, is printed with "(gone)".
            shown.append(' ').append(name).append(bar.findViewById(id(name)).getVisibility() == View.VISIBLE ? "" : "(gone)");
        }
        System.out.println("buttons:" + shown);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Reading the next started activity also removes it from the shadow's queue.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is printed only while it is still showing.
        if ((dialog != null) && dialog.isShowing()) {
            System.out.println("dialog:" + texts(dialog.getWindow().getDecorView()));
        }
    }

    /**
     * Walks the view tree depth first and collects only visible TextViews; a hidden group hides
     * all its children, and newlines become " / " so each dialog prints on one line.
     */
    private static String texts(View view) {
        if ((view instanceof TextView) && (view.getVisibility() == View.VISIBLE)) {
            return " [" + ((TextView) view).getText().toString().replace("\n", " / ") + "]";
        }
        StringBuilder text = new StringBuilder();
        if ((view instanceof ViewGroup) && (view.getVisibility() == View.VISIBLE)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
