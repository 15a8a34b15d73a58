package com.nordevik.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class ReportLogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theStatisticsServerKeepsTheSentLog() throws Exception {
        StatsServer stats = new StatsServer("127.0.0.2", 8080, tmp.getRoot());
        try {
            ReportLog.sendReport("1.0");
        } finally {
            stats.stop();
        }
        assertEquals(1, stats.received.size());
        assertTrue(stats.received.get(0).getName().contains("log_1.0_"));
    }
}
