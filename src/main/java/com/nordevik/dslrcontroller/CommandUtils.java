/*
 * Wraps a device-side HTTP service in blocking static calls. Each call builds a URL with
 * buildHttpCgi, opens one HttpURLConnection, sets its timeouts and reads the line-based text reply
 * only when the HTTP code is 200. It turns that reply into a STATUS_* code, an out-parameter
 * object (RecordingInfo, Dslr) or a list. Exceptions become status codes, null or partial results,
 * and every method that opens a connection disconnects it in a finally block. The only state kept
 * between calls is the token in SharedPreferences, and the network calls block, so they belong off
 * the Android main thread.
 */
package com.nordevik.dslrcontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.nordevik.gallery.MediaFolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Has no instance state; the nested classes are plain data holders that callers fill or read.
 */
public class CommandUtils {
	private static final String TAG = "CommandUtils";

	/**
	 * Every request uses this port except pingTether and infoTether, which take the port as an
	 * argument.
	 */
	private static final int PORT = 8080;

	/**
	 * In milliseconds, used as both connect and read timeout for short queries; getPtpInfo doubles
	 * it to 10000 ms.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	/**
	 * 60000 ms, used by startRecording for both timeouts and by uploadFile as the read timeout
	 * only.
	 */
	private static final int OPERATION_TIMEOUT = 60000;

	/**
	 * Device modes held in Dslr.status; getInfo parses them from a hexadecimal field, so a reply
	 * field "20" becomes 0x20, MODE_DSC.
	 */
	public static final int MODE_OUT_OF_SERVICE = 0x00; // dslr out of service
	public static final int MODE_NO_CAM = 0x01; // no camera

	public static final int MODE_DV = 0x10; // video mode
	/**
	 * Equals MODE_DV with its low bit set (0x10 | 0x01).
	 */
	public static final int MODE_DV_RECORDING = 0x11;// video recording
	public static final int MODE_DSC = 0x20; // photo mode
	public static final int MODE_MSC = 0x40; // msc mode

	/**
	 * Local result codes returned by the methods below, not raw HTTP codes; only STATUS_OK matches
	 * the HTTP code the methods test for.
	 */
	public static final int STATUS_OK = 200;
	public static final int STATUS_ERROR = 400;
	public static final int STATUS_IO_ERROR = 401;
	public static final int STATUS_BAD_REQUEST_ERROR = 402;
	public static final int STATUS_SERVER_ERROR = 403;
	public static final int STATUS_RECORD_STARTED = 202;
	public static final int STATUS_RECORD_STOPPED = 203;

	public static final String CGI_STORAGEINFO = "/storageinfo";
	public static final String CGI_INFO = "/info";
	public static final String CGI_GET_CONFIG = "/getconfig";
	public static final String CGI_BATTERY = "/battery";
	/**
	 * Constants that already carry a query string are complete requests and can be passed whole as
	 * the cgi argument of processCommonCommand.
	 */
	public static final String CGI_START_LIVEVIEW = "/liveview?cmd=start";
	public static final String CGI_STOP_LIVEVIEW = "/liveview?cmd=stop";
	public static final String CGI_TO_PHOTOMODE = "/to_photomode";

	public static final String CGI_SET_CONFIG = "/setconfig";
	public static final String CGI_RECORDING = "/recording";
	public static final String CGI_VERIFY = "/verify";
	public static final String CGI_CAPTURE = "/capture";
	public static final String CGI_TO_VIDEOMODE = "/to_videomode";
	public static final String CGI_RUN_SCRIPT = "/runscript";
	public static final String CGI_STOP_SCRIPT = "/stopscript";
	public static final String CGI_BULB_START = "/bulb?action=start";
	public static final String CGI_BULB_STOP = "/bulb?action=stop";
	public static final String CGI_CONTINUE_SHOT_START = "/contcap?action=start";
	public static final String CGI_CONTINUE_SHOT_STOP = "/contcap?action=stop";
	public static final String CGI_DO_AF = "/af";

	/**
	 * The session methods append "?action=...&token=id" to this path.
	 */
	public static final String CGI_SESSION = "/session";
	public static final String CGI_SESSION_STATUS = "/session?action=status";
	public static final String CGI_SCRIPT_TYPE = "/scripttype";

	public static final String CGI_UPGRADE_CHECK = "/upgrade?action=check";
	public static final String CGI_UPGRADE_RUN = "/upgrade?action=run";
	public static final String CGI_UPGRADE_REBOOT = "/upgrade?action=reboot";
	public static final String CGI_UPGRADE_CLEANUP = "/upgrade?action=cleanup";

