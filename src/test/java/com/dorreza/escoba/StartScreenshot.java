package com.dorreza.escoba;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test (its name keeps it out of the suite): launches the app as Android's
 * launcher does (the manifest's LAUNCHER activity; Robolectric builds the application AppGlobal
 * from the manifest) at a phone's size, and writes a PNG of what the screen shows. The menu's
 * SurfaceView never gets a surface here, so this host draws its engine onto a bitmap, with the
 * banner over it. Run: mvn -B test -Dtest=StartScreenshot [-Dpng=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class StartScreenshot {

    @Test
    public void start() throws Exception {
        MenuActivity activity = MenuJobsTest.launch();
        View view = activity.gameView;
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        MenuJobsTest.engine(activity).draw(canvas);
        View banner = activity.adView;
        if (banner != null && banner.getVisibility() == View.VISIBLE) {
            canvas.translate(banner.getLeft(), banner.getTop());
            banner.draw(canvas);
        }

        File png = new File(System.getProperty("png", new File(System.getProperty("java.io.tmpdir"), "escoba-start.png").getPath()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen: " + png.getAbsolutePath());
    }
}
