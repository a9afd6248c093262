package com.renrador.tool;

import velbetor.lib.Unity;

/**
 * One file of the camera's DCIM listing, as RemoteFileInfoXMLParser reads it.
 */
public class RemoteFileInfo {

	private String name;	// camera path as listed, e.g. "/SD/Normal/FILE0001.MOV"
	private long size;		// bytes
	private String format;
	private String time;	// "yyyy-MM-dd HH:mm:ss"

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The value is unboxed into the long field. A null size throws NullPointerException, and
	 * nothing above Integer.MAX_VALUE can be passed here.
	 */
	public void setSize(Integer size) {
		this.size = size;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * The camera path as listed: the download URL is "http://" + ip + this path.
	 */
	public String getFullName() {
		return name;
	}

	/**
	 * The last path segment, e.g. "FILE0001.MOV".
	 */
	public String getNameAndExtension() {
		// Splits on "/" only, so a name without "/" comes back whole.
		return Unity.getFileNameAndExtension(name);
	}

	/**
	 * The file name without its extension, as the list row shows it, e.g. "FILE0001".
	 */
	public String getName() {
		return Unity.getFileName(name);
	}

	public long getSize() {
		return size;
	}

	public String getTime() {
		return time;
	}
}
