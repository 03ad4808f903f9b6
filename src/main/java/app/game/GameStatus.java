package app.game;

import java.util.ArrayList;

public class GameStatus {
    public int capacity;
    public int count;
    public DateCounter dateField;
    public ArrayList<GameEntry> entries;
    public int mode;
    public int round;
    public int step;

    public GameStatus() {
        super();
        this.dateField = new DateCounter();
        this.entries = new ArrayList<>();
    }

    public void copyFrom(GameStatus other) {
        this.reset();
        this.dateField.copyFrom(other.dateField);
        this.capacity = other.capacity;
        this.round = other.round;
        this.count = other.count;
        this.step = other.step;
        this.mode = other.mode;
        this.entries.addAll(other.entries);
    }

    public void reset() {
        this.entries.clear();
        this.capacity = 0;
        this.round = 0;
        this.count = 0;
        this.step = 0;
        this.mode = 0;
    }
}
