/*
 * Checks that ConcurrentInfoTask, given two hosts where the first never answers and the second is
 * the box at WeyeFeyeBox.HOST, reports the box on port 8080 exactly once. The listener pushes each
 * callback's arguments, and the thread it ran on, into a blocking queue. run() starts the task and
 * takes the first answer within 20 s. It then waits 200 ms and requires the queue to be empty, so
 * a second callback fails the test.
 */
package com.nordevik.weyefeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.nordevik.dslrcontroller.Dslr;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import box.WeyeFeyeBox;

@RunWith(RobolectricTestRunner.class)
public class ConcurrentInfoTaskTest {
    /** A loopback address where nothing listens. */
    private static final String DEAD = "127.0.0.9";

    /**
     * The listener's thread fills this queue and the test thread drains it, so poll can wait for
     * the hand-off between threads.
     */
    private final BlockingQueue<Object[]> mResults = new LinkedBlockingQueue<>();
    /**
     * The dead host comes first, so a reported ip of WeyeFeyeBox.HOST shows the task went past the
     * unreachable address.
     */
    private final ConcurrentInfoTask mTask = new ConcurrentInfoTask(new String[] {DEAD, WeyeFeyeBox.HOST}, 8080);
    private WeyeFeyeBox mBox;

    @After
    public void stopBox() {
        if (mBox != null) {
            mBox.close();
        }
    }

    /** Runs the task and returns what its listener heard: found, ip, port, dslr, thread. */
    private Object[] run() throws InterruptedException {
        mTask.setListener(new ConcurrentInfoTask.onInfoTaskListener() {
            @Override
            public void onInfoTaskFinish(boolean found, String ip, int port, Dslr dslr) {
                mResults.add(new Object[] {found, ip, port, dslr, Thread.currentThread()});
            }
        });
        mTask.start();
        // Returns null if no answer comes within 20 s, and the indexing of result in the test then
        // throws.
        Object[] result = mResults.poll(20, TimeUnit.SECONDS);
        // The pause gives a late second callback time to arrive before the queue is checked.
        Thread.sleep(200);
        assertTrue("one answer a run", mResults.isEmpty());
        return result;
    }

    @Test
    public void findsTheBoxBesideADeadAddress() throws Exception {
        mBox = new WeyeFeyeBox("canon");
        mBox.start();
        Object[] result = run();
        assertEquals(true, result[0]);
        assertEquals(WeyeFeyeBox.HOST, result[1]);
        assertEquals(8080, result[2]);
        assertEquals("Canon EOS 60D", ((Dslr) result[3]).model);
        // The callback must have run on a worker thread, not on the one that called start.
        assertNotSame(Thread.currentThread(), result[4]);
        assertEquals(ConcurrentInfoTask.TaskState.TS_SUCCESS, mTask.mTaskState);
    }
}
