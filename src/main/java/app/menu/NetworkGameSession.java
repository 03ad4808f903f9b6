/*
 * Wraps one BluetoothGame.Connection and sends traffic over named channels: DATA for text and
 * control notices, plus NEWGAME, JOIN, INIT and MOVE followed by a number for game state. The
 * public flags track the handshake: sendNewGame sets awaitingReply, the peer's readNewGame fills
 * newGameCode, sendJoin marks joined, and readJoin on the other side sets joinRequested. Each
 * method that uses the connection returns early with nothing, an empty string or false until start
 * has created it.
 */
package app.menu;

import android.app.Activity;

import com.dorreza.escoba.DeviceListActivity;

import app.consent.AppUtils;
import app.consent.BluetoothGame;

public class NetworkGameSession {
    public BluetoothGame.Connection session;
    public String newGameCode;
    public boolean joinRequested;
    /**
     * Set when a CANCEL: message arrives through receiveMessage; only reset clears it.
     */
    public boolean cancelled;
    public boolean awaitingReply;
    public boolean joined;
    public String opponentName;
    public String opponentAvatar;

    public NetworkGameSession() {
        session = null;
        newGameCode = "";
        joinRequested = false;
        cancelled = false;
        awaitingReply = false;
        joined = false;
        opponentName = "";
        opponentAvatar = "";
    }

    /**
     * The cancel notice travels over the DATA channel, where the peer's receiveMessage turns it
     * into its cancelled flag.
     */
    public void cancel()
    {
        this.sendMessage("CANCEL:");
        this.awaitingReply = false;
    }

    /**
     * Leaves the connection object in place, so a later start resumes it instead of creating a new
     * one.
     */
    public void close() 
    { 
    	if (session == null)
    		return;
    	session.disconnect(); 
    }

    public void enableAdapter(Activity activity)
    {
    	if (session == null)
    		return;
    	if (!isAdapterEnabled())
    		session.enableBluetooth(activity); 
    }
    
    public void openDeviceList(Activity activity)
    {
    	if (session == null)
    		return;
    	// The call does nothing while the adapter is off, so the adapter has to be turned on first
    	// through start or enableAdapter.
    	if (isAdapterEnabled())
    		session.joinGame(activity, DeviceListActivity.class);
    }
    
    public void hostGame(Activity activity)
    {
    	if (session == null)
    		return;
    	if (isAdapterEnabled())
    		session.hostGame(activity);
    }
    
    /**
     * The session is created only on the first call and reused afterwards; onResume runs before
     * enableBluetooth.
     */
    public void start(Activity activity)
    {
    	if (session == null)
    	{
    		session = new BluetoothGame.Connection();
    	}
    	session.onResume(activity); 
    	if (!isAdapterEnabled())
    		session.enableBluetooth(activity); 
    }
    
    public boolean isReady() 
    { 
    	if (session == null)
    		return false;
    	return session.isActive(); 
    }
    
    public boolean isAdapterEnabled() 
    { 
    	if (session == null)
    		return false;
    	return session.isAdapterEnabled(); 
    }

    // Control messages (cancel, name, avatar) are consumed here and yield null
    public String receiveMessage()
    {
    	// Without a connection this returns an empty string, which callers must tell apart from
    	// the null that means nothing is waiting.
    	if (session == null)
    		return "";
        String msg = session.receive("DATA");
        if (msg == null)
            return msg;
        if (msg.startsWith("CANCEL:"))
        {
            // A cancel also drops any pending game code, so hasNewGame becomes false.
            cancelled = true;
            newGameCode = "";
        }
        else if (msg.startsWith("NAME:"))
        {
            // The prefix "NAME:" is five characters long, so "NAME:xyz" stores "xyz"; the AVATAR:
            // branch strips seven characters in the same way.
            opponentName = msg.substring(5);
        }
        else if (msg.startsWith("AVATAR:"))
        {
            opponentAvatar = msg.substring(7);
        }
        else
        {
            return msg;
        }
        return null;
    }

    /**
     * Clears only the handshake state; the connection and the opponent's name and avatar carry
     * over to the next game.
     */
    public synchronized void reset()
    {
        newGameCode = "";
        joinRequested = false;
        cancelled = false;
        awaitingReply = false;
        joined = false;
    }

    public void sendMessage(String msg)
    {
    	if (session == null)
    		return;
        session.send("DATA", msg);
    }

    public String getStatus()
    { 
    	if (session == null)
    		return "";
    	return session.getStatusText(); 
    }

    /**
     * Reads only local state, so it works before start and stays true until reset or a CANCEL:
     * message clears the code.
     */
    public boolean hasNewGame()
    {
        return (newGameCode.length() > 0);
    }

    public void readNewGame()
    {
    	if (session == null)
    		return;
        // A null read leaves any earlier code in place.
        String msg = session.receive("NEWGAME");
        if (msg != null)
            newGameCode = msg;
    }

    public void readJoin()
    {
    	if (session == null)
    		return;
        // The content of the JOIN message is ignored, so any arrival counts as a join.
        String msg = session.receive("JOIN");
        if (msg != null)
            joinRequested = true;
    }

    public String readInit()
    {
    	if (session == null)
    		return "";
        String code = session.receive("INIT");
        // Game data travels encoded, and this decode mirrors the encode in sendInit.
        return AppUtils.decode(code);
    }

    public String readMove(int repartir)
    {
    	if (session == null)
    		return "";
        // The channel name includes the number, so readMove(2) sees only what sendMove sent with
        // 2, on channel MOVE2.
        String code = session.receive("MOVE" + repartir);
        return AppUtils.decode(code);
    }

    public void sendNewGame(String code)
    {
    	if (session == null)
    		return;
        session.send("NEWGAME", code);
        // Set after sending so the caller waits for a reply; sendJoin and cancel are the calls
        // that clear it.
        awaitingReply = true;
    }

    public void sendInit(String code)
    {
    	if (session == null)
    		return;
        session.send("INIT", AppUtils.encode(code));
    }

    public void sendJoin()
    {
    	if (session == null)
    		return;
        session.send("JOIN", "OK");
        joined = true;
        awaitingReply = false;
    }

    public void sendMove(String code, int repartir)
    {
    	if (session == null)
    		return;
        session.send("MOVE" + repartir, AppUtils.encode(code));
    }

}
