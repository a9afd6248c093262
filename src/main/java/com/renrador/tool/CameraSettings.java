/*
 * Holds one snapshot of camera settings as plain values behind getters and setters, with string
 * constants naming the setting keys. Setters store their argument as given. No parsing or range
 * checking happens in this class.
 */
package com.renrador.tool;

public class CameraSettings {
    /**
     * Key names only; nothing in this class reads them, so matching a key to its setter is left to
     * the caller.
     */
    public static final String AWB = "AWB";
    public static final String BATTERY = "Battery";
    public static final String CARD_FREE = "SDcard";
    public static final String EV = "EV";
    public static final String FLICKER = "Flicker";
    public static final String FW_VERSION = "FWversion";
    public static final String IMAGE_RES = "ImageRes";
    public static final String IS_STREAMING = "IsStreaming";
    public static final String MTD = "MTD";
    public static final String VIDEO_RES = "VideoRes";

    private int awb;
    private int ev;
    private int flicker;
    private int imageRes;
    private int isStreaming;
    private int mtd;
    private int videoRes;
    private int battery;
    private int cardFree;
    /**
     * gSensor has no key constant among those above.
     */
    private int gSensor;
    /**
     * Both strings stay null until their setters run.
     */
    private String fwVersion;
    private String status;

    /**
     * Defaults: EV starts at 6, battery and card free space at -1, and every other int at 0.
     */
    public CameraSettings() {
        ev = 6;
        battery = -1;
        cardFree = -1;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setFWVersion(String version) {
        this.fwVersion = version;
    }

    public void setAWB(int value) {
        this.awb = value;
    }

    public void setEV(int value) {
        this.ev = value;
    }

    public void setFlicker(int value) {
        this.flicker = value;
    }

    public void setImageRes(int value) {
        this.imageRes = value;
    }

    public void setIsStreaming(int value) {
        this.isStreaming = value;
    }

    public void setMTD(int value) {
        this.mtd = value;
    }

    public void setVideoRes(int value) {
        this.videoRes = value;
    }

    /**
     * Any value is kept as given, including negatives; -1 is also the constructor default.
     */
    public void setBattery(int value) {
        this.battery = value;
    }

    public void setCardFree(int value) {
        this.cardFree = value;
    }

    public void setGsensor(int value) {
        this.gSensor = value;
    }

    public String getStatus() {
        return status;
    }

    public String getFWVersion() {
        return fwVersion;
    }

    public int getAWB() {
        return awb;
    }

    /**
     * Returns 6 until setEV has been called.
     */
    public int getEV() {
        return ev;
    }

    public int getFlicker() {
        return flicker;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getIsStreaming() {
        return isStreaming;
    }

    public int getMTD() {
        return mtd;
    }

    public int getVideoRes() {
        return videoRes;
    }

    public int getBattery() {
        return battery;
    }

    /**
     * Returns -1 until setCardFree has been called.
     */
    public int getCardFree() {
        return cardFree;
    }

    public int getGsensor() {
        return gSensor;
    }
}
