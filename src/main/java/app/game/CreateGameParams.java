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
        this.playerCount = 0;
        this.roundTime = 0;
        this.roundCount = "";
        this.roundPassword = "";
        this.roundLimit = 0;
        this.pointLimit = 0;
        this.useChat = false;
    }
}
