/*
 * Posts a form-encoded string to a URL with HttpURLConnection and reads the whole reply body back
 * as one JSON object.
 */
package com.box.tools.vahan;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class Https {

    public Https(Context context) {
    }

    /** POSTs form-encoded params; a reply that is not JSON throws an IOException too. */
    public JSONObject POST(String url, String params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // getOutputStream throws unless output is enabled first, so this must come before the body
        // is written.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(params.getBytes("UTF-8"));
        }
        // The \\A delimiter makes next() return the whole stream as one token; getInputStream
        // throws an IOException for an HTTP error status of 400 or above, so such replies never
        // reach the parser.
        try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(body.hasNext() ? body.next() : "");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