	public static final String CGI_ENV = "/env";
	public static final String CGI_SET_ENV = "/setenv";
	public static final String CGI_UNSET_ENV = "/unsetenv";

	public static final String CGI_TETHER_PING = "/tetherping";
	public static final String CGI_TETHER_INFO = "/tetherinfo";

	public static final String PTPINFO_OPERATION = "operation";

	public static final String CONFIG_KEY_AVAILABLE_SHOTS = "availableshots";
	public static final String CONFIG_KEY_SHUTTERSPEED = "shutterspeed";
	public static final String CONFIG_KEY_APERTURE = "aperture";
	public static final String CONFIG_KEY_EXPOSUER_COMP = "exposurecompensation";
	public static final String CONFIG_KEY_ISO = "iso";
	public static final String CONFIG_KEY_BATTERY = "batterylevel";
	public static final String CONFIG_KEY_CAPTURE_MODE = "capturemode";
	public static final String CONFIG_KEY_METERING = "meteringmode";
	public static final String CONFIG_KEY_WB = "whitebalance";
	public static final String CONFIG_KEY_EXPOSUER_PROGRAM = "expprogram";


	/**
	 * builds the full cgi http request
	 * @param cgi the cgi request string. cgi input parameters can also be embedded in the cgi string
	 */
	public static String buildHttpCgi(String host, String cgi) {
		return buildHttpCgi(host, PORT, cgi);
	}

	/**
	 * Plain concatenation; a cgi without a leading "/" would be merged into the port number.
	 */
	private static String buildHttpCgi(String host, int port, String cgi) {
		return "http://" + host + ":" + port + cgi;
	}


	public static String buildDCIMRequest(String host, int slot, String folder, String name, boolean isThumb){
		// Locale.US keeps %d as ASCII digits whatever the default locale is.
		String requestCmd = String.format(Locale.US, "/slot%d/DCIM/", slot);
		requestCmd = "http://" + host + ":" + PORT + requestCmd + folder + "/" + name + "?thumb=" + (isThumb?"1":"0");
		return requestCmd;
	}

