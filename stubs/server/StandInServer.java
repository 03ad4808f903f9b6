// Stand-in for the game's server: a small HTTP server (the JDK's com.sun.net.httpserver) that
// answers the commands the app sends (accounts under /gs/u.., rooms under /gs/g..), keeping users,
// sessions, rooms and chat in memory.
// Replies use the game's framing: "OK." + ";KEY=value" fields, or "ERR<n>." on an error.
// Start it alone: java -cp target/classes server.StandInServer 8080
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the game's account and room commands over loopback HTTP. handle splits each request into a
 * command, a session id and a field map, then calls answer under the server's lock; all state is
 * touched only there. Each command method checks the session or room, changes the shared users,
 * sessions and rooms, and formats its reply with ok or err. A client first needs u01 or u03 for a
 * session id. It then creates or joins a room (g02, g03) and confirms the start (g05), and keeps
 * polling g10 for seats and chat.
 */
public class StandInServer {
    // Error codes of the stand-in (ErrorMessages in the app shows a text for each).
    public static final int ERR_LOGIN = 1, ERR_NICK_TAKEN = 2, ERR_NO_USER = 3, ERR_SESSION = 4, ERR_OLD_PASSWORD = 5,
            ERR_NO_ROOM = 6, ERR_ROOM_FULL = 7, ERR_ROOM_PIN = 8, ERR_COMMAND = 9, ERR_EMAIL_TAKEN = 10, ERR_ARGUMENT = 11;
    // Room rules the server sets (the client never sends them): rounds (0 = no limit) and points.
    static final int ROUND_LIMIT = 0, POINT_LIMIT = 21;

    /**
     * One registered account; played grows by one each time a room it sits in starts (see
     * confirmStart).
     */
    static class User {
        int id;
        String nick, password, email, country, avatar;
        int played;
        // Of those, the games in private rooms (rooms with a PIN).
        int privatePlayed;
    }

    /**
     * A place in a room: session 0 means the seat is free; confirmed is 0 or 1; chatRead is the
     * index in the room's chat up to which this seat has polled.
     */
    static class Seat {
        User user;
        int session;
        int confirmed;
        int chatRead;
    }

    /**
     * The seats array has 2 to 4 entries, fixed at creation; an empty pin means a public room, an
     * empty country means any country may see it; started stops a room's games from being counted
     * twice.
     */
    static class Room {
        int id, gameType, time;
        String country, pin;
        Seat[] seats;
        boolean started;
        // Chat lines in order: the sender's session, nick and text (kept as the client encoded it).
        List<String[]> chat = new ArrayList<>();
    }

    private final HttpServer http;
    final List<User> users = new ArrayList<>();
    /**
     * Session id to user; each login or registration opens a new session, so one user may hold
     * several.
     */
    final Map<Integer, User> sessions = new HashMap<>();
    /**
     * Insertion order, so g01 lists rooms oldest first.
     */
    final Map<Integer, Room> rooms = new LinkedHashMap<>();
    // Player reports received (g07): "<reporter> -> <reported>: <reasons> <comment>".
    public final List<String> reports = new ArrayList<>();
    // Ranking rows a page holds (u04) and the most positions it ranks.
    static final int RANK_STEP = 10, RANK_MAX = 100;
    /**
     * Sessions are pre-incremented, so the first is 1001; no id, session or room is ever 0, which
     * is what toInt gives for a missing or bad number.
     */
    private int nextId = 1, nextSession = 1000, nextRoom = 1;

    private StandInServer(int port) throws IOException {
        // Bound to the loopback address only; a backlog of 0 lets the system choose its default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One context for every path; handle reads the command from the path itself.
        http.createContext("/", this::handle);
    }

