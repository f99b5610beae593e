/*
 * Finds every activity in the app's own package that answers a MAIN/LAUNCHER intent, starts each
 * one under Robolectric with native graphics, and renders its window at a fixed 480x800 pixels
 * into a PNG. RealServices.register() runs once, before the first activity is built, so it is in
 * place for every activity's setup. Each PNG is named by the activity's simple class name, so two
 * launcher activities sharing that name leave only the later file.
 */
package com.Music.CNCO.Offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts each launcher activity of the manifest and writes a screenshot
 * of it to target/screens/NAME.png. Not a test; run with -Dtest=ScreenLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
    @Test
    public void startEachLauncherActivity() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Flags 0 returns the manifest matches as they are; an empty list skips the loop and
        // prints a count of 0.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        RealServices.register();
        File dir = new File("target/screens");
        // The return value of mkdirs is ignored: if the folder already exists, earlier screenshots
        // with the same names are overwritten.
        dir.mkdirs();
        for (ResolveInfo info : found) {
            // asSubclass throws ClassCastException for a launcher entry that is not an Activity,
            // which ends the whole run.
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // The copied intent keeps action and category but names the class explicitly; setup()
            // drives the activity through create, start, resume and visible.
            Activity activity = Robolectric.buildActivity(type, new Intent(launcher).setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
            // Runs the tasks posted to the main looper during setup, so the drawing reflects them.
            shadowOf(Looper.getMainLooper()).idle();
            View decor = activity.getWindow().getDecorView();
            // EXACTLY forces 480x800 whatever the content wants, and the layout box matches the
            // bitmap size, so nothing is offset or clipped.
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(dir, type.getSimpleName() + ".png");
            FileOutputStream out = new FileOutputStream(png);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Started " + type.getName() + ", screenshot " + png);
        }
        System.out.println(found.size() + " launcher activities started");
    }
}
