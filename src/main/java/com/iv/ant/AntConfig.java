package com.iv.ant;

public final class AntConfig {
	
	// setting weyefeye.ant.servers (comma-separated) points the agent at other statistics servers
	public final static String[] AntServerAddrs = System.getProperty("weyefeye.ant.servers",
		"192.168.1.3," +
		"192.168.11.5").split(",");
	
	final static String[] AntServerCountry = {
		"CN", "US", "HK", "FR", "EN", "JP", "TW",
	};
	
	final static String AntServerCountryDefault = "US";

	final static boolean AntAppPrivatePath = false;
	
	final static String AntAppRootFolder = "JsonTest";
	
	final static int AntSyncFileIntervalMs = 1000*60*5; // 5 minutes

	final static String AntServerRouteFlush = "abc123"; //Used for flushing the routing table
}
