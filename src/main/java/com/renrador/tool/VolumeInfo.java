package com.renrador.tool;

/**
 * The camera's microphone volume: its range and default (Audio.Input.Volume) and its current
 * value (Camera.Menu.CurrentValue.Audio).
 */
public class VolumeInfo {

	private int defaultVolume;
	private int maxVolume;
	private int minVolume;
	private int value;

	/**
	 * Clears the values of the last reply.
	 */
	public void reset() {
		// After reset, 0 stands for every value, so min and max are equal until a reply sets them.
		defaultVolume = 0;
		maxVolume = 0;
		minVolume = 0;
		value = 0;
	}

	public int getDefaultVolume() {
		return defaultVolume;
	}

	public void setDefaultVolume(int defaultVolume) {
		this.defaultVolume = defaultVolume;
	}

	public int getMaxVolume() {
		return maxVolume;
	}

	public void setMaxVolume(int maxVolume) {
		this.maxVolume = maxVolume;
	}

	public int getMinVolume() {
		return minVolume;
	}

	public void setMinVolume(int minVolume) {
		this.minVolume = minVolume;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
