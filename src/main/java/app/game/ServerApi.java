/*
 * Talks to the game server over HTTP. Each public request method checks its arguments and returns
 * 11 when one is missing or zero. It then builds a ";KEY=value" query, usually prefixed by
 * "sessionId/", and passes it to requestWithRetry. requestOnce POSTs the query to the host chosen
 * by path plus the command code, and splits the reply into a status code and a payload. On status
 * 0 the caller reads keys from the payload with AppUtils.readInt and readString into the objects
 * it was given; on any other status those objects are left as they were.
 */
package app.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import app.consent.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ServerApi {
    /**
     * Switches buildBaseUrl to the port-8080 hosts; the field is static, so it affects every
     * request in the process.
     */
    public static boolean debugMode = false;
    /**
     * Path values for the requests; in buildBaseUrl only a path equal to imaPath routes to the
     * media host.
     */
    public static String gsPath = "/gs/";
    public static String imaPath = "/ima/";

    /**
     * Fetches one ranking page for the filters in dateCounter and, on success, replaces gameStatus
     * with the parsed totals and rows.
     */
    public static int getRanking(String path, int sessionId, DateCounter dateCounter, GameStatus gameStatus) {
        if((sessionId == 0 || dateCounter == null) || gameStatus == null) {
            return 11;
        }

        StringBuffer response = new StringBuffer("");
        String query = sessionId + "/;WHAT=" + dateCounter.category + ";PER=" + dateCounter.period + ";DATE=" + dateCounter.value + ";COU=" + dateCounter.country + ";FROM=" + dateCounter.firstRow;
        int result = ServerApi.requestWithRetry(path, "u04", query, response);
        if(result != 0) {
            return result;
        }

        String body = response.toString();
        // The reset happens only after a successful reply, so a failed call leaves the previous
        // page in place; copying dateCounter records which query these rows answer.
        gameStatus.reset();
        gameStatus.dateField.copyFrom(dateCounter);
        gameStatus.total = AppUtils.readInt(body, ";TOTAL=");
        gameStatus.maxPosition = AppUtils.readInt(body, ";MAXPOS=");
        gameStatus.myPosition = AppUtils.readInt(body, ";MYPOS=");
        gameStatus.step = AppUtils.readInt(body, ";STEP=");
        int rows = AppUtils.readInt(body, ";NR=");
        // Row n is read from keys prefixed ";R" plus n counting from 1, e.g. the first row's
        // points come from ";R1P=".
        for(int index = 0; index < rows; index++) {
            String prefix = ";R" + (index + 1);
            GameEntry entry = new GameEntry();
            entry.playerId = AppUtils.readInt(body, prefix + "I=");
            entry.rank = AppUtils.readInt(body, prefix + "K=");
            entry.points = AppUtils.readInt(body, prefix + "P=");
            entry.gamesPlayed = AppUtils.readInt(body, prefix + "G=");
            entry.gamesWon = AppUtils.readInt(body, prefix + "W=");
            entry.name = AppUtils.readString(body, prefix + "N=");
            entry.country = AppUtils.readString(body, prefix + "C=");
            gameStatus.entries.add(entry);
        }

        return 0;
    }

    // Keep-alive: the reply holds the room's seats and the chat lines ("nick: text") not yet seen
    public static int keepAlive(String path, int sessionId, int gameId, PlayerList players, ArrayList<String> messages) {
        if(sessionId == 0 || gameId == 0 || players == null || messages == null) {
            return 11;
        }

        StringBuffer response = new StringBuffer("");
        // Seats are rebuilt from scratch on every call, so each reply must list all of them.
        int result = ServerApi.requestWithRetry(path, "g10", sessionId + "/;GAMEID=" + gameId, response);
        if(result != 0) {
            return result;
        }

        String body = response.toString();
        readSeats(body, players);

        // Messages are appended and never cleared, so the caller's list keeps earlier lines; the
        // text part is URL-decoded while the nick is used as received.
        int lines = AppUtils.readInt(body, ";NMSG=");
        for(int index = 1; index <= lines; index++) {
            messages.add(AppUtils.readString(body, ";M" + index + "N=") + ": " + Uri.decode(AppUtils.readString(body, ";M" + index + "T=")));
        }

        return 0;
    }

    public static int sendChatMessage(String path, int sessionId, int gameId, String text) {
        if(sessionId == 0 || gameId == 0 || TextUtils.isEmpty(text)) {
            return 11;
        }

        // Uri.encode escapes ";" and "=" in the text, so the message cannot be read as extra query
        // keys.
        return ServerApi.requestWithRetry(path, "g06", sessionId + "/;GAMEID=" + gameId + ";MSG=" + Uri.encode(text), new StringBuffer(""));
    }

    // reasons: one '0'/'1' per report box
    public static int sendReport(String path, int sessionId, int gameId, int userId, String reasons, String comment) {
        if(sessionId == 0 || gameId == 0 || userId == 0 || TextUtils.isEmpty(reasons)) {
            return 11;
        }

        // Only the comment is URL-encoded; reasons is sent as given.
        return ServerApi.requestWithRetry(path, "g07", sessionId + "/;GAMEID=" + gameId + ";USERID=" + userId + ";REA=" + reasons + ";COM=" + Uri.encode(comment), new StringBuffer(""));
    }

    public static int createGame(String path, int sessionId, int gameType, CreateGameParams params, RoomList.RoomEntry room) {
        if(sessionId == 0 || gameType == 0 || params == null || room == null) {
            return 11;
        }

        StringBuffer response = new StringBuffer("");
        // Only the player count, round time, country and password are sent; roundLimit and
        // pointLimit are not.
        String query = sessionId + "/;GAMTYP=" + gameType + ";NUMPLA=" + params.playerCount + ";R_TIM=" + params.roundTime + ";R_COU=" + params.country + ";R_PAS=" + params.password;
        int result = ServerApi.requestWithRetry(path, "g02", query, response);
        if(result != 0) {
            return result;
        }

        // Only the new room id is taken from the reply; the rest of room stays as the caller set
        // it.
        room.roomId = AppUtils.readInt(response.toString(), ";GAMEID=");
        return 0;
    }

    public static int joinGame(String path, int sessionId, int gameId, String password, PlayerList players, RoomList.ReadyFlag readyFlag) {
        if(sessionId == 0 || gameId == 0 || players == null || readyFlag == null) {
            return 11;
        }

        StringBuffer response = new StringBuffer("");
        String query = sessionId + "/;GAMEID=" + gameId;
        // A null or empty password adds no PASSWR key at all.
        if(!TextUtils.isEmpty(password)) {
            query += ";PASSWR=" + password;
        }

        int result = ServerApi.requestWithRetry(path, "g03", query, response);
        if(result != 0) {
            return result;
        }

        String body = response.toString();
        // ISREADY must equal 1 exactly; any other value leaves ready false.
        readyFlag.ready = AppUtils.readInt(body, ";ISREADY=") == 1;
        readSeats(body, players);
        return 0;
    }

    /**
     * Rebuilds players from ";NP=" and the per-seat keys from ";P1" onward; allocate discards the
     * old seats, so ready and the other unread fields start at zero.
     */
    private static void readSeats(String body, PlayerList players) {
        players.allocate(AppUtils.readInt(body, ";NP="));
        for(int index = 0; index < players.players.length; index++) {
            String prefix = ";P" + (index + 1);
            PlayerList.PlayerInfo player = players.players[index];
            player.id = AppUtils.readInt(body, prefix + "I=");
            player.sessionId = AppUtils.readInt(body, prefix + "S=");
            player.name = AppUtils.readString(body, prefix + "N=");
            player.avatar = AppUtils.readString(body, prefix + "A=");
            player.country = AppUtils.readString(body, prefix + "C=");
        }
    }

    public static int getRoomList(String path, int sessionId, int gameType, int fillPlayers, String country, RoomList roomList, RoomList.ReadyFlag readyFlag) {
        if(sessionId == 0 || gameType == 0 || country == null || roomList == null || readyFlag == null) {
            return 11;
        }

        String query = sessionId + "/;GAMTYP=" + gameType + ";USRCOU=" + country;
        // FILNPL is added only for a positive fillPlayers.
        if(fillPlayers > 0) {
            query += ";FILNPL=" + fillPlayers;
        }

        StringBuffer response = new StringBuffer("");
        int result = ServerApi.requestWithRetry(path, "g01", query, response);
        if(result != 0) {
            return result;
        }

        String body = response.toString();
        // Clearing happens only after a successful reply, so a failed refresh leaves the previous
        // list and flag in place.
        roomList.clear();
        readyFlag.ready = false;
        if(!TextUtils.isEmpty(body)) {
            // Entries are separated by '|'; ";T=" tells whether an entry is the ready flag (1) or a room (2)
            String[] entries = body.split("\\|");
            if(entries != null && entries.length > 0) {
                for(int entryIndex = 0; entryIndex < entries.length; entryIndex++) {
                    String entry = entries[entryIndex];
                    // Entries whose ";T=" is neither 1 nor 2 are skipped.
                    int type = AppUtils.readInt(entry, ";T=");
                    if(type == 1) {
                        readyFlag.ready = AppUtils.readInt(entry, ";ISREADY=") == 1;
                    }
                    else if(type == 2) {
                        RoomList.RoomEntry room = new RoomList.RoomEntry();
                        room.roomId = AppUtils.readInt(entry, ";ID=");
                        room.settings.playerCount = AppUtils.readInt(entry, ";NP=");
                        room.settings.roundTime = AppUtils.readInt(entry, ";LTIM=");
                        room.settings.roundLimit = AppUtils.readInt(entry, ";LROU=");
                        room.settings.pointLimit = AppUtils.readInt(entry, ";LPOI=");
                        room.settings.country = AppUtils.readString(entry, ";FCOU=");
                        // The reply only says whether a password is set; "*" marks that, and no
                        // real password is stored here.
                        if(AppUtils.readInt(entry, ";JPAS=") > 0) {
                            room.settings.password = "*";
                        }

                        room.players.allocate(room.settings.playerCount);
                        // Example: ";NP=3" allocates three seats, read from the ";P1", ";P2" and
                        // ";P3" keys within this entry only.
                        for(int index = 0; index < room.settings.playerCount; index++) {
                            String prefix = ";P" + (index + 1);
                            PlayerList.PlayerInfo player = room.players.players[index];
                            player.id = AppUtils.readInt(entry, prefix + "I=");
                            player.sessionId = AppUtils.readInt(entry, prefix + "S=");
                            player.name = AppUtils.readString(entry, prefix + "N=");
                            player.avatar = AppUtils.readString(entry, prefix + "A=");
                            player.country = AppUtils.readString(entry, prefix + "C=");
                        }

                        roomList.rooms.add(room);
                    }
                }
            }
        }

        return 0;
    }

    private static String buildBaseUrl(String path) {
        String gameHost;
        if(ServerApi.debugMode) {
            gameHost = "http://api.example:8080";
        }
        else {
            gameHost = "https://api.example";
        }

        // imaPath selects the media host and any other path the game host; debugMode picks the
        // port-8080 form of either, and the result is that host followed by path.
        String host = !path.equals(ServerApi.imaPath) ? gameHost : ((!ServerApi.debugMode ? "http://media.example" : "http://media.example:8080"));
        return host + path;
    }

    private static String readStreamToString(InputStream input) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Null tells the caller that the read broke off, so the partial output is discarded.
        if(!ServerApi.copyStream(input, output)) {
            return null;
        }
        // Decoded with the platform default charset.
        String text = output.toString();
        try {
            output.close();
            return text;
        }
        catch(IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // False when the read breaks off (timeout, reset): the body is then incomplete
    private static boolean copyStream(InputStream input, OutputStream output) {
        try {
            byte[] buffer = new byte[1024];
            while(true) {
                // A read of 0 bytes just loops again; only -1 ends the copy.
                int read = input.read(buffer, 0, 1024);
                if(read == -1) {
                    return true;
                }

                output.write(buffer, 0, read);
            }
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * Retries only negative results, which are local failures; 0 and the server's own codes return
     * at once. Blocks the calling thread through each request and sleep.
     */
    protected static int requestWithRetry(String path, String command, String query, StringBuffer response) {
        int result = 0;
        int attempt = 0;
        while(attempt < 3) {
            result = ServerApi.requestOnce(path, command, query, response);
            if(result >= 0) {
                return result;
            }

            ++attempt;
            try {
                // Delays grow to 250, 500 and then 750 ms, and the last one follows the third
                // failure before returning. An interrupt stops the retries and returns the last
                // negative code.
                Thread.sleep(attempt * 250);
                continue;
            }
            catch(InterruptedException e) {
                break;
            }
        }

        return result;
    }

    // Returns 0 on "OK.", the server's error code on "ERRn.", or a negative code on local failures
    private static int requestOnce(String path, String command, String query, StringBuffer response) {
        HttpURLConnection connection = null;
        int result;
        try {
            // Sets a process-wide property that turns off HTTP keep-alive for every
            // HttpURLConnection, so each request opens a fresh connection.
            System.setProperty("http.keepAlive", "false");
            String url = ServerApi.buildBaseUrl(path) + command;
            if(!TextUtils.isEmpty(query)) {
                // The URL carries only a checksum of the query, so it becomes base, command, "/"
                // and that checksum.
                url += "/" + AppUtils.checksum(query);
            }

            // The query (passwords included) goes in the POST body, out of the URL
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setRequestMethod("POST");
            result = 0;
            connection.setDoOutput(true);
            // Connecting waits at most 5 s and each read 10 s; a timeout before the body arrives
            // ends as -2, and one during the body read counts as a broken read, handled below.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(5000);
            connection.setUseCaches(false);
            connection.connect();
            OutputStream request = connection.getOutputStream();
            // An empty query sends an empty body; any other query is encoded as UTF-8.
            request.write(TextUtils.isEmpty(query) ? new byte[0] : query.getBytes("UTF-8"));
            request.close();
            // For HTTP error statuses getInputStream throws IOException, which lands in the -2
            // branch.
            InputStream input = connection.getInputStream();
            if(input == null) {
                connection.disconnect();
                return -10;
            }

            String body = ServerApi.readStreamToString(input);
            // A broken or empty read is retried once on the same stream; a second broken read
            // gives -11, or -12 when the first read was empty.
            if(body == null) {
                body = ServerApi.readStreamToString(input);
                if(body == null) {
                    connection.disconnect();
                    return -11;
                }
            }
            else if((body.length()) == 0) {
                body = ServerApi.readStreamToString(input);
                if(body == null) {
                    connection.disconnect();
                    return -12;
                }
            }

            // The status is the first three characters, so a body shorter than three makes
            // substring throw, which ends as -3.
            if(TextUtils.isEmpty(body)) {
                result = -4;
            }
            else if((body.substring(0, 3).equals("OK."))) {
                if(response != null) {
                    response.append(body.substring(3));
                }
            }
            else if((body.substring(0, 3).equals("ERR")) && body.length() >= 4) {
                // Example: "ERR23.bad" gives dotIndex 5, result 23 and the payload "bad".
                int dotIndex = body.indexOf(".", 3);
                result = Integer.parseInt(dotIndex >= 0 ? body.substring(3, dotIndex) : body.substring(3));
                if(response != null) {
                    response.append(body.substring(dotIndex + 1));
                }
            }
            else {
                result = -5;
            }

            // The stream is closed only on this normal path; the error paths rely on disconnect.
            input.close();
        }
        catch(MalformedURLException e) {
            if(connection != null) {
                connection.disconnect();
            }

            return -7;
        }
        catch(IOException e) {
            if(connection != null) {
                connection.disconnect();
            }

            return -2;
        }
        catch(Exception e) {
            if(connection != null) {
                connection.disconnect();
            }

            return -3;
        }
        catch(Throwable e) {
            if(connection != null) {
                connection.disconnect();
            }

            throw e;
        }

        connection.disconnect();
        return result;
    }

    /**
     * Sends CONFIRM=1 only when confirm is true. On success readyFlag holds the ";CANSTART="
     * answer, and the seats are rebuilt as in readSeats plus each seat's ready value from
     * ";P<n>R=".
     */
    public static int confirmGameStart(String path, int sessionId, int gameId, boolean confirm, PlayerList players, RoomList.ReadyFlag readyFlag) {
        if(sessionId == 0 || gameId == 0 || players == null || readyFlag == null) {
            return 11;
        }

        StringBuffer response = new StringBuffer("");
        String query = sessionId + "/;GAMEID=" + gameId;
        if(confirm) {
            query += ";CONFIRM=1";
        }

        int result = ServerApi.requestWithRetry(path, "g05", query, response);
        if(result != 0) {
            return result;
        }

        String body = response.toString();
        readyFlag.ready = AppUtils.readInt(body, ";CANSTART=") == 1;
        players.allocate(AppUtils.readInt(body, ";NP="));
        for(int index = 0; index < players.players.length; index++) {
            String prefix = ";P" + (index + 1);
            PlayerList.PlayerInfo player = players.players[index];
            player.id = AppUtils.readInt(body, prefix + "I=");
            player.sessionId = AppUtils.readInt(body, prefix + "S=");
            player.name = AppUtils.readString(body, prefix + "N=");
            player.avatar = AppUtils.readString(body, prefix + "A=");
            player.country = AppUtils.readString(body, prefix + "C=");
            player.ready = AppUtils.readInt(body, prefix + "R=");
        }

        return 0;
    }

    public static int leaveGame(String path, int sessionId, int gameId) {
        if(sessionId == 0 || gameId == 0) {
            return 11;
        }

        int result = ServerApi.requestWithRetry(path, "g04", sessionId + "/;GAMEID=" + gameId, new StringBuffer(""));
        if(result != 0) {
            return result;
        }

        return 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean available = true;
        NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // isConnectedOrConnecting() != true means the network is neither connected nor connecting,
        // so the result is false then as well as when there is no active network.
        if(info == null || info.isConnectedOrConnecting() != available) {
            available = false;
        }

        return available;
    }

    protected static int requestSimple(String path, String command, String query) {
        // A null response makes requestOnce skip appending the payload, so only the code comes
        // back.
        return ServerApi.requestWithRetry(path, command, query, null);
    }

    /**
     * player is not null-checked and is written only after success, so a null player throws at
     * that point. A null avatar is sent as empty and leaves player.avatar unchanged.
     */
    public static int updateUserProfile(String path, int sessionId, String name, String email, String country, String avatar, PlayerList.PlayerInfo player) {
        if(sessionId == 0) {
            return 11;
        }

        if((TextUtils.isEmpty(name)) || (TextUtils.isEmpty(email)) || (TextUtils.isEmpty(country))) {
            return 11;
        }

        if(avatar == null) {
            avatar = "";
        }

        int result = ServerApi.requestWithRetry(path, "u05", sessionId + "/;NIK=" + name + ";EMA=" + email + ";COU=" + country + ";AVA=" + avatar, new StringBuffer(""));
        if(result != 0) {
            return result;
        }

        player.name = name;
        player.email = email;
        player.country = country;
        if(!(TextUtils.isEmpty(avatar))) {
            player.avatar = avatar;
        }

        return 0;
    }

    public static int loginUser(String path, String name, String password, String program, int version, PlayerList.PlayerInfo player) {
        if((TextUtils.isEmpty(name)) || (TextUtils.isEmpty(password))) {
            return 11;
        }

        StringBuffer response = new StringBuffer("");
        // Unlike the session calls, the query starts straight with ";NIK=", and the session id
        // comes back in ";SESSIONID=".
        String query = ";NIK=" + name + ";PAS=" + password + ";PRG=" + program + ";VER=" + version + ";LANG=" + AppUtils.getLanguage() + ";DEVID=" + AppUtils.getDeviceId();
        int result = ServerApi.requestWithRetry(path, "u01", query, response);
        if(result != 0) {
            return result;
        }

        // The name and password stored are the ones sent, not values from the reply.
        player.name = name;
        player.password = password;
        player.sessionId = AppUtils.readInt(response.toString(), ";SESSIONID=");
        player.id = AppUtils.readInt(response.toString(), ";USERID=");
        player.email = AppUtils.readString(response.toString(), ";EMAIL=");
        player.country = AppUtils.readString(response.toString(), ";COUNTRY=");
        player.avatar = AppUtils.readString(response.toString(), ";AVATAR=");
        player.motd = AppUtils.readString(response.toString(), ";MOTD=");
        return 0;
    }

    public static int logoutUser(String path, int sessionId) {
        int result;
        if(sessionId == 0) {
            result = 11;
        }
        else {
            // The query is the bare session id, without the "/" and keys that other calls add.
            result = ServerApi.requestSimple(path, "u02", "" + sessionId);
            if(result != 0) {
                return result;
            }

            result = 0;
        }

        return result;
    }

    public static int registerUser(String path, String name, String password, String email, String country, String avatar, String program, int version, PlayerList.PlayerInfo player) {
        if((TextUtils.isEmpty(name)) || (TextUtils.isEmpty(password)) || (TextUtils.isEmpty(email)) || (TextUtils.isEmpty(country))) {
            return 11;
        }

        if(avatar == null) {
            avatar = "";
        }

        StringBuffer response = new StringBuffer("");
        String query = ";NIK=" + name + ";PAS=" + password + ";EMA=" + email + ";COU=" + country + ";AVA=" + avatar + ";PRG=" + program + ";VER=" + version + ";LANG=" + AppUtils.getLanguage() + ";DEVID=" + AppUtils.getDeviceId();
        int result = ServerApi.requestWithRetry(path, "u03", query, response);
        if(result != 0) {
            return result;
        }

        player.name = name;
        player.password = password;
        player.email = email;
        player.country = country;
        // Unlike in updateUserProfile, an empty avatar is stored too.
        player.avatar = avatar;
        player.sessionId = AppUtils.readInt(response.toString(), ";SESSIONID=");
        player.id = AppUtils.readInt(response.toString(), ";USERID=");
        player.motd = AppUtils.readString(response.toString(), ";MOTD=");
        return 0;
    }

    public static int changePassword(String path, int sessionId, String oldPassword, String newPassword, PlayerList.PlayerInfo player) {
        if(sessionId == 0) {
            return 11;
        }

        if((TextUtils.isEmpty(oldPassword)) || (TextUtils.isEmpty(newPassword))) {
            return 11;
        }

        int result = ServerApi.requestWithRetry(path, "u06", sessionId + "/;PO=" + oldPassword + ";PN=" + newPassword, new StringBuffer(""));
        if(result != 0) {
            return result;
        }

        // The stored password changes only after a 0 result.
        player.password = newPassword;
        return 0;
    }

    public static int requestPasswordReset(String path, String nameOrEmail, String program, int version) {
        // Here version 0 counts as missing, unlike in loginUser and registerUser, which send
        // whatever version they are given.
        if((TextUtils.isEmpty(nameOrEmail)) || (TextUtils.isEmpty(program)) || version == 0) {
            return 11;
        }

        String query = ";NIK_EMA=" + nameOrEmail + ";PRG=" + program + ";VER=" + version + ";LANG=" + AppUtils.getLanguage() + ";DEVID=" + AppUtils.getDeviceId();
        int result = ServerApi.requestWithRetry(path, "u07", query, new StringBuffer(""));
        if(result != 0) {
            return result;
        }

        return 0;
    }
}
