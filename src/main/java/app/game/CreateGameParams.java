package app.game;

/**
 * Settings of an online room, as sent with g02 and read back from g01.
 */
public class CreateGameParams {
    public int playerCount;
    public int roundTime;
    public String roundCount;
    public String roundPassword;
    public int roundLimit;
    public int pointLimit;
    public boolean useChat;

    public CreateGameParams() {
        super();
        this.roundCount = "";
        this.roundPassword = "";
    }
}
