/*
 * Keeps an ordered list of upload-server routes as JSON objects and hands out the first entry as
 * the server to use. initServerRoute must run first: it picks the country (the caller's value if
 * it is in the configured list, otherwise the device's) and appends the configured master
 * addresses when no entry has role "master". pingServer then pings routes in order, asks the first
 * one that answers (or the last one tried) for the server's route list, keeps only entries for
 * "ALL" or the current country while carrying over stored latencies, and finally times every route
 * and reorders the list fastest first. The route array is the shared state that each step replaces
 * and that getTheBestMatchServer reads.
 */
package com.iv.ant;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class AntServerRoute {
    private static final boolean DEBUG = true;
    private static final String TAG = "AntServerRoute";

    /**
     * JSON key names used in every route object, both in the local list and in the "Route" array
     * the server returns.
     */
    final static String EVENT_ROUTE_ROLE = "Role";
    final static String EVENT_ROUTE_IP = "Ip";
    final static String EVENT_ROUTE_PORT = "Port";
    final static String EVENT_ROUTE_COUNTRY = "Country";
    final static String EVENT_ROUTE_ROLE_MASTER = "master";
    final static String EVENT_ROUTE_ROLE_SLAVE = "slave";

    // direct system metric
    final static String EVENT_ROUTE_NET_LATENCY = "NetLatency";
    final static String EVENT_ROUTE_SYSTEM_LATENCY = "SystemLatency";

    final static String[] RouteCopyKeys = {
            EVENT_ROUTE_ROLE,
            EVENT_ROUTE_IP,
            EVENT_ROUTE_PORT,
            EVENT_ROUTE_COUNTRY,
            EVENT_ROUTE_NET_LATENCY,
            EVENT_ROUTE_SYSTEM_LATENCY,
    };
    private Context mContext = null;
    private JSONArray mRouteJArray = null;
    /**
     * Country code used to filter synced routes; initServerRoute only overwrites it with a
     * matching caller value or when it is still null, so a later call with an unknown country
     * keeps the earlier one.
     */
    private String mCountry = null;

    private static final String[] SERVER_COUNTRYS = AntConfig.AntServerCountry;
    private static final String SERVER_COUNTRY_DEFAULT = AntConfig.AntServerCountryDefault;
    
    /**
     * A route that fails to answer, or answers with a nonzero code, gets this 10,000 ms in both
     * latency fields, so its total of 20,000 sorts after every route that answered with a smaller
     * total.
     */
    private static final int WORST_LATENCY_MS = 1000 * 10;

    public AntServerRoute(Context context) {
        mContext = context;
    }

    /**
     * A null array becomes an empty one, which then has no master and so receives the default
     * routes.
     */
    public void initServerRoute(JSONArray routeArray, String country) {
        if (routeArray == null) {
            routeArray = new JSONArray();
        }

        // Matching is case-insensitive and keeps the caller's spelling; syncRouteFromServer
        // upper-cases it before comparing.
        if (country != null) {
            for (int i = 0; i < SERVER_COUNTRYS.length; i++) {
                if (country.equalsIgnoreCase(SERVER_COUNTRYS[i])) {
                    mCountry = country;
                    break;
                }
            }
        }
        if (mCountry == null) {
            // get system country
            mCountry = getSimpleCountryCode(mContext);
        }

        // The caller's array is held by reference, so default routes added below also appear in
        // the array that was passed in.
        mRouteJArray = routeArray;
        // find master route
        boolean has_master = false;
        for (int i = 0; i < mRouteJArray.length(); ++i) {
            // An entry without a Role string throws and is skipped; only the exact lowercase
            // "master" counts as a master.
            try {
                JSONObject route = mRouteJArray.getJSONObject(i);
                String role = route.getString(EVENT_ROUTE_ROLE);
                if (role != null && role.equals(EVENT_ROUTE_ROLE_MASTER)) {
                    has_master = true;
                    break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!has_master) {
            Log.d(TAG, "add route master");
            // add default master routine
            fillInDefaultRoute(mRouteJArray);
        }
    }

    /**
     * Appends one master route per configured address on port 8080 with country "ALL"; latencies
     * start at -1 to mark them as not yet measured.
     */
    private static void fillInDefaultRoute(JSONArray routeArray) {
        if (routeArray == null) {
            Log.e(TAG, "Invalid Use !!!");
        } else {
            for (int i = 0; i < AntConfig.AntServerAddrs.length; ++i) {
                JSONObject jObj = new JSONObject();
                try {
                    jObj.put(EVENT_ROUTE_ROLE, EVENT_ROUTE_ROLE_MASTER);
                    jObj.put(EVENT_ROUTE_IP, AntConfig.AntServerAddrs[i]);
                    jObj.put(EVENT_ROUTE_PORT, 8080);
                    jObj.put(EVENT_ROUTE_COUNTRY, "ALL");
                    jObj.put(EVENT_ROUTE_NET_LATENCY, -1);
                    jObj.put(EVENT_ROUTE_SYSTEM_LATENCY, -1);
                    routeArray.put(jObj);
                    Log.d(TAG, "insert default route:" + jObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Returns the live array, which pingServer replaces as it syncs and sorts.
     */
    public JSONArray getUpdatedRoute() {
        return mRouteJArray;
    }

    private void updatedRoute(JSONArray jRoutes) {
        synchronized (mRouteJArray) {
            mRouteJArray = jRoutes;
        }
    }

    public String getCountry() {
        return mCountry;
    }

    /**
     * Fetches /service/servers from the given route and, on response code 0, reads its "Route"
     * array; if the request fails, the array is missing or it is empty, the current list stays
     * unchanged.
     */
    private void syncRouteFromServer(JSONObject route) {
        if (DEBUG) Log.d(TAG, "route before sync:" + ">>>");
        if (DEBUG) Log.d(TAG, "" + mRouteJArray.toString());

        JSONArray route_array = null;

        if (route == null) {
            if (DEBUG) Log.e(TAG, "not route not, skip sync route!");
        } else {
            try {
                String ip = route.getString(EVENT_ROUTE_IP);
                int port = route.getInt(EVENT_ROUTE_PORT);
                String httpCgi = AntNetUtils.buildHttpCgi(ip, port, "/service/servers");

                AntNetUtils.AntResponse ant_rsp = AntNetUtils.httpGetAntServer(httpCgi);
                if (ant_rsp != null && ant_rsp.mCode == 0) {
                    route_array = ant_rsp.mJson.getJSONArray("Route");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (route_array == null || route_array.length() == 0) {
                return;
            } else {
                if (DEBUG) Log.d(TAG, "route of sync :" + ">>>");
                if (DEBUG) Log.d(TAG, "" + route_array.toString());
                // sync route from server
                // merge with network and system latency info
                JSONArray updatedRouteArray = new JSONArray();
                // Old routes are indexed by role, ip and port joined as text, e.g. role "slave",
                // ip "h", port 80 gives "slaveh80", so a server entry with the same three values
                // inherits its latencies.
                HashMap<String, JSONObject> jObjs = new HashMap<String, JSONObject>();
                for (int i = 0; i < mRouteJArray.length(); ++i) {
                    try {
                        route = mRouteJArray.getJSONObject(i);
                        String role = route.getString(EVENT_ROUTE_ROLE);
                        String ip = route.getString(EVENT_ROUTE_IP);
                        int port = route.getInt(EVENT_ROUTE_PORT);
                        jObjs.put(role + ip + port, route);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                for (int i = 0; i < route_array.length(); ++i) {
                    try {
                        route = route_array.getJSONObject(i);
                        String role = route.getString(EVENT_ROUTE_ROLE);
                        String ip = route.getString(EVENT_ROUTE_IP);
                        int port = route.getInt(EVENT_ROUTE_PORT);
                        String country = route.getString(EVENT_ROUTE_COUNTRY);

                        // Substring match: a country field "ALL" keeps the route for everyone, and
                        // a field holding several codes keeps it for any of them; Locale.US keeps
                        // upper-casing independent of the device language.
                        if (country.contains("ALL") || country.contains(mCountry.toUpperCase(Locale.US))) {
                            JSONObject old_route = jObjs.get(role + ip + port);
                            // New routes start at -1; if the matching old route lacks a latency
                            // field, getInt throws and this server route is dropped from the
                            // result.
                            int old_sys_latency = -1;
                            int old_net_latency = -1;
                            if (old_route != null) {
                                old_sys_latency = old_route.getInt(EVENT_ROUTE_SYSTEM_LATENCY);
                                old_net_latency = old_route.getInt(EVENT_ROUTE_NET_LATENCY);
                            }
                            route.put(EVENT_ROUTE_SYSTEM_LATENCY, old_sys_latency);
                            route.put(EVENT_ROUTE_NET_LATENCY, old_net_latency);
                            updatedRouteArray.put(route);

                        } else {
                            if (DEBUG) Log.d(TAG, "ignore route:" + route.toString());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The list is replaced only when at least one route survived the filter, so a sync
                // never leaves it empty.
                if (updatedRouteArray.length() != 0) {
                    mRouteJArray = updatedRouteArray;
                    if (DEBUG) Log.d(TAG, "route after sync :" + ">>>");
                    if (DEBUG) Log.d(TAG, "" + mRouteJArray.toString());
                }
            }
        }
    }

    /**
     * Requests /service/info from every route, stores the measured latencies in each route object
     * and rebuilds the list sorted by their sum; returns true if any route produced a response
     * object, even one with a nonzero code.
     */
    private boolean pingAndSortRoute() {
        boolean bResponding = false;
        if (DEBUG) Log.d(TAG, "route before ping:" + ">>>");
        if (DEBUG) Log.d(TAG, "" + mRouteJArray.toString());
        ArrayList<Pair<Integer, JSONObject>> best_route_list = new ArrayList<Pair<Integer, JSONObject>>();
        for (int i = 0; i < mRouteJArray.length(); ++i) {
            try {
                JSONObject route = mRouteJArray.getJSONObject(i);
                // The value is not used, but a route lacking NetLatency throws here and is left
                // out of the rebuilt list.
                route.getInt(EVENT_ROUTE_NET_LATENCY);
                String ip = route.getString(EVENT_ROUTE_IP);
                int port = route.getInt(EVENT_ROUTE_PORT);

                String httpCgi = AntNetUtils.buildHttpCgi(ip, port, "/service/info");
                long tm_start = System.currentTimeMillis();
                AntNetUtils.AntResponse ant_rsp = AntNetUtils.httpGetAntServer(httpCgi);
                long tm_end = System.currentTimeMillis();
                if (ant_rsp != null) {
                    if (DEBUG)
                        Log.d(TAG, ant_rsp.mOriResponse);
                    bResponding = true;
                }
                int system_latency = WORST_LATENCY_MS;
                int net_latency = WORST_LATENCY_MS;
                if (ant_rsp != null && ant_rsp.mCode == 0) {
                    // System latency comes from the server's reply; network latency is the
                    // wall-clock time of the request in milliseconds.
                    system_latency = ant_rsp.mJson.getInt("SystemLatency");
                    net_latency = (int) (tm_end - tm_start);
                }
                route.put(EVENT_ROUTE_SYSTEM_LATENCY, system_latency);
                route.put(EVENT_ROUTE_NET_LATENCY, net_latency);

                Pair<Integer, JSONObject> routePair = new Pair<Integer, JSONObject>(net_latency
                        + system_latency, route);
                // Insertion sort on the summed latency, breaking only on a strictly smaller total
                // so ties keep their old order: with totals [120, 300], a new 300 goes to index 2
                // and a new 150 to index 1.
                int j = 0;
                for (; j < best_route_list.size(); ++j) {
                    Pair<Integer, JSONObject> other = best_route_list.get(j);
                    if (net_latency + system_latency < other.first) {
                        break;
                    }
                }
                // insert before the first slower route, or append at the end
                best_route_list.add(j, routePair);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Routes that threw above are absent from this array.
        JSONArray newRouteArray = new JSONArray();
        for (Pair<Integer, JSONObject> r : best_route_list) {
            newRouteArray.put(r.second);
        }

        mRouteJArray = newRouteArray;
        if (DEBUG) Log.d(TAG, "route after ping:" + ">>>");
        if (DEBUG) Log.d(TAG, "" + mRouteJArray.toString());
        return bResponding;
    }

    /**
     * Returns false without doing anything until initServerRoute has set the array; otherwise the
     * result is that of pingAndSortRoute.
     */
    public boolean pingServer() {
        boolean bResponding = false;
        if (mRouteJArray != null) {
            JSONObject route = null;

            for (int i = 0; i < mRouteJArray.length(); ++i) {
                try {
                    // The loop stops at the first route that answers the ping; if none does, route
                    // still holds the last entry, so sync and sorting run anyway, and it is null
                    // only when the array is empty or the last entry could not be read.
                    route = mRouteJArray.getJSONObject(i);
                    if (pingOneServer(route)) {
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    route = null;
                }
            }

            if (route != null) {
                // try sync route
                syncRouteFromServer(route);
                bResponding = pingAndSortRoute();

            }
        } else {
            if (DEBUG) Log.w(TAG, "work not init yet! skip pingServer");
        }
        return bResponding;
    }

    /**
     * Wraps the route's /service/info URL in a one-element array for AntNetUtils.Ping; a route
     * missing ip or port counts as not responding.
     */
    private boolean pingOneServer(JSONObject route) {
        boolean bResponding = false;
        try {
            String ip = route.getString(EVENT_ROUTE_IP);
            int port = route.getInt(EVENT_ROUTE_PORT);
            String httpCgi = AntNetUtils.buildHttpCgi(ip, port, "/service/info");
            String[] urlsPath = {
                httpCgi
            };

            if (AntNetUtils.Ping(urlsPath)) {
                bResponding = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bResponding;
    }

    /**
     * After pingAndSortRoute the first entry has the lowest summed latency; returns null for an
     * empty list and needs initServerRoute to have run.
     */
    public JSONObject getTheBestMatchServer() {
        JSONObject bestObject = null;
        if (mRouteJArray.length() > 0) {
            try {
                bestObject = mRouteJArray.getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bestObject;
    }

    /**
     * Uses the network country if it has two characters, else the default locale's country, and
     * replaces any result not in the server country list with the configured default; e.g. an
     * empty network code and locale country "FR" give the default unless "FR" is listed.
     */
    public static String getSimpleCountryCode(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        final String simCountry = tm.getNetworkCountryIso();
        if (DEBUG) Log.d(TAG, "getNetworkCountryIso:" + simCountry);
        String ret = simCountry;
        if (ret.length() != 2) {
            ret = Locale.getDefault().getCountry();
            if (DEBUG) Log.d(TAG, "country:" + ret + " locale:" + Locale.getDefault().toString());
        }
        Boolean validCountry = false;
        for (int i = 0; i < SERVER_COUNTRYS.length; ++i) {
            String country = SERVER_COUNTRYS[i];
            if (ret.equalsIgnoreCase(country)) {
                validCountry = true;
                break;
            }
        }
        if (!validCountry) {
            ret = AntServerRoute.SERVER_COUNTRY_DEFAULT;
        }

        return ret;
    }
}
