/*
 * Checks what the grid's selection and its ActionMode items do with a canon box's 100CANON folder:
 * save to the phone, share via a chooser, upload to a tether PC, delete from the card, and open or
 * stream a tapped video. grid() starts GalleryActivity on the image or video tab and waits until
 * the expected thumbnails have loaded. Taps then go to views in the decor view, where the
 * ActionMode's items appear. Progress and results come from background work, so the checks poll
 * with MainLooper.await.
 */
package com.nordevik.gallery;

import static com.nordevik.MainLooper.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordevik.dslrcontroller.Dslr;
import com.nordevik.weyefeye.R;
import com.nordevik.wpacontroller.WlanDevices;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import box.WeyeFeyeBox;
import internet.InternetProxy;
import tether.TetherPc;

/** The grid's selection (long-press, then taps) and its ActionMode items; wide enough to show them all. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class ImageGridFragmentTest {
    /**
     * Card path of the folder; joined with a file name it is both a box URL path and the name the
     * delete check looks for.
     */
    private static final String FOLDER = "/slot0/DCIM/100CANON/";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The application is cast to DslrApplication so a check can set the connected Dslr.
     */
    private final DslrApplication mApp = (DslrApplication) RuntimeEnvironment.getApplication();
    private WeyeFeyeBox mBox;
    private GalleryActivity mGallery;
    private GridView mGrid;

    @Before
    public void startBox() throws Exception {
        // Saved files go under WeyeFeye/100CANON in external storage, which must be mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mBox = new WeyeFeyeBox("canon");
        mBox.start();
    }

    @After
    public void stopBox() {
        mBox.close();
    }

    /** The grid of 100CANON on a tab (0 image, 1 video), once its thumbnails are in. */
    private void grid(int tab, int count) throws InterruptedException {
        Intent intent = new Intent(mApp, GalleryActivity.class).putExtra("ip", WeyeFeyeBox.HOST)
                .putExtra("folder", "100CANON").putExtra("slot", 0);
        mGallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        mGallery.getSupportActionBar().getTabAt(tab).select();
        mGrid = (GridView) mGallery.findViewById(R.id.gridview);
        // Waiting for the last of count thumbnails to load means every cell of the tab is in
        // place.
        await(() -> mGrid.getChildCount() == count && ((ThumbnailView) mGrid.getChildAt(count - 1)).isLoaded());
    }

    /** Long-presses the first thumbnail, then taps the item of the ActionMode. */
    private void selectFirstAnd(int item) {
        // The long-press starts the ActionMode with the first thumbnail, IMG_0002.JPG, selected.
        mGrid.getChildAt(0).performLongClick();
        // Idling lets the ActionMode build its item views before the decor view is searched for
        // the item.
        shadowOf(Looper.getMainLooper()).idle();
        mGallery.getWindow().getDecorView().findViewById(item).performClick();
    }

    private static byte[] get(String path) throws Exception {
        try (InputStream in = new URL("http://" + WeyeFeyeBox.HOST + ":8080" + path).openStream()) {
            return in.readAllBytes();
        }
    }

    private static File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "WeyeFeye/100CANON/" + name);
    }

    private Intent started() throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> next[0] != null || (next[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void saveWritesTheSelectedFilesToThePhone() throws Exception {
        grid(0, 2);
        mGrid.getChildAt(0).performLongClick();
        // The long-press selected position 0 and this tap adds position 1, so both JPEGs are
        // saved.
        shadowOf(mGrid).performItemClick(1);
        mGallery.getWindow().getDecorView().findViewById(R.id.save).performClick();
        // Both files' sizes on the card tell when the saved copies are complete.
        long first = get(FOLDER + "IMG_0001.JPG").length, second = get(FOLDER + "IMG_0002.JPG").length;
        await(() -> saved("IMG_0001.JPG").length() == first && saved("IMG_0002.JPG").length() == second);
    }

    @Test
    public void shareOffersTheDownloadedFileToOtherApps() throws Exception {
        InternetProxy internet = new InternetProxy("127.0.0.3", 3128);
        try {
            grid(0, 2);
            // Sharing is only offered once the proxy has made the internet reachable.
            await(WlanDevices.getAppWlanRouter(mApp)::isInternetReachable);
            CountDownLatch hold = new CountDownLatch(1); // the share's download waits behind it until cancelled
            AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
            selectFirstAnd(R.id.share);
            // the share's download cancelled, a plain save of the same file then shares nothing
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets the cancel take effect while the download still waits behind the latch.
            shadowOf(Looper.getMainLooper()).idle();
            hold.countDown();
            // Save is clicked from the same ActionMode and must write the file without sharing it.
            mGallery.getWindow().getDecorView().findViewById(R.id.save).performClick();
            long size = get(FOLDER + "IMG_0002.JPG").length;
            await(() -> saved("IMG_0002.JPG").length() == size && !ShadowDialog.getLatestDialog().isShowing());
            // No chooser may have been started by the cancelled share or the save.
            assertNull(shadowOf(mApp).getNextStartedActivity());
            // The second share finds the file already saved and offers it through a chooser.
            selectFirstAnd(R.id.share);
            Intent chooser = started();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/*", send.getType());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The shared stream points at the saved copy, which must be complete.
            assertEquals(saved("IMG_0002.JPG"), new File(stream.getPath()));
            assertEquals(get(FOLDER + "IMG_0002.JPG").length, saved("IMG_0002.JPG").length());
        } finally {
            internet.stop();
        }
    }

    @Test
    public void tetherUploadsTheSelectedFileToThePc() throws Exception {
        TetherPc pc = new TetherPc(tmp.getRoot());
        try {
            WlanDevices wlan = WlanDevices.getAppWlanRouter(mApp);
            wlan.setTetherPcAddr(TetherPc.HOST);
            wlan.setTetherEnable(true);
            grid(0, 2);
            selectFirstAnd(R.id.tether);
            // Waits for the upload and for the progress dialog to close.
            await(() -> pc.received.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
            // No toast was shown during the upload.
            assertNull(ShadowToast.getTextOfLatestToast());
            assertArrayEquals(get(FOLDER + "IMG_0002.JPG"), Files.readAllBytes(pc.received.get(0).toPath()));
        } finally {
            pc.stop();
        }
    }

    @Test
    public void deleteRemovesTheSelectedFilesFromTheCardAndTheGrid() throws Exception {
        grid(0, 2);
        mGrid.getChildAt(0).performLongClick();
        shadowOf(mGrid).performItemClick(1);
        mGallery.getWindow().getDecorView().findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until IMG_0001.JPG is gone from the card and the grid is empty.
        await(() -> !mBox.files(0).contains(FOLDER + "IMG_0001.JPG") && mGrid.getCount() == 0);
        TextView progress = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The progress dialog's message ends with the last count, "2 of 2", after deleting both
        // files.
        assertTrue(progress.getText().toString().endsWith("2 of 2"));
    }

    @Test
    public void aTappedVideoIsDownloadedThenOpened() throws Exception {
        grid(1, 1);
        shadowOf(mGrid).performItemClick(0);
        // Confirming the dialog downloads the video before a viewer is started for it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(saved("MVI_0003.MOV"), new File(view.getData().getPath()));
        // The downloaded copy must match the card's file byte for byte.
        assertArrayEquals(get(FOLDER + "MVI_0003.MOV"), Files.readAllBytes(saved("MVI_0003.MOV").toPath()));
    }

    @Test
    public void onAMassStorageCameraATappedVideoPlaysFromTheBox() throws Exception {
        Dslr msc = new Dslr();
        // With this idVendor set on the app's Dslr, the check expects the tapped video to stream
        // from the box instead of downloading.
        msc.idVendor = 0xffff;
        mApp.setDslr(msc);
        grid(1, 1);
        shadowOf(mGrid).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's negative button plays the video from the box.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent play = started();
        // The stream URL is the card path on the box with thumb=0 in its query.
        String movie = "http://" + WeyeFeyeBox.HOST + ":8080" + FOLDER + "MVI_0003.MOV?thumb=0";
        assertEquals(movie, play.getDataString());
        assertEquals("video/mp4", play.getType());

        MoviePlayerActivity player = Robolectric.buildActivity(MoviePlayerActivity.class, play).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video));
        assertEquals(movie, video.getVideoPath());
        // The player starts the video as soon as its path is set and shows the buffering indicator
        // until the video is prepared.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.buffering_indicator).getVisibility());
        // A null player is passed on purpose: the listener is only expected to hide the indicator.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, player.findViewById(R.id.buffering_indicator).getVisibility());
        assertFalse(player.isFinishing());
        // a player started without a movie finishes at once, then is destroyed without having made its view
        Robolectric.buildActivity(MoviePlayerActivity.class, new Intent(mApp, MoviePlayerActivity.class)).create().destroy();
    }
}
