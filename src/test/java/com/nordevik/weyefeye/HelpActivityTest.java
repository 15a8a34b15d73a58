/*
 * Checks HelpActivity's list, which must have one row per entry of the help_items array, each
 * titled from that array. Each row holds a WebView that stays hidden until the row is tapped. The
 * tap must show the page and load the first topic's HTML asset, and the row must stay expanded
 * after the adapter binds its rows again.
 */
package com.nordevik.weyefeye;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void aTopicOpensItsPage() throws Exception {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView list = activity.getListView();
        String[] topics = activity.getResources().getStringArray(R.array.help_items);
        assertEquals(topics.length, list.getAdapter().getCount());

        View first = list.getChildAt(0);
        assertEquals(topics[0], ((TextView) first.findViewById(R.id.helpTextViewTitle)).getText().toString());
        WebView page = (WebView) first.findViewById(R.id.helpWebViewDetail);
        // Collapsed before the tap.
        assertEquals(View.GONE, page.getVisibility());
        first.performClick();
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("file:///android_asset/html/connect.html", shadowOf(page).getLastLoadedUrl());

        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged(); // its rows bound again, as after a scroll
        // Runs the looper work the notify queued, so the list rebuilds its children before the row
        // is read again.
        shadowOf(Looper.getMainLooper()).idle();
        // The row must still be expanded, so the open state is not lost when the row is bound
        // anew.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.helpWebViewDetail).getVisibility());
    }
}
