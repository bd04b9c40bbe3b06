/*
 * Starts the app on the harness server, waits until MainActivity shows a list, and then waits a
 * fixed 1.5 s so images and later rows can draw. It then saves a screenshot and every text in the
 * window, one per line.
 */
package com.rentalio.umasou.app;

import android.app.Activity;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.rentalio.umasou.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileWriter;
import java.util.concurrent.Callable;

/**
 * The start command (see README): the replacement server, then the app from its manifest (MainApplication, then the
 * launcher activity) until the first page has loaded, on a tall screen so that it shows several cards; writes
 * target/start.png and target/start.txt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppHarness.server(context);
        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHarness.shownList(activity.getWindow().getDecorView()) != null;
            }
        });
        AppHarness.settle(1500);
        AppHarness.screenshot(activity, "target/start.png");
        // The path is relative to the working directory, and each run overwrites the file.
        FileWriter out = new FileWriter("target/start.txt");
        for (String text : AppHarness.texts(activity.getWindow().getDecorView())) {
            out.write(text + "\n");
        }
        out.close();
    }
}
