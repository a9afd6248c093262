/*
 * Moves the device onto the Wi-Fi network in a RemoterInfo on a background thread, then calls the
 * MyHttpClient.Callback on the UI thread. doInBackground looks for a saved profile with a matching
 * SSID or builds a new one. It writes the password in the form the security string asks for and
 * saves the profile through WifiManager. It then reads the saved list again and switches to the
 * match. onPostExecute calls reconnect() even when no list came back or nothing matched.
 */
package com.renrador.tool;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

public class AsyncConnectTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "AsyncConnectTask";
    private Context context;
    private RemoterInfo info;
    private MyHttpClient.Callback callback;

    public AsyncConnectTask(Context context, RemoterInfo info, MyHttpClient.Callback callback) {
        this.context = context;
        this.info = info;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> wifiList = wifiMgr.getConfiguredNetworks();
        // With the Wi-Fi radio off there is no list; the callback still runs.
        if (wifiList == null)
            return null;
        WifiConfiguration wifiConfig = null;
        int listIndex = -1;
        for (int i = 0; i < wifiList.size(); i++) {
            WifiConfiguration wifi = wifiList.get(i);
            // Saved SSIDs carry surrounding double quotes, so an SSID of abc is compared as "abc"
            // with the quotes; the first match in list order wins.
            if (wifi.SSID != null && wifi.SSID.equals("\"" + info.getSSID() + "\"")) {
                listIndex = i;
                break;
            }
        }

        if (listIndex < 0) {
            wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = "\"" + info.getSSID() + "\"";
        } else
            wifiConfig = wifiList.get(listIndex);
        //add password
        if (info.getSecurity() != null) {

            // The security string is matched by substring, so WPA2-PSK takes the WPA branch; a
            // null string leaves any credentials already on a reused profile unchanged.
            if (info.getSecurity().contains("WPA"))
                wifiConfig.preSharedKey = "\"" + info.getPasswd() + "\"";
            else if (info.getSecurity().contains("WEP"))
            {
                // WEP puts the key in slot 0, transmits with slot 0 and allows no WPA key
                // management.
                wifiConfig.wepKeys[0] = "\"" + info.getPasswd() + "\"";
                wifiConfig.wepTxKeyIndex = 0;
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            }
            else
            {
                // Any other security value is set up as an open network with no key.
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
        }
        // The profile is handed to the system, so that the second lookup below finds and enables it.
        if (listIndex < 0)
            wifiMgr.addNetwork(wifiConfig);
        else
            wifiMgr.updateNetwork(wifiConfig);
        wifiList.clear();

        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A fresh list is read because a newly built profile has no network id until addNetwork
        // assigns one.
        List<WifiConfiguration> mConfiguredNetworks = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration network : mConfiguredNetworks) {
            if (network.SSID != null && network.SSID.equals("\"" + info.getSSID() + "\"")) {
                Log.e(TAG, "select: " + network.SSID);
                // Disconnecting, enabling it alone (the others disabled) and reconnecting makes the
                // device drop its current network and join the matching one.
                mWifiManager.disconnect();
                mWifiManager.enableNetwork(network.networkId, true);
                mWifiManager.reconnect();
                break;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the UI thread once doInBackground has returned.
        callback.reconnect();
    }
}
