/*
 * Holds the rooms of a lobby listing, each with an id, its game settings and its seated players.
 * ReadyFlag is a small box that the ServerApi request methods fill as an out-parameter.
 */
package app.game;

import java.util.ArrayList;

public class RoomList {
    public static class ReadyFlag {
        public boolean ready;

        public ReadyFlag() {
            super();
            this.ready = false;
        }
    }

    public static class RoomEntry {
        public PlayerList players;
        public int roomId;
        public CreateGameParams settings;

        public RoomEntry() {
            super();
            this.roomId = 0;
            this.settings = new CreateGameParams();
            this.players = new PlayerList();
        }

        public void copyFrom(RoomEntry other) {
            this.roomId = other.roomId;
            // settings is shared by reference, not copied, while players are rebuilt through
            // PlayerList.copyFrom.
            this.settings = other.settings;
            this.players.copyFrom(other.players);
        }
    }

    public ArrayList<RoomEntry> rooms;

    public RoomList() {
        super();
        this.rooms = new ArrayList<>();
    }

    public void clear() {
        this.rooms.clear();
    }

    public void copyFrom(RoomList other) {
        // Copies only references, so both lists then hold the same RoomEntry objects.
        this.rooms.clear();
        this.rooms.addAll(other.rooms);
    }
}
