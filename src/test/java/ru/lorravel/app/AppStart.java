package ru.lorravel.app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (not a test; surefire's default includes skip it): the launcher activity, or the
 * activity for -Dlink=&lt;deep link&gt;, on a fresh install; prints the screen it shows after
 * -Dsettle milliseconds (5000) and writes it to -Dpng (target/app-start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.setUp();
        AppHost.launch(System.getProperty("link"));
        Activity shown = AppHost.settle(Long.getLong("settle", 5000));
        System.out.println(AppHost.screen(shown));
        File png = new File(System.getProperty("png", "target/app-start.png"));
        AppHost.png(shown, png);
        System.out.println("Screen written to " + png);
    }
}
