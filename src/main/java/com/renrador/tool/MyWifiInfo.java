/*
 * Holds a Wi-Fi network name, key and encryption type, starting empty with type NONE; the type is
 * kept as an index into EncType.
 */
package com.renrador.tool;

public class MyWifiInfo {
	private String  ssid;
	private String  key;
	private int     encType;
	
	public final static int ENCTYPE_NONE = 0;
	public final static int ENCTYPE_WEP = 1;
	public final static int ENCTYPE_AES = 2;
			
	public final static String [] EncType = {"NONE", "WEP", "AES"};
	public  MyWifiInfo(){
		ssid = "";
		key = "";
		encType = ENCTYPE_NONE;
	}
	
	public void setSSID(String s){
		ssid = s;
	}
	
	public void setCryptToKey(String k){
		key = k;
	}
	
	/**
	 * Compares the trimmed text against every name, so " WEP " sets 1, and an unmatched string
	 * leaves the earlier type in place.
	 */
	public void setEncType(String type){
		int i=0;
		for(i=0;i<EncType.length;i++){
			if(type.trim().equals(EncType[i])){
				encType = i;
			}
		}
	}
	
	public String getSSID(){
		return ssid;
	}
	
	public String getCryptToKey(){
		return key;
	}
	
	public int getEncType(){
		return encType;
	}
	
	public String getEncTypeString(){
		return EncType[encType];
	}

}