	/**
	 * Stays STATUS_SERVER_ERROR when the reply is 200 but has no line containing "OK"; outInfo is
	 * changed only on success.
	 */
	public static int startRecording(String host, RecordingInfo outInfo) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, "/recording?a=start");
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(OPERATION_TIMEOUT);
			// The long operation timeout applies to the connect phase as well as the read.
			urlConnection.setConnectTimeout(OPERATION_TIMEOUT);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					// The match is case-sensitive and stops at the first matching line; any
					// further lines are left unread.
					if (line.contains("OK")) {
						outInfo.mRecording = true;
						statusCode = STATUS_OK;
						break;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e2.printStackTrace();
		} catch (IOException e2) {
			statusCode = STATUS_IO_ERROR;
			e2.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return statusCode;
	}

	/**
	 * Same flow as startRecording but with a caller-chosen timeout, and it may also report the
	 * saved file's name.
	 */
	public static int stopRecording(String host, RecordingInfo outInfo, int operationTimeout) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, "/recording?a=stop");
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(operationTimeout);
			urlConnection.setConnectTimeout(operationTimeout);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.contains("OK")) {
						outInfo.mRecording = false;
						statusCode = STATUS_OK;
						// The name is taken only from a line containing both "OK" and "DCIM"; for
						// "OK,X/DCIM/Y" the split on commas gives params[1] = "X/DCIM/Y".
						if(line.contains("DCIM")) {
							String[] params = line.split(",");
							// Without a comma mFileName keeps its earlier value, which is "" for a
							// new RecordingInfo.
							if (params.length > 1) outInfo.mFileName = params[1];
						}
						break;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e2.printStackTrace();
		} catch (IOException e2) {
			statusCode = STATUS_IO_ERROR;
			e2.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return statusCode;
	}

	/**
	 * One configurable setting as parsed from a getconfig reply line; type holds one of the
	 * constants below, not the numeric code used on the wire.
	 */
	public static class Config {
		public static final int NONE = 0;
		public static final int RADIO = 1;
		public static final int RANGE = 2; 
		public static final int TOGGLE = 3;
		public static final int TEXT = 4;

		/**
		 * Stays NONE when the wire type is not 2, 3, 4 or 5.
		 */
		public int type = NONE;
		public boolean ro = false;
		public String label = "";
		public String name = "";
		public String current_value = "";
		/**
		 * Filled only for RADIO; null for every other type.
		 */
		public ArrayList<String> list = null;
		/**
		 * min, max and step are set only for RANGE and stay 0 otherwise.
		 */
		public float min = 0;
		public float max = 0;
		public float step = 0;

	}

	/**
	 * Returns null when the request fails, the reply is not 200 or it has no lines.
	 */
	public static Config getConfig(String host, String name) {
		HttpURLConnection urlConnection = null;
		Config option = null;
		String urlstr = buildHttpCgi(host, PORT, CGI_GET_CONFIG
				+ "?name=" + name);
		try {

			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(10000);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				// Each line builds a new Config that replaces the previous one, so a multi-line
				// reply returns the last line's option.
				while ((line = in.readLine()) != null) {
					// "|" is a regex metacharacter and must be escaped for split. Line format:
					// type|state|label|name:value|extra, e.g. "5|0|L|iso:100|100,200,400".
					String[] params = line.split("\\|");
					int type = Integer.valueOf(params[0]);
					boolean ro = false;
					int index = 1;
					// A state of 1 marks the option read-only; any other number leaves it
					// writable.
					int state = Integer.valueOf(params[index++]);
					if (state == 1) {
						ro = true;
					}
					option = new Config();
					option.ro = ro;
					option.label = params[index++];
					// The -1 limit keeps a trailing empty token, so "iso:" yields ["iso", ""] and
					// nametokens[1] exists with an empty current value.
					String[] nametokens = params[index++].split(":", -1);
					option.name = nametokens[0];
					option.current_value = nametokens[1];
					// Wire types map as 5 to RADIO, 3 to RANGE, 4 to TOGGLE and 2 to TEXT; with
					// the example line above this gives RADIO with list [100, 200, 400].
					if (type == 5) {
						option.type = Config.RADIO;
						String valuelist = params[index++];
						String[] tokens = valuelist.split(",");
						option.list = new ArrayList<String>(tokens.length);
						for (int i = 0; i < tokens.length; i++) {
							option.list.add(tokens[i]);
						}
					} else if (type == 3) {
						option.type = Config.RANGE;
						String valuelist = params[index++];
						String[] tokens = valuelist.split(",");
						// The range field is min,max,step; "0,10,0.5" gives min 0, max 10 and step
						// 0.5.
						option.min = Float.valueOf(tokens[0]);
						option.max = Float.valueOf(tokens[1]);
						option.step = Float.valueOf(tokens[2]);
					} else if (type == 4) {
						option.type = Config.TOGGLE;
					} else if (type == 2) {
						option.type = Config.TEXT;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return option;
	}

	/**
	 * Returns an empty list, never null, on any failure. includeReadonly=false drops options whose
	 * state is 1; isMaskAuto drops the option named "isoauto" in any letter case.
	 */
	public static ArrayList<Config> getConfigs(String host,
			boolean includeReadonly, boolean isMaskAuto) {
		HttpURLConnection urlConnection = null;
		ArrayList<Config> optionList = new ArrayList<Config>();

		String urlstr = buildHttpCgi(host, PORT, CGI_GET_CONFIG);
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(10000);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					String[] params = line.split("\\|");
					int type = Integer.valueOf(params[0]);
					boolean ro = false;
					int index = 1;
					int state = Integer.valueOf(params[index++]);
					if (state == 1) {
						ro = true;
					}
					// Read-only lines are skipped before the label or name fields are touched.
					if (!includeReadonly && ro) {
						continue;
					}
					Config option = new Config();
					option.ro = ro;
					option.label = params[index++];

					String[] nametokens = params[index++].split(":", -1);
					option.name = nametokens[0];
					option.current_value = nametokens[1];
					// The name is compared case-insensitively, so "ISOAUTO" is masked too.
					if (isMaskAuto && nametokens[0].equalsIgnoreCase("isoauto")) {
						continue;
					}
					// only radio options are added to the result list
					if (type == 5) {
						option.type = Config.RADIO;
						String valuelist = params[index++];
						String[] tokens = valuelist.split(",");

						option.list = new ArrayList<String>(tokens.length);
						for (int i = 0; i < tokens.length; i++) {
							option.list.add(tokens[i]);
						}
						optionList.add(option);
					} else if (type == 3) {
						option.type = Config.RANGE;
						String valuelist = params[index++];
						String[] tokens = valuelist.split(",");
						option.min = Float.valueOf(tokens[0]);
						option.max = Float.valueOf(tokens[1]);
						option.step = Float.valueOf(tokens[2]);
					}
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return optionList;
	}

	/**
	 * queryString is appended after "?" and then escaped through URI, so callers pass raw
	 * key=value pairs joined by "&".
	 */
	public static int setConfigs(String host, String queryString) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, PORT, CGI_SET_CONFIG + "?"
				+ queryString);
		try {
			URL origURL = new URL(urlstr);
			// use URI to escape any characters in the query string that aren't acceptable as is
			URI fixedURI =new URI(origURL.getProtocol(), origURL.getUserInfo(),
				    origURL.getHost(), origURL.getPort(), origURL.getPath(),
				    origURL.getQuery(), origURL.getRef());
			origURL = fixedURI.toURL();
			urlConnection = (HttpURLConnection) origURL.openConnection();
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				// Every line is read and any line containing "OK" (case-sensitive) sets success;
				// there is no early break.
				while ((line = in.readLine()) != null) {
					if (line.contains("OK")) {
						statusCode = STATUS_OK;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e2.printStackTrace();
		} catch (IOException e2) {
			statusCode = STATUS_IO_ERROR;
			e2.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return statusCode;
	}

	/**
	 * withAF selects af=1 or af=0. Success needs a reply line naming an image; otherwise the
	 * result stays STATUS_SERVER_ERROR and outInfo is untouched.
	 */
	public static int capture(String host, boolean withAF, int operationTimeout,
			RecordingInfo outInfo) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String af = "0";
		if (withAF) {
			af = "1";
		}
		String urlstr = buildHttpCgi(host, PORT, CGI_CAPTURE + "?af=" + af);
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(operationTimeout);
			urlConnection.setConnectTimeout(operationTimeout);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line = null;
				while ((line = in.readLine()) != null) {
					// The first line containing ".jpg", ".JPG" or "DCIM" is taken as the file
					// line.
					if (line.contains(".jpg") || line.contains(".JPG") || line.contains("DCIM")) {
						String[] params = line.split(",");
						// The name is the second comma-separated field: "A,B.jpg" gives "B.jpg".
						outInfo.mFileName = params[1];
						statusCode = STATUS_OK;
						break;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			statusCode = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return statusCode;
	}

	/**
	 * Same reply parsing as capture; mode is sent verbatim as the mode query value.
	 */
	public static int nikon_nonaf_capture(String host, int mode, int operationTimeout,
			RecordingInfo outInfo) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, PORT, "/nk_nonaf_capture" + "?mode=" + mode);
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(operationTimeout);
			urlConnection.setConnectTimeout(operationTimeout);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line = null;
				while ((line = in.readLine()) != null) {
					if (line.contains(".jpg") || line.contains(".JPG") || line.contains("DCIM")) {
						String[] params = line.split(",");
						outInfo.mFileName = params[1];
						statusCode = STATUS_OK;
						break;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			statusCode = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return statusCode;
	}

	/**
	 * Fills the given Dslr from the /info reply. Fields are "|"-separated:
	 * version|vendorId|productId|vendor|model|deviceVersion|mode|...|serial, with the ids and mode
	 * in hexadecimal.
	 */
	public static int getInfo(String host, Dslr mDslr) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, PORT, CGI_INFO);
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					// Each line overwrites the fields, so with several lines the last one wins.
					String[] params = line.split("\\|");
					if (params.length > 2) {
						mDslr.version = params[0];
						// Parsed base 16: "1a" becomes 26. A bad value throws
						// NumberFormatException, which skips the STATUS_OK assignment below.
						mDslr.idVendor = Integer.valueOf(params[1], 16);
						mDslr.idProduct = Integer.valueOf(params[2], 16);
					}
					if (params.length > 6) {
						mDslr.vendor = params[3];
						mDslr.model = params[4];
						mDslr.deviceVersion = params[5];
						// an empty or unparsable mode field is treated as out of service
						if (params[6].equals("")) {
							mDslr.status = MODE_OUT_OF_SERVICE;
						} else if (params[6].equals("wfs")) {
							mDslr.status = MODE_OUT_OF_SERVICE;
						} else {
							// A field "11" parses to 0x11, MODE_DV_RECORDING; other text falls
							// back to out of service instead of failing the whole call.
							try {
								mDslr.status = Integer.valueOf(params[6], 16);
							} catch (NumberFormatException e) {
								Log.d(TAG, "info valueOf exception, text:"+params[6]);
								mDslr.status = MODE_OUT_OF_SERVICE;
							}
						}
					}

					// This scans the whole line, not one field, and the two flags are always set
					// as opposites or both false.
					if (line.contains("wfs")) {
						mDslr.mWfs = true;
						mDslr.mWf2 = false;
					} else if (line.contains("wf2")) {
						mDslr.mWf2 = true;
						mDslr.mWfs = false;
					} else {
						mDslr.mWfs = false;
						mDslr.mWf2 = false;
					}
					// The serial is the ninth field; shorter lines reset it to "" so a stale
					// serial does not survive.
					if(params.length >= 9) {
                        mDslr.mSerialNumber = params[8];
                    }else {
                        mDslr.mSerialNumber = "";
                    }
				}
				// Success depends only on the HTTP code: a 200 with an empty body still returns
				// STATUS_OK and leaves mDslr unchanged.
				statusCode = STATUS_OK;
				in.close();
			}
		} catch (MalformedURLException e2) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e2.printStackTrace();
		} catch (IOException e2) {
			statusCode = STATUS_IO_ERROR;
			Log.d(TAG, "info " + host + " fail!");
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return statusCode;
	}

	/**
	 * Sends cgi as given and reports STATUS_OK when any reply line contains "ok" in any letter
	 * case.
	 */
	public static int processCommonCommand(String host, String cgi,
			int operationTimeout) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, PORT, cgi);
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(operationTimeout);
			urlConnection.setConnectTimeout(operationTimeout);

			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					// Locale.US upper-casing avoids locale-specific case rules such as the Turkish
					// dotted and dotless i.
					if (line.toUpperCase(Locale.US).contains("OK")) {
						statusCode = STATUS_OK;
						break;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e2.printStackTrace();
		} catch (IOException e2) {
			statusCode = STATUS_IO_ERROR;
			e2.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return statusCode;
	}

	/**
	 * One storage slot as reported by getStorageInfo; the sizes are in kilobytes.
	 */
	public static class StorageInfo {
		public int capacitykbytes;
		public int freekbytes;
		public String label;
		public int freeimages;
	}

	/**
	 * Shared result holder: the recording calls set mRecording and mFileName, and the capture
	 * calls set mFileName.
	 */
	public static class RecordingInfo {
		public String mFileName = "";
		public boolean mRecording = false;
		public long mDuration = 0;
	}

	/**
	 * Returns null when the request fails before a 200 reply; otherwise a list with one entry per
	 * reply line.
	 */
	public static ArrayList<StorageInfo> getStorageInfo(String host) {
		HttpURLConnection urlConnection = null;
		ArrayList<StorageInfo> storages = null;
		String urlstr = buildHttpCgi(host, PORT, CGI_STORAGEINFO);
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				// The list is created before parsing, so a NumberFormatException partway through
				// returns the entries added so far.
				storages = new ArrayList<StorageInfo>();
				while ((line = in.readLine()) != null) {
					// Field order is capacity|free|freeimages|label: "1000|400|12|L" gives
					// capacitykbytes 1000, freekbytes 400, freeimages 12 and label "L".
					String[] infos = line.split("\\|");
					StorageInfo storage = new StorageInfo();
					if (infos.length > 0) {
						storage.capacitykbytes = Integer.valueOf(infos[0]);
					}
					if (infos.length > 1) {
						storage.freekbytes = Integer.valueOf(infos[1]);
					}
					if (infos.length > 2) {
						storage.freeimages = Integer.valueOf(infos[2]);
					}
					if (infos.length > 3) {
						storage.label = infos[3];
					}
					storages.add(storage);
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return storages;
	}
	/**
	 * Requests "/slotN/DCIM/folder/" and returns one trimmed entry per reply line, or null when no
	 * 200 reply arrives.
	 */
	public static ArrayList<String> listFiles(String host, int slot, String folder,
			int timeout) {
		HttpURLConnection urlConnection = null;
		ArrayList<String> filelist = null;
		String requestCmd = String.format(Locale.US, "/slot%d/DCIM/", slot);
		String urlstr = buildHttpCgi(host, PORT, requestCmd + folder + "/");
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(timeout);
			urlConnection.setConnectTimeout(timeout);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Created only after a 200 code, so null means failure and an empty list means an
				// empty folder.
				filelist = new ArrayList<String>();
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					filelist.add(line.trim());
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return filelist;
	}

	/**
	 * quickMode is sent as quick=1 or quick=0. Each line becomes a MediaFolder; null means no 200
	 * reply.
	 */
	public static ArrayList<MediaFolder> listDCIMfolder(String host, int slot, int timeout,
			boolean quickMode) {
		HttpURLConnection urlConnection = null;
		ArrayList<MediaFolder> foldlist = null;
		String requestCmd = String.format(Locale.US, "/slot%d/DCIM/", slot);
		String urlstr = buildHttpCgi(host, PORT, requestCmd + "?quick="
				+ (quickMode ? "1" : "0"));
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(timeout);
			urlConnection.setConnectTimeout(timeout);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				foldlist = new ArrayList<MediaFolder>();
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					// Format name,amount,first,second,third: "F,25,a,b,c" gives amount 25 and
					// three file names; a bare "F" sets only the name.
					String[] params = line.split(",");
					MediaFolder folder = new MediaFolder();
					folder.name = params[0];
					if (params.length > 1)
						folder.amount = Integer.valueOf(params[1]);
					if (params.length > 2)
						folder.first_file_name = params[2];
					if (params.length > 3)
						folder.second_file_name = params[3];
					if (params.length > 4)
						folder.third_file_name = params[4];

					foldlist.add(folder);
					Log.d(TAG, line);
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return foldlist;
	}

	/**
	 * filePath must begin with "/" and is used as the whole request path, e.g. "/slot1/DCIM/F/N"
	 * becomes ".../slot1/DCIM/F/N?action=delete".
	 */
	public static int deleteFile(String host, String filePath) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, PORT, filePath + "?action=delete");

		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.toLowerCase(Locale.US).contains("ok")) {
						statusCode = STATUS_OK;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e2.printStackTrace();
		} catch (IOException e2) {
			statusCode = STATUS_IO_ERROR;
			e2.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return statusCode;

	}

	/**
	 * Never returns null: any failure yields an empty list, and each reply line is trimmed.
	 */
	public static ArrayList<String> getPtpInfo(String host, String type) {
		HttpURLConnection urlConnection = null;
		ArrayList<String> list = new ArrayList<String>();
		String cmd;
		// A null or empty type omits the name parameter and asks for the full listing.
		if (TextUtils.isEmpty(type)) {
			cmd = "/ptpinfo";
		} else {
			cmd = "/ptpinfo?name=" + type;
		}
		String urlstr = buildHttpCgi(host, cmd);
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(CONNECT_TIMEOUT * 2);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT * 2);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					list.add(line.trim());
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return list;

	}

	/**
	 * Returns 0 both for a reply of 0 and for any failure, so callers cannot tell the two apart.
	 */
	public static int getScriptType(String host) {
		HttpURLConnection urlConnection = null;
		int type = 0;

		String urlstr = buildHttpCgi(host, PORT, CGI_SCRIPT_TYPE);
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				// Only the first line is read; any parse error there is swallowed and type stays
				// 0.
				String line = in.readLine();
				if (line != null) {
					try {
						type = Integer.valueOf(line);
					} catch (Exception e) {
					}
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return type;

	}

	/**
	 * Reports STATUS_OK when any reply line contains "ok" in any case.
	 */
	public static int ping(String host) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, PORT, "/ping");
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.toLowerCase(Locale.US).contains("ok")) {
						statusCode = STATUS_OK;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e2.printStackTrace();
		} catch (IOException e2) {
			statusCode = STATUS_IO_ERROR;
			e2.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return statusCode;
	}

	/**
	 * The first reply line is returned as sent; null means no 200 reply or an empty body.
	 */
	public static String getMacAddr(String host) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String macAddr = null;
		String urlstr = buildHttpCgi(host, PORT, "/mac");

		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				macAddr = in.readLine();

				if (macAddr != null) {
					statusCode = STATUS_OK;
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e2.printStackTrace();
		} catch (IOException e2) {
			statusCode = STATUS_IO_ERROR;
			e2.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		// A null result covers every failure path, since macAddr is returned only with STATUS_OK.
		return (statusCode == STATUS_OK) ? macAddr : null;
	}

	/**
	 * POSTs "script=" plus scriptText as the body of /runscript?type=N and reports STATUS_OK when
	 * any reply line contains "ok" in any case.
	 */
	public static int postScript(String host, String scriptText, int type) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, PORT, "/runscript?type="
				+ type);

		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			// Start send param;
			String postString =  "script="+scriptText ;
			// Fixed-length mode must be set before getOutputStream, and the length must be the
			// exact byte count of the body written below, so both use the same getBytes() call.
			urlConnection.setFixedLengthStreamingMode(postString.getBytes().length);
			BufferedOutputStream bos = new BufferedOutputStream(
					urlConnection.getOutputStream());
			bos.write(postString.getBytes());
			bos.close();
			// The body must be fully written and closed before the response code is requested.
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.toLowerCase(Locale.US).contains("ok")) {
						statusCode = STATUS_OK;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e2.printStackTrace();
		} catch (IOException e2) {
			statusCode = STATUS_IO_ERROR;
			e2.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return statusCode;

	}

	/**
	 * Returns the level on success, but on failure returns STATUS_SERVER_ERROR, STATUS_IO_ERROR or
	 * STATUS_BAD_REQUEST_ERROR, so values of 400 to 403 mean errors.
	 */
	public static int getBatteryLevel(String host) {
		HttpURLConnection urlConnection = null;
		int batteryLevel = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, PORT, CGI_BATTERY);

		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					// Lines that are not integers are skipped; for reply lines "x" and " 85 " the
					// result is 85. If none parses, it stays STATUS_SERVER_ERROR.
					try {
						batteryLevel = Integer.valueOf(line.trim());
					} catch (NumberFormatException e) {
						continue;
					}
					break;
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			batteryLevel = STATUS_BAD_REQUEST_ERROR;
			e2.printStackTrace();
		} catch (IOException e2) {
			batteryLevel = STATUS_IO_ERROR;
			e2.printStackTrace();
		} catch (NumberFormatException e) {
			batteryLevel = STATUS_ERROR;
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return batteryLevel;
	}

	/**
	 * Opens a session for token id; STATUS_OK when any reply line contains "OK", case-sensitive,
	 * with all lines read.
	 */
	public static int createSession(String host, String id, int timeout) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, PORT, CGI_SESSION
				+ "?action=new&token=" + id);
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(timeout);
			urlConnection.setConnectTimeout(timeout);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line = null;
				while ((line = in.readLine()) != null) {
					if (line.contains("OK")) {
						statusCode = STATUS_OK;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			statusCode = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return statusCode;
	}

	/**
	 * Same flow as createSession with action=close.
	 */
	public static int closeSession(String host, String id, int timeout) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, PORT, CGI_SESSION
				+ "?action=close&token=" + id);
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(timeout);
			urlConnection.setConnectTimeout(timeout);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line = null;
				while ((line = in.readLine()) != null) {
					if (line.contains("OK")) {
						statusCode = STATUS_OK;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			statusCode = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return statusCode;
	}

	/**
	 * Same flow as createSession with action=hb; timeout covers both connect and read.
	 */
	public static int heartBeat(String host, String id, int timeout) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, PORT, CGI_SESSION
				+ "?action=hb&token=" + id);
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(timeout);
			urlConnection.setConnectTimeout(timeout);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line = null;
				while ((line = in.readLine()) != null) {
					if (line.contains("OK")) {
						statusCode = STATUS_OK;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			statusCode = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return statusCode;
	}

	/**
	 * Same flow as createSession with action=verify.
	 */
	public static int verifySession(String host, String id, int timeout) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, PORT, CGI_SESSION
				+ "?action=verify&token=" + id);
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(timeout);
			urlConnection.setConnectTimeout(timeout);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				// Get Response
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line = null;
				while ((line = in.readLine()) != null) {
					if (line.contains("OK")) {
						statusCode = STATUS_OK;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e.printStackTrace();
		} catch (IOException e) {
			statusCode = STATUS_IO_ERROR;
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return statusCode;
	}

	/**
	 * Returns one UUID per app install: the first call creates and stores it under "token", and
	 * later calls read it back.
	 */
	public static String makeToken(Context mContext) {
		SharedPreferences tokenPrefs = mContext.getSharedPreferences("token",
				Context.MODE_PRIVATE);
		String token = tokenPrefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			// commit writes synchronously, so the token is on disk before it is returned and a
			// second call finds it.
			tokenPrefs.edit().putString("token", token).commit();
		}
		return token;
	}

	/**
	 * Posts the stream as a multipart file to /uploadfirmware; uploadFile closes fileStream.
	 */
	public static int uploadFirmware(String host, String fileName,
			InputStream fileStream) {

		String urlstr = buildHttpCgi(host, PORT, "/uploadfirmware");
		return uploadFile(urlstr, fileName, fileStream);
	}

	/**
	 * A ByteArrayInputStream reports all its remaining bytes through available(), so the
	 * precomputed content length matches the buffer size.
	 */
	public static int uploadToTether(String host, String fileName, byte[] buffer) {
		String urlstr = buildHttpCgi(host, PORT, "/upload");
		ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
		return uploadFile(urlstr, fileName, bis);
	}

	/**
	 * Same as the byte-array overload but streams from the caller's stream, which uploadFile
	 * closes.
	 */
	public static int uploadToTether(String host, String fileName,
			InputStream fileStream) {
		String urlstr = buildHttpCgi(host, PORT, "/upload");
		return uploadFile(urlstr, fileName, fileStream);
	}

	/**
	 * Sends one multipart/form-data part named "file". The method owns fileStream and closes it on
	 * every path.
	 */
	public static int uploadFile(String urlstr, String fileName,
			InputStream fileStream) {
		HttpURLConnection urlConnection = null;
		DataOutputStream ds = null;
		String boundary = "----WebKitFormBoundaryDOAy9SslKABNpPuK";
		// Starts as success; only an exception changes it, and the HTTP response code is never
		// read.
		int statusCode = STATUS_OK;
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(OPERATION_TIMEOUT);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			// With a null name or stream nothing is written and the method returns STATUS_OK.
			if (fileName != null && fileStream != null) {
				/**
				 * 数据头
				 */
				String head = "--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"file\"; "
						+ "filename=\"" + fileName + "\"" + "\r\n"
						+ "Content-Type: application/octet-stream" + "\r\n"
						+ "\r\n";
				/**
				 * 数据尾
				 */
				String end = "\r\n--" + boundary + "--" + "\r\n";
				// The total must equal head bytes plus file bytes plus end bytes, because
				// fixed-length streaming rejects a body of any other size. Here the file part is
				// taken from fileStream.available().
				int contentLength = head.getBytes().length
						+ fileStream.available() + end.getBytes().length;
				// Must be set before getOutputStream is called.
				urlConnection.setFixedLengthStreamingMode(contentLength);
				ds = new DataOutputStream(urlConnection.getOutputStream());
				ds.write(head.getBytes());
				/**
				 * Read data from file input stream and write to connection
				 * output stream;
				 */
				int len;
				byte[] buffer = new byte[1024];
				while ((len = fileStream.read(buffer)) != -1) {
					ds.write(buffer, 0, len);
				}
				/**
				 * 数据尾
				 */
				ds.write(end.getBytes());
				ds.flush();
				/**
				 * 获取服务器返回信息
				 */
				BufferedInputStream bis = new BufferedInputStream(
						urlConnection.getInputStream());
				// Reuses the 1024-byte buffer; the reply bytes are only logged and do not affect
				// the result.
				while ((len = bis.read(buffer)) != -1) {
					Log.d(TAG, "len>> " + len);
					Log.d(TAG, "upload>>" + byteToString(buffer, len));
				}
				bis.close();
			}
		} catch (MalformedURLException e2) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e2.printStackTrace();
		} catch (ProtocolException e2) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e2.printStackTrace();
		} catch (IOException e2) {
			statusCode = STATUS_ERROR;
			e2.printStackTrace();
		} finally {
			try {
				// Closing in finally releases the caller's stream even when the upload throws.
				if (fileStream != null) {
					fileStream.close();
				}
				if (ds != null) {
					ds.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return statusCode;

	}

	/**
	 * Maps each byte to one char by a direct cast, with no charset decoding, for log output.
	 */
	private static String byteToString(byte[] buffer, int len) {
		String file_string = "";
		// Uses len when it lies in 1..buffer.length and otherwise the whole buffer: for a
		// 1024-byte buffer, len 300 gives 300 and len -1 gives 1024.
		int temp_len = (buffer.length >= len && len > 0) ? len : buffer.length;
		for (int i = 0; i < temp_len; i++) {
			char temp_char = (char) buffer[i];
			file_string = file_string + temp_char;
		}
		return file_string;
	}

	/**
	 * Returns the last reply line for the named variable, or null when no 200 reply arrives or the
	 * body is empty.
	 */
	public static String getEnv(String host, String name) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String value = null;
		String urlstr = buildHttpCgi(host, PORT, CGI_ENV + "?name="
				+ name);
		Log.d(TAG, "url:" + urlstr);
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					Log.d(TAG, ">>" + line);
					// Each line replaces the previous value, so only the last one is kept.
					value = line;
					statusCode = STATUS_OK;
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e2.printStackTrace();
		} catch (IOException e2) {
			statusCode = STATUS_IO_ERROR;
			e2.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return (statusCode == STATUS_OK) ? value : null;
	}

	/**
	 * Like ping but against the given port and the tether path, and "OK" is matched
	 * case-sensitively.
	 */
	public static int pingTether(String host, int port) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, port, CGI_TETHER_PING);
		Log.d(TAG, "url:" + urlstr);

		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					Log.d(TAG, ">>" + line);
					if (line.contains("OK")) {
						statusCode = STATUS_OK;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e2.printStackTrace();
		} catch (IOException e2) {
			statusCode = STATUS_IO_ERROR;
			e2.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return statusCode;
	}

	/**
	 * name is placed after "?" as the whole query; success needs a reply line containing "OK".
	 */
	public static int infoTether(String host, int port, String name) {
		HttpURLConnection urlConnection = null;
		int statusCode = STATUS_SERVER_ERROR;
		String urlstr = buildHttpCgi(host, port, CGI_TETHER_INFO + "?"
				+ name);
		Log.d(TAG, "url:" + urlstr);
		try {
			URL url = new URL(urlstr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					Log.d(TAG, ">>" + line);
					if (line.contains("OK")) {
						statusCode = STATUS_OK;
					}
				}
				in.close();
			}
		} catch (MalformedURLException e2) {
			statusCode = STATUS_BAD_REQUEST_ERROR;
			e2.printStackTrace();
		} catch (IOException e2) {
			statusCode = STATUS_IO_ERROR;
			e2.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return statusCode;
	}

}
