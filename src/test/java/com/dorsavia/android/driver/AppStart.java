/*
 * Launches the app the way the launcher would and follows the activities it starts itself. Each
 * loop pass starts one activity, lets it run and prints its visible texts, then takes the next
 * started intent. The pass count is capped at ten, and the loop ends sooner when no activity was
 * started. The last activity's window is drawn into a bitmap and written as a PNG.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): the app as Android runs it, from its launcher on, following its own intents.
 * It prints each screen reached and saves the last one as target/start.png. No assertions.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(app, SplashActivity.class);
        Activity activity = null;
        // Stops at the first pass that started no new activity, or after ten passes, so a screen
        // that keeps relaunching cannot loop forever.
        for (int i = 0; intent != null && i < 10; i++) {
            activity = start(intent);
            // Gives timers such as the splash screen's delay 1.5 s to fire and start the next
            // screen.
            runFor(1500);
            print(activity);
            intent = nextStartedActivity();
        }
        View v = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode is what gives the
        // drawing real pixels.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Saved the last screen as target/start.png");
    }

    private void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + texts);
    }

    private void collect(View v, StringBuilder texts) {
        // An invisible view hides its whole subtree, so none of its children's texts are printed.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are skipped, so blank labels add no empty lines.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
