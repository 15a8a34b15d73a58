package com.nordevik.weyefeye;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareReferenceHelperTest {

    @Test
    public void firstLaunchOfEachNewVersion() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new ShareReferenceHelper(context).isAppNewVersionFirstLauch());
        assertFalse(new ShareReferenceHelper(context).isAppNewVersionFirstLauch());

        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
        assertTrue(new ShareReferenceHelper(context).isAppNewVersionFirstLauch());
        assertFalse(new ShareReferenceHelper(context).isAppNewVersionFirstLauch());
    }
}
