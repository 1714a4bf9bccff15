/*
 * Opens MainActivity, waits for the ad carousel, prints the server URL, the ad count and every
 * visible text, then draws the whole window into a PNG. The texts and the image are taken only
 * after the carousel has loaded, so both include it.
 */
package com.meldalix.vvtrip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldalix.vvtrip.activity.MainActivity;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the stand-in server and MainActivity under Robolectric; prints the texts the
 * screen shows and saves a screenshot to target/main-screen.png. Left out of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws IOException {
        MainActivity activity = open(MainActivity.class);
        ViewPager ads = activity.findViewById(R.id.vp_home_ad);
        // The adapter is set late, so without this wait the count and the screenshot would miss
        // the ads.
        waitUntil(() -> ads.getAdapter() != null);
        View root = activity.getWindow().getDecorView();
        System.out.println("Server: " + server.apiUrl());
        System.out.println("Ads in the carousel: " + ads.getAdapter().getCount());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size. Under the class's NATIVE graphics mode,
        // draw() renders real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist; otherwise the stream throws
        // FileNotFoundException, and the test fails with that IOException.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }

    /**
     * Walks the view tree depth first and skips any view that is INVISIBLE or GONE, along with all
     * its children. A TextView with text (buttons included) is printed and not descended into; an
     * empty TextView prints nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
