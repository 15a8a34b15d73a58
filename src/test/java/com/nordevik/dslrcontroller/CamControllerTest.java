package com.nordevik.dslrcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class CamControllerTest {
    private WeyeFeyeBox mBox;
    private CamController mController;

    @Before
    public void startBox() throws Exception {
        mBox = new WeyeFeyeBox("canon");
        mBox.start();
    }

    @After
    public void stopBox() {
        if (mController != null) {
            mController.close();
        }
        mBox.close();
    }

    /** Lets the main looper run what the workers post, until the reference is set or five seconds pass. */
    private static <T> T await(AtomicReference<T> reference) throws InterruptedException {
        for (int i = 0; i < 500 && reference.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reference.get();
    }

    @Test
    public void connectOpensTheSessionAndTheEventStreamDeliversACapture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mController = CamController.create(WeyeFeyeBox.HOST, 8080, context);
        final List<Object> events = new CopyOnWriteArrayList<Object>();
        mController.setEventNotify(new CamController.IEventNotify() {
            @Override
            public void onDslrChanged(int what, Object ctx) {
                if (what == CamController.EVENT_CAPTURE_IMAGE) {
                    events.add(ctx);
                }
            }

            @Override
            public void onDslrScriptExecuted(String value, int status) {
            }
        });

        final AtomicReference<Integer> connected = new AtomicReference<Integer>();
        mController.connectAync(false, (status, dslr) -> connected.set(status));
        assertEquals(Integer.valueOf(200), await(connected));
        assertEquals(CommandUtils.makeToken(context), mBox.sessionToken());
        assertEquals("1", mBox.config("viewfinder"));
        assertTrue(mController.mCap.canLiveview);
        for (int i = 0; i < 500 && mBox.eventListeners() == 0; i++) {
            Thread.sleep(10);
        }

        final AtomicReference<Object> captured = new AtomicReference<Object>();
        mController.captureAsync(false, 5000, (status, file) -> captured.set(status == 200 ? file : status));
        String file = (String) await(captured);
        assertTrue(mBox.files(0).contains(file));
        for (int i = 0; i < 500 && !events.contains(file); i++) {
            Thread.sleep(10);
        }
        assertTrue(events.contains(file));
    }
}
