/*
 * Keeps a fixed-size array of player seats, each a PlayerInfo with account and session details.
 * allocate replaces the array with blank seats. copyFrom rebuilds the array from another list by
 * merging each source seat into a fresh PlayerInfo, so after a copy each list holds its own seat
 * objects. The ready and active helpers scan the seats by session id.
 */
package app.game;

import android.text.TextUtils;

public class PlayerList {
    public static class PlayerInfo {
        public String avatar;
        public String country;
        public String email;
        public int id;
        public String motd;
        public String name;
        public String password;
        public int sessionId;
        public int rank;
        public int ready;
        public int score;
        public int team;

        public PlayerInfo() {
            super();
            this.sessionId = 0;
            this.id = 0;
            this.team = 0;
            this.name = "";
            this.email = "";
            this.avatar = "";
            this.country = "";
            this.password = "";
            this.motd = "";
            this.score = 0;
            this.rank = 0;
            this.ready = 0;
        }

        /**
         * Same as reset(): every field goes back to zero or empty.
         */
        public void clear() {
            this.reset();
        }

        // Copies only the fields that are set in the source
        public void copyFrom(PlayerInfo other) {
            if(other == null) {
                return;
            }

            // Zero ids and empty strings count as unset, so they never erase values already here;
            // team, motd, score, rank and ready are never copied.
            if(other.sessionId != 0) {
                this.sessionId = other.sessionId;
            }

            if(other.id != 0) {
                this.id = other.id;
            }

            if(!(TextUtils.isEmpty(other.name))) {
                this.name = other.name;
            }

            if(!(TextUtils.isEmpty(other.email))) {
                this.email = other.email;
            }

            if(!(TextUtils.isEmpty(other.avatar))) {
                this.avatar = other.avatar;
            }

            if(!(TextUtils.isEmpty(other.country))) {
                this.country = other.country;
            }

            if((TextUtils.isEmpty(other.password))) {
                return;
            }

            this.password = other.password;
        }

        /**
         * Any non-zero session id counts here, while countActive counts only positive ones.
         */
        public boolean isActive() {
            return this.sessionId != 0;
        }

        public void reset() {
            this.sessionId = 0;
            this.id = 0;
            this.team = 0;
            this.name = "";
            this.email = "";
            this.avatar = "";
            this.country = "";
            this.password = "";
            this.motd = "";
            this.score = 0;
            this.rank = 0;
            this.ready = 0;
        }
    }

    public PlayerInfo[] players;

    public PlayerList() {
        super();
        this.players = null;
    }

    public void allocate(int count) {
        // Replaces any previous seats; a count of 0 yields an empty array and a negative count
        // throws NegativeArraySizeException.
        this.players = new PlayerInfo[count];
        int index;
        for(index = 0; index < this.players.length; ++index) {
            this.players[index] = new PlayerInfo();
        }
    }

    public int countActive() {
        int active = 0;
        int index;
        // Needs allocate or copyFrom to have run first: while players is still null this throws
        // NullPointerException, unlike setPlayerReady.
        for(index = 0; index < this.players.length; ++index) {
            if(this.players[index].sessionId > 0) {
                ++active;
            }
        }

        return active;
    }

    public void setPlayerReady(int sessionId, int value) {
        if(this.players == null) {
            return;
        }

        int index;
        for(index = 0; index < this.players.length; ++index) {
            // Only the first seat with a matching session id is updated; no match changes nothing.
            if(this.players[index].sessionId == sessionId) {
                this.players[index].ready = value;
                break;
            }
        }
    }

    public void copyFrom(PlayerList other) {
        if(other == null) {
            return;
        }

        if(other.players == null) {
            return;
        }

        // A null, missing or empty source leaves the current seats untouched rather than clearing
        // them.
        if(other.players.length == 0) {
            return;
        }

        this.players = new PlayerInfo[other.players.length];
        int index;
        for(index = 0; index < this.players.length; ++index) {
            // Each copy starts blank, so any field the merging copyFrom skips stays at its
            // default: a source seat with score 5 yields score 0 here.
            this.players[index] = new PlayerInfo();
            this.players[index].copyFrom(other.players[index]);
        }
    }
}
