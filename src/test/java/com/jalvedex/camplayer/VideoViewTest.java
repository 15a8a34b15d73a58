package com.jalvedex.camplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {
    @Test
    public void liveViewReportsTheVideoSizeThenHistogramFrames() throws Exception {
        final List<String> sizes = new CopyOnWriteArrayList<String>();
        final List<byte[]> histograms = new CopyOnWriteArrayList<byte[]>();
        VideoView view = new VideoView(RuntimeEnvironment.getApplication());
        view.setOnVideoSizeChangedListener(new VideoView.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(int w, int h) {
                sizes.add(w + "x" + h);
            }
        });
        view.setHistogramCallback(new CamPlayer.HistogramCallback() {
            @Override
            public void onHistogram(byte[] buf) {
                histograms.add(buf);
            }
        });
        view.setBossUrl("mjpeg://127.0.0.1");
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 1024, 680);

        assertTrue(view.startLiveView());
        for (int i = 0; i < 500 && histograms.size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        view.stopLiveView();

        assertEquals("[1024x680]", sizes.toString());
        assertTrue(histograms.size() >= 3);
        long pixels = 0;
        for (int bin : toInts(histograms.get(0))) {
            pixels += bin;
        }
        assertEquals(1024 * 680, pixels);
    }

    private static int[] toInts(byte[] buf) {
        int[] bins = new int[buf.length / 4];
        ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(bins);
        assertEquals(256, bins.length);
        return bins;
    }
}
