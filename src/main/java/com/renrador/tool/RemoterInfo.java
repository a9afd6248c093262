/*
 * Describes a Wi-Fi network by name, MAC, password and security text, turns that text into numeric
 * auth and encryption levels, and joins the values into a newline-separated message. The static
 * helpers build the security text from an Android scan result's capability string.
 */
package com.renrador.tool;

import android.annotation.SuppressLint;
import android.net.wifi.ScanResult;

public class RemoterInfo {

	private String ssid;
	private String mac;
	private String passwd;
	private String security;

	public static final String OPEN = "NONE";
	public static final String WPA = "WPA";
	public static final String WPA2 = "WPA2";
	public static final String PSK = "PSK";
	public static final String EAP = "EAP";
	public static final String WEP = "WEP";
	

	public RemoterInfo(String ssid, String mac,
			String passwd, String security) {
		this.ssid = ssid;
		this.mac = mac;
		this.passwd = passwd;
		this.security = security;

	}

	public String getSSID() {
		return ssid;
	}
	public String getMAC() {
		return mac;
	}
	
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
	public String getPasswd() {
		return passwd;
	}

	public String getSecurity() {
		return security;
	}

	public int getAuthType() {
		// WPA2 is checked first because any string containing "WPA2" also contains "WPA":
		// "WPA2/WPA PSK" gives 2, and "WPA PSK" gives 1.
		if (security.contains(WPA2)) {
			return 2;
		} else {
			if (security.contains(WPA)) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	public int getEncType() {
		if (security.contains("AES")) {
			return 2;
		} else {
			if (security.contains("TKIP")) {
				return 1;
			} else {
				return 0;
			}

		}
	}

	public static String getScanResultSecurity(ScanResult scanResult) {
		String cap = scanResult.capabilities;
		String str = "";
		// The hyphen keeps "WPA-" from matching inside "WPA2-", so "[WPA-PSK-TKIP][WPA2-PSK-CCMP]"
		// yields "WPA2/WPA PSK".
		if (cap.contains(WPA2 + "-") && cap.contains(WPA + "-")) // has WPA2/WPA
		{
			str = WPA2 + "/" + WPA + " " + RemoterInfo.getKeyMgmt(cap);
		} else if (cap.contains(WPA + "-")) // has WPA only
		{
			str = WPA + " " + RemoterInfo.getKeyMgmt(cap);
		} else if (cap.contains(WPA2 + "-")) // has WPA2 only
		{
			str = WPA2 + " " + RemoterInfo.getKeyMgmt(cap);
		} else if (cap.contains(WEP)) {
			str = WEP;
		} else {
			str = "NONE";
		}
		return str;
	}

	public static String getKeyMgmt(String cap) {
		String str = "";
		// EAP wins over PSK. With neither, the result is empty and callers keep a trailing space,
		// such as "WPA ".
		if (cap.contains(EAP)) // has EAP -> RADIUS
		{
			str = EAP;
		} else if (cap.contains(PSK)) // has PSK
		{
			str = PSK;
		}
		return str;
	}

	@SuppressLint("DefaultLocale")
	public String getTCPMessage(String ip, String mac) {
		// Fields go one per line in this order: ssid, auth type, enc type, password, mac, ip.
		return String.format("%s\n%d\n%d\n%s\n%s\n%s", ssid, getAuthType(),
				getEncType(), passwd, mac, ip);
	}
}
