/*
 * The app's start command (see README): Robolectric, as the host, resolves the launcher intent,
 * or a VIEW intent for -Dlink=..., through the manifest and starts the activity it names; then it
 * prints the URL that the WebView was asked to load and the highlighted dock tab, and writes the
 * screen to target/screen.png.
 */
package com.norveto.lumen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** Starts the activity that the manifest names for this intent, as the host does. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> start(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) throw new IllegalStateException("no activity in the manifest takes " + intent);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return (ActivityController<MainActivity>) Robolectric.buildActivity(cls, intent).setup();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test public void run() throws Exception {
        String link = System.getProperty("link", "");
        MainActivity a = start(link.isEmpty() ? launcher()
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)).get();
        System.out.println("url: " + shadowOf(a.web).getLastLoadedUrl());
        System.out.println("tab: " + a.dock.cmds[a.dock.active]);
        View screen = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
