/*
 * Walks the gallery screens against a WeyeFeyeBox: the slot list and the folder list each open the
 * grid of the chosen folder, and the grid shows images, videos and raws on its tabs and pages in
 * more as it is scrolled. Each screen is started with the box's host and a slot in its intent;
 * GalleryActivity also gets the folder "100CANON". Activities a screen starts are read from the
 * application's shadow through started(), waiting with MainLooper.await since the screens load in
 * the background. Other checks cover a folder list that fails after its screen is gone and a grid
 * shorter than one row.
 */
package com.nordevik.gallery;

import static com.nordevik.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordevik.weyefeye.R;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class GalleryNavigationTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private WeyeFeyeBox mBox;

    @After
    public void stopBox() {
        mBox.close();
    }

    private void startBox(String camera) throws Exception {
        mBox = new WeyeFeyeBox(camera);
        mBox.start();
    }

    private <T extends Activity> T start(Class<T> screen, int slot) {
        Intent intent = new Intent(mApp, screen).putExtra("ip", WeyeFeyeBox.HOST).putExtra("slot", slot);
        // Only the grid needs a folder; the slot and folder screens find theirs from the box.
        return Robolectric.buildActivity(screen, screen == GalleryActivity.class
                ? intent.putExtra("folder", "100CANON") : intent).setup().get();
    }

    /** The activity that the screen started, once it has. */
    private Intent started() throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so the array keeps it once found
        // and the condition stays true on await's final check.
        Intent[] next = new Intent[1];
        await(() -> next[0] != null || (next[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * -1 as the default makes a missing slot extra fail against slots 0 and 1.
     */
    private static void assertOpensGrid(Intent intent, String folder, int slot) {
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(WeyeFeyeBox.HOST, intent.getStringExtra("ip"));
        assertEquals(folder, intent.getStringExtra("folder"));
        assertEquals(slot, intent.getIntExtra("slot", -1));
    }

    @Test
    public void theSecondSlotWithOneFolderOpensItsGridWhichKeepsItsPhotosWhenTurned() throws Exception {
        startBox("nikon");
        SlotsActivity slots = start(SlotsActivity.class, 0);
        // Position 1 is the second slot, which on the nikon box holds only 100ND800, so the grid
        // opens directly.
        shadowOf((ListView) slots.findViewById(R.id.slot_list)).performItemClick(1);
        Intent intent = started();
        assertOpensGrid(intent, "100ND800", 1);
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
        // Recreating the activity, as a rotation does, must still leave the grid with its one
        // photo.
        gallery.recreate();
        GridView grid = (GridView) gallery.get().findViewById(R.id.gridview);
        await(() -> grid.getCount() > 0);
        assertEquals(1, grid.getCount());
        assertEquals("DSC_0004.JPG", ((MediaItem) grid.getItemAtPosition(0)).getFileName());
    }

    @Test
    public void aTappedFolderOpensItsGrid() throws Exception {
        startBox("nikon");
        GalleryFolderActivity folders = start(GalleryFolderActivity.class, 1);
        ListView list = (ListView) folders.findViewById(R.id.folder_list);
        // The folder list fills in the background, so the tap waits for its single row.
        await(() -> list.getChildCount() == 1);
        assertEquals("100ND800", ((TextView) list.getChildAt(0).findViewById(R.id.tv_folder)).getText().toString());
        shadowOf(list).performItemClick(0);
        assertOpensGrid(started(), "100ND800", 1);
    }

    @Test
    public void aFolderListThatFailsAfterTheScreenIsLeftShowsNoError() throws Exception {
        startBox("nikon");
        // Closing the box makes the folder list's request fail.
        mBox.close();
        PausedExecutorService tasks = new PausedExecutorService();
        // AsyncTask work is held in this executor until runAll, so the request runs only after the
        // activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Robolectric.buildActivity(GalleryFolderActivity.class, new Intent(mApp, GalleryFolderActivity.class)
                .putExtra("ip", WeyeFeyeBox.HOST).putExtra("slot", 1)).setup().pause().stop().destroy();
        tasks.runAll();
        // The failure's result is posted to the main looper; idling it lets that run, and no
        // dialog may follow.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theTabsShowTheFolderImagesVideosAndRawFiles() throws Exception {
        startBox("canon");
        GalleryActivity gallery = start(GalleryActivity.class, 0);
        GridView grid = (GridView) gallery.findViewById(R.id.gridview);
        // The first tab holds the folder's two JPEGs; waiting for the second thumbnail to load
        // means both rows are drawn.
        await(() -> grid.getChildCount() == 2 && ((ThumbnailView) grid.getChildAt(1)).isLoaded());
        assertEquals("IMG_0002.JPG", ((MediaItem) grid.getItemAtPosition(0)).getFileName());
        // Tab 1 holds the videos; its single item must show a badge drawn in the cell's second
        // child.
        gallery.getSupportActionBar().getTabAt(1).select();
        await(() -> grid.getChildCount() == 1 && ((ThumbnailView) grid.getChildAt(0)).isLoaded());
        assertEquals("MVI_0003.MOV", ((MediaItem) grid.getItemAtPosition(0)).getFileName());
        assertNotNull(((ImageView) ((ViewGroup) grid.getChildAt(0)).getChildAt(1)).getDrawable()); // the video badge
        // Tab 2 holds the raws, with IMG_0001.CR2 at position 1 of its two items.
        gallery.getSupportActionBar().getTabAt(2).select();
        await(() -> grid.getCount() == 2);
        assertEquals("IMG_0001.CR2", ((MediaItem) grid.getItemAtPosition(1)).getFileName());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        startBox("canon");
        // Thirty captures add thirty JPEGs to the card's two, for 32 images.
        for (int i = 0; i < 30; i++) {
            try (InputStream in = new URL("http://" + WeyeFeyeBox.HOST + ":8080/capture?af=0").openStream()) {
                in.readAllBytes();
            }
        }
        GridView grid = (GridView) start(GalleryActivity.class, 0).findViewById(R.id.gridview);
        // The first page holds 30 of the 32; selecting the last loaded item fetches the next page
        // with the remaining 2.
        await(() -> grid.getCount() == 30);
        grid.setSelection(29);
        await(() -> grid.getCount() == 32);
    }

    @Test
    @Config(qualifiers = "w403dp-h140dp") // a grid 100dp high: a row of 100dp thumbnails fits, but with the spacing counts as none
    public void aGridShorterThanARowShowsItsPhotos() throws Exception {
        startBox("canon");
        GridView grid = (GridView) start(GalleryActivity.class, 0).findViewById(R.id.gridview);
        // The grid must still lay out and load its two thumbnails when its height fits less than
        // one spaced row.
        await(() -> grid.getChildCount() == 2 && ((ThumbnailView) grid.getChildAt(1)).isLoaded());
    }
}
