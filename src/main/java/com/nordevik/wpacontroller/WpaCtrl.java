/*
 * Lets an app drive a Wi-Fi station remotely over HTTP: it scans, lists and adds networks,
 * connects to open or WPA access points, reads and sets the channel, reboots, and opens and keeps
 * alive a session. Public request methods post runnables to a single background HandlerThread;
 * each runnable makes blocking HttpURLConnection calls, and results go back through the
 * main-thread Handler to an EventListener or to an OnWpaFinishListener. A separate monitor thread
 * holds a raw socket on the wpa_monitor stream and parses its event lines. That parser is the path
 * by which scan results and connect or disconnect outcomes reach the listener. Connect steps
 * return no success status of their own.
 */
package com.nordevik.wpacontroller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.dslrcontroller.Dslr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class WpaCtrl {
    private static final String TAG = "WpaCtrl";
    private static final boolean DEBUG = true;

    /**
     * Host and port used for every HTTP request and for the monitor socket; both are set once, in
     * the constructor.
     */
    private String mIp;
    private int mPort;
    private Dslr mDslr;
    private EventListener mEventListener;

    /**
     * Bound to the thread that builds this object; every listener callback is posted through it,
     * so that thread is where listeners run.
     */
    private Handler mMainHandler;
    /**
     * Serializes scans, connects, session work and heartbeats on one thread. A long request delays
     * everything queued behind it.
     */
    private Handler mNetworkHandler;
    private HandlerThread mNetworkThread;

    /**
     * The monitor currently running, or null once stopEventMonitor has run; start() replaces it.
     */
    private EventMonitor mEventMonitor;


    public static final String CGI_WPA_CTRL = "/wpa_ctrl";

    private static final String WPA_EVENT_CONNECTED = "CTRL-EVENT-CONNECTED";
    private static final String WPA_EVENT_DISCONNECTED = "CTRL-EVENT-DISCONNECTED";
    private static final String WPA_EVENT_HANDSHARE_FAILED = "Handshake failed";
    private static final String WPA_EVENT_BSS_ADDED = "CTRL-EVENT-BSS-ADDED";
    private static final String WPA_EVENT_BSS_REMOVED = "CTRL-EVENT-BSS-REMOVED";
    private static final String WPA_EVENT_SCAN_RESULTS = "CTRL-EVENT-SCAN-RESULTS";
    private static final String WPA_EVENT_HANDSHARE_WITH = "Trying to associate with";
    private static final String WPA_EVENT_ASSOCIATE_TIMEOUT = "MON associate timed out";

    /**
     * Checked between connect steps. Only the step boundaries see it, so an HTTP request already
     * in flight always finishes first.
     */
    private AtomicBoolean mAtomConnectCancel;
    /**
     * Delay in milliseconds between heartbeats: 60 * 1000 = 60000, one minute.
     */
    private static final int sHeartBeatInterval = 60*1000;

    /**
     * Token from CommandUtils.makeToken, sent with every session create, verify, heartbeat and
     * close.
     */
    private String mToken;
    private SessionHeartBeat mHeartBeatRunnable;
    /**
     * Public and atomic because the network thread writes it and other threads may read it. True
     * means a session is held, or that the camera vendor needs none.
     */
    public AtomicBoolean mHaveSession;

    /**
     * Status values returned by the do* helpers and passed to OnWpaFinishListener. They reuse
     * HTTP-like numbers but are set by this code, not read from the response.
     */
    public static final int STATUS_OK = 200;
    public static final int STATUS_ERROR = 400;
    public static final int STATUS_IO_ERROR = 401;
    public static final int STATUS_BAD_REQUEST_ERROR = 402;
    public static final int STATUS_SERVER_ERROR = 403;
    public static final int  STATUS_RECORD_STARTED = 0xCA;
    public static final int STATUS_RECORD_STOPPED = 0xCB;
    public static final int STATUS_SERVER_BUSY = 0x1F5;

    /**
     * One row of the box's list_network reply: id from column 0, name from column 1, flag from
     * column 3.
     */
    public static class WpaNetwork {
        int id;
        String ssid;
        String flag;
    }


    /**
     * One row of scan_results: bssid, frequency, signal, flag and ssid, in columns 0 to 4. A fake
     * instance carries only a name.
     */
    public static class AccessPoint {
        String ssid;
        String bssid;
        int freq;
        int signal;
        String flag;
        boolean fake = false;

        /**
         * Maps the 2.4 GHz centre frequencies in MHz to channel numbers 1 to 13, spaced 5 MHz
         * apart. For example, 2412 gives 1 and 2437 gives 6.
         */
        private static SparseIntArray sChannelMap = new SparseIntArray();
        static {
            sChannelMap.append(2412, 1);
            sChannelMap.append(2417, 2);
            sChannelMap.append(2422, 3);
            sChannelMap.append(2427, 4);
            sChannelMap.append(2432, 5);
            sChannelMap.append(2437, 6);
            sChannelMap.append(2442, 7);
            sChannelMap.append(2447, 8);
            sChannelMap.append(2452, 9);
            sChannelMap.append(2457, 10);
            sChannelMap.append(2462, 11);
            sChannelMap.append(2467, 12);
            sChannelMap.append(2472, 13);
        }

        public int channel(){
            // SparseIntArray.get returns 0 for a frequency not in the map, so 5 GHz or unparsed
            // frequencies report channel 0.
            return sChannelMap.get(freq);
        }
        public boolean isWPA(){
            // Substring match, so a flag such as "[WPA2-PSK-CCMP][ESS]" also counts as WPA.
            return flag.contains("WPA");
        }
        public boolean isWEP(){
            return flag.contains("WEP");
        }
        public boolean isOpen(){
            // Open means the flag names neither WPA nor WEP; for example "[ESS]" alone is open.
            return !(isWPA() || isWEP());
        }

        public String getSsid() {
            return ssid;
        }

        public String getBssid() {
            return bssid;
        }

        public String getFlag() {
            return flag;
        }

        public int getSinalLevel() {
            // Buckets the raw signal value into bars. For example, 185 gives 0, 195 gives 1, 205
            // gives 2 and 215 gives 3; the final return is reached by no int value.
            if(signal <= 190)
                return 0;
            else if(signal <= 200)
                return 1;
            else if(signal <= 210)
                return 2;
            else if(signal > 210)
                return 3;

            return 4;
        }

        public boolean isFake() {
            return fake;
        }

        static public AccessPoint getFakeAccessPoint(String SSID){
            // Builds a placeholder with only a name. Signal 210 puts it in bar 2, freq 0 gives
            // channel 0, and bssid and flag stay null.
            AccessPoint ap =new AccessPoint();
            ap.ssid = SSID;
            ap.fake = true;
            ap.signal = 210;

            return ap;
        }

        public boolean isUsaChannel()
        {
            // True only for channels 1 to 11. Channels 12 and 13, and unmapped frequencies (0),
            // give false.
            int ch = sChannelMap.get(freq);
            if(ch == 0 || ch > 11)
                return false;

            return true;
        }
    }

    /**
     * Holder passed to WpaCmdUtils.getStationStatus to fill, then handed to the listener as the
     * ctx object.
     */
    public static class StationStatus {
        public boolean stationMode = false;

        public enum NetState {
            STATION_ST_NET_NONE,
            STATION_ST_NET_DISCONNECTED,
            STATION_ST_NET_INACTIVE,
            STATION_ST_NET_ASSOCIATED,
            STATION_ST_NET_COMPLETED,
        }

        public String ssid;
        public String bssid;
        public String ip;
        public NetState state;
    }

    /**
     * Every callback is posted through the main Handler, so it runs on the thread that built this
     * WpaCtrl. onConnected receives the bssid parsed from the event line.
     */
    public interface EventListener {
        void onScanResultUpdated(int status, ArrayList<AccessPoint> apList);
        void onConnected(String bssid);
        void onDisconnected();
        void onHandShareFailed(String ssid);
        void onAssociateTimeOut(String ssid);
        void onConnectFailed(String ssid);
    }

    public WpaCtrl(Context context,String ip, int port) {
        mIp = ip;
        mPort = port;
        // The no-argument Handler constructor needs a Looper on the current thread, so this object
        // must be built on a Looper thread such as the main thread.
        mMainHandler = new Handler();
        mNetworkThread = new HandlerThread("wpa_network_thread", Process.THREAD_PRIORITY_DEFAULT);
        // The thread must be started before getLooper, which waits for the looper to exist.
        mNetworkThread.start();
        mNetworkHandler = new Handler(mNetworkThread.getLooper());

        mAtomConnectCancel = new AtomicBoolean(false);

        mToken = CommandUtils.makeToken(context);
        mHeartBeatRunnable = new SessionHeartBeat();
        mHaveSession = new AtomicBoolean(false);

        mDslr = new Dslr();
    }

    public void start(){
        // Stops any earlier monitor first, so repeated start calls leave only one monitor socket
        // open.
        stopEventMonitor();
        startEventMonitor();
    }

    public void close(){
        stopEventMonitor();
    }

    public void quit(){
        // Stops the monitor, removes every pending heartbeat post, then ends the network thread.
        // Nothing posted to mNetworkHandler afterwards is run.
        close();
        if(mNetworkThread != null){
            mNetworkHandler.removeCallbacks(mHeartBeatRunnable);
            mNetworkThread.quit();
            mNetworkThread = null;
        }
    }

    public void setEventListener(EventListener listener){
        mEventListener = listener;
    }

    public void scan() {
        // Only asks the box to scan, and the returned status is discarded. The AP list arrives
        // later when the monitor sees CTRL-EVENT-SCAN-RESULTS.
        mNetworkHandler.post(new ScanRunnable());
    }

    public void connectWPA(AccessPoint ap, String key) {
        // Queued on the network thread. The outcome comes through onConnectFailed or through the
        // monitor's connect and disconnect events.
        mNetworkHandler.post(new ConnectWpaAccessPoint(ap, key));
    }

    public void connectOpen(AccessPoint ap) {
        mNetworkHandler.post(new ConnectOpenAccessPoint(ap));
    }

    public void startEventMonitor(){
        // Each monitor opens its own pipe and socket on its own thread named wpa_monitor;
        // stopEventMonitor stops it by closing the pipe.
        mEventMonitor = new EventMonitor();
        Thread eventMonitorThread = new Thread(mEventMonitor);
        eventMonitorThread.setName("wpa_monitor");
        eventMonitorThread.start();
    }

    public void stopEventMonitor(){
        if(mEventMonitor != null){
            if(DEBUG) Log.d(TAG, "stopEventMonitor");
            // Closing the pipe sink wakes the monitor's select loop, which then closes the socket
            // itself.
            mEventMonitor.stop();
            mEventMonitor = null;
        }
    }

    static private String buildHttpCgi(String ip, int port,String cgi){
        return "http://"+ ip + ":" + port +cgi;
    }

    // a network name or key in the query: %XX-encoded, as the box decodes it
    static private String encode(String value){
        try {
            // URLEncoder writes a space as '+', which is then turned into %20. For example, "my
            // net" becomes "my%20net". The UTF-8 charset is always present, so the fallback is not
            // expected to run.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    // a value inside the '...' of a wpa command: each ' in it is written '\'' (closing them, a quote, reopening them)
    static private String encodeQuoted(String value){
        // For example, the name Bob's becomes Bob'\''s before encoding, so the shell-style quoting
        // on the box still pairs up.
        return encode(value.replace("'", "'\\''"));
    }

    private int doScan() {
        // Succeeds only if some reply line contains "OK". A 200 reply without one keeps
        // STATUS_SERVER_ERROR.
        int ret=STATUS_SERVER_ERROR;
        HttpURLConnection conn=null;
        String cgi = buildHttpCgi(mIp,mPort,CGI_WPA_CTRL + "?action=scan");
        try {
            URL url = new URL(cgi);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(3000);// milliseconds
            conn.setConnectTimeout(3000);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    if(line.contains("OK"))
                        ret = STATUS_OK;
                }
                reader.close();
            } else {
                ret = STATUS_SERVER_ERROR;
            }
        } catch (MalformedURLException e) {
            ret = STATUS_BAD_REQUEST_ERROR;
            e.printStackTrace();
        } catch (IOException e) {
            ret = STATUS_IO_ERROR;
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }


    private ArrayList<WpaNetwork> doListNetwork() {
        HttpURLConnection conn=null;
        // Returned even on error, so a failed request looks the same as a box with no networks.
        ArrayList<WpaNetwork> networkList = new ArrayList<>();
        String cgi = buildHttpCgi(mIp,mPort,CGI_WPA_CTRL + "?action=list_network");

        try {
            URL url = new URL(cgi);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(3000);// milliseconds
            conn.setConnectTimeout(3000);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // The first reply line is a column header starting with "network".
                    if(line.startsWith("network"))  //Skip header
                        continue;

                    String[] data = line.split("\\t");
                    if(data.length> 0){
                        WpaNetwork wpn = new WpaNetwork();
                        try {
                            // A non-numeric id leaves the field at 0, and the row is still added.
                            wpn.id = Integer.valueOf(data[0]);
                        } catch (NumberFormatException e){}

                        if(data.length > 1)
                            wpn.ssid = data[1];
                        if(data.length > 3)
                            wpn.flag = data[3];
                        networkList.add(wpn);
                    }
                }
                reader.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return networkList;
    }

    private int doGetScanResult(ArrayList<AccessPoint> apList) {
        // A non-200 reply or a bad URL leaves STATUS_ERROR, and an IOException gives
        // STATUS_IO_ERROR. The list may be partly filled in either case.
        int ret = STATUS_ERROR;
        HttpURLConnection conn=null;
        String cgi = buildHttpCgi(mIp,mPort,CGI_WPA_CTRL + "?action=scan_results");
        try {
            URL url = new URL(cgi);
            conn = (HttpURLConnection) url.openConnection();
            // 15 seconds here, where the other requests use 3, to allow for a slow reply.
            conn.setReadTimeout(15*1000);// milliseconds
            conn.setConnectTimeout(15*1000);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ret = STATUS_OK;
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                Log.i(TAG,"Scan result:");
                while ((line = reader.readLine()) != null) {

                    if(DEBUG) Log.i(TAG, "raw>>" + line);
                    if(line.startsWith("bssid"))  //Skip header
                        continue;

                    // This ends reading at once. Rows parsed before the marker stay in apList, but
                    // the status is STATUS_SERVER_ERROR.
                    if(line.contains("command timed out")){ //busy
                        Log.w(TAG,"Server get scan result timeout");
                        ret = STATUS_SERVER_ERROR;
                        break;
                    }

                    // For example, a row "<bssid>\t2437\t205\t[WPA2-PSK-CCMP][ESS]\tHome" gives
                    // freq 2437 (channel 6), signal 205 (bar 2), that flag and ssid "Home".
                    String[] data = line.split("\\t");
                    if(data.length> 0){
                        AccessPoint ap = new AccessPoint();
                        ap.bssid = data[0];
                        if(data.length > 1) {
                            try {
                                ap.freq = Integer.valueOf(data[1]);
                            } catch (NumberFormatException e){}
                        }
                        if(data.length > 2) {
                            try {
                                ap.signal = Integer.valueOf(data[2]);
                            } catch (NumberFormatException e){}
                        }
                        if(data.length > 3)
                            ap.flag = data[3];
                        // A row with fewer than five columns is still added, and its ssid stays
                        // null.
                        if(data.length > 4)
                            ap.ssid = data[4];
                        else{
                            Log.e(TAG,"invalid parse result:" + line);
                        }

                        apList.add(ap);
                    }
                }
                reader.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            ret = STATUS_IO_ERROR;
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }

    private int doAddNetwork(){
        // Stays -1 unless a reply line parses as an int. With several lines, the last parsable one
        // wins.
        int newNetworkId = -1;
        HttpURLConnection conn=null;
        String cgi = buildHttpCgi(mIp,mPort,CGI_WPA_CTRL + "?action=add_network");
        try {
            URL url = new URL(cgi);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(3000);// milliseconds
            conn.setConnectTimeout(3000);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // A non-numeric line throws out of the loop; the catch below keeps whatever id
                    // was already read.
                    newNetworkId = Integer.valueOf(line.trim());
                }
                reader.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e){
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return newNetworkId;

    }

    /**
     * Reads the network list, then always asks the box for a new network. The result is the new
     * id, or -1 if add_network gave none.
     */
    private int prepareConnectAp() {
        int newNetworkId = -1;
        ArrayList<WpaNetwork> networkList = doListNetwork();
        if(networkList.size() == 0){ // no any network
            newNetworkId = doAddNetwork();
        } else if(networkList.size() > 0){
            newNetworkId = doAddNetwork();
        }
        return newNetworkId;
    }

    /**
     * Sends remove_network with each listed id and ignores each result; the space before the id is
     * quoted by doCommonAction.
     */
    private void removeAllNetworks() {
        ArrayList<WpaNetwork> networkList = doListNetwork();
        if(networkList.size() > 0){
            if(networkList.size() > 1)
                Log.w(TAG,"Pack has more than one network !");

            for(WpaNetwork net:networkList){
                String cgi = buildHttpCgi(mIp,mPort,CGI_WPA_CTRL + "?action=remove_network "+ net.id);
                doCommonAction(cgi);
            }
        }
    }

    public void clearNetworks(){
        // Runs on the network thread, so the removal is queued behind any connect already posted.
        mNetworkHandler.post(new Runnable() {
            @Override
            public void run() {
                removeAllNetworks();
            }
        });
    };

    // a step of the connect failed on the box: the listener is told, as it is of a failed handshake
    private void connectFailed(final AccessPoint ap) {
        // Checks the listener at call time; with none set, the failure is silent.
        if(mEventListener != null){
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventListener.onConnectFailed(ap.ssid);
                }
            });
        }
    }

    private void doConnectOpenAp(AccessPoint ap) {
        // Resetting here means a cancel issued while this connect was still queued is cleared
        // before it starts.
        mAtomConnectCancel.set(false);

        int newNetworkId = prepareConnectAp();

        // A negative id means add_network failed or gave no number.
        if(newNetworkId < 0){
            connectFailed(ap);
            return; // fail,no network
        }

        // Cancelling returns without notifying the listener and without removing the network just
        // added.
        if(mAtomConnectCancel.get()){
            Log.i(TAG,"ConnectAp canceled on RemoveNetwork!");
            return;
        }


        // Sends the name to the box's own setwlan action before the wpa commands.
        String cgi = buildHttpCgi(mIp,mPort,CGI_WPA_CTRL + "?action=setwlan&ssid="+ encode(ap.ssid));
        if(doCommonAction(cgi) != STATUS_OK){
            connectFailed(ap);
            return;
        }

        if(mAtomConnectCancel.get()){
            Log.i(TAG,"ConnectAp canceled on Set SSID!");
            return;
        }


        // Wraps the name as '"name"' so the wpa set_network command gets a quoted string.
        // doCommonAction quotes the raw " characters and spaces for the URL.
        cgi = buildHttpCgi(mIp,mPort,CGI_WPA_CTRL + "?action=set_network "+ newNetworkId + " ssid '\"" + encodeQuoted(ap.ssid) + "\"'");
        if(doCommonAction(cgi) != STATUS_OK){
            connectFailed(ap);
            return;
        }

        if(mAtomConnectCancel.get()){
            Log.i(TAG,"ConnectAp canceled on Set SSID!");
            return;
        }


        // key_mgmt NONE marks the network as open, so no psk step follows.
        cgi = buildHttpCgi(mIp,mPort,CGI_WPA_CTRL + "?action=set_network "+ newNetworkId + " key_mgmt NONE");
        if(doCommonAction(cgi) != STATUS_OK){
            connectFailed(ap);
            return;
        }
        if(mAtomConnectCancel.get()){
            Log.i(TAG,"ConnectAp canceled on Set PSK !!");
            return;
        }

        // The channel comes from the AP's frequency; an unmapped frequency sends ch=0.
        cgi = buildHttpCgi(mIp,mPort,CGI_WPA_CTRL + "?action=select_network "+ newNetworkId + "&ch=" + ap.channel());
        if(doCommonAction(cgi) != STATUS_OK){
            connectFailed(ap);
            return;
        }

        if(mAtomConnectCancel.get()){
            Log.i(TAG,"ConnectAp canceled on SelectNetwork !!");
            return;
        }

    }

    /**
     * Same step order as the open connect: add network, setwlan, set ssid, set psk, select. Any
     * non-OK step stops the sequence and reports onConnectFailed.
     */
    private void doConnectWpaAp(AccessPoint ap, String key) {
        mAtomConnectCancel.set(false);

        int newNetworkId = prepareConnectAp();

        if(newNetworkId < 0){
            connectFailed(ap);
            return; // fail,no network
        }

        if(mAtomConnectCancel.get()){
            Log.i(TAG,"ConnectAp canceled on RemoveNetwork!");
            return;
        }


        // The literal " around the key are left as-is here, and doCommonAction's URI step turns
        // them into %22.
        String cgi = buildHttpCgi(mIp,mPort,CGI_WPA_CTRL + "?action=setwlan&ssid="+ encode(ap.ssid)+"&psk=\"" + encode(key) + "\"");
        if(doCommonAction(cgi) != STATUS_OK){
            connectFailed(ap);
            return;
        }

        if(mAtomConnectCancel.get()){
            Log.i(TAG,"ConnectAp canceled on Set SSID!");
            return;
        }


        cgi = buildHttpCgi(mIp,mPort,CGI_WPA_CTRL + "?action=set_network "+ newNetworkId + " ssid '\"" + encodeQuoted(ap.ssid) + "\"'");
        if(doCommonAction(cgi) != STATUS_OK){
            connectFailed(ap);
            return;
        }

        if(mAtomConnectCancel.get()){
            Log.i(TAG,"ConnectAp canceled on Set SSID!");
            return;
        }


        // The key gets the same '"..."' wrapping and quote escaping as the name.
        cgi = buildHttpCgi(mIp,mPort,CGI_WPA_CTRL + "?action=set_network "+ newNetworkId + " psk '\"" + encodeQuoted(key) + "\"'");
        if(doCommonAction(cgi) != STATUS_OK){
            connectFailed(ap);
            return;
        }
        if(mAtomConnectCancel.get()){
            Log.i(TAG,"ConnectAp canceled on Set PSK !!");
            return;
        }

        cgi = buildHttpCgi(mIp,mPort,CGI_WPA_CTRL + "?action=select_network "+ newNetworkId + "&ch=" + ap.channel());
        if(doCommonAction(cgi) != STATUS_OK){
            connectFailed(ap);
            return;
        }

        if(mAtomConnectCancel.get()){
            Log.i(TAG,"ConnectAp canceled on SelectNetwork !!");
            return;
        }

    }

    private int doCommonAction(String command) {
        // Succeeds only when a reply line contains "OK". A URISyntaxException leaves the initial
        // STATUS_SERVER_ERROR.
        int ret=STATUS_SERVER_ERROR;
        HttpURLConnection conn=null;
        try {
            URL url = new URL(command);
            // The multi-argument URI constructor quotes characters not allowed in a URI, such as a
            // space in "remove_network 3" or a ", and turns every % into %25.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            // the URI quotes the query's own text; the %XX of an encoded value stay as they are
            conn = (HttpURLConnection)new URL(uri.toString().replace("%25", "%")).openConnection();
            conn.setReadTimeout(3000);// milliseconds
            conn.setConnectTimeout(3000);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    if(line.contains("OK"))
                        ret = STATUS_OK;
                }
                reader.close();
            } else {
                ret = STATUS_SERVER_ERROR;
            }
        } catch (MalformedURLException e) {
            ret = STATUS_BAD_REQUEST_ERROR;
            e.printStackTrace();
        } catch (IOException e) {
            ret = STATUS_IO_ERROR;
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }

    /**
     * Carries the caller's listener and the ctx object that CommonWpaRespondRunnable hands back;
     * some runnables fill ctx with their result.
     */
    private class WpaHelper {
        String command = null;
        OnWpaFinishListener listener = null;
        Object ctx = null;
    }

    /**
     * Thin wrappers that run the matching do* method on the network thread.
     */
    class ConnectWpaAccessPoint implements  Runnable {

        private AccessPoint mAp;
        private String mKey;

        public ConnectWpaAccessPoint(AccessPoint ap,String key) {
            mAp = ap;
            mKey = key;
        }

        @Override
        public void run() {
            doConnectWpaAp(mAp,mKey);
        }
    }

    class ConnectOpenAccessPoint implements  Runnable {

        private AccessPoint mAp;

        public ConnectOpenAccessPoint(AccessPoint ap) {
            mAp = ap;
        }

        @Override
        public void run() {
            doConnectOpenAp(mAp);
        }
    }

    class ScanRunnable implements Runnable {
        @Override
        public void run() {
            doScan();
        }
    }

    /**
     * Reads the box's event stream over a socket it opens in run(). The pipe is the only way to
     * wake its blocking select from another thread.
     */
    class EventMonitor implements Runnable {
        Pipe.SinkChannel mPipeSink;
        Pipe.SourceChannel mPipeSource;

        private StringBuilder mStringBuilder;
        /**
         * Holds the tail of the last chunk that had no newline yet, so a line split across two
         * reads is parsed once, whole.
         */
        private String mLastStr = "";
        /**
         * Name taken from the last "Trying to associate with" line. It is reported with handshake
         * failures and associate timeouts, and is null until such a line is seen.
         */
        private String mLastSsid = null;
        /**
         * When true, CTRL-EVENT-SCAN-RESULTS lines are skipped; it starts false.
         */
        private AtomicBoolean mStopApScan = new AtomicBoolean(false);


        public EventMonitor() {
            try {
                Pipe pipe = Pipe.open();
                mPipeSink = pipe.sink();
                mPipeSource = pipe.source();
            } catch (IOException e) {
                e.printStackTrace();
            }

            mStringBuilder = new StringBuilder(256);
        }

        public void stop(){
            try {
                mPipeSink.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public void stopListenScanResult(boolean stop) {
            mStopApScan.set(stop);
        }

        /**
         * Copies the bytes one char each after the saved tail. Only complete lines are handled,
         * and the rest is saved for the next call.
         */
        public void parse(byte[] in,int off,int len){
            mStringBuilder.delete(0,mStringBuilder.length());
            mStringBuilder.append(mLastStr);
            for(int i= off;i < len;i++) {
                mStringBuilder.append((char) in[i]);
            }

            String all = mStringBuilder.toString();

            //eliminate tail
            if(all.endsWith("\n")){
                // A chunk ending in a newline leaves no tail.
                mLastStr = "";
            } else {
                // For example, "A\nB" handles "A" and keeps "B". "AB" with no newline keeps "AB",
                // and lastNewLine is clamped to 0 so nothing is handled yet.
                int lastNewLine = all.lastIndexOf("\n");
                mLastStr = all.substring(lastNewLine +1);
                if(lastNewLine < 0)
                    lastNewLine = 0;
                all = all.substring(0,lastNewLine);
            }

            String[] lines = all.split("\n");

            for(String line : lines){
                if(TextUtils.isEmpty(line))
                    continue;

                if(DEBUG) Log.i(TAG,"raw>>" + line);

                if(line.contains(WPA_EVENT_SCAN_RESULTS)){
                    if(!mStopApScan.get()){
                        final int status;
                        final ArrayList<AccessPoint> apList = new ArrayList<>();
                        // Runs on the monitor thread and blocks it for up to 15 seconds. Later
                        // events wait until the AP list has been fetched.
                        status = doGetScanResult(apList);
                        if(mEventListener != null) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mEventListener.onScanResultUpdated(status,apList);
                                }
                            });
                        }
                    }
                } else if(line.contains(WPA_EVENT_BSS_ADDED)){
                    // ignored
                } else if(line.contains(WPA_EVENT_BSS_REMOVED)){
                    // ignored
                } else if(line.contains(WPA_EVENT_CONNECTED)){
                    int indexStart;
                    // For example, "CTRL-EVENT-CONNECTED - Connection to <bssid> completed" is cut
                    // to start at "Connection to". Splitting on spaces then puts the bssid at
                    // index 2.
                    indexStart = line.lastIndexOf("Connection to");
                    line = line.substring(indexStart);
                    String[] tmp = line.split(" ");
                    final String bssid;
                    if(tmp != null)
                        bssid = tmp[2];
                    else
                        bssid = null;
                    Log.w(TAG,"Connect bssid:"+bssid);

                    if(mEventListener != null){
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mEventListener.onConnected(bssid);
                            }
                        });
                    }

                } else if(line.contains(WPA_EVENT_DISCONNECTED)){
                    if(mEventListener != null){
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mEventListener.onDisconnected();
                            }
                        });
                    }
                } else if(line.contains(WPA_EVENT_HANDSHARE_FAILED)){
                    if(mEventListener != null){
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mEventListener.onHandShareFailed(mLastSsid);
                            }
                        });
                        // Runs here on the monitor thread, and only when a listener is set, so the
                        // box's networks are cleared after a failed handshake.
                        removeAllNetworks();
                    }
                } else if(line.contains(WPA_EVENT_HANDSHARE_WITH)){
                    int indexStart;

                    if(line.contains("SSID=")){
                        indexStart = line.lastIndexOf("SSID=");
                        line = line.substring(indexStart);
                        line = line.replace("'"," ");
                        // For example, "SSID='Home' freq=2437" becomes "SSID= Home  freq=2437".
                        // Index 1 is then "Home", the first space-separated word.
                        String[] tmp = line.split(" ");
                        if(tmp != null)
                            mLastSsid = tmp[1];
                        Log.d(TAG,"WPA_EVENT_HANDSHARE_WITH mLastSsid=" + mLastSsid);
                    }
                } else if(line.contains(WPA_EVENT_ASSOCIATE_TIMEOUT)){
                    if(mEventListener != null){
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mEventListener.onAssociateTimeOut(mLastSsid);
                            }
                        });
                        // As with a failed handshake, networks are removed only when a listener is
                        // set.
                        removeAllNetworks();
                    }
                } else {
                    Log.w(TAG,"unhandled:"+line);
                }
            }
        }

        SocketChannel mSocketChannel;

        @Override
        public void run() {
            Selector selector = null;
            try {
                // The request goes out while the channel is still blocking, so it is fully written
                // before switching to non-blocking for select.
                String header = "GET /wpa_monitor HTTP/1.1\n\r\n\r";
                ByteBuffer buffer = ByteBuffer.allocate(256);

                selector = Selector.open();

                mSocketChannel = SocketChannel.open();
                mSocketChannel.configureBlocking(true);

                mSocketChannel.connect(new InetSocketAddress(mIp, mPort));
                mSocketChannel.write(ByteBuffer.wrap(header.getBytes()));

                mSocketChannel.configureBlocking(false);
                mPipeSource.configureBlocking(false);

                boolean stop = false;

                while (!stop) {

                    // Registering again each pass updates the existing key; both channels must be
                    // non-blocking, which was set just above.
                    mPipeSource.register(selector, SelectionKey.OP_READ);
                    mSocketChannel.register(selector, SelectionKey.OP_READ);


                    int keys = selector.keys().size();
                    int eventNum = selector.select();
                    if (eventNum > 0) {
                        Set<SelectionKey> seletionKey = selector.selectedKeys();
                        Iterator<SelectionKey> iterator = seletionKey.iterator();

                        while (iterator.hasNext()) {
                            SelectionKey sk = iterator.next();

                            if(sk.channel().equals(mSocketChannel)){
                                if (sk.isReadable()) {
                                    buffer.clear();

                                    // A read of zero or fewer bytes (-1 at end of stream) ends the
                                    // monitor loop.
                                    int num = mSocketChannel.read(buffer);
                                    if (num > 0) {
                                        parse(buffer.array(),0,num);
                                    } else { //error.
                                        stop = true;
                                        break;
                                    }
                                }
                            }else if(sk.channel().equals(mPipeSource)){
                                // The pipe becomes readable only when stop() closes the sink, at
                                // which point the read side sees end of stream.
                                if (sk.isReadable()) {
                                    stop = true; //recv stop event
                                    break;
                                }
                            }
                        }

                        iterator.remove();
                    } else {
                        stop = true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally { // the pipe's sink is closed by stop()
                try {
                    if (mSocketChannel != null)
                        mSocketChannel.close();
                    mPipeSource.close();
                    if (selector != null)
                        selector.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface OnWpaFinishListener{
        void onWpaFinished(int status, Object ctx);
    }

    /**
     * Runs on the main thread and passes the status and the helper's ctx to the listener; with a
     * null listener nothing happens.
     */
    class CommonWpaRespondRunnable implements Runnable {

        private WpaHelper mHelper;
        private int mStatus;

        public CommonWpaRespondRunnable(int status, WpaHelper helper) {
            mHelper = helper;
            mStatus = status;
        }


        @Override
        public void run() {
            if(mHelper.listener != null){
                mHelper.listener.onWpaFinished(mStatus, mHelper.ctx);
            }
        }
    }

    class RebootRunnable implements  Runnable{

        private WpaHelper mHelper;

        public RebootRunnable(WpaHelper helper) {
            mHelper = helper;
        }

        @Override
        public void run() {
            final int status;
            // Sent through doCommonAction, so success means the reply contained "OK".
            String cgi = buildHttpCgi(mIp, mPort, "/upgrade?action=reboot");
            status = doCommonAction(cgi);
            mMainHandler.post(new CommonWpaRespondRunnable(status, mHelper));
        }
    }


    class GetStationStatusRunnable implements  Runnable{

        private WpaHelper mHelper;

        public GetStationStatusRunnable(WpaHelper helper) {
            mHelper = helper;
        }

        @Override
        public void run() {
            final int status;
            final StationStatus staState = new StationStatus();
            // The StationStatus is put in ctx before the call, so the listener receives it filled
            // in, whatever the status.
            mHelper.ctx = staState;

            status = WpaCmdUtils.getStationStatus(mIp, mPort, staState);

            mMainHandler.post(new CommonWpaRespondRunnable(status, mHelper));
        }
    }

    class GetChannelRunnable implements  Runnable{
        private WpaHelper mHelper;

        public GetChannelRunnable(WpaHelper helper) {
            mHelper = helper;
        }

        @Override
        public void run() {
            final int status;
            int channel = WpaCmdUtils.getChannel(mIp, mPort);
            // ctx holds the channel as a boxed Integer; a negative value becomes STATUS_ERROR.
            mHelper.ctx = channel;

            if(channel >= 0)
                status = STATUS_OK;
            else
                status = STATUS_ERROR;

            mMainHandler.post(new CommonWpaRespondRunnable(status, mHelper));
        }
    }


    class SetChannelRunnable implements  Runnable{
        private WpaHelper mHelper;
        private int ch;

        public SetChannelRunnable(int ch, WpaHelper helper) {
            this.mHelper = helper;
            this.ch = ch;
        }

        @Override
        public void run() {
            final int status;

            String channel = String.valueOf(ch);
            String cgi = WpaCmdUtils.buildHttpCgi(mIp, mPort, "/wpa_ctrl?ch=" + channel);
            status = WpaCmdUtils.doCommonCommand(cgi);

            // Here ctx is the channel as a String, unlike GetChannelRunnable's Integer, so
            // listeners must cast each one differently.
            mHelper.ctx = channel;

            mMainHandler.post(new CommonWpaRespondRunnable(status, mHelper));
        }
    }

    /**
     * Create fills mDslr via getInfo; only Canon and Nikon vendor ids then need a real session
     * with heartbeats. Close runs only if a session is held.
     */
    class SessionRunnable implements  Runnable{
        private WpaHelper mHelper;
        private boolean mCreate;

        public SessionRunnable(WpaHelper helper, boolean create) {
            mHelper = helper;
            mCreate = create;
        }

        @Override
        public void run() {
            int status = STATUS_OK;

            if(mCreate){ //create session
                status = CommandUtils.getInfo(mIp, mDslr);

                // For other vendors the flag is set true with no session call, and the status is
                // getInfo's.
                if( mDslr.idVendor == Dslr.VENDOR_CANON || mDslr.idVendor == Dslr.VENDOR_NIKON ) {
                    status = CommandUtils.createSession(mIp, mToken, 5000);
                    // If create fails, verify is tried next, in case the box already holds a
                    // session for this token; if both fail, the result is STATUS_SERVER_BUSY.
                    if (status == STATUS_OK) {
                        mHaveSession.set(true);
                        mNetworkHandler.postDelayed(mHeartBeatRunnable, sHeartBeatInterval);
                    } else {
                        // try validate session.
                        if (CommandUtils.verifySession(mIp, mToken, 5000) == STATUS_OK) {
                            mHaveSession.set(true);
                            mNetworkHandler.postDelayed(mHeartBeatRunnable, sHeartBeatInterval);
                        } else {
                            status = STATUS_SERVER_BUSY;
                            mHaveSession.set(false);
                        }
                    }
                }
                else{
                    mHaveSession.set(true);
                }
            } else { //close session
                if(mHaveSession.get()) {
                    // mHeartBeatRunnable is one shared instance, so this removes every pending
                    // post of it. The close result is ignored, and the status stays STATUS_OK.
                    mNetworkHandler.removeCallbacks(mHeartBeatRunnable);
                    CommandUtils.closeSession(mIp, mToken, 5000);
                    mHaveSession.set(false);
                }
            }

            mMainHandler.post(new CommonWpaRespondRunnable(status, mHelper));
        }
    }

    class  SessionHeartBeat implements  Runnable{

        /**
         * Counts failures since the last success. For example, fail, ok, fail gives 1, 0, 1, so
         * heartbeats go on.
         */
        private int mCounter=0;

        @Override
        public void run() {

            int status = CommandUtils.heartBeat(mIp, mToken, 5000);
            if (status != STATUS_OK) {
                mCounter++;
                // Reaching two failures marks the session lost and stops rescheduling; only a new
                // create posts the heartbeat again.
                if (mCounter >= 2) {
                    mHaveSession.set(false);
                    mNetworkHandler.removeCallbacks(mHeartBeatRunnable);
                    return;
                }
            } else {// reset failure counter
                mCounter = 0;
            }

            // Reschedules itself every minute on the network thread until quit, close or two
            // failures.
            mNetworkHandler.postDelayed(mHeartBeatRunnable, sHeartBeatInterval);
        }
    }

    /**
     * Each of these requests posts to the network thread and reports once to the listener on the
     * main thread.
     */
    public void rebootWeyeFeye(OnWpaFinishListener listener) {
        WpaHelper helper = new WpaHelper();
        helper.listener = listener;

        mNetworkHandler.post(new RebootRunnable(helper));
    }

    public void getStationStatus(OnWpaFinishListener listener) {
        WpaHelper helper = new WpaHelper();
        helper.listener = listener;

        mNetworkHandler.post(new GetStationStatusRunnable(helper));
    }

    public void getChannel(OnWpaFinishListener listener) {
        WpaHelper helper = new WpaHelper();
        helper.listener = listener;

        mNetworkHandler.post(new GetChannelRunnable(helper));
    }

    public void setChannel(int ch, OnWpaFinishListener listener) {
        WpaHelper helper = new WpaHelper();
        helper.listener = listener;

        mNetworkHandler.post(new SetChannelRunnable(ch,helper));
    }

    public void createSession(OnWpaFinishListener listener){
        WpaHelper helper = new WpaHelper();
        helper.listener = listener;

        mNetworkHandler.post(new SessionRunnable(helper, true));
    }

    public void closeSession(OnWpaFinishListener listener){
        WpaHelper helper = new WpaHelper();
        helper.listener = listener;

        mNetworkHandler.post(new SessionRunnable(helper, false));
    }

    public void cancelConnectApLocal(){
        // Only sets the local flag; nothing is sent to the box. A connect in progress stops at its
        // next step boundary.
        mAtomConnectCancel.set(true);
    }
}
