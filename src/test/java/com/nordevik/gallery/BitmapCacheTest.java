package com.nordevik.gallery;

import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

    @Test
    public void theGalleryScreensShareTheApplicationsCache() {
        Application app = RuntimeEnvironment.getApplication();
        BitmapCache cache = BitmapCache.findOrCreateCache(app);
        Bitmap thumb = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        cache.addBitmapToCache("IMG_0001.JPG", thumb);
        assertSame(thumb, BitmapCache.findOrCreateCache(app).getBitmapFromMemCache("IMG_0001.JPG"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anApplicationHoldingNoCacheIsRefused() {
        BitmapCache.findOrCreateCache(new Application());
    }
}
