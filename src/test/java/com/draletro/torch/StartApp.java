package com.draletro.torch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.draletro.torch.activity.HomeAct;
import com.draletro.torch.manager.SkinManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * README's start: launches the manifest's launcher activity, HomeAct, on the Robolectric device,
 * prints what came up and writes a picture of the screen to target/home.png. Surefire runs it only
 * when named: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Sends the app's Log output, including the Analytics lines, to the console.
        ShadowLog.stream = System.out;
        // The camera, media and service must exist before HomeAct starts.
        TestDevice.setUp();
        HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
        // Runs work HomeAct posted during startup, so the printed state and picture are settled.
        ShadowLooper.idleMainLooper();
        View screen = home.getWindow().getDecorView();
        System.out.println("Screen: " + home.getLocalClassName() + ", " + screen.getWidth() + "x" + screen.getHeight());
        System.out.println("Torch: " + (TestDevice.torchOn() ? "on" : "off"));
        System.out.println("Skin: " + home.getResources().getResourceEntryName(SkinManager.getCurrentSkin(home)));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality argument has no effect. The target directory must
            // exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }
}
