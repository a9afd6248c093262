/*
 * Drives a device over a line-based text protocol on top of Socket_Client: commands go out as
 * CRLF-terminated strings, and replies come back through parse_read(String). Replies update the
 * shared MyData (mode, battery, timer) and are reported through Callback. A mode change is
 * requested with one of the send*Mode methods. With false, the method writes the start command and
 * remembers the target in sendMode, which the next "SWITCH OK" applies. With true, it only asks
 * for the current mode and records the target in watchSendMode. Each mode report then goes to
 * getModeToChange, which retries the send after 100 ms until the reported mode matches.
 */
package com.renrador.tool;

import android.content.Context;

import com.renrador.MyData;

import java.util.Timer;
import java.util.TimerTask;

import velbetor.lib.Socket_Client;

public class MyClient extends Socket_Client {

    private Callback callback;
    private MyData my;

    /**
     * Marks the next mode report as the first since the connection was written; parse_write sets
     * it back to true.
     */
    public boolean firstFlag = true;
    private boolean watch_f = false;
    private boolean watchPreview_f = false;
    /**
     * Target mode while watch_f is set; values other than REC, PREVIEW or PLAYBACK make the retry
     * clear watch_f.
     */
    private int watchSendMode = 0;

    /**
     * Mode awaited from the next "SWITCH OK"; 0 means none is pending.
     */
    private int sendMode = 0;
    /**
     * Set by sendTimer so that only the matching "TIMER:" reply closes the wait dialog.
     */
    private boolean setFunc = false;

    public MyClient(MyData my) {
        super(my.ip, my.port, 3000, -1);
        this.my = my;
    }

