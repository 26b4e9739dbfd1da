/*
 * Starts MainActivity once under Robolectric as a runnable entry point and reports what it loaded.
 * Native graphics mode makes drawing the window give real pixels, which the screenshot needs.
 */
package com.rallenex.news;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: Robolectric plays Android's part and launches MainActivity as the launcher
 * does, with the ContentID and ScheduleID extras when they are given as -D properties. It prints the
 * URL the WebView was told to load and writes a screenshot of the window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Only properties that are set become extras, so a run without them is a plain launcher
        // start.
        for (String extra : new String[]{"ContentID", "ScheduleID"})
            if (System.getProperty(extra) != null)
                intent.putExtra(extra, System.getProperty(extra));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling runs posted main-thread work, such as the stub interstitial's load callback,
        // before the URL and the picture are taken.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.MWebView);
        System.out.println("MainActivity started; its WebView loads " + shadowOf(webView).getLastLoadedUrl());

        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero size, so this relies on setup having laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream fails to open if target
        // does not exist; the quality argument has no effect on lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the window: target/screenshot.png");
    }
}
