/*
 * Launches the home screen under Robolectric on a fixed 360 by 640 dp xhdpi screen and prints the
 * title bar and the laid-out tiles. It saves PNG renders of that screen and, when one is showing,
 * of the latest dialog. It asserts nothing; it is run alone to see the screen.
 */
package com.melsazo.smarttool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsazo.smarttool.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: the real MainActivity in Robolectric. Prints what the home screen
 * shows and saves it as target/home-screen.png (and the agreement dialog as
 * target/agreement-dialog.png). Run it with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted during startup, such as showing the dialog, before anything is read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = activity.findViewById(R.id.title_layout_title_text);
        TextView about = activity.findViewById(R.id.title_layout_option_button);
        System.out.println("Title bar: " + title.getText() + " [" + about.getText() + "]");
        RecyclerView grid = activity.findViewById(R.id.choose_problem_recycler_view);
        // Only children the RecyclerView has laid out are counted, so tiles off screen are not
        // printed.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView tile = grid.getChildAt(i).findViewById(R.id.item_title);
            System.out.println("Tile " + (i + 1) + ": " + tile.getText());
        }
        save(activity.getWindow().getDecorView(), "home-screen.png");

        // Null when no dialog was made; a dismissed dialog is skipped by the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
            save(dialog.getWindow().getDecorView(), "agreement-dialog.png");
        }
    }

    private static void print(View view) {
        // Prints visible TextViews, buttons included, and recurses into every ViewGroup whatever
        // its visibility; hidden TextViews are skipped.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, String name) throws Exception {
        // Needs a laid-out view, since createBitmap fails for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist for the stream to open.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getPath());
    }
}
