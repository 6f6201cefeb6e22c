/*
 * Runs the launcher against the stub server, waits for either the app grid or the not-found view,
 * then lays the window out at 480 by 800 pixels, prints every visible text and draws the screen
 * into a PNG.
 */
package com.dorvovik.toolwhatsapp;

import static com.dorvovik.toolwhatsapp.StubClient.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dorvovik.toolwhatsapp.Activities.StartActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start in its host here (build/start.sh): the launcher activity against the stub
 * server, its texts printed and its screen saved as target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        // The networks are marked connected so that the launcher asks for its list.
        StubClient.deviceNetwork(true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        GridView grid = start.findViewById(R.id.gv_apps);
        // Either result ends the wait, so the picture is taken whether or not the server answered.
        waitFor("the app list", () -> grid.getAdapter() != null || start.findViewById(R.id.not_found).isShown());
        View screen = start.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 480 by 800 itself, so it fills the
        // bitmap of that size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes draw render real pixels into the bitmap.
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/start.png");
        // The folder is made first, because FileOutputStream does not create missing directories.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved as " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Only TextViews that are shown get printed; a TextView that is a group is printed rather
        // than walked, and other groups are walked in child order.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("screen text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
