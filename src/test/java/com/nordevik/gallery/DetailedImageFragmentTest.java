/*
 * Drives DetailedImageActivity2 against a WeyeFeyeBox with a canon card, in three ways: paged over
 * the gallery's image list, opened on a single raw file by URI, or in monitor mode following
 * captures. Each check waits with MainLooper.await until the loaded bitmap, saved files or
 * received uploads appear, because loading and downloading happen off the main thread. Saved files
 * land under WeyeFeye/100CANON in external storage, which is marked mounted before each test. The
 * activity controller is kept so teardown can pause, stop and destroy the activity before closing
 * the box.
 */
package com.nordevik.gallery;

import static com.nordevik.MainLooper.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.weyefeye.R;
import com.nordevik.weyefeye.ShareReferenceHelper;
import com.nordevik.wpacontroller.WlanDevices;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import box.WeyeFeyeBox;
import tether.TetherPc;

@RunWith(RobolectricTestRunner.class)
public class DetailedImageFragmentTest {
    /**
     * Base URL of the box's HTTP server, used both by the activity's intents and by the checks
     * that fetch the same files.
     */
    private static final String BOX = "http://" + WeyeFeyeBox.HOST + ":8080";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private WeyeFeyeBox mBox;
    private ActivityController<DetailedImageActivity2> mActivity;

    @Before
    public void startBox() throws Exception {
        // Without a mounted state the saving paths would have no external storage to write into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mBox = new WeyeFeyeBox("canon");
        mBox.start();
    }

    @After
    public void stopBox() {
        if (mActivity != null) {
            // The activity is taken through its lifecycle before the box closes, so its work ends
            // while the box still answers.
            mActivity.pause().stop().destroy();
        }
        mBox.close();
    }

    private DetailedImageActivity2 start(Intent intent) {
        mActivity = Robolectric.buildActivity(DetailedImageActivity2.class, intent).setup();
        return mActivity.get();
    }

    /** The grid's list of the card's JPEGs, paged from position. */
    private ViewPager pager(int position) {
        // The two card JPEGs are added to the list that getMediaList returns before the activity
        // starts; the intent only carries the position, slot and media type, so the pager's pages
        // come from this list.
        ArrayList<MediaItem> images = MediaList.getMediaList(mApp, MediaList.TYPE_IMAGE);
        images.add(new MediaItem("100CANON", "IMG_0001.JPG"));
        images.add(new MediaItem("100CANON", "IMG_0002.JPG"));
        Intent intent = new Intent(mApp, DetailedImageActivity2.class).putExtra("ip", WeyeFeyeBox.HOST)
                .putExtra("position", position).putExtra("slot", 0).putExtra("mediaType", "image");
        return (ViewPager) start(intent).findViewById(R.id.pager);
    }

    private static Fragment shownPage(ViewPager pager) {
        // Used to reach the fragment of the page currently shown, whose view holds the image and
        // EXIF text.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private Fragment single() {
        // Without a pager, the activity shows one fragment under this tag, which the raw and
        // monitor checks read.
        return mActivity.get().getSupportFragmentManager().findFragmentByTag("DetailedImageActivity2");
    }

    /**
     * Returns null until the fragment has a view and the ImageView holds a bitmap, so await can
     * poll it.
     */
    private static Bitmap image(Fragment f) {
        Drawable drawable = f.getView() == null ? null
                : ((ImageView) f.getView().findViewById(R.id.detailed_image)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static String exif(Fragment f) {
        return ((TextView) f.getView().findViewById(R.id.detailed_image_exif)).getText().toString();
    }

    private static File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "WeyeFeye/100CANON/" + name);
    }

    private static void touch(View view, int action, long time, float x) {
        // Every event shares down time 0 and y 100; only the event time, the action and x differ,
        // which is all the gestures below need.
        view.onTouchEvent(MotionEvent.obtain(0, time, action, x, 100, 0));
    }

