/*
 * Lists the online rooms for the current game type, and lets the user create a room, join one
 * (asking a PIN for a locked room) and go on to the start screen. A background thread asks the
 * server for the room list about once a second and posts each list to the UI thread, where it is
 * copied into games under lock and the adapter redraws the rows from it. A join runs JoinGameTask;
 * its answer updates the joined room's seats and, if the server reports the game ready, enterGame
 * puts a copy of the room in the online session and opens GameStartActivity. If that screen comes
 * back with a start, this activity returns onlineready to its caller. Otherwise onDestroy releases
 * the seat held in joinedGameId.
 */
package com.dorreza.escoba.Online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorreza.escoba.AppGlobal;
import com.dorreza.escoba.R;

import app.consent.AppUtils;
import app.consent.ProgressTask;
import app.consent.StatusBarHelper;
import app.game.PlayerList;
import app.game.PlayerList.PlayerInfo;
import app.game.RoomList;
import app.game.RoomList.ReadyFlag;
import app.game.RoomList.RoomEntry;
import app.game.ServerApi;
import app.menu.FontHelper;
import app.menu.GameSettings;
import app.online.ErrorMessages;
import app.online.OnlineSession;

import java.util.ArrayList;

public class GamesActivity extends Activity {
	
	Context context;
	Button newGameButton = null;
	/**
	 * Loaded in onCreate for the room description text; when it is null, the row keeps its default
	 * font.
	 */
	Typeface typeface = null;
	/**
	 * Taken wherever games.rooms is read or refilled; the poll thread hands its list to the UI
	 * thread, which refills it.
	 */
	Object lock = new Object();
	/**
	 * Built in onCreate over games.rooms, the same list the handler refills, so notifying it
	 * redraws the rows from the latest poll.
	 */
	GameListAdapter adapter;
	ListView listView;
	RoomList games;
	/**
	 * Id of the room where this user holds a seat, 0 for none. It is set by a successful join or
	 * by the new-game screen's GameId extra, and cleared when the start screen returns without a
	 * start. It drives the row highlight, the ignoring of repeat joins, the room enterGame picks
	 * and the seat released in onDestroy.
	 */
	public int joinedGameId = 0;
	/**
	 * Holds getSessionId(). While it is 0 the poller never queries the server.
	 */
	public int userId = 0;
	/**
	 * Sent with every room list query.
	 */
	public String userCountry = "";
	private static int REQUEST_NEW_GAME = 1;
	private static int REQUEST_START_GAME = 2;
	/**
	 * Set once the start screen returns a start. After that onDestroy keeps the seat, and
	 * onActivityResult no longer clears joinedGameId.
	 */
	private boolean startRequested = false;
	GamesPoller poller = new GamesPoller();
	
    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                //Yes button clicked
            	finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                break;
            }
        }
    };
    
	private View.OnClickListener newGameListener = new View.OnClickListener()
	 {public void onClick(View v)
	 { 
       createGame();
	 }};
	 
	/**
	 * finish leads to onDestroy, which releases a held seat unless a start was requested.
	 */
	private View.OnClickListener closeListener = new View.OnClickListener()
	 {public void onClick(View v)
	 { 
       finish();
	 }};
	 
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		   @Override
		   public void onItemClick(AdapterView parent, View view, int position, long id) {
			       int gameId = 0;
			       String password;
			       // Only the id and password are read under lock; confirmJoin runs after the lock
			       // is released, so it does not open its PIN dialog or progress task while
			       // holding the lock.
			       synchronized (lock) {
			        RoomEntry item = (RoomEntry)listView.getItemAtPosition(position);
			        // Read under lock, as every use of the list is.
			        gameId = item.roomId;
			        password = item.settings.password;
			       }
			       
			       confirmJoin(gameId, password);			
		   	}
	};

	final Handler uiHandler = new Handler(new Handler.Callback() {
		 @Override
		 public boolean handleMessage(Message msg) {
		 int id = msg.what;
		 if (id==1) {
		   // The poll's list is copied here, on the UI thread, so the list view never lays out a
		   // list that changed since its last notification.
		   synchronized (lock) {
		     games.copyFrom((RoomList)msg.obj);
		   }
		   refreshList(); return true; }
		 // Message 2 arrives after the list message posted by the same poll, so games already
		 // holds that poll's rooms when enterGame searches them.
		 if (id==2) { enterGame(); return true; }
		 return false;
		 }});
	
   /**
    * Queries one room using the user id, the room id and a password ("" for an open room).
    * Fills newPlayers and pollData.ready.
    */
   private class JoinGameTask extends ProgressTask {
   	
        String password = "";
        ReadyFlag pollData = new ReadyFlag();
    	PlayerList newPlayers = new PlayerList();
   	    int gameId;

   	    JoinGameTask(int gameId, String password)
    	{
   		this.gameId = gameId;
   		this.password = password;
    	}

    	/**
    	 * Uses the outer activity's userId with this task's room id and password.
    	 */
    	@Override
         public int doWork() {
    		return 
  	  	      ServerApi.joinGame(
    		   OnlineSession.getServerUrl(), GamesActivity.this.userId, 
    		   this.gameId, password, newPlayers, pollData);
         }

         @Override
          public void onWorkDone(int result)
    	{
             // The ready flag filled by joinGame tells onJoinResponse whether to enter the game at
             // once.
             onJoinResponse(result, gameId, newPlayers, pollData.ready);
         }
      }


    /**
     * Runs the server leave call for the outer userId; its result is not used, since onWorkDone
     * does nothing.
     */
    private class UnjoinGameRequest extends ProgressTask {
    	
    	int userId;
    	int roomId;
    	
    	UnjoinGameRequest(int userId, int roomId)
    	{
   		this.userId = userId;
   		this.roomId = roomId;
    	}

    	@Override
         public int doWork() {
    		return 
    	  	ServerApi.leaveGame(OnlineSession.getServerUrl(), GamesActivity.this.userId, roomId);
         }

         @Override
          public void onWorkDone(int result) {
         }
      }
	 
	 /**
	  * A non-zero result or a room id of 0 or less shows an error and keeps the previous
	  * joinedGameId. On success the room is marked joined, the returned players are copied into
	  * its entry when the seat counts match, and the list is redrawn. Example: joining room 17
	  * with 2 seats and getting back 2 players copies both; getting back 3 copies none, and the
	  * next poll's list replaces the entry anyway.
	  */
	 private synchronized void onJoinResponse(int result, int gameId, PlayerList list, boolean ready) {

     if ((result!=0) || (gameId <= 0)) {
       String errorMessage = ErrorMessages.getMessage(GamesActivity.this, result);
       AppUtils.showMessage(this, errorMessage);
       return;
     }

     // Set joined game
     joinedGameId = gameId;

     if (list != null) {
      // Try update game seats

      synchronized (lock) {

       for (int i=0; i<this.games.rooms.size(); i++) 
         if (this.games.rooms.get(i).roomId == gameId) {		

	          RoomEntry joinedGame = this.games.rooms.get(i);

	          if (joinedGame.players.players.length == list.players.length) {

       	     	for (int j=0; j<joinedGame.players.players.length; j++) {
     	          joinedGame.players.players[j].copyFrom(list.players[j]);                        		
     	      }
       	     }
       	   }
          }

   	   // refreshList takes lock again while it is already held here; Java monitors are reentrant,
   	   // so this does not block.
   	   refreshList();
    	} 

   	   // A ready answer opens the start screen without waiting for the poll's own start message.
   	   if (ready) {
         enterGame();
   	   }
    	
     }
	 
	private void refreshList() {

	  synchronized (lock)
	  {
        // Notified under lock, like every other use of the list.
        adapter.notifyDataSetChanged();	  	
	  }
	}

	/**
	 * Looks up joinedGameId in the current list and stores a new RoomEntry filled from it as the
	 * session's current room, so GameStartActivity works on its own entry object rather than on
	 * the list's element. If the room is not in the list, error code 101 is shown and the start
	 * screen is not opened.
	 */
	public synchronized void enterGame() {

	 AppGlobal aglobal = (AppGlobal)context.getApplicationContext();
	 boolean found = false;
	        
	 synchronized (lock) {
	 for (int i=0; i<this.games.rooms.size(); i++) {   
	  if (joinedGameId != this.games.rooms.get(i).roomId) continue;

      RoomEntry entry = new RoomEntry();
      entry.copyFrom(this.games.rooms.get(i));

	  found = true;

      aglobal.onlineSession.setCurrentRoom(entry);
      break;
	 } 
	 }

	 if (!found) {
       String errorMessage = ErrorMessages.getMessage(this, 101);
       AppUtils.showMessage(this, errorMessage);
       return;
	 }

	 Intent i = new Intent(context, GameStartActivity.class);
	 startActivityForResult(i, REQUEST_START_GAME); 
	}

	/**
	 * The new-game screen returns the room id in its GameId extra on RESULT_OK, and
	 * onActivityResult takes it as the joined room.
	 */
	public synchronized void createGame() {
	 Intent i = new Intent(context, GameNewActivity.class);
	 startActivityForResult(i, REQUEST_NEW_GAME); 
	}

	public synchronized void confirmJoin(final int gameId, String password) {
	 // Clicking the room already joined does nothing.
	 if (gameId == joinedGameId) {
       return;
	 }

	 // A locked room ("*") asks for its PIN first.
	 if (password.equals("*")) {
	   final EditText pin = new EditText(this);
	   pin.setInputType(InputType.TYPE_CLASS_NUMBER);
	   new AlertDialog.Builder(this).setMessage(R.string.dialog_joingame_pin).setView(pin)
	     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	       // The typed digits come back through confirmJoin as the password. Example: a room with
	       // "*" and the PIN 1234 ends as a JoinGameTask with "1234".
	       public void onClick(DialogInterface dialog, int which) { confirmJoin(gameId, pin.getText().toString()); }})
	     .setNegativeButton(android.R.string.cancel, null).show();
	   return;
	 }

	 JoinGameTask joinTask = new JoinGameTask(gameId, password);
     joinTask.showProgress(this, getResources().getString(R.string.dialog_joingame_title), 
    		      getResources().getString(R.string.dialog_joingame_message),R.drawable.iconinetserver);	   	  
	}

	public synchronized void leaveGame() {
	      
	   // Called only from onDestroy, so it runs without a progress dialog.
	   UnjoinGameRequest request = new UnjoinGameRequest(userId, joinedGameId);
	   request.runWithoutDialog();
	}

	/**
	 * The checks run in order. Example: the start screen returns RESULT_OK with STARTGAME true, so
	 * onlineready is set as the result, startRequested is set and the activity finishes; the last
	 * check is then skipped. If the start screen is cancelled, only the last check runs and
	 * joinedGameId becomes 0.
	 */
	@Override
	public void onActivityResult(int requestCode,
	                           int resultCode,
	                           Intent data) {
     
	    if ((requestCode == REQUEST_NEW_GAME) && (resultCode == Activity.RESULT_OK)) {
         joinedGameId = data.getExtras().getInt("GameId");
        }
        
        if ((requestCode==REQUEST_START_GAME) && (resultCode==Activity.RESULT_OK) && (data!=null)) {
          boolean startGame = data.getBooleanExtra("STARTGAME", false);
          
          if (startGame) {
            Intent i = new Intent();
      	    i.putExtra("onlineready", true);
    	    setResult(Activity.RESULT_OK, i);
    	    startRequested = true;
    	    finish();	            	  
          }
        }

        // Back from the start screen without a start: the room was left there.
        if ((requestCode == REQUEST_START_GAME) && !startRequested)
          joinedGameId = 0;
	   }

	   @Override
	   public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);

		 context = this;
	     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	     StatusBarHelper.applyFromPrefs(this, "gamesets");
	 	 AppGlobal aglobal = (AppGlobal)context.getApplicationContext();
	 	 // userId and userCountry are read before polling starts, since the poll thread sends both
	 	 // with each query.
	 	 userId = aglobal.onlineSession.getSessionId();
	 	 userCountry = aglobal.onlineSession.getCountry();

	 	 setContentView(R.layout.online_games);
		 FontHelper.applyActivityTypefaces(this);
		
	      new GameSettings().loadAll(this);

	 	 this.typeface = aglobal.getTypeface(this, 3);
	 	 // The list starts empty; the first successful poll fills it.
	 	 this.games = new RoomList();
	 	 adapter = new GameListAdapter(this,
	        		     android.R.layout.simple_list_item_1,
	        		     this.games.rooms);
	      
	 	 listView = (ListView)findViewById(R.id.ListViewId);
	 	 

	 	 listView.setAdapter(adapter);
	 	 listView.setOnItemClickListener(itemClickListener);	

	     newGameButton = (Button)findViewById(R.id.But1Id);
	     newGameButton.setOnClickListener(newGameListener);

	     Button closeButton = (Button)findViewById(R.id.But2Id);
	     closeButton.setOnClickListener(closeListener);

	     refreshList();
	     poller.startPolling();
	   }

	   // Release server seat if needed
	   // Stop polling 
       @Override
       public void onDestroy() {
    	// Polling stops first, so no later poll posts into a closing activity. The seat is
    	// released only if one is held and no start was requested.
    	poller.stopPolling();
	    if ((joinedGameId == 0) || (startRequested)) {
        }
	    else {
	      leaveGame();
	    }
 		super.onDestroy();
       }

       // Polling interruption
       @Override
       protected void onPause() {

         // The thread keeps waking every 50 ms but makes no server calls until onResume.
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
        * Thread.start may run only once, so startPolling is called just from onCreate.
        */
       public class GamesPoller {
    	 
         private PollThread thread = new PollThread();
          
         public void startPolling()  {thread.start();}
         public void stopPolling()   {thread.pause();
                                      thread.interrupt();}
         public void pausePolling()  {thread.pause();}
         public void resumePolling() {thread.unpause();}	 
	 
         class PollThread extends Thread {	 
          private volatile boolean paused = false;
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
         	      // userId 0 means no user id yet, so nothing is polled.
         	      if (userId == 0) continue;
    	                   	  
  		    	  // Do polling every 1 sec. 
       	          long currentTime = System.currentTimeMillis();
        		  // Measured from the end of the previous attempt, so a call that ends at 8000 ms
        		  // allows the next one at 9000 ms or later.
        		  if (currentTime - lastPollTime < 1000) continue;        

        		  // Polling
        	      RoomList allRooms = new RoomList();						               

        	      pollResult = ServerApi.getRoomList( OnlineSession.getServerUrl(),
        		                                 userId, OnlineSession.getGameType(), 0, userCountry, allRooms, pollData);

         	      // The list and the start flag are used only on success, and only if the thread
         	      // was not interrupted or paused during the call.
         	      if ((pollResult==0) && !isInterrupted() && !paused) {

       		       uiHandler.obtainMessage(1 /*refesh games*/, allRooms).sendToTarget();

       		       if (pollData.ready) {
         		     uiHandler.sendEmptyMessage(2 /*start game*/);
       		       }     		    
         	}
         	
       		// Set after failed attempts too, so a failing server is not asked more than once a
       		// second.
       		lastPollTime = System.currentTimeMillis();		    	  
   		    			    	  
   			}
   			} catch (Exception e) {
   			}
   		  }
          public void pause()  {paused = true;}
          public void unpause() {paused = false;}
           
       }
  
       }
       
       @Override
       public void onBackPressed() {
    	   // The default back action finishes the activity; releasing the seat is left to
    	   // onDestroy.
    	   super.onBackPressed();
           
       }

       /**
        * Draws one row per room from the list it was given, which is the outer games.rooms.
        */
       public class GameListAdapter extends ArrayAdapter<RoomEntry> {	  
      	  
      	   private Context context;
    	   private ArrayList<RoomEntry> games;
      	  
      	   public GameListAdapter(Context context, int resourceId,
      	               ArrayList<RoomEntry> objects) {
      	           super(context, resourceId,objects);
      	           this.context = context;
      	           this.games = objects;    	        
      	  }

      	   /**
      	    * Empties a slot the room does not use, so a recycled row shows no stale player.
      	    */
      	   private void clearPlayerSlot(View vi, int avatarViewId, int nameViewId) {

      	       ImageView av = (ImageView)vi.findViewById(avatarViewId);	

               av.setImageDrawable(null);

               TextView nm = (TextView)vi.findViewById(nameViewId);	

               nm.setText(null);       	      	   
      	   }

      	   /**
      	    * A negative index clears its slot. An index at or beyond the end of the players array
      	    * binds null, which shows as a free place. Example: a 3-player room with 2 players
      	    * binds slots 1 and 2, shows slot 3 as "<Libre>" and clears slot 4.
      	    */
      	   private void bindPlayerSlots(AppGlobal aglobal,
      			   	   View vi, PlayerList players, int aIndex, int bIndex,
      			                        int cIndex, int dIndex) {

      		   if (aIndex >= 0) {
                   PlayerInfo player = null;

                   if (players.players.length > aIndex) 	        			   
                      player = players.players[aIndex];

                   bindPlayerSlot(aglobal, vi, player, R.id.plaava1Id, R.id.planam1Id);
      	       } else 
      	           clearPlayerSlot(vi, R.id.plaava1Id, R.id.planam1Id);

   		       if (bIndex >= 0) {
                   PlayerInfo player = null;

                   if (players.players.length > bIndex) 	        			   
                      player = players.players[bIndex];

                   bindPlayerSlot(aglobal, vi, player, R.id.plaava2Id, R.id.planam2Id);
      	       } else 
      	           clearPlayerSlot(vi, R.id.plaava2Id, R.id.planam2Id);

  		       if (cIndex >= 0) {
                   PlayerInfo player = null;

                   if (players.players.length > cIndex) 	        			   
                      player = players.players[cIndex];

                   bindPlayerSlot(aglobal, vi, player, R.id.plaava3Id, R.id.planam3Id);
      	       } else 
      	           clearPlayerSlot(vi, R.id.plaava3Id, R.id.planam3Id);

  		       if (dIndex >= 0) {
                   PlayerInfo player = null;

                   if (players.players.length > dIndex) 	        			   
                      player = players.players[dIndex];

                   bindPlayerSlot(aglobal, vi, player, R.id.plaava4Id, R.id.planam4Id);
      	       } else 
      	           clearPlayerSlot(vi, R.id.plaava4Id, R.id.planam4Id);

   	      }


      	   private void bindPlayerSlot(AppGlobal aglobal, View vi, PlayerInfo player,
      			                       int avatarViewId, int nameViewId) {

      		   ImageView av = (ImageView)vi.findViewById(avatarViewId);	
      		   TextView nm = (TextView)vi.findViewById(nameViewId);
               
               // A null player or one with no player id is a free place: default avatar and the name "<Libre>" in grey.
               if (player == null || !player.isActive()) {
            	// Avatar not available
                av.setImageResource(R.drawable.avatar0);
                // Set name
                nm.setText("<Libre>");
                nm.setTextColor(0xffaaaaaa);
                return;
               }
          
              // The full-size avatar is loaded here, unlike the 64-pixel one on the start screen;
              // a null load falls back to avatar0.
              Bitmap avatar = aglobal.loadAvatar(this.context, player.avatar);
          
              if (avatar != null)
                  av.setImageBitmap(avatar);
              else
                  // Avatar not available
                  av.setImageResource(R.drawable.avatar0);

              // Set name, in the row's own colour again after a free place's grey
              nm.setText(player.country + " "+ player.name);  
              // Copies the colours of the row's description text.
              nm.setTextColor(((TextView)vi.findViewById(R.id.texto1Id)).getTextColors());
      	   }

       @Override
       public View getView(int position, View convertView, ViewGroup parent) {
           View vi = convertView;	                   

           // Recycled row views are reused; a new one is inflated only when none is given.
           if (vi == null) {
             LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             vi = inflater.inflate(R.layout.online_gamesitem, null);
           }

           AppGlobal aglobal = (AppGlobal)context.getApplicationContext();

           RoomEntry game = games.get(position);

           if (game != null) {

	           // Every row sets its background, to translucent green for the joined room and 0 for
	           // the rest, so a recycled view does not keep an old highlight.
	           vi.setBackgroundColor(game.roomId==joinedGameId? 0xAA267F00 :0);
	       
	           ImageView iv = (ImageView)vi.findViewById(R.id.imageId);

	          // The card face depends on the room's size, its count of active players and whether
	          // it has a password; a null image leaves the view's previous one.
	          Bitmap img = aglobal.getCardFace(this.context, 256,
	                          game.settings.playerCount,
	                          game.players.countActive(), game.settings.password.length() > 0);
	          if (img != null)
		        iv.setImageBitmap(img);

              // playerCount decides which of the four slots are bound; the remaining slots are
              // cleared.
              if (game.settings.playerCount == 2) {	        			   
      	  	    bindPlayerSlots(aglobal, vi, 
                     game.players, 0, 1, -1, -1);
              } else if (game.settings.playerCount == 3) {	        			   
      	  	   bindPlayerSlots(aglobal, vi, 
                      game.players, 0, 1, 2, -1);	        	
              } else if (game.settings.playerCount == 4) {	        			   
      	  	   bindPlayerSlots(aglobal, vi, 
               game.players, 0, 1, 2, 3);	        	
              }

              // The text is the time label, a colon, roundTime and ". "; the private label and ".
              // " follow when the room has a password.
              String inetOpts = this.context.getString(R.string.dialog_gamenew_time) +
			   ":" + game.settings.roundTime + ". ";

              if (game.settings.password.length()>0) {
      		        inetOpts += this.context.getString(R.string.layout_gamenew_private) + ". ";
      	       }

              TextView tv1 = (TextView) vi.findViewById(R.id.texto1Id);
              // The font loaded in onCreate is used only when it exists.
              if (typeface != null)
                tv1.setTypeface(typeface);
              tv1.setText(inetOpts);
          
           }
          
           return vi;
       }
   }

}
