/*
 * Checks how MediaItem sorts camera card file names into gallery tabs by extension, which MIME
 * type a name gets for viewing and for sharing, and that the grid's comparator puts the newest
 * name first. Each case builds an item from a folder name and a file name only, so no card or box
 * is needed.
 */
package com.nordevik.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaItemTest {

    /**
     * Every item shares one folder, so only the file name can decide the type.
     */
    private static int typeOf(String name) {
        return new MediaItem("100CANON", name).getType();
    }

    @Test
    public void cardFileNamesFallIntoTheGalleryTabs() {
        assertEquals(MediaItem.MEDIA_TYPE_IMAGE, typeOf("IMG_0001.JPG"));
        // A lower-case extension lands in the same tab as its upper-case form, so matching ignores
        // case.
        assertEquals(MediaItem.MEDIA_TYPE_IMAGE, typeOf("img_0002.jpg"));
        assertEquals(MediaItem.MEDIA_TYPE_VIDEO, typeOf("MVI_0003.MOV"));
        assertEquals(MediaItem.MEDIA_TYPE_VIDEO, typeOf("DSC_0004.mp4"));
        assertEquals(MediaItem.MEDIA_TYPE_VIDEO, typeOf("CLIP.TS"));
        assertEquals(MediaItem.MEDIA_TYPE_RAW, typeOf("IMG_0005.CR2"));
        assertEquals(MediaItem.MEDIA_TYPE_RAW, typeOf("DSC_0006.nef"));
        assertEquals(MediaItem.MEDIA_TYPE_RAW, typeOf("IMG_0007.DNG"));
        // A name with no extension, and an extension outside the image, video and raw sets, both
        // fall to the unknown type.
        assertEquals(MediaItem.MEDIA_TYPE_UNKNOWN, typeOf("CANONMSC"));
        assertEquals(MediaItem.MEDIA_TYPE_UNKNOWN, typeOf("IMG_0008.THM"));
    }

    @Test
    public void mimeTypesFollowTheExtension() {
        assertEquals("image/jpg", new MediaItem("100CANON", "IMG_0001.JPG").getMime());
        assertEquals("video/mp4", new MediaItem("100CANON", "MVI_0002.MOV").getMime());
        assertEquals("video/x-msvideo", new MediaItem("100CANON", "MVI_0003.AVI").getMime());
        // getShareMime is static and gives only a wildcard for each kind, unlike the exact types
        // getMime returns above.
        assertEquals("video/*", MediaItem.getShareMime("DSC_0004.MP4"));
        assertEquals("video/*", MediaItem.getShareMime("MVI_0006.AVI"));
        assertEquals("video/*", MediaItem.getShareMime("CLIP.TS"));
        assertEquals("image/*", MediaItem.getShareMime("IMG_0005.JPG"));
    }

    @Test
    public void theGridPutsTheNewestNameFirstEitherWayRound() {
        MediaItem older = new MediaItem("100CANON", "IMG_0001.JPG"), newer = new MediaItem("100CANON", "IMG_0002.JPG");
        ImageGridFragment.MediaItemComparable order = new ImageGridFragment.MediaItemComparable();
        // The comparator is negative when its first argument has the later name, so a sort puts
        // the newest first; checking both orders catches a comparator that answers the same sign
        // either way.
        assertTrue(order.compare(newer, older) < 0);
        assertTrue(order.compare(older, newer) > 0);
    }
}
