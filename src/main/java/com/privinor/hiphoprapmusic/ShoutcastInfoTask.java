/*
 * Looks up a stream's live details off the main thread and hands them back on it. doInBackground
 * remembers the stream URL, fetches the status page from the same host and port with a browser
 * User-Agent, joins its lines and passes the text to parse. onPostExecute then gives the callback
 * that same URL with the result. Every failure ends as a null result rather than an exception: a
 * non-200 status, an I/O error, too few fields or a field that is not a number.
 */
package com.privinor.hiphoprapmusic;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's details from its SHOUTCAST server's status page, /7.html on the stream
 * URL's host and port. The page's text is
 * {@code currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,song title},
 * usually inside html and body tags; the song title may itself hold commas.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, StreamMetadata> {

    /** Receives the details on the main thread; data is null when the server gave none. */
    public interface Callback {
        void shoutcastInfoReady(String url, StreamMetadata data);
    }

    private final Callback callback;
    /**
     * Written in doInBackground and read in onPostExecute, so the callback can tell which stream
     * the result belongs to.
     */
    private String url;

    public ShoutcastInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        // At least one URL is required; only the first is looked up.
        this.url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(this.url);
            // The stream's scheme, path and query are dropped. A stream URL without a port gives
            // -1, which URL reads as http's default port 80.
            URL page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // The server sends the page to browsers only; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips the line ends and nothing is put back, so the tag lines and
                    // the data line are simply run together.
                    body.append(line);
                }
            } finally {
                reader.close();
            }
            return parse(body.toString());
        } catch (IOException e) {
            // A malformed stream URL lands here too, since MalformedURLException is an
            // IOException.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The page's fields, or null when the text is not seven comma-separated fields. */
    @SuppressWarnings("deprecation")
    private static StreamMetadata parse(String page) {
        // The tags are dropped and entities such as &amp; in the title are decoded.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // The split limit keeps every comma after the sixth in the title: "12,1,40,500,9,128,A, B"
        // gives six numbers and "A, B".
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata data) {
        this.callback.shoutcastInfoReady(this.url, data);
    }
}
