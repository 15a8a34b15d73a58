/*
 * Stand-in for libjniBossPlayer, the native live-view decoder and renderer behind com.jalvedex.camplayer.CamPlayer,
 * which cannot be had: a Robolectric shadow of CamPlayer, loaded for every run from
 * src/test/resources/robolectric.properties (shadows=, instrumentedPackages=). It replaces CamPlayer's static block
 * (which loads the library on ARMv7 CPUs only) and implements its native methods. As the library does, it keeps the
 * WeakReference that nativeSetup gets, sets mNativeContext so that CamPlayer's handler delivers events, and posts
 * them back through postEventFromNative: when the stream starts, the video size of the stream kind that
 * nativePrepare was given (what 3); then, while started and a histogram callback is wanted, the luminance histogram
 * of each frame (what 4: 256 little-endian int32 bins). There is no stream to decode here: each frame is a diagonal
 * gradient of the video size that it makes, shifted a step a frame, and the histogram counts its pixels. It keeps
 * the surface but draws nothing on it.
 */
package camplayer;

import com.jalvedex.camplayer.CamPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(CamPlayer.class)
public class ShadowCamPlayer {
    private static final int MEDIA_VIDO_SIZE_CHANGED = 3;
    private static final int PREVIEW_HISTOGRAM = 4;
    /** mjpeg:// is the camera's live view: Canon EOS bodies (the box stand-in's default is an EOS 60D) send 1024x680 JPEGs. */
    private static final int MJPEG_WIDTH = 1024;
    private static final int MJPEG_HEIGHT = 680;
    /** rawWxH:// is the box's raw stream of the size its name gives (raw720x480, raw720x425 while recording). */
    private static final Pattern RAW = Pattern.compile("raw(\\d+)x(\\d+)://.*");
    /** A good link: 30 frames a second, well above the 24 frames in 3 s at which MainActivity shows the bad-network icon. */
    private static final int FPS = 30;

    @RealObject
    private CamPlayer mPlayer;
    private Object mRef;
    private Object mSurface;
    private int mWidth;
    private int mHeight;
    private volatile boolean mHasHistogram;
    private Timer mTimer;
    private int mFrame;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int nativeInit() {
        return 0;
    }

    @Implementation
    protected int nativeSetup(Object ref) {
        mRef = ref;
        ReflectionHelpers.setField(mPlayer, "mNativeContext", System.identityHashCode(this) | 1);
        return 0;
    }

    @Implementation
    protected int nativeDeinit() {
        nativeStop();
        mSurface = null;
        ReflectionHelpers.setField(mPlayer, "mNativeContext", 0);
        return 0;
    }

    @Implementation
    protected int nativePrepare(String url) {
        Matcher raw = RAW.matcher(url);
        if (raw.matches()) {
            mWidth = Integer.parseInt(raw.group(1));
            mHeight = Integer.parseInt(raw.group(2));
        } else if (url.startsWith("mjpeg://")) {
            mWidth = MJPEG_WIDTH;
            mHeight = MJPEG_HEIGHT;
        } else {
            return -1;
        }
        return 0;
    }

    @Implementation
    protected int nativeStart() {
        if (mWidth == 0) {
            return -1;
        }
        if (mTimer == null) {
            post(MEDIA_VIDO_SIZE_CHANGED, mWidth, mHeight, null);
            mTimer = new Timer("CamPlayer", true);
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (mHasHistogram) {
                        post(PREVIEW_HISTOGRAM, 0, 0, histogram(mFrame++));
                    }
                }
            }, 0, 1000 / FPS);
        }
        return 0;
    }

    @Implementation
    protected int nativeStop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        return 0;
    }

    @Implementation
    protected int nativeSetSurface(Object surface) {
        mSurface = surface;
        return 0;
    }

    @Implementation
    protected void setHasHistogramCallback(boolean has, boolean update) {
        mHasHistogram = has;
    }

    /** Counts the luminance of a frame: a gradient from black at the top left to white at the bottom right, shifted. */
    private byte[] histogram(int frame) {
        int[] bins = new int[256];
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                bins[((x + y) * 255 / (mWidth + mHeight - 2) + frame) & 0xFF]++;
            }
        }
        ByteBuffer buf = ByteBuffer.allocate(bins.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        buf.asIntBuffer().put(bins);
        return buf.array();
    }

    private void post(int what, int arg1, int arg2, Object obj) {
        ReflectionHelpers.callStaticMethod(CamPlayer.class, "postEventFromNative", ClassParameter.from(Object.class, mRef),
                ClassParameter.from(int.class, what), ClassParameter.from(int.class, arg1),
                ClassParameter.from(int.class, arg2), ClassParameter.from(Object.class, obj));
    }
}
