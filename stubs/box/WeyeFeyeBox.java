/*
 * Stand-in for the WeyeFeye box (a device that cannot be had here): the small Wi-Fi box plugged into the camera's USB
 * port that the app drives over HTTP on port 8080. A plain ServerSocket HTTP/1.1 server on 127.0.0.1:8080, one thread
 * a connection, answering with Content-Length and closing what CommandUtils, CamController, WpaCtrl, WpaCmdUtils and
 * SensorCtrl send, every answer computed from its state: the camera (a Canon EOS 60D, a Nikon D800 or none) with its status flags, battery and
 * config table, one session token at a time, the memory cards (Card), shooting and recording, the /event stream,
 * scripts, the firmware upgrade, the Wi-Fi (Radio) and the sensor port (Sensors). A Range request gets 206 Partial
 * Content. Failures say FAIL.
 *
 * Start: mvn -q test-compile && java -cp target/test-classes box.WeyeFeyeBox canon
 * (arguments: canon|nikon|nocamera, then optionally the box kind wf|wf2|wfs and its firmware version).
 * Tests: new WeyeFeyeBox("nikon"), start(), close().
 */
package box;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each connection with exactly one reply on its own thread and then closes it, so no
 * connection is kept alive as HTTP/1.1 otherwise allows. The request method is never looked at, so
 * a GET and a POST to the same path get the same answer. A request body is read only by its
 * Content-Length, so a chunked body arrives here empty.
 */
public class WeyeFeyeBox implements Closeable {
    public static final String HOST = System.getProperty("weyefeye.box.hosts", "127.0.0.1").split(",")[0];
    public static final int PORT = 8080;

    private static final long SESSION_TIMEOUT_MS = 3 * 60 * 1000; // three heart beats missed
    private static final Pattern CARD_PATH = Pattern.compile("/slot(\\d)/DCIM/(?:([^/]+)/([^/]*))?");
    private static final Pattern FIRMWARE = Pattern.compile("WEYEFEYE FIRMWARE (\\d+(?:\\.\\d+)*)");
    private static final List<String> SCRIPT_WORDS = Arrays.asList("script_begin", "script_end", "setconfig", "capture",
            "delay", "loop_begin", "loop_end", "bulbstart", "bulbstop", "led", "dummy");