    /** The values of the matrix that the view draws its image with. */
    private static float[] drawn(View view) {
        float[] values = new float[9];
        // The view's draw calls concat on this canvas with its image matrix, and the override
        // copies those nine values out. If concat is never called the result stays all zeros.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void concat(Matrix matrix) {
                matrix.getValues(values);
            }
        });
        return values;
    }

    private static byte[] get(String path) throws Exception {
        try (InputStream in = new URL(BOX + path).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void thePagerShowsACardJpegWithItsExif() throws Exception {
        ViewPager pager = pager(0);
        // The bitmap is decoded in the background, so the checks wait until it is set on the view.
        await(() -> image(shownPage(pager)) != null);
        Bitmap bitmap = image(shownPage(pager));
        assertEquals(320, bitmap.getWidth());
        assertEquals(240, bitmap.getHeight());
        String[] exif = exif(shownPage(pager)).split("\n");
        assertEquals("320x240", exif[0]);
        assertEquals("Canon", exif[2]);
        assertEquals("1/125s", exif[3]);
        assertEquals("F5.6", exif[4]);
        assertEquals("ISO400", exif[5]);
        // double-tapped to zoom, then dragged: once the drag is drawn, drawing again without a move keeps the image still
        View view = shownPage(pager).getView().findViewById(R.id.detailed_image);
        // A first draw before any touch sets the view's starting matrix.
        drawn(view);
        // Two taps 150 ms apart (down at 100, up at 150, down at 250, up at 300) make the double
        // tap that zooms in.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 150, 100);
        touch(view, MotionEvent.ACTION_DOWN, 250, 100);
        touch(view, MotionEvent.ACTION_UP, 300, 100);
        // A new press at 1000 followed by a move from x 100 to x 60 drags the image 40 px to the
        // left.
        touch(view, MotionEvent.ACTION_DOWN, 1000, 100);
        touch(view, MotionEvent.ACTION_MOVE, 1050, 60);
        // This draw applies the drag; the next two draws with no new move must give identical
        // matrices.
        drawn(view);
        float[] dragged = drawn(view);
        assertArrayEquals(dragged, drawn(view), 0);
        // The double tap zoomed to a scale of 2.
        assertEquals(2, dragged[Matrix.MSCALE_X], 0.01);
    }

    @Test
    public void theReviewOfARawShowsItsEmbeddedJpegAndAutoSavesTheRaw() throws Exception {
        new ShareReferenceHelper(mApp).setAppSharePreference(ShareReferenceHelper.REF_KEY_AUTO_SAVE_IMAGE, true);
        String raw = "/slot0/DCIM/100CANON/IMG_0001.CR2";
        // The raw's size on the card tells when the saved copy is complete.
        long size = get(raw).length;
        // The intent gives the raw's URL as its data and "CR2" as the RAW extra, with no pager
        // position.
        start(new Intent(mApp, DetailedImageActivity2.class).setData(Uri.parse(BOX + raw)).putExtra("RAW", "CR2"));
        // Both the embedded JPEG on screen and the full-length saved raw must appear, as the
        // auto-save preference was set on.
        await(() -> image(single()) != null && saved("IMG_0001.CR2").length() == size);
        assertEquals(320, image(single()).getWidth());
        assertTrue(exif(single()).contains("Canon"));
    }

    @Test
    public void deleteRemovesTheFileFromTheCardAndThePageFromThePager() throws Exception {
        ViewPager pager = pager(1);
        await(() -> image(shownPage(pager)) != null);
        // Position 1 shows IMG_0002.JPG; the delete menu item asks for confirmation first.
        shadowOf(mActivity.get()).clickMenuItem(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> pager.getAdapter().getCount() == 1);
        assertFalse(mBox.files(0).contains("/slot0/DCIM/100CANON/IMG_0002.JPG"));
        // Once the last page is removed, the pager moves back to the remaining page at 0.
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void tetherSendsTheShownFileToThePc() throws Exception {
        // TetherPc receives files into the temporary folder and is stopped in finally, so it never
        // outlives the test.
        TetherPc pc = new TetherPc(tmp.getRoot());
        try {
            WlanDevices wlan = WlanDevices.getAppWlanRouter(mApp);
            // The tether address and switch are set before the activity starts, which is when the
            // menu action can use them.
            wlan.setTetherPcAddr(TetherPc.HOST);
            wlan.setTetherEnable(true);
            ViewPager pager = pager(0);
            await(() -> image(shownPage(pager)) != null);
            shadowOf(mActivity.get()).clickMenuItem(R.id.tether);
            await(() -> pc.received.size() == 1);
            // The PC must receive exactly the bytes the card serves for the shown file.
            assertArrayEquals(get("/slot0/DCIM/100CANON/IMG_0001.JPG"), Files.readAllBytes(pc.received.get(0).toPath()));
        } finally {
            pc.stop();
        }
    }

    @Test
    public void theMonitorShowsAndSavesACaptureMadeOnTheCamera() throws Exception {
        ShareReferenceHelper prefs = new ShareReferenceHelper(mApp);
        // Both preferences are on, so each capture's JPEG and its raw are to be saved.
        prefs.setAppSharePreference(ShareReferenceHelper.REF_KEY_MONITOR_DOWN_RAW, true);
        prefs.setAppSharePreference(ShareReferenceHelper.REF_KEY_MONITOR_AUTO_SAVE, true);
        start(new Intent(mApp, DetailedImageActivity2.class).putExtra("monitor", true).putExtra("ip", WeyeFeyeBox.HOST));
        // A capture is only triggered once the activity listens for the box's events, otherwise it
        // would be missed.
        await(() -> mBox.eventListeners() > 0);
        // The capture reply is comma-separated text whose second field is the new JPEG's path on
        // the card.
        String jpeg = new String(get("/capture?af=0"), StandardCharsets.US_ASCII).trim().split(",")[1];
        // Strips the folders and the four-character extension, so
        // "/slot0/DCIM/100CANON/IMG_0031.JPG" gives "IMG_0031".
        String name = jpeg.substring(jpeg.lastIndexOf('/') + 1, jpeg.length() - 4);
        // The raw of the same capture has the same path with ".CR2" in place of ".JPG".
        long jpegSize = get(jpeg).length, rawSize = get(jpeg.replace(".JPG", ".CR2")).length;
        await(() -> image(single()) != null && saved(name + ".JPG").length() == jpegSize
                && saved(name + ".CR2").length() == rawSize);
        assertEquals(240, image(single()).getHeight());
    }
}
