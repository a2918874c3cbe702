/*
 * Checks three view-level pieces of the app: how AspectRatioImageView sizes itself from its
 * drawable, flags and width ratio; that a screen's DetachingRecyclerView drops its adapter on
 * destroy; and that Glide was configured by the app's module. measure builds each image view from
 * attributes made in code. It places the view in a FrameLayout with the id R.id.recycler, so a
 * width ratio can name that parent as its target.
 */
package com.dralalia.terbaikoffline;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The aspect-ratio image view, the detaching list and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Clears static state left by other tests, since one test here starts both screens.
        Services.reset();
    }

    /** A 200x100 drawable in a view with the given flags and width ratio, measured in 400x300. */
    private AspectRatioImageView measure(String flags, String widthRatio, int targetWidth) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, flags);
        if (widthRatio != null) {
            // The target id is set only together with a ratio; the parent built below carries that
            // id.
            attrs.addAttribute(R.attr.aspectWidthRatio, widthRatio).addAttribute(R.attr.aspectTargetId, "@+id/recycler");
        }
        FrameLayout target = new FrameLayout(app);
        target.setId(R.id.recycler);
        // targetWidth is the layout width the cap is taken from, and is 0 when no ratio is given.
        target.setLayoutParams(new FrameLayout.LayoutParams(targetWidth, 300));
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        target.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsDrawable() {
        // The drawable is 2:1 and the spec 400x300: flag 1 keeps the width 400 and derives a
        // height of 200, flag 2 keeps the height 300 and derives a width of 600, and flag 3 gives
        // 400x200 here.
        AspectRatioImageView view = measure("1", null, 0);
        assertEquals(Arrays.asList(400, 200), Arrays.asList(view.getMeasuredWidth(), view.getMeasuredHeight()));
        view = measure("2", null, 0);
        assertEquals(Arrays.asList(600, 300), Arrays.asList(view.getMeasuredWidth(), view.getMeasuredHeight()));
        view = measure("3", null, 0);
        assertEquals(Arrays.asList(400, 200), Arrays.asList(view.getMeasuredWidth(), view.getMeasuredHeight()));
        // Half of a 500 px target caps the width at 250.
        view = measure("3", "0.5", 500);
        assertEquals(Arrays.asList(250, 125), Arrays.asList(view.getMeasuredWidth(), view.getMeasuredHeight()));
        // In a window where no ancestor has the target id, nothing is capped.
        FrameLayout content = (FrameLayout) view.getParent();
        // With the id cleared, no ancestor has R.id.recycler once the layout becomes an activity's
        // content.
        content.setId(View.NO_ID);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(content);
        // Measured again in the same 400x300 spec, the view gives the uncapped 400x200.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals(Arrays.asList(400, 200), Arrays.asList(view.getMeasuredWidth(), view.getMeasuredHeight()));
    }

    @Test
    public void listDropsItsAdapterWhenTheScreenIsDestroyed() throws Exception {
        for (Class<? extends Activity> cls : Arrays.asList(Audio559876.class, Audio571738.class)) {
            ActivityController<? extends Activity> screen = Screens.start(cls);
            DetachingRecyclerView list = (DetachingRecyclerView) Screens.list(screen.get());
            assertNotNull(list.getAdapter());
            // Only the screen's destroy runs between the two checks, so it alone must clear the
            // adapter.
            screen.pause().stop().destroy();
            assertNull(list.getAdapter());
        }
    }

    @Test
    public void glideStartsWithTheAppsModule() throws Exception {
        // Reads Glide's private decodeFormat from the instance Glide.get returns; PREFER_ARGB_8888
        // there shows the app's module set it.
        java.lang.reflect.Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(app)));
    }
}
