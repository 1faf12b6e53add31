/*
 * Prints what MainActivity shows on a 360 by 640 dp screen and saves a PNG of it, with native
 * graphics so the drawing has real pixels. main runs this class through JUnitCore, prints each
 * failure's trace and exits with 0 on success and 1 otherwise, so a shell command can tell the
 * outcome. The test pumps the main looper, then prints the gallery's row count, the menu labels
 * and which views are on screen before drawing the decor view into a bitmap.
 */
package com.ralrelio.windsounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its Android host: gives the media shadows a duration for the raw
 * sounds, launches MainActivity, prints what the screen shows and writes target/screenshot.png.
 * Run by the README's start command; the default test run skips it (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String shown(MainActivity activity, int id) {
        // isShown is true only when the view and every ancestor are visible and attached to a
        // window.
        return activity.findViewById(id).isShown() ? "visible" : "hidden";
    }

    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The gallery's pictures decode on background threads and are handed to the main looper.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView gallery = activity.findViewById(R.id.gallery_list);
        // Header views are left out of the count.
        System.out.println("gallery rows: " + (gallery.getAdapter().getCount() - gallery.getHeaderViewsCount()));
        ListView menu = activity.findViewById(R.id.menu_list);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            labels.append(i == 0 ? "" : " | ").append(((ListMenu.menuItem) menu.getAdapter().getItem(i)).listItemName.toString().replace('\n', ' '));
        System.out.println("menu entries: " + labels);
        System.out.println("gallery: " + shown(activity, R.id.gallery_list) + ", set picture: " + shown(activity, R.id.set_picture)
                + ", menu: " + shown(activity, R.id.menu_list) + ", volume box: " + shown(activity, R.id.volume_control_box)
                + ", ad banner: " + shown(activity, R.id.ad_banner));

        View root = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view and drawn through a Canvas.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}
