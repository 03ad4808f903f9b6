package app.online;

import android.content.Context;
import android.content.pm.PackageManager;

import app.game.PlayerList.PlayerInfo;
import app.game.RoomList;
import app.game.ServerApi;

/**
 * The online session: the logged-in player, the message of the day and the room being played,
 * plus the fixed values every server call needs. One instance lives in AppGlobal.onlineSession.
 */
public class OnlineSession {
    // Program id (PRG=) and game type (GAMTYP=) of this game on the server.
    private static final String PROGRAM_ID = "escoba";
    private static final int GAME_TYPE = 1;

    // The logged-in player; one object, never replaced (it is also the lock of its fields).
    // Its sessionId is 0 when logged out.
    public final PlayerInfo player = new PlayerInfo();
    public String motd = "";
    private RoomList.RoomEntry currentRoom = null;

    // The server path of every game server call (ServerApi adds the host).
    public static String getServerUrl() {
        return ServerApi.gsPath;
    }

    public static String getProgramId() {
        return PROGRAM_ID;
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int getGameType() {
        return GAME_TYPE;
    }

    // Takes the login or register result as the logged-in player.
    public void setPlayerInfo(PlayerInfo info) {
        synchronized (player) {
            player.reset();
            player.copyFrom(info);
            motd = info.motd;
        }
    }

    public int getSessionId() {
        synchronized (player) {
            return player.sessionId;
        }
    }

    // The protocol's room and ranking filters are by country: the player's country code.
    public String getCountry() {
        synchronized (player) {
            return player.country;
        }
    }

    public void setCurrentRoom(RoomList.RoomEntry room) {
        currentRoom = room;
    }

    public RoomList.RoomEntry getCurrentRoom() {
        return currentRoom;
    }

    // The current room's seat shown at a local slot: the local player is slot 0, the others
    // follow in the room's seat order.
    public int roomSeat(int slot) {
        PlayerInfo[] seats = currentRoom.players.players;
        int mySeat = 0;
        for (int i = 0; i < seats.length; i++) {
            if (seats[i].sessionId == getSessionId()) mySeat = i;
        }
        return (mySeat + slot) % seats.length;
    }
}
