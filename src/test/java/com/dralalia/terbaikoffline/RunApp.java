/*
 * Launches every launcher activity in the app's package under Robolectric with native graphics,
 * prints each visible, non-empty text in its view tree and writes a PNG screenshot under
 * target/screenshots. For each entry, Services.drain runs queued service work and Screens.layout
 * runs before the bitmap takes its size from the decor view, since Bitmap.createBitmap rejects a
 * zero width or height.
 */
package com.dralalia.terbaikoffline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts each launcher entry of the app under Robolectric, prints the texts on its screen and
 * saves a screenshot: mvn -q test-compile exec:exec@app
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) {
            Intent intent = new Intent(main).setClassName(context, info.activityInfo.name);
            // asSubclass throws if a launcher entry is not an Activity, instead of failing later
            // in buildActivity.
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            Services.drain();
            Screens.layout(activity);
            View root = activity.getWindow().getDecorView();
            System.out.println("Started " + cls.getName() + "; texts on screen:");
            print(root);
            File png = new File("target/screenshots/" + cls.getSimpleName() + ".png");
            // Creates target/screenshots if it is missing, so the FileOutputStream below can open
            // the file.
            png.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
    }

    /**
     * Walks the tree depth-first, in child order. It prints only TextViews (buttons included) that
     * are shown and have text, indented by two spaces.
     */
    private static void print(View v) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
