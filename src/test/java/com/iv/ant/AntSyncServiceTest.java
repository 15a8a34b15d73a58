package com.iv.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import internet.InternetProxy;
import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class AntSyncServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StatsServer mStats;
    private AntCoreService mService;

    @Before
    public void setUp() throws Exception {
        mStats = new StatsServer("127.0.0.2", 8080, tmp.getRoot());
        // create() runs the service's onCreate, which the later unbind, forceWrite and onDestroy
        // calls rely on.
        mService = Robolectric.buildService(AntCoreService.class).create().get();
    }

    @After
    public void tearDown() {
        mStats.stop();
    }

    /** Saves as an activity's pause does (files under data/, then a sync) and waits for the sync's end. */
    private void saveAndSync() throws Exception {
        mService.beforeUnbind("HomeActivity");
        // The work posted by beforeUnbind runs on the AntCoreWorker HandlerThread; idling its
        // looper waits until that work, which starts the sync thread, has run.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AntCoreWorker") && thread.isAlive()) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        // Joining every thread with this name waits at most 60 s for each. If no sync thread was
        // started, the loop does nothing and the asserts see the state as is.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AntSyncServiceThread")) {
                thread.join(60000);
            }
        }
    }

    private static List<String> zipEntries(File zip) throws Exception {
        List<String> names = new ArrayList<String>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            // Runs of digits and underscores after an underscore become "_*", so a name such as
            // "Daily/act_12_345.txt" compares as "Daily/act_*.txt" whatever time it was written
            // at.
            names.add(entry.getName().replaceAll("_[0-9_]+", "_*"));
        }
        in.close();
        // Sorting makes the comparison independent of the order in which entries were written to
        // the zip.
        Collections.sort(names);
        return names;
    }

    @Test
    public void syncUploadsTheZipOfUploadAndKeepsTheUploadTime() throws Exception {
        InternetProxy internet = new InternetProxy("127.0.0.3", 3128);
        long start = System.currentTimeMillis();
        try {
            saveAndSync();
            // Exactly one upload means the two files were sent together in one zip, not file by
            // file.
            assertEquals(1, mStats.received.size());
            assertEquals(List.of("Collection/col_*.txt", "Daily/act_*.txt"), zipEntries(mStats.received.get(0)));
            // After a successful upload the zip stays in the base folder while upload/ is emptied.
            assertTrue(new File(AntFileUtils.buildAbsolutePath(null, "JsonData.zip")).isFile());
            assertEquals(0, new File(AntFileUtils.buildAbsolutePath("upload", null)).list().length);

            saveAndSync(); // the next save writes config.txt with the time of the upload
            long uploaded = Long.parseLong(new AntJsonFileParser(AntFileUtils.buildAbsolutePath(null, "config.txt"))
                    .getSelf().getString(AntCoreService.CONFIG_ATRI_LAST_UPLOAD_TIME));
            // The stored upload time must fall between the start of the test and now, which proves
            // it is a wall-clock time in milliseconds.
            assertTrue(uploaded >= start && uploaded <= System.currentTimeMillis());
        } finally {
            internet.stop();
        }
    }

    @Test
    public void syncWithoutInternetUploadsNothing() throws Exception {
        saveAndSync();
        assertEquals(0, mStats.received.size());
        // Without the proxy the upload fails, and the two files the zip would have held stay in
        // upload/.
        assertEquals(2, new File(AntFileUtils.buildAbsolutePath("upload", null)).list().length);
    }

    @Test
    public void forceWritesNameTheirFilesFromTheServiceTimeAndDestroyEndsTheWorker() throws Exception {
        // forceWrite names its files from SystemClock.uptimeMillis(); under Robolectric
        // SystemClock.sleep advances that clock by exactly 1000, so the second name ends in first
        // + 1000.
        long first = SystemClock.uptimeMillis();
        mService.forceWrite(new JSONObject());
        SystemClock.sleep(1000);
        mService.forceWrite(new JSONObject());
        String[] names = new File(AntFileUtils.buildAbsolutePath("data/Error", null)).list();
        Arrays.sort(names);
        // Each name is "err_", a 15-character time part, the uptime, then ".txt". The time part of
        // the first name is reused, so both files are expected to share it.
        String time = names[0].substring(4, 19);
        assertEquals(List.of("err_" + time + first + ".txt", "err_" + time + (first + 1000) + ".txt"),
                Arrays.asList(names));

        Thread worker = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Services from earlier tests may have left AntCoreWorker threads running in the same
            // JVM; thread ids grow as threads are created, so the highest id is this service's
            // worker.
            if (thread.getName().equals("AntCoreWorker") && (worker == null || thread.getId() > worker.getId())) {
                worker = thread;
            }
        }
        mService.onDestroy();
        // The join waits at most 5 s, so a worker that does not stop fails the assert instead of
        // hanging the run.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