    /**
     * Clears a pending preview-setting watch, so the new listener does not inherit one.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
        watchPreview_f = false;
    }

    @Override
    public void parse_read(byte[] data) {
    }

    @Override
    public void parse_write() {
        // Runs on each parse_write: applies my.timeout, treats the next mode report as the first,
        // and asks for the mode with the wait dialog shown.
        setTimeout(my.timeout);
        firstFlag = true;
        getCurrentMode(true);
    }

    public void open(Context context) {
        my.noNetwork = MyUnity.checkWifi(context);
        // The gateway address replaces my.ip only when checkWifi returned false. getModeToChange
        // sets noNetwork back to false once a mode report arrives.
        if (!my.noNetwork) {
            my.ip = MyUnity.getGateway(context);
            super.setSocketClientInfo(my.ip, my.port);
        }
        my.noNetwork = true;
        super.open();
    }

    @Override
    public void timeout() {
        callback.socketTimeout();
    }

    @Override
    public void parse_read(String read) {
        // Replies are split on single spaces; the SWITCH, SELF_TIMER, BATTERY and CHARGER branches
        // need a second token.
        String[] data = read.split(" ");

        if (data[0].equals("SWITCH")) {
            if (data[1].equals("OK")) {
                // A pending preview-setting watch is only cleared here. Otherwise, while in REC,
                // the mode moves to 3, the same value a "PREVIEW MODE" report passes.
                if (watchPreview_f) {
                    watchPreview_f = false;
                } else if (my.currentMode == MyUnity.MODE_REC) {
                    watchMode(3);
                }
                // Example: in preview, sendRecordMode(false) sets sendMode to MODE_REC. "SWITCH
                // OK" then calls changeMode(preview, REC), hides the dialog and resets sendMode to
                // 0.
                if (sendMode != 0 && my.currentMode != sendMode) {
                    watchMode(sendMode);
                    sendMode = 0;
                }
            } else if (data[1].equals("NG")) {
            }
        } else if (read.equals("FUNC OK")) {
            getCurrentMode(true);


        } else if ((data[0].equals("SELF_TIMER"))) {
            my.RecordTimer = 0;
            // The value must be a decimal integer; otherwise Integer.valueOf throws out of
            // parse_read.
            my.RecordCountdown = Integer.valueOf(data[1]);

        } else if ((read.equals("POWER OFF"))) {
            callback.powerOff();
        } else if (data[0].equals("BATTERY")) {
            my.battery = Integer.valueOf(data[1]);
            callback.battery(my.battery);
        } else if (data[0].equals("CHARGER")) {
            if (data[1].equals("IN")) {
                my.batteryCharger = true;
                callback.batteryCharger(my.batteryCharger);
            } else if (data[1].equals("OUT")) {
                my.batteryCharger = false;
                callback.batteryCharger(my.batteryCharger);
            }
        } else if (read.equals("PREVIEW MODE")) {
            getModeToChange(3);


        } else if (read.equals("PLAYBACK MODE")) {
            getModeToChange(4);

        } else if (read.equals("REC MODE")) {
            getModeToChange(2);

        } else if (read.startsWith("REC MODE:")) {
            data[1].split(":");

        } else if (read.startsWith("TIMER:")) {
            // "TIMER:<name>" becomes the index of name in MyUnity.timerString; no name or no match
            // leaves currentTimer at 0.
            String[] sp = data[0].split(":");
            my.currentTimer = 0;
            if (sp.length >= 2) {
                for (int i = 0; i < MyUnity.timerString.length; i++) {
                    if (sp[1].equals(MyUnity.timerString[i])) {
                        my.currentTimer = i;
                        break;
                    }
                }
            }
            if (setFunc) {
                setFunc = false;
                callback.SendDialog(false);
            }

        } else if (read.equals("TIMER START")) {
            if (callback != null) {
                callback.timerStart();
            }
        } else if (read.equals("COMMAND FAIL")) {
            callback.commandFail();
        }
    }


    private void watchMode(int mode) {
        // changeMode runs before currentMode is updated, so prev is still the old mode.
        callback.changeMode(my.currentMode, mode);
        my.currentMode = mode;
        callback.SendDialog(false);
    }

    private void watchFirstMode(int mode) {
        firstFlag = false;
        // Only the first report after a write reaches here. When the app expects
        // MODE_REFRESH_PLAYBACK, playback is requested unless already reported. A playback report
        // otherwise leads to a preview request 100 ms later, without changing currentMode.
        if (my.currentMode == MyUnity.MODE_REFRESH_PLAYBACK) {
            if (mode != MyUnity.MODE_PLAYBACK) {
                sendPlaybackMode(false);
            } else {
                watchMode(mode);
            }
        } else {
            switch (mode) {
                case MyUnity.MODE_REC:
                    watchMode(mode);
                    break;
                case MyUnity.MODE_PREVIEW:
                    watchMode(mode);
                    break;
                case MyUnity.MODE_PLAYBACK:
                    Timer timer4 = new Timer();
                    timer4.schedule(new TimerTask() {
                        public void run() {
                            sendPreviewMode(false);
                            timer4.cancel();
                        }
                    }, 100);
                    break;
            }
        }
    }

    private void getModeToChange(int mode) {
        my.noNetwork = false;
        // Priority is: a preview-setting watch, then a mode watch, then a plain report that
        // differs from currentMode.
        if (watchPreview_f) {
            if (mode != MyUnity.MODE_PREVIEW) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        sendPreviewMode_Setting();
                        timer.cancel();
                    }
                }, 100);
            } else {
                watchPreview_f = false;
            }
        } else if (watch_f) {
            System.out.println("watchSendMode=" + watchSendMode + ", mode=" + mode);
            if (watchSendMode != mode) {
                // Each retry uses its own Timer, cancelled inside its single run. Calling
                // send*Mode(false) there also clears watch_f, so one report triggers at most one
                // retry.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        switch (watchSendMode) {
                            case MyUnity.MODE_REC:
                                sendRecordMode(false);
                                break;
                            case MyUnity.MODE_PREVIEW:
                                sendPreviewMode(false);
                                break;
                            case MyUnity.MODE_PLAYBACK:
                                sendPlaybackMode(false);
                                break;
                            default:
                                watch_f = false;
                                break;
                        }
                        timer.cancel();
                    }
                }, 100);
            } else {
                // The watched mode is reached, so later mode reports are followed again.
                watch_f = false;
                watchMode(mode);
            }
        } else if (my.currentMode != mode) {
            if (firstFlag) {
                watchFirstMode(mode);
            } else {
                watchMode(mode);
            }
        }

    }


    public void getCurrentMode(boolean send_f) {
        // The mode reports handled in parse_read are what the watch logic waits on after this
        // request.
        if (send_f) {
            callback.SendDialog(true);
        }
        write("RUN APP" + "\r\n");
    }

    public void sendRecMode(int mode) {
    }

    public void sendTimer(int timer) {
        // Does nothing when the timer already matches, so no dialog opens without a reply to close
        // it.
        if (my.currentTimer != timer) {
            callback.SendDialog(true);
            setFunc = true;

            write("SET TIMER:" + timer + "\r\n");
        }
    }

    public void watchPreviewMode_Setting() {
        // Requests the mode silently. A report other than preview leads to sendPreviewMode_Setting
        // 100 ms later, and a preview report or "SWITCH OK" ends the watch.
        watchPreview_f = true;
        getCurrentMode(false);
    }

    public void sendPreviewMode_Setting() {
        // Unlike sendPreviewMode, shows no dialog and writes even if already in preview.
        sendMode = MyUnity.MODE_PREVIEW;
        write("PREVIEW START" + "\r\n");
    }

    public void sendPreviewMode(boolean watch_f) {
        // The parameter shadows the field: any non-watch call also cancels a running watch.
        this.watch_f = watch_f;
        if (watch_f) {
            getCurrentMode(true);
            watchSendMode = MyUnity.MODE_PREVIEW;
        } else if (my.currentMode != MyUnity.MODE_PREVIEW) {
            callback.SendDialog(true);
            sendMode = MyUnity.MODE_PREVIEW;
            write("PREVIEW START" + "\r\n");
        }
    }

    public void sendPlaybackMode(boolean watch_f) {
        this.watch_f = watch_f;
        if (watch_f) {
            getCurrentMode(true);
            watchSendMode = MyUnity.MODE_PLAYBACK;
        } else if (my.currentMode != MyUnity.MODE_PLAYBACK) {
            callback.SendDialog(true);
            sendMode = MyUnity.MODE_PLAYBACK;
            write("PLAYBACK START" + "\r\n");
        }
    }

    public void sendRecordMode(boolean watch_f) {
        this.watch_f = watch_f;

        if (watch_f) {
            getCurrentMode(true);
            watchSendMode = MyUnity.MODE_REC;
        } else if (my.currentMode != MyUnity.MODE_REC) {
            callback.SendDialog(true);
            sendMode = MyUnity.MODE_REC;
            write("REC START" + "\r\n");
        }
    }

    public void sendWifiReset() {
        write("WIFI RESET" + "\r\n");
    }

    /**
     * SendDialog(true) is called before mode and timer commands, and SendDialog(false) after a
     * mode change or the awaited timer reply.
     */
    public interface Callback {
        public void socketTimeout();
        public void commandFail();
        public void changeMode(int prev, int mode);
        public void SendDialog(boolean show);
        public void funcOk(int sel, int value);
        public void cardFull();
        public void cardFree(int percent);
        public void cardUnknownError(int type);
        public void cardNotExist();
        public void cardFormatError(int type);
        public void battery(int percent);
        public void timerStart();
        public void onDestroy();
        public void powerOff();
        public void batteryCharger(boolean charger);
    }
}
