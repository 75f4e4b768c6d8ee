/*
 * Launches the app, waits until the first screen lists rows, prints the screen title and one line
 * per row, then draws the whole window into a bitmap saved as a PNG.
 */
package com.lanmetra.thechurchapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.handlers.table.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start: runs the launcher against the backend named by -Dbackend.url, prints what the
 * first screen shows and saves it as target/start-screen.png. Not part of the test suite (run it
 * with -Dtest=StartExample).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartExample {
    @Test
    public void start() throws Exception {
        // No backend is started here, so backend.url has to be set when the run begins.
        FragmentHostActivity activity = TestLauncher.launch();
        ListView list = TestLauncher.rows(activity);
        System.out.println("Screen: " + activity.getTitle());
        ListAdapter adapter = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            TableRow row = (TableRow) adapter.getItem(i);
            // The alternative text is added after " - " only when it is not null. A row named
            // Sermons with no alternative prints "Row: Sermons".
            System.out.println("Row: " + row.getName() + (row.getAlternative() != null ? " - " + row.getAlternative() : ""));
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out window, which the screen qualifiers in @Config
        // set; native graphics mode makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist.
        // try-with-resources closes the stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
