/*
 * Runs one HTTP GET to the URL given at construction on a background thread and passes the reply
 * text, with the request type, to my.client.parse_read on the UI thread. The type picks the read
 * timeout and decides whether a failure may flag the client as timed out. The HTTP status stays
 * readable afterwards through getHttpResult.
 */
package com.renrador.tool;

import android.os.AsyncTask;

import com.renrador.MyData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncSendRequestTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "AsyncSendRequestTask";
    private static final int SOCKET_TIMEOUT = 10000; // 10 seconds
    private static final int CONNECT_TIMEOUT = 10000;
    private static final boolean isDebug = false;
    private MyData my;
    private int type;
    private int result;
    private String cmd;

    public AsyncSendRequestTask(MyData my, int type, String cmd) {
        this.my = my;
        this.type = type;
        this.cmd = cmd;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection con = null;
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            // The URL comes from cmd; arguments passed to execute are not read.
            con = (HttpURLConnection) (new URL(cmd)).openConnection();
            con.setConnectTimeout(CONNECT_TIMEOUT);
            // FORMAT needs a longer read timeout
            if (type == MyUnity.FORMAT) {
                con.setReadTimeout(60 * 1000);
            } else {
                con.setReadTimeout(SOCKET_TIMEOUT);
            }
            con.setRequestProperty("Accept-Charset", "UTF-8");
            // The status is stored first; for codes of 400 and above getInputStream throws
            // IOException, so the body is dropped and the IOException handler runs.
            result = con.getResponseCode();
            is = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String value;
            // Each line is followed by one space, so a body with lines a and b becomes "a b ".
            while ((value = br.readLine()) != null) {
                sb.append(value);
                sb.append(" ");
            }
            is.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Failures mark the client timed out only when its timeout counter is positive, and
            // never for CHECK_CONECTED.
            if (my.client.getTimeout() > 0 && type != MyUnity.CHECK_CONECTED) {
                my.client.timeout(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (my.client.getTimeout() > 0 && type != MyUnity.CHECK_CONECTED) {
                my.client.timeout(true);
            }
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // After a failure this is whatever was read so far, often an empty string.
        return sb.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // doInBackground never returns null, so parse_read runs after every request that finishes,
        // with an empty string when nothing was read.
        if (result != null) {
            my.client.parse_read(type, result);
        }
    }

    public int getHttpResult() {
        return result;
    }
}
