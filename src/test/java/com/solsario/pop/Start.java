/*
 * Runs the nested Screen test through JUnitCore from a plain main method, so the Robolectric
 * runner supplies the Android environment; the test sets up the activity, has Host run services,
 * then reads the grid and optionally draws the window.
 */
package com.solsario.pop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the player under Robolectric, outside the test run: does the host's part (runs the
 * services the app starts or binds), then prints the grid's titles and column count.
 * With -Dscreenshot=path it also writes a PNG of the window.
 */
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Screen.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exits 0 only when the test passed and exactly one test ran.
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {
        @Test
        public void show() throws Exception {
            Host host = new Host();
            Audioplayer_1603167759_6abc02e90f activity =
                    Robolectric.buildActivity(Audioplayer_1603167759_6abc02e90f.class).setup().get();
            // This runs after setup(), so the activity's lifecycle has already started or bound
            // its services.
            host.runServices();
            View root = activity.getWindow().getDecorView();
            RecyclerView grid = activity.findViewById(R.id.playlist_grid);
            // The cast fails the test if the grid uses any layout manager other than
            // GridLayoutManager.
            System.out.println(activity.getTitle() + ": " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount()
                    + " columns");
            // Only the children currently laid out are listed, each assumed to be a TextView.
            for (int i = 0; i < grid.getChildCount(); i++) {
                System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
            }
            String png = System.getProperty("screenshot");
            if (png != null) {
                // The decor view must already have a nonzero size, or createBitmap throws.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + ": " + png);
            }
        }
    }
}
