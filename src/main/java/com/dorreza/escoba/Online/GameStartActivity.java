/*
 * Shows the seats of the current online room while the game waits to start, and lets the user mark
 * themselves ready or leave. onCreate reads the session id and the current room from AppGlobal's
 * online session, removes unused seat rows, draws the seats and starts a background thread. About
 * once a second that thread sends the ready state to the server, copies the returned players into
 * the shared room entry under seatLock, and posts message 1 to redraw the seats or message 2 when
 * the server reports the game ready. Message 2 ends the activity with RESULT_OK and STARTGAME.
 * Leaving pauses the thread and runs a server leave task, which then finishes the activity.
 */
package com.dorreza.escoba.Online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorreza.escoba.AppGlobal;
import com.dorreza.escoba.R;

import app.consent.AppUtils;
import app.consent.ProgressTask;
import app.game.PlayerList;
import app.game.PlayerList.PlayerInfo;
import app.game.RoomList.ReadyFlag;
import app.game.RoomList.RoomEntry;
import app.game.ServerApi;
import app.menu.FontHelper;
import app.online.ErrorMessages;
import app.online.OnlineSession;

public class GameStartActivity extends Activity {

	/**
	 * Set to this in onCreate; used for the leave dialog and for loading avatars.
	 */
	Context context;
	/**
	 * Filled in onCreate from getSessionId(), as roomId is from the current room's roomId. Both
	 * are passed in that order to the server calls.
	 */
	public int userId = 0;
	public int roomId = 0;
	/**
	 * Set by the start button and sent as the started argument of every later confirmGameStart
	 * poll.
	 */
	public boolean started = false;
	/**
	 * Owns one poll thread, which is started once in onCreate.
	 */
	GameStartActivity.StartPoller poller = new GameStartActivity.StartPoller();
	/**
	 * Guards the players of the current room, which the poll thread rewrites while the UI thread
	 * reads them to draw seats or check for an open seat.
	 */
	Object seatLock = new Object();
	
	private View.OnClickListener startClickListener = new View.OnClickListener()
	 {public void onClick(View v)
	 { 
	   // The local seat is marked ready with value 1 right away, so it shows the ready label
	   // before the next poll returns the server's value.
	   started = true;
	   synchronized (seatLock) {
       AppGlobal aglobal = (AppGlobal)getApplicationContext();
       RoomEntry entry = aglobal.onlineSession.getCurrentRoom();
	   entry.players.setPlayerReady(userId, 1);
	   }
	   refreshSeats();
	 }};

   private View.OnClickListener leaveClickListener = new View.OnClickListener()
	 {public void onClick(View v)
	 { 
       confirmLeave();
	 }};
	 
	 
    /**
     * Runs the server leave call and hands its result to finishWithError, so the activity closes
     * whether the leave succeeded or not.
     */
    private class UnjoinGameTask extends ProgressTask {
    	
    	int userId;
    	int roomId;

    	UnjoinGameTask(int userId, int roomId) {
    		this.userId = userId;
    		this.roomId = roomId;
    	 }

    	@Override
        public int doWork() {
    		return ServerApi.leaveGame(OnlineSession.getServerUrl(), GameStartActivity.this.userId, roomId);
         }

         @Override
          public void onWorkDone(int result) {
    		 finishWithError(result);
         }
      }
	
	 
	/**
	 * Built while the activity is constructed, so it handles messages on that thread's looper. The
	 * poll thread posts 1 to redraw seats and 2 to end with a start result; any other code returns
	 * false.
	 */
	final Handler uiHandler = new Handler(new Handler.Callback() {
		 @Override
		 public boolean handleMessage(Message msg) {
		 int id = msg.what;
		 if (id==1) { refreshSeats(); return true; }
		 if (id==2) { returnStartGame(); return true; }
		 return false;
		 }});
	
	    /**
	     * A result of 0 finishes quietly; any other code is turned into text by ErrorMessages and
	     * shown before finish.
	     */
	    private synchronized void finishWithError(int error) {

	    	if (error != 0) {
	           String errorMessage = ErrorMessages.getMessage(this, error);
	           AppUtils.showMessage(this, errorMessage);
	    }
	    
	    finish();
	    }
	 
