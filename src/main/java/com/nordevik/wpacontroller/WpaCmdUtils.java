/*
 * Sends HTTP GET commands to a device's CGI endpoints and turns each outcome into an integer code,
 * or a channel number for getChannel. Most methods build the URL with buildHttpCgi from host, port
 * and a path with its query, while doCommonCommand takes a full URL. Every method opens an
 * HttpURLConnection with connect and read timeouts, reads the body only when the response code is
 * 200, and disconnects in a finally block. Success is judged from the body text: a line containing
 * "OK", key=value status lines, or a single integer line. Nothing is shared between calls except
 * constants.
 */
package com.nordevik.wpacontroller;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class WpaCmdUtils {

	private final static String TAG = "WpaCmdUtils";
	private final static boolean DEBUG = true;

	public final static String SPECIAL_CHARS = "\\\"`#%&";
	public final static String SPECIAL_CHARS_WLAN = "#%&";

	/**
	 * Path prefixes used by setArConfig and setWifiSsid; the status and channel methods write
	 * their paths as literals.
	 */
	private static final String CGI_AR_CFG = "/ar_cfg";
	private static final String CGI_WPA_CTRL = "/wpa_ctrl";
	
	
	/**
	 * Get current station status
	 * 
	 * @param stationSt
	 *            used for getting current station status
	 * @return 200: success. 400: other error. 401:IOException. 402:MalformedURLException.
	 */
	public static int getStationStatus(String host, int port, WpaCtrl.StationStatus stationSt) {
		// Starts at 400, so a reply with any status other than 200 returns 400 without the body
		// being read.
		int retCode = 400;
		HttpURLConnection conn = null;
		String strLine = null;
		String[] ns = null;
		String wpaCmd = "/wpa_ctrl?action=status";
		String urlCmd = buildHttpCgi(host, port, wpaCmd);
		
		Log.d(TAG,">>"+urlCmd);

		try {
			URL url = new URL(urlCmd);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);

			if (conn.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				while ((strLine = reader.readLine()) != null) {
					if (DEBUG) {
						Log.d(TAG, strLine);
					}
					 // Lines without exactly one '=' are skipped: "ssid=a=b" splits into three
					 // parts, and "ssid=" splits into one part because split drops trailing empty
					 // strings.
					 ns = strLine.split("=");
					if (ns.length != 2)
						continue;
					if (ns[0].equals("bssid")) {
						stationSt.bssid = ns[1];
					} else if (ns[0].equals("ssid")) {
						stationSt.ssid = ns[1];
					} else if (ns[0].equals("mode")) {
						// Any mode value other than "station" clears stationMode.
						if (ns[1].equals("station")) {
							stationSt.stationMode = true;
						} else {
							stationSt.stationMode = false;
						}
					} else if (ns[0].equals("wpa_state")) {
						// Any wpa_state value not listed here, including unexpected ones, maps to
						// DISCONNECTED.
						if (ns[1].equals("COMPLETED")) {
							stationSt.state = WpaCtrl.StationStatus.NetState.STATION_ST_NET_COMPLETED;
						} else if (ns[1].equals("ASSOCIATED")) {
							stationSt.state = WpaCtrl.StationStatus.NetState.STATION_ST_NET_ASSOCIATED;
						} else if (ns[1].equals("INACTIVE")) {
							stationSt.state = WpaCtrl.StationStatus.NetState.STATION_ST_NET_INACTIVE;
						} else {
							stationSt.state = WpaCtrl.StationStatus.NetState.STATION_ST_NET_DISCONNECTED;
						}
						// Setting 200 as soon as wpa_state or ip_address is parsed lets a read
						// timeout later in the body still report success.
						retCode = 200;
					} else if (ns[0].equals("ip_address")) {
						stationSt.ip = ns[1];
						retCode = 200;
					}
				}
				reader.close();
				// the whole response was read
				retCode = 200;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			retCode = 402;
		} catch (SocketTimeoutException e) {
			if (retCode == 200) {
				Log.w(TAG,"Read Timeout walk around");
				Log.w(TAG, "set statue OK !!!");
			}
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			retCode = 401;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, so the connection is released after success, non-200 replies and
			// exceptions.
			if (conn != null)
				conn.disconnect();
		}
		return retCode;
	}

	public static String buildHttpCgi(String host, int port, String cgi) {
		String urlCmd = "http://" + host + ":" + port + cgi;
		return urlCmd;
	}

	/**
	 * @param p0
	 *            should not encode with URLEncoder
	 * @param p1
	 *            could be null and should not encode with URLEncoder
	 * @return 200: success. 400: other error. 401:IOException. 402:MalformedURLException.
	 */
	public static int setArConfig(String host, int port, String p0, String p1) {
		int retCode = 400;
		HttpURLConnection conn = null;
		String strLine = null;
		String urlCmd = null;
		// The values are inserted raw. With p0="a" and p1="b" the path is "/ar_cfg?p0=a&p1=b", and
		// with p1 null only p0 is sent.
		String wpaCmd = CGI_AR_CFG + "?p0=" + p0;
		if (p1 == null) {
			urlCmd = buildHttpCgi(host, port, wpaCmd);
		} else {
			wpaCmd = wpaCmd + "&p1=" + p1;
			urlCmd = buildHttpCgi(host, port, wpaCmd);
		}
		

		Log.d(TAG,">>"+urlCmd);
		try {
			URL url = new URL(urlCmd);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);

			if (conn.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				while ((strLine = reader.readLine()) != null) {
					if (DEBUG)
						Log.d(TAG, strLine);
					// A line containing "OK" anywhere sets success, and later lines never reset
					// it.
					if (strLine.contains("OK")) {
						retCode = 200;
					}
				}
				reader.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			retCode = 402;
		} catch (IOException e) {
			e.printStackTrace();
			retCode = 401;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return retCode;
	}

	/**
	 * This operation is heavy. After execute this cgi you should wait for your
	 * phone connect to the target SSID
	 * @return 200: success. 400: other error. 401:IOException. 402:MalformedURLException.
	 */
	public static int setWifiSsid(String host, int port, String ssid) {
		int retCode = 400;
		HttpURLConnection conn = null;
		String strLine = null;
		// The SSID is appended unescaped, so characters with meaning in a URL change how the query
		// is split.
		String wpaCmd = CGI_WPA_CTRL + "?action=setath0&ssid=" + ssid;
		String urlCmd = buildHttpCgi(host, port, wpaCmd);
		
		Log.d(TAG,">>"+urlCmd);

		try {
			URL url = new URL(urlCmd);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);

			if (conn.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				while ((strLine = reader.readLine()) != null) {
					if (DEBUG)
						Log.d(TAG, strLine);
					if (strLine.contains("OK")) {
						retCode = 200;
					}
				}
				reader.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			retCode = 402;
		} catch (IOException e) {
			e.printStackTrace();
			retCode = 401;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return retCode;
	}

	/**
	 * You should wait for the PC connect to the new robot till you can get the
	 * connected SSID for querying the status
	 * @return 200: success. 400: other error. 401:IOException. 402:MalformedURLException. 403:URISyntaxException
	 */
	public static int rebootWeyeFeye(String host, int port) {
		int retCode = 400;
		HttpURLConnection conn = null;
		String strLine = null;
		String upgradeCmd = "/upgrade?action=reboot";
		String urlCmd = buildHttpCgi(host, port, upgradeCmd);
		Log.d(TAG,">>"+urlCmd);

		try {
			URL url = new URL(urlCmd);
			// The multi-argument URI constructor quotes characters that are illegal in a URI, such
			// as spaces in the path or query, before the URL is reopened. A URISyntaxException
			// from this step yields 403.
			URI uri = new URI(url.getProtocol(), url.getUserInfo(),
					url.getHost(), url.getPort(), url.getPath(),
					url.getQuery(), url.getRef());
			conn = (HttpURLConnection) uri.toURL().openConnection();
			// Uses 3-second timeouts instead of the 10 seconds used by the status and
			// configuration calls.
			conn.setReadTimeout(3000);
			conn.setConnectTimeout(3000);

			if (conn.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				while ((strLine = reader.readLine()) != null) {
					if (DEBUG)
						Log.d(TAG, strLine);
					if (strLine.contains("OK")) {
						retCode = 200;
					}
				}
				reader.close();
			}
		} catch (MalformedURLException e) {
			retCode = 402;
			e.printStackTrace();
		} catch (IOException e) {
			retCode = 401;
			e.printStackTrace();
		} catch (URISyntaxException e) {
			retCode = 403;
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return retCode;
	}
	
	
	/**
	 * getChannel
	 * @return >0: success. -1: other error.
	 */
	public static int getChannel(String host, int port) {
		// The initial 403 only marks "not yet successful". Every outcome except reading a first
		// line ends in -1.
		int retCode = 403;
		int ret = -1;
		HttpURLConnection conn = null;
		String strLine = null;
		String upgradeCmd = "/wpa_ctrl?action=ch";
		String urlCmd = buildHttpCgi(host, port, upgradeCmd);
		Log.d(TAG,">>"+urlCmd);

		try {
			URL url = new URL(urlCmd);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(),
					url.getHost(), url.getPort(), url.getPath(),
					url.getQuery(), url.getRef());
			conn = (HttpURLConnection) uri.toURL().openConnection();
			conn.setReadTimeout(3000);
			conn.setConnectTimeout(3000);

			if (conn.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				// Only the first line is read, and any further body lines are ignored.
				if ((strLine = reader.readLine()) != null) {//only one line
					if (DEBUG)
						Log.d(TAG, strLine);
					retCode = 200;
					try {
						// "6" gives 6. A first line that is not a plain integer, such as "6 " with
						// a trailing space, throws here and leaves ret at -1 even though retCode
						// is 200.
						ret = Integer.valueOf(strLine);
					} catch(Exception e) {
					}
				}
				reader.close();
			}
		} catch (MalformedURLException e) {
			retCode = 402;
			e.printStackTrace();
		} catch (IOException e) {
			retCode = 401;
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		// Collapses every failure code into -1, so callers cannot tell a network error from a
		// non-200 reply.
		if (retCode != 200)
			return -1;
		return ret;
	}

	/**
	 * @return 200: success. 400: other error. 401:IOException. 402:MalformedURLException. 403:URISyntaxException
	 */
	public static int doCommonCommand(String commandUrl) {
		int retCode = 400;
		HttpURLConnection conn = null;
		String strLine = null;

		try {
			URL url = new URL(commandUrl);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(),
					url.getHost(), url.getPort(), url.getPath(),
					url.getQuery(), url.getRef());
			conn = (HttpURLConnection) uri.toURL().openConnection();
			conn.setReadTimeout(3000);
			conn.setConnectTimeout(3000);

			if (conn.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				while ((strLine = reader.readLine()) != null) {
					// Success means that at least one body line contains "OK". A 200 reply without
					// such a line still returns 400.
					if (strLine.contains("OK")) {
						retCode = 200;
					}
				}
				reader.close();
			}
		} catch (MalformedURLException e) {
			retCode = 402;
			e.printStackTrace();
		} catch (IOException e) {
			retCode = 401;
			e.printStackTrace();
		} catch (URISyntaxException e) {
			retCode = 403;
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return retCode;
	}

}
