/*
 * Plain data holder for one ranking row; name and country start empty, all numbers at zero.
 */
package app.game;

/**
 * One row of the online ranking.
 */
public class GameEntry {
    public int playerId;
    public int rank;
    public int points;
    public int gamesPlayed;
    public int gamesWon;
    public String name;
    public String country;

    public GameEntry() {
        super();
        this.name = "";
        this.country = "";
    }
}