    public static StandInServer start(int port) {
        try {
            StandInServer server = new StandInServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            // For example when the port is already in use.
            throw new IllegalStateException("stand-in server cannot listen on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        // Defaults to 8080; a non-numeric argument throws NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Stand-in game server listening on 127.0.0.1:" + port);
    }

    // A request is POST /<area>/<cmd>[/<checksum>] with the query as its body, raw text: "[<sid>/]<fields>"
    // with fields "KEY=value" separated by ';'. The session id stands before the first '/', or is the
    // whole query (u02); a query of fields alone gives 0.
    private void handle(HttpExchange exchange) throws IOException {
        // "/gs/u01/abc" splits into "", "gs", "u01", "abc", so parts[2] is the command; the area
        // in parts[1] is not checked, and a path such as "/gs" gives ERR9.
        String[] parts = exchange.getRequestURI().getRawPath().split("/", 5);
        String query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        if (parts.length < 3) {
            reply = err(ERR_COMMAND);
        } else {
            // "1001/GAMEID=3;MSG=hi" gives sid "1001" and fields GAMEID and MSG; with no '/',
            // slash is -1, so both the sid and the fields come from the whole query.
            int slash = query.indexOf('/');
            String sid = slash >= 0 ? query.substring(0, slash) : query;
            Map<String, String> fields = new HashMap<>();
            for (String field : query.substring(slash + 1).split(";")) {
                int eq = field.indexOf('=');
                // A field needs a non-empty key before '='; a repeated key keeps its last value;
                // values are not decoded here.
                if (eq > 0) fields.put(field.substring(0, eq), field.substring(eq + 1));
            }
            synchronized (this) {
                reply = answer(parts[2], toInt(sid), fields);
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        // Always HTTP 200; a failure is reported only by the "ERR<n>." body.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The game server's commands (/gs/): one case each.
    String answer(String cmd, int sid, Map<String, String> p) {
        // sessions.get returns null for an unknown session, and editProfile and changePassword
        // answer that with ERR_SESSION; u01, u03 and u07 need no session.
        switch (cmd) {
            case "u01": return login(p);
            case "u02": return logout(sid);
            case "u03": return register(p);
            case "u05": return editProfile(sessions.get(sid), p);
            case "u06": return changePassword(sessions.get(sid), p);
            case "u07": return resetPassword(p);
            case "g01": return listRooms(sid, p);
            case "g02": return createRoom(sid, p);
            case "g03": return joinRoom(sid, p);
            case "g04": return leaveRoom(sid, p);
            case "g05": return confirmStart(sid, p);
            case "g10": return keepAlive(sid, p);
            case "g06": return chat(sid, p);
            case "g07": return report(sid, p);
            case "u04": return ranking(sid, p);
            default: return err(ERR_COMMAND);
        }
    }

    static String ok(String payload) {
        return "OK." + payload;
    }

    static String err(int code) {
        return "ERR" + code + ".";
    }

    /**
     * Null or non-numeric text gives 0.
     */
    static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Compares against both nick and email, ignoring case, and returns the first match; because
     * register and editProfile check both, no nick can equal another user's email.
     */
    User findUser(String nickOrEmail) {
        for (User user : users) {
            if (user.nick.equalsIgnoreCase(nickOrEmail) || user.email.equalsIgnoreCase(nickOrEmail)) return user;
        }
        return null;
    }

    /**
     * Pre-increment: the stored key and the returned id are the same new number.
     */
    int openSession(User user) {
        sessions.put(++nextSession, user);
        return nextSession;
    }

    String motd(User user) {
        return ";MOTD=Welcome, " + user.nick + ". Registered players: " + users.size() + ", open rooms: " + rooms.size() + ".";
    }

    String login(Map<String, String> p) {
        if (empty(p.get("NIK")) || empty(p.get("PAS"))) return err(ERR_ARGUMENT);
        User user = findUser(p.get("NIK"));
        // The user may be found by email, but login then fails unless NIK is the nick itself; the
        // password comparison is case-sensitive.
        if (user == null || !user.nick.equalsIgnoreCase(p.get("NIK")) || !user.password.equals(p.get("PAS"))) return err(ERR_LOGIN);
        return ok(";SESSIONID=" + openSession(user) + ";USERID=" + user.id + ";EMAIL=" + user.email + ";COUNTRY=" + user.country
                + ";AVATAR=" + user.avatar + motd(user));
    }

    String logout(int sid) {
        // The session is dropped first, then its seat is cleared in every room; the copy is needed
        // because leave may remove a room from the map.
        if (sessions.remove(sid) == null) return err(ERR_SESSION);
        for (Room room : new ArrayList<>(rooms.values())) leave(room, sid);
        return ok("");
    }

    String register(Map<String, String> p) {
        String nick = p.get("NIK"), email = p.get("EMA");
        if (empty(nick) || empty(p.get("PAS")) || empty(email) || empty(p.get("COU"))) return err(ERR_ARGUMENT);
        // Each of nick and email is checked against both the nicks and the emails of all users.
        if (findUser(nick) != null) return err(ERR_NICK_TAKEN);
        if (findUser(email) != null) return err(ERR_EMAIL_TAKEN);
        User user = new User();
        user.id = nextId++;
        user.nick = nick;
        user.password = p.get("PAS");
        user.email = email;
        user.country = p.get("COU");
        // The avatar is optional and defaults to empty.
        user.avatar = p.getOrDefault("AVA", "");
        users.add(user);
        return ok(";SESSIONID=" + openSession(user) + ";USERID=" + user.id + motd(user));
    }

    String editProfile(User user, Map<String, String> p) {
        if (user == null) return err(ERR_SESSION);
        String nick = p.get("NIK"), email = p.get("EMA");
        if (empty(nick) || empty(email) || empty(p.get("COU"))) return err(ERR_ARGUMENT);
        User other = findUser(nick);
        // Matching the user's own nick or email is allowed, so a user can keep them or change
        // their case.
        if (other != null && other != user) return err(ERR_NICK_TAKEN);
        other = findUser(email);
        if (other != null && other != user) return err(ERR_EMAIL_TAKEN);
        user.nick = nick;
        user.email = email;
        user.country = p.get("COU");
        // An empty or missing AVA keeps the old avatar.
        if (!empty(p.get("AVA"))) user.avatar = p.get("AVA");
        return ok("");
    }

    String changePassword(User user, Map<String, String> p) {
        if (user == null) return err(ERR_SESSION);
        if (empty(p.get("PN"))) return err(ERR_ARGUMENT);
        // A missing PO compares against null and gives ERR5.
        if (!user.password.equals(p.get("PO"))) return err(ERR_OLD_PASSWORD);
        user.password = p.get("PN");
        return ok("");
    }

    // No mail leaves this machine: the stand-in logs the reset that it would mail.
    String resetPassword(Map<String, String> p) {
        if (empty(p.get("NIK_EMA"))) return err(ERR_ARGUMENT);
        User user = findUser(p.get("NIK_EMA"));
        if (user == null) return err(ERR_NO_USER);
        System.out.println("stand-in server: password reset mail for " + user.nick + " to " + user.email);
        return ok("");
    }

    // Rooms

    // ";NP=<seats>" then each seat's user id, session (0 = free), nick, avatar, country [and confirmation].
    String seats(Room room, boolean withReady) {
        // A 2-seat room with one player gives
        // ";NP=2;P1I=4;P1S=1001;P1N=Ana;P1A=;P1C=ES;P2I=0;P2S=0;P2N=;P2A=;P2C=", plus P1R and P2R
        // when withReady is set.
        StringBuilder out = new StringBuilder(";NP=" + room.seats.length);
        for (int i = 0; i < room.seats.length; i++) {
            Seat seat = room.seats[i];
            String prefix = ";P" + (i + 1);
            User user = seat.user;
            out.append(prefix).append("I=").append(user == null ? 0 : user.id).append(prefix).append("S=").append(seat.session)
                    .append(prefix).append("N=").append(user == null ? "" : user.nick).append(prefix).append("A=")
                    .append(user == null ? "" : user.avatar).append(prefix).append("C=").append(user == null ? "" : user.country);
            if (withReady) out.append(prefix).append("R=").append(seat.confirmed);
        }
        return out.toString();
    }

    static boolean isFull(Room room) {
        for (Seat seat : room.seats) if (seat.session == 0) return false;
        return true;
    }

    static Seat seatOf(Room room, int sid) {
        for (Seat seat : room.seats) if (seat.session == sid) return seat;
        return null;
    }

    /**
     * Any departure resets every seat's confirmation, so the remaining players must confirm again;
     * the room is deleted once its last seat is free, while started is never reset.
     */
    void leave(Room room, int sid) {
        Seat seat = seatOf(room, sid);
        if (seat == null) return;
        seat.session = 0;
        seat.user = null;
        for (Seat other : room.seats) other.confirmed = 0;
        boolean empty = true;
        for (Seat other : room.seats) empty &= other.session == 0;
        if (empty) rooms.remove(room.id);
    }

    void take(Room room, int sid) {
        // A session holds at most one seat in all rooms: it leaves every other room first, which
        // may delete those rooms, hence the copy.
        for (Room other : new ArrayList<>(rooms.values())) if (other != room) leave(other, sid);
        // Already seated here: nothing changes. In a full room no seat is taken and nothing
        // reports it, so callers must check isFull first.
        if (seatOf(room, sid) != null) return;
        for (Seat seat : room.seats) {
            if (seat.session == 0) {
                seat.session = sid;
                seat.user = sessions.get(sid);
                return;
            }
        }
    }

    String listRooms(int sid, Map<String, String> p) {
        if (!sessions.containsKey(sid)) return err(ERR_SESSION);
        // A missing GAMTYP gives 0, which matches no room since createRoom rejects it; FILNPL 0
        // means any number of seats.
        int type = toInt(p.get("GAMTYP")), seats = toInt(p.get("FILNPL"));
        String country = p.getOrDefault("USRCOU", "");
        List<String> entries = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (room.gameType != type || (seats > 0 && room.seats.length != seats)) continue;
            // A room with a country is listed only to callers who send the same country, ignoring
            // case.
            if (!room.country.isEmpty() && !room.country.equalsIgnoreCase(country)) continue;
            // Placed first, ahead of all room entries; since a session sits in at most one room,
            // at most one such entry appears.
            if (seatOf(room, sid) != null && isFull(room)) entries.add(0, ";T=1;ISREADY=1");
            // JPAS only says whether a PIN is set; the PIN itself is never sent.
            entries.add(";T=2;ID=" + room.id + ";LTIM=" + room.time + ";LROU=" + ROUND_LIMIT + ";LPOI=" + POINT_LIMIT
                    + ";FCOU=" + room.country + ";JPAS=" + (room.pin.isEmpty() ? 0 : 1) + seats(room, false));
        }
        // Entries are joined with '|'; with no matching room the reply is just "OK.".
        return ok(String.join("|", entries));
    }

    String createRoom(int sid, Map<String, String> p) {
        if (!sessions.containsKey(sid)) return err(ERR_SESSION);
        int players = toInt(p.get("NUMPLA"));
        // Seats must be 2 to 4 and the game type non-zero.
        if (toInt(p.get("GAMTYP")) == 0 || players < 2 || players > 4) return err(ERR_ARGUMENT);
        Room room = new Room();
        room.id = nextRoom++;
        room.gameType = toInt(p.get("GAMTYP"));
        room.time = toInt(p.get("R_TIM"));
        room.country = p.getOrDefault("R_COU", "");
        room.pin = p.getOrDefault("R_PAS", "");
        room.seats = new Seat[players];
        for (int i = 0; i < players; i++) room.seats[i] = new Seat();
        rooms.put(room.id, room);
        // The creator takes the first seat and leaves any room it was in.
        take(room, sid);
        return ok(";GAMEID=" + room.id);
    }

    String joinRoom(int sid, Map<String, String> p) {
        if (!sessions.containsKey(sid)) return err(ERR_SESSION);
        Room room = rooms.get(toInt(p.get("GAMEID")));
        if (room == null) return err(ERR_NO_ROOM);
        // A caller already seated skips the full and PIN checks and just gets the room's state
        // again.
        if (seatOf(room, sid) == null) {
            if (isFull(room)) return err(ERR_ROOM_FULL);
            // The PIN must match exactly; a missing PASSWR in a room with a PIN gives ERR8.
            if (!room.pin.isEmpty() && !room.pin.equals(p.get("PASSWR"))) return err(ERR_ROOM_PIN);
            take(room, sid);
        }
        return ok(";ISREADY=" + (isFull(room) ? 1 : 0) + seats(room, false));
    }

    String leaveRoom(int sid, Map<String, String> p) {
        if (!sessions.containsKey(sid)) return err(ERR_SESSION);
        Room room = rooms.get(toInt(p.get("GAMEID")));
        // Leaving a room the caller does not sit in gives ERR_NO_ROOM.
        if (room == null || seatOf(room, sid) == null) return err(ERR_NO_ROOM);
        leave(room, sid);
        return ok("");
    }

    String confirmStart(int sid, Map<String, String> p) {
        Room room = rooms.get(toInt(p.get("GAMEID")));
        Seat mine = room == null ? null : seatOf(room, sid);
        // The session is checked only to choose the error: ERR_SESSION for an unknown session,
        // else ERR_NO_ROOM.
        if (mine == null) return err(sessions.containsKey(sid) ? ERR_NO_ROOM : ERR_SESSION);
        // Any CONFIRM other than 1 leaves an earlier confirmation as it was.
        if (toInt(p.get("CONFIRM")) == 1) mine.confirmed = 1;
        // Starting needs a full room and every seat confirmed; in a 2-seat room with both
        // confirmed, CANSTART=1.
        boolean all = isFull(room);
        for (Seat seat : room.seats) all &= seat.confirmed == 1;
        // The room is full here, so every seat has a user; started makes this count happen once
        // per room.
        if (all && !room.started) for (Seat seat : room.seats) {
            seat.user.played++;
            if (!room.pin.isEmpty()) seat.user.privatePlayed++;
        }
        // Stays true after later leaves, so a refilled room adds no more games.
        room.started |= all;
        return ok(";CANSTART=" + (all ? 1 : 0) + seats(room, true));
    }

    String keepAlive(int sid, Map<String, String> p) {
        Room room = rooms.get(toInt(p.get("GAMEID")));
        Seat mine = room == null ? null : seatOf(room, sid);
        if (mine == null) return err(sessions.containsKey(sid) ? ERR_NO_ROOM : ERR_SESSION);
        // The other players' chat lines since this seat's last poll.
        StringBuilder lines = new StringBuilder();
        int count = 0;
        // chatRead also moves past the caller's own lines, which are skipped, so no line is sent
        // twice; with chat [A:hi, B:yo] and chatRead 0, B gets ";NMSG=1;M1N=A;M1T=hi" and chatRead
        // becomes 2.
        for (; mine.chatRead < room.chat.size(); mine.chatRead++) {
            String[] line = room.chat.get(mine.chatRead);
            if (toInt(line[0]) == sid) continue;
            count++;
            lines.append(";M").append(count).append("N=").append(line[1]).append(";M").append(count).append("T=").append(line[2]);
        }
        return ok(seats(room, false) + ";NMSG=" + count + lines);
    }

    String chat(int sid, Map<String, String> p) {
        Room room = rooms.get(toInt(p.get("GAMEID")));
        Seat mine = room == null ? null : seatOf(room, sid);
        if (mine == null) return err(sessions.containsKey(sid) ? ERR_NO_ROOM : ERR_SESSION);
        if (empty(p.get("MSG"))) return err(ERR_ARGUMENT);
        // The sender's nick is saved as it was at sending time, and MSG is stored as the client
        // encoded it.
        room.chat.add(new String[] {"" + sid, mine.user.nick, p.get("MSG")});
        return ok("");
    }

    String report(int sid, Map<String, String> p) {
        Room room = rooms.get(toInt(p.get("GAMEID")));
        Seat mine = room == null ? null : seatOf(room, sid);
        if (mine == null) return err(sessions.containsKey(sid) ? ERR_NO_ROOM : ERR_SESSION);
        User reported = null;
        // USERID missing gives 0, which no user has since ids start at 1.
        for (User user : users) if (user.id == toInt(p.get("USERID"))) reported = user;
        if (reported == null || empty(p.get("REA"))) return err(ERR_ARGUMENT);
        // Only the comment is URL-decoded; the reasons are kept as sent.
        reports.add(mine.user.nick + " -> " + reported.nick + ": " + p.get("REA") + " " + URLDecoder.decode(p.getOrDefault("COM", ""), StandardCharsets.UTF_8));
        return ok("");
    }

    // The ranking: players of the country asked (all when empty) by games played; a page
    // of RANK_STEP rows from position FROM, and the caller's position (0 when not ranked).
    // The stand-in keeps no dated results, so every period ranks the same totals.
    String ranking(int sid, Map<String, String> p) {
        // Ranks by games played only; whatever period a client asks for, it gets the same list.
        User me = sessions.get(sid);
        if (me == null) return err(ERR_SESSION);
        String country = p.getOrDefault("COU", "");
        List<User> ranked = new ArrayList<>();
        for (User user : users) if (country.isEmpty() || user.country.equalsIgnoreCase(country)) ranked.add(user);
        // The summary uses the filtered list before it is sorted or cut.
        if (toInt(p.get("WHAT")) == 99) return summary(me, ranked);
        // Most games first; List.sort is stable, so ties keep registration order and still get
        // distinct positions.
        ranked.sort((a, b) -> b.played - a.played);
        if (ranked.size() > RANK_MAX) ranked = ranked.subList(0, RANK_MAX);
        // With 23 ranked, FROM=20 gives rows=3 and FROM=30 gives 0; a negative FROM counts as 0.
        int from = Math.max(0, toInt(p.get("FROM"))), rows = Math.max(0, Math.min(RANK_STEP, ranked.size() - from));
        // MYPOS is the 1-based index, 0 when the caller is filtered out or beyond the first
        // RANK_MAX.
        StringBuilder out = new StringBuilder(";TOTAL=" + ranked.size() + ";MAXPOS=" + RANK_MAX + ";MYPOS=" + (ranked.indexOf(me) + 1)
                + ";STEP=" + RANK_STEP + ";NR=" + rows);
        for (int i = 0; i < rows; i++) {
            User user = ranked.get(from + i);
            String prefix = ";R" + (i + 1);
            out.append(prefix).append("I=").append(from + i + 1).append(prefix).append("K=").append(from + i + 1).append(prefix)
                    .append("G=").append(user.played).append(prefix).append("N=").append(user.nick).append(prefix).append("C=").append(user.country);
        }
        return ok(out.toString());
    }

    // WHAT=99: the caller's own two rows, public games then private ones, each ranked by games played
    // among the players asked for; rank 0 when the caller is not among them.
    String summary(User me, List<User> ranked) {
        StringBuilder out = new StringBuilder(";TOTAL=2;MAXPOS=" + RANK_MAX + ";MYPOS=0;STEP=" + RANK_STEP + ";NR=2");
        for (int row = 1; row <= 2; row++) {
            int mine = played(me, row == 2);
            // Rank is 1 plus the number of players with more games, so ties share a rank; with 3
            // games against others' 5, 3 and 1, rank is 2.
            int rank = ranked.contains(me) ? 1 : 0;
            // The rank > 0 test keeps a caller outside the list at rank 0.
            for (User user : ranked) if (rank > 0 && played(user, row == 2) > mine) rank++;
            String prefix = ";R" + row;
            out.append(prefix).append("I=").append(me.id).append(prefix).append("K=").append(rank)
                    .append(prefix).append("G=").append(mine).append(prefix).append("N=")
                    .append(me.nick).append(prefix).append("C=").append(me.country);
        }
        return ok(out.toString());
    }

    // A player's games in public rooms or in private ones.
    static int played(User user, boolean inPrivate) {
        // Public games are all started games minus those in rooms with a PIN.
        return inPrivate ? user.privatePlayed : user.played - user.privatePlayed;
    }
}
