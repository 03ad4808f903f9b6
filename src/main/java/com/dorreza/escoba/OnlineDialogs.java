/*
 * Shows the per-player dialogs for online play and keeps the room in step with the server.
 * BackgroundWorker's PollThread sends a keep-alive for sessionId and gameId about every 800 ms.
 * Each successful reply is stored in roomSeats and chatLines under lock, and the thread signals
 * handler, whose handleTick copies the seats into the current room and gives the unmuted chat
 * lines to host.chat. Mute, report, chat and quit actions go through OnlineSession and ServerApi,
 * and the network calls run as ProgressTasks whose result is ignored.
 */
package com.dorreza.escoba;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.consent.AppUtils;
import app.consent.ProgressTask;
import app.game.PlayerList;
import app.game.RoomList;
import app.game.ServerApi;
import app.online.OnlineSession;

import java.util.ArrayList;

/**
 * Dialogs for online play, plus a background poller that sends the session's game to the
 * server.
 */
public class OnlineDialogs {
	private Activity activity;
	private Context context;
	private GameController host;
	/**
	 * Both are 0 until setGame. The poll thread reads them on each keep-alive.
	 */
	public int sessionId =0;
	public int gameId =0;
	/**
	 * Guards roomSeats and chatLines, which the poll thread writes and handleTick reads and
	 * clears.
	 */
	Object lock = new Object();
	OnlineDialogs(GameController host) {
		activity = host.activity;
		context = host.context;
		this.host = host;
	}
	/**
	 * index is a seat position that roomSeat maps to an index into the room's players. When there
	 * is no room or index is out of range, the dialog shows an empty name and no avatar.
	 */
	public void showReportDialog(final int index) {
        AppGlobal global = (AppGlobal) activity.getApplicationContext();
		RoomList.RoomEntry room = global.onlineSession.getCurrentRoom();
		Bitmap avatar = null;
		String name="";
		if (room != null && index >=0 && index < room.players.players.length) {
			name = room.players.players[global.onlineSession.roomSeat(index)].name;
		}
		if (room != null && index >=0 && index < room.players.players.length) {
			avatar = global.loadAvatarSized(context, room.players.players[global.onlineSession.roomSeat(index)].avatar, 64);
		}
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_onlplareport);
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText(name);
		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		if (avatar != null) {
			image.setImageBitmap(avatar);
		}
		EditText edi1 = (EditText) dialog.findViewById(R.id.dialogoedi1);
		// The report comment is limited to 120 characters.
		edi1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(120) });
		View.OnClickListener handler = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only button 10 sends. Any other button wired here just dismisses the dialog.
				if (v.getId() == R.id.dialogbut10) {
					// send report
					boolean chk1 = ((CheckBox) dialog.findViewById(R.id.dialogopt1)).isChecked();
					boolean chk2 = ((CheckBox) dialog.findViewById(R.id.dialogopt2)).isChecked();
					boolean chk3 = ((CheckBox) dialog.findViewById(R.id.dialogopt3)).isChecked();
					String comment = ((EditText) dialog.findViewById(R.id.dialogoedi1)).getText().toString();
					// At least one reason must be checked; otherwise the dialog stays open and the
					// three checkboxes are tinted red.
					if (!chk1 && !chk2 && !chk3) {
						AppUtils.showMessage(activity, R.string.online_report_err1);
						((CheckBox) dialog.findViewById(R.id.dialogopt1)).setTextColor(0xffe08080);
						((CheckBox) dialog.findViewById(R.id.dialogopt2)).setTextColor(0xffe08080);
						((CheckBox) dialog.findViewById(R.id.dialogopt3)).setTextColor(0xffe08080);
						return;
					}
					submitReport(index, chk1, chk2, chk3, comment);
				}
				dialog.dismiss();
			}
		};
		((Button) dialog.findViewById(R.id.dialogbut10)).setOnClickListener(handler);
		((Button) dialog.findViewById(R.id.dialogbut11)).setOnClickListener(handler);
		dialog.show();
		
	}
	/**
	 * Button 1 toggles muting of this player, button 3 opens the report dialog in its place, and
	 * button 4 only closes.
	 */
	public void showOptionsDialog(final int index) {
        AppGlobal global = (AppGlobal) activity.getApplicationContext();
		RoomList.RoomEntry room = global.onlineSession.getCurrentRoom();
		Bitmap avatar = null;
		String name="";
		if (room != null && index >=0 && index < room.players.players.length) {
			name = room.players.players[global.onlineSession.roomSeat(index)].name;
		}
		if (room != null && index >=0 && index < room.players.players.length) {
			avatar = global.loadAvatarSized(context, room.players.players[global.onlineSession.roomSeat(index)].avatar, 64);
		}
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_onlplaoptions);
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText(name);
		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		if (avatar != null) {
			image.setImageBitmap(avatar);
		}
		View.OnClickListener handler = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.dialogbut1) {
					chooseOption(index);
				} else if (v.getId() == R.id.dialogbut3) {
					showReportDialog(index);
				}
				dialog.dismiss();
			}
		};
		((Button) dialog.findViewById(R.id.dialogbut1)).setOnClickListener(handler);
		((Button) dialog.findViewById(R.id.dialogbut3)).setOnClickListener(handler);
		((Button) dialog.findViewById(R.id.dialogbut4)).setOnClickListener(handler);
		dialog.show();
		
	}
	public void confirmQuit() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int choice) {
		        switch (choice){
		        // Starts the leave request in the background and finishes the activity without
		        // waiting for the reply.
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked
		        	quit();
		        	((Activity)context).finish();
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		            break;
		        }

		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.quitquestion).setPositiveButton(R.string.yes, dialogClickListener)
		    .setNegativeButton(R.string.no, dialogClickListener).show();
		
	}
	/**
	 * Owns one PollThread. start may be called once per thread; stop sets the pause flag before
	 * interrupting, so a poll still in flight does not deliver its result.
	 */
	public class BackgroundWorker {
		private PollThread thd  = new PollThread();
		public void start() {
			thd.start();
		}
		public void stop() {
			thd.pause();
			thd.interrupt();
			// A stopped thread cannot run again, so the next start (onStart after onStop) gets a fresh one.
			thd = new PollThread();
		}
		public void pause() {
			thd.pause();
		}
		public void resume() {
			thd.unpause();
		}
		class PollThread extends Thread {
			private volatile boolean pauseFlag = false;
			private long lastTime = 0;
			private int result = 0;
			RoomList.ReadyFlag state = new RoomList.ReadyFlag();
			@Override
			public void run() {
				while (!isInterrupted()) {
					try {
						// Checks every 50 ms. An interrupt during the sleep throws, which the
						// catch turns into the end of the loop.
						Thread.sleep(50);
						if (pauseFlag) continue;
						// Leaves 800 ms after the end of the previous poll, whether it succeeded
						// or failed, because lastTime is set after the call.
						if (System.currentTimeMillis() - lastTime < 800) {
							continue;
						}
						PlayerList seats = new PlayerList();
						ArrayList<String> lines = new ArrayList<String>();
						result = ServerApi.keepAlive(OnlineSession.getServerUrl(), sessionId, gameId, seats, lines);
						// A result of 0 means success. The data is dropped if the thread was
						// interrupted or paused during the call.
						if (result == 0 && !isInterrupted() && !pauseFlag) {
							synchronized(lock) {
								roomSeats.copyFrom(seats);
								chatLines.addAll(lines);
							}
							handler.sendEmptyMessage(1);
						}
						lastTime = System.currentTimeMillis();
					} catch (Exception e) {
						break;
					}
				}
			}
			public void pause() {pauseFlag = true;}
			public void unpause() {pauseFlag = false;}
		};
	};
	public void setGame(int sessionId, int gameId ) {
		this.sessionId =sessionId;
		this.gameId =gameId;
	}

	/**
	 * Message what 1 is the poll thread's signal that new data is waiting.
	 */
	final Handler handler = new Handler(new Handler.Callback() {
	    
	    @Override
	    public boolean handleMessage(Message msg) {
	        if (msg.what == 1) {
	            handleTick();
	            return true;
	        }
	        return false;
	    }
	});

	/**
	 * Runs on the UI thread with what the last keep-alive poll brought: the room's seats and the
	 * other players' chat lines.
	 */
	private void handleTick() {
		AppGlobal global = (AppGlobal) activity.getApplicationContext();
		RoomList.RoomEntry room = global.onlineSession.getCurrentRoom();
		synchronized (lock) {
			// Seats are copied only when the player count matches, so a reply with a different
			// seat count is ignored.
			if (room != null && roomSeats.players != null && room.players.players.length == roomSeats.players.length) {
				room.players.copyFrom(roomSeats);
			}
			// addMessage needs the panel's paints, which it otherwise builds on its first show or touch.
			if (!chatLines.isEmpty() && !host.chat.initialized) host.chat.setup();
			for (String line : chatLines) {
				// The sender is the text before the first ": ", so "p1: hi" is checked against the
				// name "p1". Lines from muted names are dropped, and the rest are added with kind
				// 1.
				if (!mutedNames.contains(line.substring(0, line.indexOf(": ")))) host.chat.addMessage(line, 1);
			}
			chatLines.clear();
		}
	}
	public void chooseOption(int index) {
		applyOption(index);
	}
	// The player-options dialog's "Mute chat": mutes the player at that seat, or unmutes him.
	private void applyOption(int index) {
		AppGlobal global = (AppGlobal) activity.getApplicationContext();
		String name = global.onlineSession.getCurrentRoom().players.players[global.onlineSession.roomSeat(index)].name;
		// Toggles: remove returns true when the name was muted, and otherwise the name is added.
		if (!mutedNames.remove(name)) mutedNames.add(name);
	}
	/**
	 * Tells the server the player leaves this game. The reply is not used.
	 */
	private void quit() {
		new ProgressTask() {
			@Override
			public int doWork() {
				return ServerApi.leaveGame(OnlineSession.getServerUrl(), sessionId, gameId);
			}
			@Override
			public void onWorkDone(int result) {
			}
		}.runWithoutDialog();
	}
	private void submitReport(int index, boolean chk1, boolean chk2,
			boolean chk3, final String comment) {
		AppGlobal global = (AppGlobal) activity.getApplicationContext();
		RoomList.RoomEntry room = global.onlineSession.getCurrentRoom();
		// Reports user id 0 when there is no room or the index is out of range.
		final int userId = (room != null && index >=0 && index < room.players.players.length) ? room.players.players[global.onlineSession.roomSeat(index)].id : 0;
		// One digit per reason in checkbox order: checking the first and third gives "101".
		final String reasons = (chk1 ? "1" : "0") + (chk2 ? "1" : "0") + (chk3 ? "1" : "0");
		new ProgressTask() {
			@Override
			public int doWork() {
				return ServerApi.sendReport(OnlineSession.getServerUrl(), sessionId, gameId, userId, reasons, comment);
			}
			@Override
			public void onWorkDone(int result) {
			}
		}.runWithoutDialog();
	}

	public BackgroundWorker worker  = new BackgroundWorker();
	/**
	 * Filled by the poll thread under lock, applied by handleTick.
	 */
	private PlayerList roomSeats = new PlayerList();
	private ArrayList<String> chatLines = new ArrayList<String>();
	// Names of the players whose chat lines are not shown.
	private ArrayList<String> mutedNames = new ArrayList<String>();
	/**
	 * Sends the text to the server for this game, with the reply ignored; showing it in the local
	 * chat panel is not done here.
	 */
	public void onMessage(final String notice) {
		new ProgressTask() {
			@Override
			public int doWork() {
				return ServerApi.sendChatMessage(OnlineSession.getServerUrl(), sessionId, gameId, notice);
			}
			@Override
			public void onWorkDone(int result) {
			}
		}.runWithoutDialog();
	}

}