    // the camera: vendor id, product id, vendor, model, its firmware, slots, folder, file and movie prefix, raw
    // extension, the PTP operations it supports, and its config table:
    // type|read-only|label|name:value|list or min,max,step|event code
    private static final String[] CANON = {"04a9", "3215", "Canon", "Canon EOS 60D", "1.1.1", "1", "100CANON", "IMG_",
        "MVI_", "CR2", "0x9129,0x9133,0x9153,0x9154",
        "5|1|Exposure Program|expprogram:M|P,A,S,M,B,Auto|d105",
        "5|0|Shutter Speed|shutterspeed:1/125|BULB,300/10,150/10,80/10,40/10,20/10,10/10,1/2,1/4,1/8,1/15,1/30,1/60,"
            + "1/125,1/250,1/500,1/1000,1/2000,1/4000|d102",
        "5|0|Aperture|aperture:5.6|4,4.5,5,5.6,6.3,7.1,8,9,10,11,13,16,22|d101",
        "5|0|ISO Speed|iso:400|Auto,100,200,400,800,1600,3200,6400|d103",
        "5|0|Exposure Compensation|exposurecompensation:0|-3,-2,-1,-2/3,-1/3,0,+1/3,+2/3,+1,+2,+3|d104",
        "5|0|White Balance|whitebalance:Auto|Auto,Daylight,Shade,Cloudy,Tungsten,Fluorescent,Flash|d109",
        "5|0|Metering Mode|meteringmode:Evaluative|Evaluative,Partial,Spot,Center-weighted average|d107",
        "5|0|Drive Mode|drivemode:Single|Single,Continuous,Timer 10 sec,Timer 2 sec|d106",
        "5|0|Capture Mode|capturemode:Single|Single,Cont H,Cont L,Quiet Release,Remote|d106",
        "5|0|Focus Mode|focusmode:One Shot|One Shot,AI Focus,AI Servo,Manual|d108",
        "5|0|Manual Focus Drive|manualfocusdrive:None|Near 3,Near 2,Near 1,None,Far 1,Far 2,Far 3|d1b3",
        "5|0|Image Format|imageformat:RAW + Large Fine JPEG|Large Fine JPEG,RAW + Large Fine JPEG,RAW|d120",
        "2|1|Available Shots|availableshots:0||d11b",
        "2|1|Battery Level|batterylevel:0||d111",
        "4|0|Viewfinder|viewfinder:0||d1b0",
        "5|0|EVF Mode|evfmode:1|1,2|d1b1",
        "5|0|Live View Type|lvtype:1|1,2|d1b8",
        "5|0|Recording Media|recordingmedia:Card|Card,SDRAM|d11c",
        "5|0|Live View AF System|lvafsystem:FlexiZoneAf|FlexiZoneAf,QuickModeAf,FaceDetectAf|d1ba",
        "5|0|Review Time|reviewtime:None|None,2 sec,4 sec,8 sec,Hold|d1bc",
        "5|0|Live View Continuous AF|lvcontaf:Off|Off,On|d1bd",
        "5|0|Zoom|eoszoom:1|1,5,10|d1b5",
        "4|0|Depth of Field Preview|dof:0||d1b6"};
    private static final String[] NIKON = {"04b0", "042a", "Nikon", "D800", "1.01", "2", "100ND800", "DSC_", "DSC_",
        "NEF", "0x90c1,0x9203,0x920a",
        "5|1|Exposure Program|expprogram:M|P,S,A,M,Auto|500e",
        "5|0|Shutter Speed|shutterspeed:1/125|65535/65535,300/10,150/10,80/10,40/10,20/10,10/10,1/2,1/4,1/8,1/15,1/30,"
            + "1/60,1/125,1/250,1/500,1/1000,1/2000,1/4000,1/8000|d100",
        "5|0|Aperture|aperture:5.6|4,4.5,5,5.6,6.3,7.1,8,9,10,11,13,16,22|5007",
        "5|0|ISO Speed|iso:400|100,200,400,800,1600,3200,6400|500f",
        "5|0|Exposure Compensation|exposurecompensation:0|-3,-2,-1,-2/3,-1/3,0,+1/3,+2/3,+1,+2,+3|5010",
        "5|0|White Balance|whitebalance:Auto|Auto,Daylight,Shade,Cloudy,Tungsten,Fluorescent,Flash,Preset|5005",
        "5|0|Metering Mode|meteringmode:Multi Spot|Multi Spot,Center Weighted,Spot|500b",
        "5|0|Capture Mode|capturemode:Single|Single,Burst,Cont L,Cont H,Quiet Release,Remote|5013",
        "3|0|Burst Number|burstnumber:3|1,9,1|5018",
        "5|0|Focus Mode|focusmode:AF-S|MF (selection),AF-S,AF-C,AF-A|500a",
        "3|0|Manual Focus Drive|manualfocusdrive:0|-32767,32767,1|d1a1",
        "5|0|Image Quality|imageformat:NEF+Fine|JPEG Fine,NEF+Fine,NEF (Raw)|5004",
        "2|1|Available Shots|availableshots:0||d1f1",
        "2|1|Battery Level|batterylevel:0||5001",
        "5|0|Control Mode|nk_ctrl_mode:0|0,1|d1a2",
        "5|0|Live View Drive Mode|lvdrivemode:Single|Single,Continuous|d1a3",
        "3|0|Zoom|nkzoom:0|0,4,1|d1a4",
        "4|0|Viewfinder|viewfinder:0||d1a5",
        "5|0|Recording Media|recordingmedia:Card|Card,SDRAM|d1a6"};
    private static final String[] NO_CAMERA = {"0", "0", "", "", "", "0", "", "", "", "", ""};

    static final class Setting {
        final int type, event;
        final boolean readOnly;
        final String label, name, extra;
        String value;

        Setting(String spec) {
            String[] f = spec.split("\\|", -1);
            type = Integer.parseInt(f[0]);
            readOnly = f[1].equals("1");
            label = f[2];
            name = f[3].substring(0, f[3].indexOf(':'));
            value = f[3].substring(f[3].indexOf(':') + 1);
            extra = f[4];
            event = Integer.parseInt(f[5], 16);
        }

        boolean accepts(String v) {
            switch (type) {
            case 5:
                return Arrays.asList(extra.split(",")).contains(v);
            case 3:
                String[] range = extra.split(",");
                try {
                    float f = Float.parseFloat(v);
                    return f >= Float.parseFloat(range[0]) && f <= Float.parseFloat(range[1]);
                } catch (NumberFormatException e) {
                    return false;
                }
            case 4:
                return v.equals("0") || v.equals("1");
            default:
                return !v.isEmpty() && v.indexOf('|') < 0 && v.indexOf(':') < 0;
            }
        }
    }

    private static final class Reply {
        final int status;
        final byte[] body;
        final String type;
        String range;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    // the camera
    private final String[] mCamera;
    private final int mVendorId;
    private final String mKind, mSerial;
    private final Map<String, Setting> mSettings = new LinkedHashMap<>();
    private final List<Card> mCards = new ArrayList<>();
    private String mVersion;
    private int mBattery = 90;
    private int mNextNumber = 1;
    private boolean mLiveView, mVideoMode, mRecording, mBulb;
    private long mRecordingSince, mContCapSince;
    // the session, the script, the firmware staged for an upgrade
    private String mToken;
    private long mTokenSeen;
    private Thread mScript;
    private int mScriptType;
    private String mStagedVersion;
    private String mAfPoint;
    private byte[] mStagedFirmware;
    final Radio mRadio;
    final Sensors mSensors = new Sensors();
    // the server
    private ServerSocket mServer;
    private Thread mAccept;
    private ScheduledExecutorService mTimer;
    private final Set<Socket> mSockets = ConcurrentHashMap.newKeySet();
    private final List<OutputStream> mEventStreams = new CopyOnWriteArrayList<>();
    private final List<OutputStream> mWpaStreams = new CopyOnWriteArrayList<>();

