package com.nordevik.weyefeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeViewPagerActivityTest {

    @Test
    public void pagesToTheEndAndCloses() {
        WelcomeViewPagerActivity activity = Robolectric.buildActivity(WelcomeViewPagerActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.welcome_pager);
        Button next = (Button) activity.findViewById(R.id.welcome_btn_next);
        int pages = pager.getAdapter().getCount();
        assertTrue(pages > 1);
        // The pager starts on page 0, and each tap moves one page. After pages − 1 taps it is on
        // the last page.
        for (int page = 1; page < pages; page++) {
            next.performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last page the button reads "done", and only the next tap finishes the activity.
        assertEquals(activity.getString(R.string.welcome_done), next.getText().toString());
        assertFalse(activity.isFinishing());

        next.performClick();
        assertTrue(activity.isFinishing());
    }
}