	    /**
	     * Removes a seat row and its separator from their parent, so the layout shrinks to the
	     * room's player count. Only indexes 2 and 3 have views mapped here.
	     */
	    private void hideSeat(int index) {
	    	
	    View player = null;
	    View separator=null;
	    switch(index) {
	    case 2:
	    	player = findViewById(R.id.player3);    
	        separator = findViewById(R.id.separator3);
	        break;
	    case 3:
	    	player = findViewById(R.id.player4);
	    	separator = findViewById(R.id.separator4);
	        break;
	    }
	  
	    ViewGroup vg = (ViewGroup)player.getParent();
	    vg.removeView(player);
	    vg.removeView(separator);	    
    }
	    
	    /**
	     * True when some seat has ready == 2, which the poll writes for every seat whose sessionId
	     * is 0.
	     */
	    private boolean hasOpenSeat() {
	      synchronized (seatLock) {
	       AppGlobal aglobal = (AppGlobal)getApplicationContext();
	       RoomEntry entry = aglobal.onlineSession.getCurrentRoom();
	       for (int i=0; i<entry.players.players.length; i++) {
	        PlayerInfo player = entry.players.players[i];
	        if (player.ready == 2) return true;        	  
	       }
	       return false;
	      }
	    }
	    
        /**
         * Reached from the leave button and the back key. The yes/no question is asked only when
         * hasOpenSeat is false, that is when no seat has ready 2; with an open seat the user
         * leaves at once. Yes calls leaveGame, No closes the dialog and changes nothing.
         */
        public void confirmLeave() {

       	boolean emptyOpponents = !hasOpenSeat();

       	if (emptyOpponents) {
       		// Confirm
         DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
       	    @Override
       	    public void onClick(DialogInterface dialog, int which) {
       	        switch (which){
       	        case DialogInterface.BUTTON_POSITIVE:
       	            //Yes button clicked
       	        	leaveGame();
       	            break;
       	        case DialogInterface.BUTTON_NEGATIVE:
       	            //No button clicked
       	            break;
       	        }
       	    }
       	};
       	AlertDialog.Builder builder = new AlertDialog.Builder(context);
       	builder.setMessage(R.string.unjoinquestion).setPositiveButton(R.string.yes, dialogClickListener)
       	    .setNegativeButton(R.string.no, dialogClickListener).show();
       	} else {
       		leaveGame();
       	}
           }

       /**
        * GamesActivity reads the STARTGAME extra in onActivityResult and ends its own screen with
        * an online-ready result.
        */
       public void returnStartGame() {
    	   Intent i = new Intent();
    	   i.putExtra("STARTGAME", true);
    	   setResult(Activity.RESULT_OK, i);
    	   finish();
       }

	   /**
	    * Polling is paused first. The poll thread checks paused after its server call returns, so
	    * a poll already running does not post seat updates or a start while the leave runs.
	    */
	   public synchronized void leaveGame() {
	    poller.pausePolling();
	    UnjoinGameTask leaveTask = new UnjoinGameTask(userId, roomId);
	    leaveTask.showProgress(this, getResources().getString(R.string.dialog_unjoingame_title), 
    	         	  getResources().getString(R.string.dialog_unjoingame_message),R.drawable.iconinetserver);    	 			
	   }

	   /**
	    * The whole redraw holds seatLock, so the poll thread cannot replace players halfway
	    * through.
	    */
	   public void refreshSeats() {
	      synchronized (seatLock) {
	      AppGlobal aglobal = (AppGlobal)getApplicationContext();
	      RoomEntry entry = aglobal.onlineSession.getCurrentRoom();
	      
	      for (int i=0; i<entry.players.players.length; i++) {
	    	updateSeat(i, entry);                             
	      }
	      
	      }
	   }
	   
	   /**
	    * Builds the name as "country name", loads a 64-pixel avatar and reads the ready value. A
	    * null entry or an index outside the players array gives an empty name, no avatar and ready
	    * 0. Indexes 0 to 3 map to the four seat rows.
	    */
	   private void updateSeat(int index, RoomEntry entry) {

		 AppGlobal aglobal = (AppGlobal)getApplicationContext();

		 TextView text = null;
		 ImageView image = null;
		 TextView status = null;
		 		 		 
		 String nameText = "";
		 
		 if ((entry!=null) && (index >= 0) && (index < entry.players.players.length)) {
		 nameText = entry.players.players[index].country + " " +
		            entry.players.players[index].name;		 
		 }
		 
		 Bitmap avatarImg = null;
		 		 
	     if ((entry!=null) && (index >= 0) && (index < entry.players.players.length)) {
		 avatarImg = aglobal.loadAvatarSized(this.context,
		           entry.players.players[index].avatar, 64);
	     }
	     
		 int ready = 0;	
	     
	     if ((entry!=null) && (index >= 0) && (index < entry.players.players.length)) {
	    	 ready = entry.players.players[index].ready;
			 }
			 
		 switch(index) {
		  case 0: text = (TextView)findViewById(R.id.text1);
		          image = (ImageView)findViewById(R.id.image1);
		          status = (TextView)findViewById(R.id.status1);
		          break;
		  case 1: text = (TextView)findViewById(R.id.text2);
		          image = (ImageView)findViewById(R.id.image2);
		          status = (TextView)findViewById(R.id.status2);
		          break;
		  case 2: text = (TextView)findViewById(R.id.text3);
	              image = (ImageView)findViewById(R.id.image3);	
	              status = (TextView)findViewById(R.id.status3);
	              break;
		  case 3: text = (TextView)findViewById(R.id.text4);
	              image = (ImageView)findViewById(R.id.image4);	
	              status = (TextView)findViewById(R.id.status4);
	              break;	             	                   	                           		 		
		 }
		 
		 // Assign values
		 text.setText(nameText);
		 // A failed avatar load leaves whatever image the seat already had.
		 if (avatarImg != null) image.setImageBitmap(avatarImg);

		 // 0 is grey, 1 green and 2 red; any other value leaves the status text as it was.
		 if (ready == 0) {
	       status.setText(R.string.label_startconfirm_state0);
	       status.setTextColor(0xffaaaaaa);
		 } else if (ready == 1) {
		   status.setText(R.string.label_startconfirm_state1);
		   status.setTextColor(0xff40bb40);
		 } else if (ready == 2) {		   
		   status.setText(R.string.label_startconfirm_state2);
		   status.setTextColor(0xffbb4040);
		 }
	   }

	   @Override
	   public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);

		 context = this;
		 // Window features must be requested before setContentView, and the theme is set before it
		 // so the inflated layout uses it.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setTheme(R.style.My_Theme_HoloDialog);
		 setContentView(R.layout.online_gamestart);
		 FontHelper.applyActivityTypefaces(this);

	 	 AppGlobal aglobal = (AppGlobal)getApplicationContext();
	 	 RoomEntry entry = aglobal.onlineSession.getCurrentRoom();
	 	 // userId is set here, before polling starts; the poll thread skips every tick while it is
	 	 // 0.
	 	 this.userId = aglobal.onlineSession.getSessionId();
	 	 this.roomId = entry.roomId;
	 	 
	 	 int players = entry.settings.playerCount;
		 // With 2 players both the third and fourth seat go; with 3, only the fourth. Since
		 // refreshSeats looks up a view for every players entry, that array must not be longer
		 // than settings.playerCount.
		 if (players < 4) hideSeat(3);
		 if (players < 3) hideSeat(2);
		 
	     Button button1 = (Button)findViewById(R.id.But1Id);
	     button1.setOnClickListener(startClickListener);

	     Button button2 = (Button)findViewById(R.id.But2Id);
	     button2.setOnClickListener(leaveClickListener);
		 
		 // Touching outside the dialog window does not close it, so leaving goes through
		 // confirmLeave.
		 setFinishOnTouchOutside(false);

	     // Seats are drawn once from the stored room before the first poll, and polling starts
	     // only after userId and roomId are set.
	     refreshSeats();
	     poller.startPolling();
	   }

	   // Stop polling 
       @Override
       public void onDestroy() {
	    // stopPolling pauses and then interrupts the thread; the interrupt wakes its sleep with an
	    // exception that ends run.
	    poller.stopPolling();
 		super.onDestroy();
       }
       
       // Polling interruption
       @Override
       protected void onPause() {
           // The thread keeps waking every 50 ms while paused but makes no server calls.
           poller.pausePolling();
  	       super.onPause();
       }  
      
       // Polling resumption
       @Override
       protected void onResume() { 
    	  super.onResume();
    	  poller.resumePolling();
    	
       }


     /**
      * Thread.start may be called only once, so startPolling must not run twice; it is called only
      * from onCreate.
      */
     public class StartPoller {
    	 
         private GameStartActivity.StartPoller.PollThread thread
                         = new GameStartActivity.StartPoller.PollThread();
          
          public void startPolling()  {thread.start();}
          public void stopPolling()   {thread.pause();
                                       thread.interrupt();}
          public void pausePolling()  {thread.pause();}
          public void resumePolling() {thread.unpause();}	 
	 
         class PollThread extends Thread {	 
          private volatile boolean paused = false;
          /**
           * Starting at 0 makes the first poll happen on the first tick where userId is non-zero.
           */
          private long lastPollTime = 0;
          private int pollResult = 0;
          ReadyFlag pollData = new ReadyFlag();
          
   		  public void run() {
   			// Any exception in the loop, including InterruptedException from sleep after
   			// stopPolling, ends the thread for good.
   			try {
   			while (!isInterrupted()) {
   		    	  	  	         	  	  
   		    	  sleep(50);

   		    	  if (paused) continue;	

   		    	  if (userId == 0) continue;
   	    	  
       		      // Every 1 sec do polling.
   		    	  long currentTime = System.currentTimeMillis();

   		    	  // The interval is measured from the end of the last call. Example: a call ends
   		    	  // at 5000 ms; the tick at 5950 skips, since 950 < 1000, and a tick at 6000 or
   		    	  // later polls.
   		    	  if (currentTime - lastPollTime < 1000) continue;        

        		  // Polling
        	      PlayerList allPlayers = new PlayerList();						               

        	      pollResult = ServerApi.confirmGameStart( OnlineSession.getServerUrl(),
        		                                 userId, roomId, started, allPlayers, pollData);

        	      // Results are used only on success and only if the thread was not interrupted or
        	      // paused during the call.
        	      if ((pollResult==0) && !isInterrupted() && !paused) {

            	   // Update local game info with polling updates	

            	   synchronized (seatLock) {
            		AppGlobal aglobal = (AppGlobal)getApplicationContext();
            		RoomEntry entry = aglobal.onlineSession.getCurrentRoom();


                    // Players are copied only when both arrays have the same length; otherwise the
                    // shared entry stays as it was, but a redraw is still posted.
                    if (entry.players.players.length == allPlayers.players.length) {

                    	for (int i=0; i<entry.players.players.length; i++) {
                        	entry.players.players[i].copyFrom(allPlayers.players[i]);                       	
                        	// ready is assigned after copyFrom, so the entry holds the server's
                        	// value before the empty-seat override below.
                        	entry.players.players[i].ready = allPlayers.players[i].ready;

                        	// sessionId 0 marks an empty seat. Forcing 2 makes hasOpenSeat see it
                        	// and shows it in red.
                        	if (allPlayers.players[i].sessionId==0)
                        		entry.players.players[i].ready = 2;                          	
                    	}
                    	}
                    }

                    // Posted after seatLock is released; refreshSeats takes the same lock on the
                    // UI thread.
                    uiHandler.sendEmptyMessage(1 /*refresh_seats*/);
                     
                    if (pollData.ready)
                      uiHandler.sendEmptyMessage(2);
         	       }
         	
       		       // Updated after every attempt, failed or not, so a failing server is retried no
       		       // more than once a second.
       		       lastPollTime = System.currentTimeMillis();		    	  
   		    			    	  
   			}
   			} catch (Exception e) {
   			}
   		  }
          /**
           * paused is volatile, so the poll thread sees the change on its next check.
           */
          public void pause()  {paused = true;}
          public void unpause() {paused = false;}
         }	  
       }
       
	   /**
	    * Back goes through the same leave path as the leave button, so the server seat is released
	    * before the activity ends.
	    */
	   @Override
	   public void onBackPressed() {
           confirmLeave();
	   }


}