    public WeyeFeyeBox(String camera) {
        this(camera, "wf2", "2.1.0");
    }

    /** camera: canon, nikon or nocamera; kind: wf, wf2 or wfs; version: the box's firmware. */
    public WeyeFeyeBox(String camera, String kind, String version) {
        mCamera = camera.equals("canon") ? CANON : camera.equals("nikon") ? NIKON : camera.equals("nocamera")
                ? NO_CAMERA : null;
        if (mCamera == null || !Arrays.asList("wf", "wf2", "wfs").contains(kind)) {
            throw new IllegalArgumentException("camera canon|nikon|nocamera, kind wf|wf2|wfs");
        }
        mVendorId = Integer.parseInt(mCamera[0], 16);
        mKind = kind;
        mVersion = version;
        mSerial = kind.toUpperCase(Locale.US) + String.format(Locale.US, "%06d", Math.abs(camera.hashCode()) % 1000000);
        mRadio = new Radio(this, "WeyeFeye-" + mSerial.substring(mSerial.length() - 4));
        for (int i = 11; i < mCamera.length; i++) {
            Setting setting = new Setting(mCamera[i]);
            mSettings.put(setting.name, setting);
        }
        int slots = Integer.parseInt(mCamera[5]);
        for (int slot = 0; slot < slots; slot++) {
            mCards.add(slots == 2 && slot == 0 ? new Card(slot, "CF", 15600000L) : new Card(slot, "SD", 7800000L));
        }
        if (slots > 0) {
            shoot(2);
            mCards.get(0).add(mCamera[6], mCamera[8] + number(mNextNumber++) + ".MOV", Card.movie(5000),
                    jpeg(160, 120));
        }
        if (slots > 1) {
            Card second = mCards.get(1);
            second.add(mCamera[6], mCamera[7] + number(mNextNumber++) + ".JPG", jpeg(320, 240), jpeg(160, 120));
        }
    }

    public static void main(String[] args) throws Exception {
        WeyeFeyeBox box = new WeyeFeyeBox(args.length > 0 ? args[0] : "canon", args.length > 1 ? args[1] : "wf2",
                args.length > 2 ? args[2] : "2.1.0");
        box.start();
        System.out.println("WeyeFeye box stand-in: " + box.info() + " on http://" + HOST + ":" + PORT);
        new CountDownLatch(1).await();
    }

