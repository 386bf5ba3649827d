/*
 * Performs a blocking HTTP POST of form-encoded parameters and packs the status code and text body
 * into a Response. The String overload only parses the URL and returns null if it is malformed.
 * The URL overload returns null when the connection cannot be opened, and otherwise the builder's
 * result. Because it blocks on network I/O, it must not run on Android's main thread.
 */
package com.bribevia.zunalert.api;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Request {
    private Request() {}

    public static Response post(String urlStr, RequestParams data) {
        try {
            return post(new URL(urlStr), data);
        } catch (MalformedURLException e) {
            Log.e("HTTP_REQUEST", Log.getStackTraceString(e));
        }
        return null;
    }

    public static Response post(URL url, RequestParams params) {
        HttpURLConnection urlConnection;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.e("HTTP_REQUEST", Log.getStackTraceString(e));
            return null;
        }

        Response.Builder responseBuilder = new Response.Builder();

        try {
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // The body is the UTF-8 query string from RequestParams, so null or empty values never
            // reach the server.
            writer.write(params.toQueryString("UTF-8"));
            writer.flush();
            writer.close();
            os.close();

            urlConnection.connect();

            InputStream in = urlConnection.getInputStream();
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;

            StringBuilder stringBuilder = new StringBuilder();
            // readLine strips line endings and each line gets a newline back, so a one-line reply
            // of 42 is stored as 42 plus a newline; validateLogin trims it for that reason.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }

            // HttpURLConnection throws from getInputStream for error statuses, so in that case the
            // catch runs and neither the code nor the body is set on the builder.
            int responseCode = urlConnection.getResponseCode();

            responseBuilder.responseCode(responseCode);
            responseBuilder.body(stringBuilder.toString());

            bufferedReader.close();
            reader.close();
            in.close();
        } catch (IOException e) {
            // The request body is not logged since it may carry credentials
            Log.e("HTTP_REQUEST", Log.getStackTraceString(e));
        } finally {
            // Runs on every path once the connection has been opened, including failures.
            urlConnection.disconnect();
        }

        // Reached after both success and an IOException, so the result alone does not show
        // success; callers check responseCode.
        return responseBuilder.build();
    }
}
