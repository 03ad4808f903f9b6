package app.game;

/**
 * Settings of an online room, as sent with g02 and read back from g01.
 */
public class CreateGameParams {
    public int playerCount;
    public int roundTime;
    public String country;
    public String password;
    public int roundLimit;
    public int pointLimit;
    public boolean useChat;

    public CreateGameParams() {
        super();
        this.country = "";
        this.password = "";
    }
}
