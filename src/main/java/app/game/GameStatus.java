/*
 * Holds one fetched ranking page: the totals, the positions, the page step, the returned rows and
 * the DateCounter query that produced them.
 */
package app.game;

import java.util.ArrayList;

public class GameStatus {
    public int total;
    public int myPosition;
    public DateCounter dateField;
    public ArrayList<GameEntry> entries;
    public int maxPosition;
    public int round;
    public int step;

    public GameStatus() {
        super();
        this.dateField = new DateCounter();
        this.entries = new ArrayList<>();
    }

    public void copyFrom(GameStatus other) {
        // Clearing first keeps addAll from appending onto old rows; the rows are shared with
        // other, not duplicated, while dateField is copied field by field.
        this.reset();
        this.dateField.copyFrom(other.dateField);
        this.total = other.total;
        this.round = other.round;
        this.myPosition = other.myPosition;
        this.step = other.step;
        this.maxPosition = other.maxPosition;
        this.entries.addAll(other.entries);
    }

    public void reset() {
        this.entries.clear();
        this.total = 0;
        this.round = 0;
        this.myPosition = 0;
        this.step = 0;
        this.maxPosition = 0;
    }
}