    public synchronized void start() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(HOST, PORT), 50);
        mServer = server;
        mTimer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "box-timer"));
        mAccept = daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    mSockets.add(socket);
                    daemon(() -> serve(socket), "box-http").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "box-accept");
        mAccept.start();
    }

    public void stop() {
        ServerSocket server;
        Thread script, accept;
        synchronized (this) {
            server = mServer;
            script = mScript;
            accept = mAccept;
            mServer = null;
            if (mTimer != null) {
                mTimer.shutdownNow();
                mTimer = null;
            }
        }
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        for (Socket socket : mSockets) {
            closeQuietly(socket);
        }
        if (script != null) {
            script.interrupt();
        }
        try {
            if (accept != null) {
                accept.join(2000); // the port is free once the accepting thread has left it
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        stop();
    }

    // what a test may look at

    /** The paths of the files on the card in a slot, as /slotN/DCIM/folder/name. */
    public synchronized List<String> files(int slot) {
        return slot < mCards.size() ? mCards.get(slot).paths() : new ArrayList<String>();
    }

    public synchronized String config(String name) {
        return value(name);
    }

    public synchronized String sessionToken() {
        return holder();
    }

    public synchronized String version() {
        return mVersion;
    }

    /** The battery level in percent, as /battery and the batterylevel config tell it. */
    public synchronized void setBattery(int percent) {
        mBattery = percent;
    }

    /** The name of the box's own Wi-Fi network. */
    public String accessPointSsid() {
        return mRadio.apSsid();
    }

    /** The plugged sensor now reads this value (temperature and humidity in ten-thousandths). */
    public void sensorReads(int value) {
        mSensors.read(value);
    }

    /** On the camera body: a dial turned or the battery drained; the setting (read-only too) changes, its event follows. */
    public synchronized void cameraSide(String name, String value) {
        if (name.equals("batterylevel")) {
            mBattery = Integer.parseInt(value);
        } else {
            mSettings.get(name).value = value;
        }
        event(String.format(Locale.US, "EVT 4006 %04x", mSettings.get(name).event));
    }

    /** Other data fills the first card until the given number of shots is left; the available-shots event follows. */
    public synchronized void fillCard(int shots) {
        Card card = mCards.get(0);
        card.mOtherKB += card.freeKB() - (long) shots * shotKB();
        event(String.format(Locale.US, "EVT 4006 %04x", mSettings.get("availableshots").event));
    }

    /** The point of the live view (x,y) where AF was last asked, null before. */
    public synchronized String afPoint() {
        return mAfPoint;
    }

    /** Number of clients reading /event. */
    public int eventListeners() {
        return mEventStreams.size();
    }

    /** Number of clients reading /wpa_monitor. */
    public int wpaListeners() {
        return mWpaStreams.size();
    }

    // the HTTP server

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing more to do
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = readLine(in).trim().split(" ");
            Map<String, String> headers = new HashMap<>();
            // A repeated header name keeps only its last value here, where HTTP lets a recipient
            // join repeated fields into one comma-separated list.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            if (request.length < 2) {
                return;
            }
            // A Content-Length that is not a number throws, and the catch below closes the socket
            // with no reply, where HTTP answers such a request with 400.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            int mark = request[1].indexOf('?');
            String path = mark < 0 ? request[1] : request[1].substring(0, mark);
            Map<String, String> query = query(mark < 0 ? "" : request[1].substring(mark + 1));
            OutputStream out = socket.getOutputStream();
            if (path.equals("/event") || path.equals("/wpa_monitor")) {
                stream(in, out, path.equals("/event") ? mEventStreams : mWpaStreams);
                return;
            }
            Reply reply;
            try {
                reply = handle(path, query, headers, body);
            } catch (RuntimeException e) {
                reply = fail(400);
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status).append(' ')
                    .append(reason(reply.status)).append("\r\nContent-Type: ").append(reply.type)
                    .append("\r\nContent-Length: ").append(reply.body.length).append("\r\n");
            if (reply.range != null) {
                head.append("Content-Range: ").append(reply.range).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
            out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away, or sent no request
        } finally {
            mSockets.remove(socket);
            closeQuietly(socket);
        }
    }

    /** A raw stream: a status line, a blank line, then LF-terminated lines as they come, until the client closes. */
    private static void stream(InputStream in, OutputStream out, List<OutputStream> streams) throws IOException {
        out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        streams.add(out);
        try {
            while (in.read() != -1) {
                // nothing is read from the client, but its closing
            }
        } finally {
            streams.remove(out);
        }
    }

    private static void broadcast(List<OutputStream> streams, String line) {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        for (OutputStream out : streams) {
            try {
                synchronized (out) {
                    out.write(bytes);
                    out.flush();
                }
            } catch (IOException e) {
                streams.remove(out);
            }
        }
    }

    void event(String line) {
        broadcast(mEventStreams, line);
    }

    /** Lines of the /wpa_monitor stream, a little apart, as wpa_supplicant sends them after the command's answer. */
    synchronized void wpaEvents(String... lines) {
        for (int i = 0; i < lines.length && mTimer != null; i++) {
            String line = lines[i];
            mTimer.schedule(() -> broadcast(mWpaStreams, line), 100L * (i + 1), TimeUnit.MILLISECONDS);
        }
    }

    /** A line ended by LF (a CR before it dropped); empty at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            line.append((char) c);
        }
        int end = line.length();
        return end > 0 && line.charAt(end - 1) == '\r' ? line.substring(0, end - 1) : line.toString();
    }

    /** The query's parameters in order, %XX decoded (a '+' stays a '+'). */
    static Map<String, String> query(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int high = c == '%' && i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
            int low = high >= 0 ? Character.digit(s.charAt(i + 2), 16) : -1;
            if (low >= 0) {
                bytes.write(high * 16 + low);
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String reason(int status) {
        switch (status) {
        case 200: return "OK";
        case 206: return "Partial Content";
        case 404: return "Not Found";
        case 416: return "Range Not Satisfiable";
        default: return "Bad Request";
        }
    }

    private static Reply text(List<String> lines) {
        StringBuilder body = new StringBuilder();
        for (String line : lines) {
            body.append(line).append('\n');
        }
        return new Reply(200, body.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private static Reply text(String... lines) {
        return text(Arrays.asList(lines));
    }

    private static Reply done(boolean ok) {
        return ok ? text("OK") : text("FAIL");
    }

    private static Reply fail(int status) {
        return new Reply(status, "FAIL\n".getBytes(StandardCharsets.US_ASCII), "text/plain");
    }

    // the requests

    private Reply handle(String path, Map<String, String> q, Map<String, String> headers, byte[] body) {
        String action = q.getOrDefault("action", "");
        switch (path) {
        case "/info":
            return text(info());
        case "/mac":
            return text(mac());
        case "/ping":
            return text("OK");
        case "/battery":
            return text(String.valueOf(mBattery));
        case "/ptpinfo":
            return text(q.getOrDefault("name", "").equals("operation") && !mCamera[10].isEmpty()
                    ? Arrays.asList(mCamera[10].split(",")) : new ArrayList<String>());
        case "/storageinfo":
            return text(storageInfo());
        case "/scripttype":
            return text(String.valueOf(scriptType()));
        case "/session":
            return done(session(action, q.get("token")));
        case "/getconfig":
            return getConfig(q.get("name"));
        case "/setconfig":
            return done(setConfigs(q));
        case "/capture":
        case "/nk_nonaf_capture":
            String taken = capture();
            return taken == null ? text("FAIL") : text("OK," + taken);
        case "/recording":
            String movie = recording(q.getOrDefault("a", ""));
            return movie == null ? text("FAIL") : text(movie);
        case "/to_photomode":
        case "/to_videomode":
            return done(mode(path.equals("/to_videomode")));
        case "/contcap":
            return done(contCap(action));
        case "/af":
            return done(autofocus(q.get("position")));
        case "/liveview":
            return done(liveView(q.getOrDefault("cmd", "")));
        case "/runscript":
            return done(runScript(q.getOrDefault("type", "0"), new String(body, StandardCharsets.UTF_8)));
        case "/stopscript":
            return done(stopScript());
        case "/upgrade":
            return done(upgrade(action));
        case "/uploadfirmware":
            return done(upload(headers.getOrDefault("content-type", ""), body));
        case "/wpa_ctrl":
            List<String> answer = mRadio.control(q);
            return answer == null ? text("FAIL") : text(answer);
        case "/ar_cfg":
            return done(mRadio.arConfig(q));
        case "/sensor":
            if (action.equals("check")) {
                return text(mSensors.plugged());
            }
            return done(action.equals("set") && mSensors.plug(q.getOrDefault("name", "")));
        case "/temper":
        case "/humidity":
        case "/light":
        case "/sound":
        case "/pirsensor":
            String sensor = path.equals("/pirsensor") ? "pir" : path.substring(1);
            if (q.isEmpty()) {
                List<String> status = mSensors.status(sensor);
                return status == null ? fail(404) : text(status);
            }
            return done(mSensors.command(sensor, q));
        case "/flash":
            return done(action.equals("af") ? autofocus(null) : action.equals("capture") && capture() != null);
        default:
            Matcher card = CARD_PATH.matcher(path);
            return card.matches() ? card(card, q, headers.get("range")) : fail(404);
        }
    }

    // the camera and the box

    private synchronized String info() {
        int flags = (mLiveView ? 0x1 : 0) | (mScript != null ? 0x4 : 0) | (mRecording ? 0x8 : 0)
                | (holder() != null ? 0x8000 : 0);
        return mVersion + "|" + mCamera[0] + "|" + mCamera[1] + "|" + mCamera[2] + "|" + mCamera[3] + "|" + mCamera[4]
                + "|" + Integer.toHexString(flags) + "|" + mKind + "|" + mSerial;
    }

    private String mac() {
        int h = mSerial.hashCode();
        return String.format(Locale.US, "00:1d:%02x:%02x:%02x:%02x", (h >> 24) & 0xff, (h >> 16) & 0xff,
                (h >> 8) & 0xff, h & 0xff);
    }

    private String value(String name) {
        Setting setting = mSettings.get(name);
        if (setting == null) {
            return "";
        }
        switch (name) {
        case "availableshots":
            return String.valueOf(availableShots());
        case "batterylevel":
            return mBattery + "%";
        default:
            return setting.value;
        }
    }

    private boolean camera() {
        return mVendorId != 0;
    }

    private synchronized Reply getConfig(String name) {
        List<String> lines = new ArrayList<>();
        for (Setting s : mSettings.values()) {
            if (name == null || s.name.equals(name)) {
                lines.add(s.type + "|" + (s.readOnly ? 1 : 0) + "|" + s.label + "|" + s.name + ":" + value(s.name)
                        + (s.extra.isEmpty() ? "" : "|" + s.extra));
            }
        }
        return lines.isEmpty() && name != null ? fail(404) : text(lines);
    }

    private synchronized boolean setConfigs(Map<String, String> q) {
        boolean ok = !q.isEmpty();
        for (Map.Entry<String, String> pair : q.entrySet()) {
            ok &= setConfig(pair.getKey(), pair.getValue());
        }
        return ok;
    }

    /** A new value, and the EVT 4006 of its property when it changed. */
    private synchronized boolean setConfig(String name, String value) {
        Setting setting = mSettings.get(name);
        if (setting == null || setting.readOnly || !setting.accepts(value)) {
            return false;
        }
        if (!value.equals(setting.value)) {
            setting.value = value;
            event(String.format(Locale.US, "EVT 4006 %04x", setting.event));
        }
        return true;
    }

    private synchronized String holder() {
        if (mToken != null && System.currentTimeMillis() - mTokenSeen > SESSION_TIMEOUT_MS) {
            mToken = null;
        }
        return mToken;
    }

    /**
     * One token holds the session: new takes it when free (or renews it), hb and verify keep it, close frees it. verify
     * also answers OK while the session is free (the token may take it), without taking it.
     */
    private synchronized boolean session(String action, String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }
        String holder = holder();
        if (action.equals("verify") && holder == null) {
            return true;
        }
        if (action.equals("new") ? holder != null && !holder.equals(token) : !token.equals(holder)) {
            return false;
        }
        switch (action) {
        case "new":
        case "hb":
        case "verify":
            mToken = token;
            mTokenSeen = System.currentTimeMillis();
            return true;
        case "close":
            mToken = null;
            return true;
        default:
            return false;
        }
    }

    private synchronized boolean mode(boolean video) {
        if (!camera() || mRecording) {
            return false;
        }
        mVideoMode = video;
        return true;
    }

    private synchronized boolean liveView(String cmd) {
        if (!camera() || !(cmd.equals("start") || cmd.equals("stop"))) {
            return false;
        }
        mLiveView = cmd.equals("start");
        return true;
    }

    /** AF, at a point of the live view when given: not in manual focus. */
    private synchronized boolean autofocus(String position) {
        if (position != null && !position.matches("\\d+,\\d+")) {
            return false;
        }
        String focus = value("focusmode");
        boolean ok = camera() && !focus.equals("Manual") && !focus.startsWith("MF");
        if (ok && position != null) {
            mAfPoint = position;
        }
        return ok;
    }

    // the card

    private int shotKB() {
        String format = value("imageformat");
        boolean raw = format.contains("RAW") || format.contains("NEF") || format.contains("Raw");
        boolean jpeg = format.contains("JPEG") || format.contains("Fine");
        return raw ? (jpeg ? 30000 : 24000) : 7000;
    }

    private synchronized int availableShots() {
        return mCards.isEmpty() ? 0 : (int) (mCards.get(0).freeKB() / shotKB());
    }

    private synchronized List<String> storageInfo() {
        List<String> lines = new ArrayList<>();
        for (Card card : mCards) {
            lines.add(card.mCapacityKB + "|" + card.freeKB() + "|" + card.freeKB() / shotKB() + "|" + card.mLabel);
        }
        return lines;
    }

    private static String number(int n) {
        return String.format(Locale.US, "%04d", n % 10000);
    }

    /** A JPEG whose EXIF says what the camera is set to now. */
    private byte[] jpeg(int width, int height) {
        ExifJpeg jpeg = new ExifJpeg();
        jpeg.make = mCamera[2];
        jpeg.width = width;
        jpeg.height = height;
        jpeg.dateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date());
        int[] exposure = ratio(value("shutterspeed"));
        jpeg.exposureNum = exposure[0];
        jpeg.exposureDen = exposure[1];
        int[] aperture = ratio(value("aperture"));
        jpeg.fNumberNum = aperture[0];
        jpeg.fNumberDen = aperture[1];
        jpeg.iso = value("iso").matches("\\d+") ? Integer.parseInt(value("iso")) : 100;
        int[] bias = ratio(value("exposurecompensation"));
        jpeg.biasNum = bias[0];
        jpeg.biasDen = bias[1];
        jpeg.exposureProgram = "MPAS".indexOf(value("expprogram").isEmpty() ? "P" : value("expprogram")) + 1;
        try {
            return jpeg.toJpeg();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "1/125", "+1/3", "300/10", "5.6" or "400" as a numerator and a denominator; anything else (bulb) as 1/1. */
    private static int[] ratio(String value) {
        try {
            if (value.contains("/")) {
                String[] parts = value.split("/");
                return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
            }
            if (value.contains(".")) {
                return new int[] {Math.round(Float.parseFloat(value) * 10), 10};
            }
            return new int[] {Integer.parseInt(value), 1};
        } catch (NumberFormatException e) {
            return new int[] {1, 1};
        }
    }

    /** count shots on the first card, as the image format says (JPEG, RAW or both); the paths of the new files. */
    private synchronized List<String> shoot(int count) {
        List<String> taken = new ArrayList<>();
        if (mCards.isEmpty()) {
            return taken;
        }
        Card card = mCards.get(0);
        int before = availableShots();
        String format = value("imageformat");
        boolean raw = format.contains("RAW") || format.contains("NEF"), jpeg = !format.equals("RAW")
                && !format.equals("NEF (Raw)");
        for (int i = 0; i < count && availableShots() > 0; i++) {
            String name = mCamera[7] + number(mNextNumber++);
            byte[] image = jpeg(320, 240), thumb = jpeg(160, 120);
            if (jpeg) {
                taken.add(card.add(mCamera[6], name + ".JPG", image, thumb));
            }
            if (raw) {
                taken.add(card.add(mCamera[6], name + "." + mCamera[9],
                        Card.raw(mCamera[2], image, thumb, 320, 240), thumb));
            }
        }
        for (String path : taken) {
            event("EVT 4002 " + path);
        }
        if (availableShots() != before) {
            event(String.format(Locale.US, "EVT 4006 %04x", mSettings.get("availableshots").event));
        }
        if (availableShots() == 0) {
            event("EVT 400a");
        }
        return taken;
    }

    /** One shot (burstnumber in a Nikon's burst modes); the path of its (first) JPEG, or RAW when it makes no JPEG. */
    private synchronized String capture() {
        String mode = value("capturemode");
        int shots = (mode.equals("Burst") || mode.startsWith("Cont")) && !value("burstnumber").isEmpty()
                ? Integer.parseInt(value("burstnumber")) : 1;
        List<String> taken = camera() ? shoot(shots) : new ArrayList<String>();
        return taken.isEmpty() ? null : taken.get(0);
    }

    private synchronized String recording(String a) {
        if (a.equals("start") && camera() && mVideoMode && !mRecording && !mCards.isEmpty()) {
            mRecording = true;
            mRecordingSince = System.currentTimeMillis();
            return "OK";
        }
        if (!a.equals("stop") || !mRecording) {
            return null;
        }
        mRecording = false;
        Card card = mCards.get(0);
        String path = card.add(mCamera[6], mCamera[8] + number(mNextNumber++) + ".MOV",
                Card.movie(System.currentTimeMillis() - mRecordingSince), jpeg(160, 120));
        event("EVT 4002 " + path);
        return "OK," + path;
    }

    /** Continuous shooting: at stop, the shots of the time it ran at three a second. */
    private synchronized boolean contCap(String action) {
        if (!camera() || mCards.isEmpty()) {
            return false;
        }
        if (action.equals("start")) {
            mContCapSince = System.currentTimeMillis();
            return true;
        }
        if (!action.equals("stop") || mContCapSince == 0) {
            return false;
        }
        long shots = Math.min(30, 1 + (System.currentTimeMillis() - mContCapSince) / 333);
        mContCapSince = 0;
        return !shoot((int) shots).isEmpty();
    }

    private synchronized Reply card(Matcher path, Map<String, String> q, String range) {
        int slot = Integer.parseInt(path.group(1));
        if (slot >= mCards.size()) {
            return fail(404);
        }
        Card card = mCards.get(slot);
        String folder = path.group(2), name = path.group(3);
        if (folder == null) {
            return text(card.folderLines());
        }
        if (name.isEmpty()) {
            int kinds = (q.containsKey("image") ? Card.IMAGE : 0) | (q.containsKey("video") ? Card.VIDEO : 0)
                    | (q.containsKey("raw") ? Card.RAW : 0);
            List<String> names = card.list(folder, Integer.parseInt(q.getOrDefault("start", "0")),
                    Integer.parseInt(q.getOrDefault("limit", "0")), kinds);
            return names == null ? fail(404) : text(names);
        }
        Card.Item item = card.get(folder, name);
        if (item == null) {
            return fail(404);
        }
        if (q.getOrDefault("action", "").equals("delete")) {
            return done(card.delete(folder, name));
        }
        boolean thumb = q.getOrDefault("thumb", "0").equals("1");
        byte[] data = thumb ? item.thumb : item.data;
        String type = thumb || Card.kind(name) == Card.IMAGE ? "image/jpeg" : "application/octet-stream";
        if (range == null) {
            return new Reply(200, data, type);
        }
        // Only one byte range is served. A valid multi-range request such as bytes=0-9,20-29 gets
        // 416 here, where an HTTP server would send those ranges or ignore the header and send
        // 200. A unit other than bytes also gets 416, though HTTP says an origin server must
        // ignore a Range with a unit it does not know.
        Matcher bytes = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (!bytes.matches() || bytes.group(1).isEmpty() && bytes.group(2).isEmpty()) {
            return fail(416);
        }
        long first, last;
        if (bytes.group(1).isEmpty()) {
            first = Math.max(0, data.length - Long.parseLong(bytes.group(2)));
            last = data.length - 1;
        } else {
            first = Long.parseLong(bytes.group(1));
            last = bytes.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Long.parseLong(bytes.group(2)));
        }
        if (first >= data.length || first > last) {
            return fail(416);
        }
        Reply reply = new Reply(206, Arrays.copyOfRange(data, (int) first, (int) last + 1), type);
        reply.range = "bytes " + first + "-" + last + "/" + data.length;
        return reply;
    }

    // scripts

    private synchronized int scriptType() {
        return mScript != null ? mScriptType : 0;
    }

    /**
     * A script (script=stmt;stmt;...) run on a thread: setconfig, capture n (then SCR capture n), delay ms, loops,
     * bulb start and stop; SCR script_end 0 when it ends, 1 when stopped. While one runs, only a lone bulbstop is taken.
     */
    private boolean runScript(String type, String body) {
        String script = body.startsWith("script=") ? body.substring("script=".length()) : body;
        List<String[]> steps = new ArrayList<>();
        for (String statement : script.split(";")) {
            String[] step = statement.trim().split(" ", 2);
            if (step[0].isEmpty()) {
                continue;
            }
            String arg = step.length > 1 ? step[1].trim() : "";
            if (!SCRIPT_WORDS.contains(step[0])
                    || step[0].equals("setconfig") && !arg.contains(" ")
                    || (step[0].equals("capture") || step[0].equals("delay") || step[0].equals("loop_begin"))
                    && !arg.matches("\\d+")) {
                return false;
            }
            steps.add(new String[] {step[0], arg});
        }
        synchronized (this) {
            if (!camera() || steps.isEmpty()) {
                return false;
            }
            if (mScript != null) {
                if (steps.size() == 1 && steps.get(0)[0].equals("bulbstop")) {
                    bulbStop();
                    return true;
                }
                return false;
            }
            mScriptType = Integer.parseInt(type);
            mScript = daemon(() -> execute(steps), "box-script");
            mScript.start();
            return true;
        }
    }

    private void execute(List<String[]> steps) {
        int code = 0;
        Deque<int[]> loops = new ArrayDeque<>();
        try {
            for (int i = 0; i < steps.size(); i++) {
                String word = steps.get(i)[0], arg = steps.get(i)[1];
                if (word.equals("setconfig")) {
                    String[] pair = arg.split(" ", 2);
                    setConfig(pair[0], pair[1].trim().replaceAll("^\"|\"$", ""));
                } else if (word.equals("capture")) {
                    shoot(1);
                    event("SCR capture " + arg);
                } else if (word.equals("dummy")) {
                    event("SCR dummy 0");
                } else if (word.equals("delay")) {
                    Thread.sleep(Long.parseLong(arg));
                } else if (word.equals("loop_begin")) {
                    loops.push(new int[] {i, Integer.parseInt(arg)});
                } else if (word.equals("loop_end") && !loops.isEmpty()) {
                    if (--loops.peek()[1] > 0) {
                        i = loops.peek()[0];
                    } else {
                        loops.pop();
                    }
                } else if (word.equals("bulbstart")) {
                    synchronized (this) {
                        mBulb = true;
                    }
                } else if (word.equals("bulbstop")) {
                    bulbStop();
                } else if (word.equals("script_end")) {
                    break;
                }
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
        } catch (InterruptedException e) {
            code = 1;
        }
        synchronized (this) {
            mScript = null;
            mBulb = false;
        }
        event("SCR script_end " + code);
    }

    private synchronized void bulbStop() {
        if (mBulb) {
            mBulb = false;
            shoot(1);
        }
    }

    private synchronized boolean stopScript() {
        if (mScript == null) {
            return false;
        }
        mScript.interrupt();
        return true;
    }

    // the firmware

    /** The file uploaded as upgrade.bin, staged when its first line names a version. */
    private synchronized boolean upload(String contentType, byte[] body) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return false;
        }
        byte[] end = ("\r\n--" + contentType.substring(at + "boundary=".length())).getBytes(StandardCharsets.US_ASCII);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0) + 4;
        int stop = indexOf(body, end, start);
        if (start < 4 || stop < 0) {
            return false;
        }
        byte[] file = Arrays.copyOfRange(body, start, stop);
        String first = new String(file, 0, Math.min(file.length, 80), StandardCharsets.US_ASCII).split("\n")[0].trim();
        Matcher version = FIRMWARE.matcher(first);
        if (!version.matches()) {
            return false;
        }
        mStagedFirmware = file;
        mStagedVersion = version.group(1);
        return true;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(0, from); i + part.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }

    /** check: a firmware is staged; run: it becomes the box's; cleanup: dropped; reboot: sessions and streams end. */
    private synchronized boolean upgrade(String action) {
        switch (action) {
        case "check":
            return mStagedFirmware != null;
        case "run":
            if (mStagedFirmware == null) {
                return false;
            }
            mVersion = mStagedVersion;
            mStagedFirmware = null;
            return true;
        case "cleanup":
            mStagedFirmware = null;
            return true;
        case "reboot":
            mToken = null;
            mLiveView = false;
            mRecording = false;
            if (mScript != null) {
                mScript.interrupt();
            }
            if (mTimer != null) {
                mTimer.schedule(this::dropStreams, 200, TimeUnit.MILLISECONDS);
            }
            return true;
        default:
            return false;
        }
    }

    private void dropStreams() {
        for (Socket socket : mSockets) {
            closeQuietly(socket);
        }
    }
}
