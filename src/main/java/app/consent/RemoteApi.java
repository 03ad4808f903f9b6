/*
 * Calls a game server with plain HTTP GETs, one operation code per call, and turns each reply into
 * an integer status. The public methods build a path of userId, "/G=", the game id and
 * ";"-separated fields, and return 11 when userId is 0. requestWithRetry repeats request while the
 * status is negative, up to 8 times. request adds a checksum of the path, reads the whole body,
 * and parses "OK." replies into the output buffer or "ERR<n>" replies into status n.
 */
package app.consent;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RemoteApi {

    /**
     * When true, requests go to port 8080 on the same host.
     */
    public static boolean useAltPort = false;

    public static int syncGame(final int userId, final int gameId) {
        if (userId == 0) return 11;

        final String fullPath = userId + "/G=" + gameId;

        int status = 0;

        final StringBuffer returned = new StringBuffer("");
        status = requestWithRetry("g05", fullPath, returned);
        if (status != 0) return status;

        return 0;
    }

    public static int startGame(final int userId, final int gameId, final int id1, final int id2) {
        if (userId == 0) return 11;

        // For example, userId 5, game 9 and players 1 and 2 give "5/G=9;P1=1;P2=2".
        final String fullPath = userId + "/G=" + gameId + ";" + "P1=" + id1 + ";" + "P2=" + id2;

        int status = 0;

        status = sendRequest("g20", fullPath);
        if (status != 0) return status;

        return 0;
    }

    public static int pollMoves(final int userId, final int gameId, StringBuffer output) {
        if (userId == 0) return 11;

        final String fullPath = userId + "/G=" + gameId;

        int status = 0;

        status = requestWithRetry("g11", fullPath, output);
        if (status != 0) return status;

        return 0;
    }

    public static int sendMove(final int userId, final int gameId, final String move) {
        if (userId == 0) return 11;

        final String fullPath = userId + "/G=" + gameId + ";" + "M=" + move;

        int status = 0;

        status = sendRequest("g10", fullPath);
        if (status != 0) return status;

        return 0;
    }

    public static int exchangeMoves(final int userId, int gameId, final String move, final StringBuffer output) {
        if (userId == 0) return 11;

        String fullPath = userId + "/" + "G=" + gameId;
        // The move is appended only when non-empty, so a plain poll sends just "user/G=game".
        if (!TextUtils.isEmpty(move)) fullPath = fullPath + ";" + "M=" + move;

        int status = 0;

        status = requestWithRetry("g12", fullPath, output);
        if (status != 0) return status;

        return 0;
    }

    /**
     * Zero and positive statuses return at once. A negative one sleeps 250 ms times the attempt
     * number (250, 500 up to 2000 ms) and retries, for 8 attempts in all; an interrupt stops the
     * retries with the last status.
     */
    private static int requestWithRetry(final String op, final String data, final StringBuffer output) {
        int status = 0;
        int maxTrials = 8;

        for (int f = 0; f < maxTrials; ) {
            status = request(op, data, output);
            if (status < 0) {
                f++;
                try {
                    Thread.sleep(f * 250);
                } catch (InterruptedException e) {
                    break;
                }
            } else break;
        }

        return status;
    }

    private static int request(final String op, final String data, final StringBuffer output) {
        int status = 0;

        HttpURLConnection conn = null;

        try {
            // Connection reuse is turned off for the whole process, since this sets a system
            // property.
            System.setProperty("http.keepAlive", "false");
            String urlStr;
            urlStr = "http://cardgames.example/brisca/" + op;
            if (useAltPort) urlStr = "http://cardgames.example:8080/brisca/" + op;
            // The checksum of the data goes between op and data in the path; empty data sends only
            // the op.
            if (!TextUtils.isEmpty(data)) urlStr += "/" + AppUtils.checksum(data) + "/" + data;

            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(5000);
            conn.setUseCaches(false);
            conn.connect();

            status = 0;

            final InputStream in = conn.getInputStream();
            if (in != null) {
                String text = readString(in);
                // Si la lectura falla o viene vacía se lee otra vez.
                if (text == null) {
                    // A null or empty first read is tried once more; a null second read gives -11
                    // or -12.
                    text = readString(in);
                    if (text == null) return -11;
                } else if (text.length() == 0) {
                    text = readString(in);
                    if (text == null) return -12;
                }

                // An "OK." reply such as "OK.TIME=3" appends "TIME=3" with status 0; "ERR7.x"
                // gives status 7 and, for g12 only, appends ".x"; anything else gives -5.
                if (TextUtils.isEmpty(text)) status = -4;
                else if (text.substring(0, 3).equals("OK.")) {
                    status = 0;
                    if (output != null) output.append(text.substring(3));
                } else if (text.substring(0, 3).equals("ERR") && text.length() >= 4) {
                    int next = text.indexOf(".", 3);
                    if (next < 0) next = text.length();
                    status = Integer.parseInt(text.substring(3, next));
                    if (op.equals("g12") && next >= 0 && output != null)
                        output.append(text.substring(next));
                } else status = -5;
                in.close();
            } else status = -10;


        } catch (MalformedURLException e) {
            // Exceptions map to negative codes, -7 for a malformed URL, -2 for I/O and -3 for
            // anything else, so requestWithRetry retries them all.
            status = -7;
        } catch (IOException e) {
            status = -2;
        } catch (Exception e) {
            status = -3;
        } finally {
            // disconnect runs on every path, including the early returns above.
            if (conn != null) conn.disconnect();
        }

        return status;
    }

    /**
     * Returns null when the copy breaks off or closing fails; the bytes are decoded with the
     * platform's default charset.
     */
    private static String readString(InputStream stream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!copyStream(stream, out)) return null;
        String result = out.toString();

        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    // False when the read breaks off (timeout, reset): the text is then incomplete.
    private static boolean copyStream(InputStream input, OutputStream output) {
        try {
            byte buffer[] = new byte[1024];
            int count;
            while ((count = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, count);
            }

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Same retry rules as requestWithRetry, with any reply payload thrown away.
     */
    private static int sendRequest(final String op, final String data) {
        return requestWithRetry(op, data, null);
    }
}
