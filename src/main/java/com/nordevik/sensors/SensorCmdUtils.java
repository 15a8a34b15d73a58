/*
 * Static helpers that build an http URL for a sensor host and make blocking GET requests to it,
 * returning the whole body, its first line, or a parsed status object. The three GET methods share
 * one flow. Each re-encodes the URL through java.net.URI, connects with 3-second timeouts and
 * reads only after an HTTP 200. All of them return null for a bad URL, an I/O error, a non-200
 * reply or an empty body, and each disconnects in finally.
 */
package com.nordevik.sensors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class SensorCmdUtils {
    private static final String TAG = "SensorCmdUtils";
    
    private static final boolean DEBUG = true;
    
    public static String buildHttpCgi(String host, int port, String cmd) {
        String cgi = new String("http://");
        cgi += host;
        cgi += ":";
        cgi += port;
        cgi += cmd;
        return cgi;
    }
    
    /**
     * Each line gets "\n" appended, so a body "a\r\nb" comes back as "a\nb\n".
     */
    public static String httpGet (String urlstr) {
        URL url;
        HttpURLConnection conn = null;
        /*http return code*/
        int code = 403;
    	StringBuilder sb = new StringBuilder();
	    try {
	        url = new URL(urlstr);
	        // The multi-part URI constructor quotes characters that are illegal in a URI, such as
	        // a space in the path or query, before the URL is rebuilt and opened.
	        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
	        url = uri.toURL();
        	conn = (HttpURLConnection) url.openConnection();
            // Both limits are 3000 ms, so a call can block its thread for seconds when the host is
            // slow or unreachable.
            conn.setReadTimeout(3000);
            conn.setConnectTimeout(3000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	        	 BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        	 String line = null;
	        	 while ((line = in.readLine()) != null) {
	        		 sb.append(line).append("\n");
	        		 // only a non-empty body counts as success
	        		 code = HttpURLConnection.HTTP_OK;
	        	 }
	        	 in.close();
            }
        } catch (MalformedURLException e) {
        	/*malformed url*/
        	code = 402;
            e.printStackTrace();
        } catch (IOException e) {
        	/*http transferring error*/
        	code = 401;
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
	    /* http get error, return null */
	    if (code != HttpURLConnection.HTTP_OK) {
	    	return null;
        }
	    return sb.toString();
    }
    
    /**
     * Follows httpGet's flow, but passes each line to StatusInfo.formatUpdate as it is read and
     * keeps the full text in mOriInfo; it returns null under the same conditions.
     */
    public static SensorCtrl.StatusInfo httpGetStatus (String urlstr) {
        URL url;
        HttpURLConnection conn = null;
        /*http return code*/
        int code = 403;
    	StringBuilder sb = new StringBuilder();
    	SensorCtrl.StatusInfo status = new SensorCtrl.StatusInfo(SensorCtrl.SENSOR_TYPE_UNKONWN);
	    try {
	        url = new URL(urlstr);
	        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
	        url = uri.toURL();
        	conn = (HttpURLConnection) url.openConnection();
        	conn.setReadTimeout(3000);
        	conn.setConnectTimeout(3000);
        	if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
		        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		        String line = null;
		        while ((line = in.readLine()) != null) {
		        	sb.append(line).append("\n");
		        	// only a non-empty body counts as success
		        	code = HttpURLConnection.HTTP_OK;
		        	status.formatUpdate(line);
		        }
		        status.mOriInfo = sb.toString();
		        in.close();
	        }
	    } catch (MalformedURLException e) {
	        /*malformed url*/
	        code = 402;
	        e.printStackTrace();
	    } catch (IOException e) {
	    	/*http transferring error*/
	        code = 401;
	        e.printStackTrace();
	    } catch (URISyntaxException e) {
	        e.printStackTrace();
	    } finally {
	        if (conn != null) {
	            conn.disconnect();
	        }
	    }
	    /* http get error, return null */
	    if (code != HttpURLConnection.HTTP_OK) {
	    	return null;
	    }
	    return status;
    }
    
    /**
     * Reads only the first line, without a trailing newline, and ignores the rest; a body starting
     * with a blank line returns "" rather than null.
     */
    public static String httpGetOneLine (String urlstr) {
        URL url;
        HttpURLConnection conn = null;
        /*http return code*/
        int code = 403;
    	StringBuilder sb = new StringBuilder();
	    try {
	        url = new URL(urlstr);
	        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
	        url = uri.toURL();
        	conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(3000);
            conn.setConnectTimeout(3000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	        	 BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        	 String line = null;
	        	 if ((line = in.readLine()) != null) {
	        		 sb.append(line);
	        		 code = HttpURLConnection.HTTP_OK;
	        	 }
	        	 in.close();
            }
        } catch (MalformedURLException e) {
        	/*malformed url*/
        	code = 402;
            e.printStackTrace();
        } catch (IOException e) {
        	/*http transferring error*/
        	code = 401;
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
	    /* http get error, return null */
	    if (code != HttpURLConnection.HTTP_OK) {
	    	return null;
	    }
	    return sb.toString();
    }
}
