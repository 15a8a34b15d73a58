/*
 * Renders each drawable in R.drawable into a bitmap and checks that it has at least one pixel that
 * is not fully transparent, and that each state list looks different when pressed and when
 * disabled than when only enabled. Drawables with the skipped prefix are passed over, one thumb
 * drawable must stay fully transparent, and the state lists must number exactly 20, so adding or
 * removing one changes that count. NATIVE graphics mode makes drawing yield real pixels, which
 * these checks need.
 */
package com.nordevik.weyefeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The app's art is a stand-in: each image shows, and a control's states look different. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtTest {
    /**
     * Enabled and pressed together.
     */
    private static final int[] PRESSED = {android.R.attr.state_enabled, android.R.attr.state_pressed};
    /**
     * A negative attribute means the state is absent, so this set reads as disabled.
     */
    private static final int[] DISABLED = {-android.R.attr.state_enabled};

    /** The drawable drawn in the state given, at its own size or 40x40 px where it has none. */
    private static Bitmap draw(int id, int... state) {
        Drawable drawable = RuntimeEnvironment.getApplication().getResources().getDrawable(id);
        drawable.setState(state);
        // A drawable with no intrinsic size reports zero or less, and is then drawn at 40 px.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 40;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 40;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean shows(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Shifting the pixel right by 24 leaves its alpha, so any pixel that is not fully
                // transparent counts.
                if (bitmap.getPixel(x, y) >>> 24 != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void eachImageShowsButTheClearThumbAndEachButtonsStatesDiffer() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int buttons = 0;
        for (Field field : R.drawable.class.getFields()) {
            // R fields are static ints, so getInt(null) gives the resource id.
            int id = field.getInt(null);
            if (field.getName().startsWith("abs__")) {
                continue; // ActionBarSherlock's own art
            }
            // The enabled drawing is the baseline every other check compares against.
            Bitmap normal = draw(id, android.R.attr.state_enabled);
            if (id == R.drawable.main_afmf_seek_thumb_transparent) {
                assertFalse(shows(normal)); // the switcher's thumb is hidden once it is let go
                continue;
            }
            assertTrue(field.getName(), shows(normal));
            // A fresh copy from the resources is tested for being a selector; it must differ pixel
            // for pixel from the baseline both when pressed and when disabled.
            if (res.getDrawable(id) instanceof StateListDrawable) {
                assertFalse(field.getName(), normal.sameAs(draw(id, PRESSED)));
                assertFalse(field.getName(), normal.sameAs(draw(id, DISABLED)));
                buttons++;
            }
        }
        // Each selector that passes adds one, so the total must match 20.
        assertEquals(20, buttons);
    }
}
