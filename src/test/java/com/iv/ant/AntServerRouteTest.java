package com.iv.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class AntServerRouteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StatsServer mStats;

    @Before
    public void setUp() throws Exception {
        mStats = new StatsServer("127.0.0.2", 8080, tmp.getRoot());
        // nothing listens on these two: they sort after the live server
        mStats.routes.add(new String[] {"slave", "127.0.0.5", "8080", "JP"});
        // The country field may list several codes separated by commas, which the second check
        // relies on.
        mStats.routes.add(new String[] {"slave", "127.0.0.6", "8080", "CN,HK"});
    }

    @After
    public void tearDown() {
        mStats.stop();
    }

    /**
     * A new AntServerRoute is built on every call, so a network country changed between calls is
     * picked up by the next one.
     */
    private List<String> routeIps(String country) throws Exception {
        AntServerRoute route = new AntServerRoute(RuntimeEnvironment.getApplication());
        route.initServerRoute(null, country);
        assertTrue(route.pingServer());
        assertEquals("127.0.0.2", route.getTheBestMatchServer().getString(AntServerRoute.EVENT_ROUTE_IP));
        List<String> ips = new ArrayList<String>();
        JSONArray routes = route.getUpdatedRoute();
        for (int i = 0; i < routes.length(); i++) {
            ips.add(routes.getJSONObject(i).getString(AntServerRoute.EVENT_ROUTE_IP));
        }
        return ips;
    }

    @Test
    public void keepsTheServersRoutesForAllAndForItsCountry() throws Exception {
        assertEquals(Arrays.asList("127.0.0.2", "127.0.0.5"), routeIps("JP"));
        Context context = RuntimeEnvironment.getApplication();
        // With no country passed, the route falls back to this network country; the check expects
        // lower-case "hk" to match the HK in "CN,HK", giving the live server and then 127.0.0.6.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("hk");
        assertEquals(Arrays.asList("127.0.0.2", "127.0.0.6"), routeIps(null));
    }
}
