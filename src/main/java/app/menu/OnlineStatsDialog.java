/*
 * Fetches an online ranking from the server and paints it onto the main menu's canvas. show
 * prepares the shared stats and statsRequest objects and starts a StatsLoadTask, whose onWorkDone
 * passes the result to applyResult. applyResult copies the result into stats under lock, resets
 * scrolling and refreshes the layout's labels. draw takes the same lock and renders either a
 * two-block personal summary for category 99 or a scrollable table with a header, zebra bands and
 * the player's own row highlighted. show must be called before a result arrives, because
 * applyResult writes into stats and statsRequest without creating them.
 */
package app.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.consent.AppUtils;
import app.consent.ProgressTask;
import app.game.DateCounter;
import app.game.GameEntry;
import app.game.GameStatus;
import app.game.ServerApi;
import app.online.ErrorMessages;
import app.online.OnlineSession;
import com.dorreza.escoba.AppGlobal;
import com.dorreza.escoba.R;

public class OnlineStatsDialog {

	private Activity activity;
	private Context context;
	private MainMenuView screen;

	String playerName = "";

	/**
	 * Guards stats, statsRequest and scrollOffset between applyResult and draw; show also holds it
	 * while creating them.
	 */
	private final Object lock = new Object();
	public GameStatus stats = null;
	public DateCounter statsRequest = null;
	boolean initialized = false;
	Paint textPaint, measurePaint, highlightPaint;

	/**
	 * Height of one text line and the descent below its baseline, measured from measurePaint on
	 * the first draw that has data. They set the row spacing and the height of the highlight
	 * bands.
	 */
	float lineHeight = 0;
	float baseline = 0;
	/**
	 * draw recomputes maxScroll from the entry count on every frame and clamps scrollOffset into
	 * 0..maxScroll, so callers may move scrollOffset freely.
	 */
	float maxScroll = 0;
	float scrollOffset = 0;
	/**
	 * Reused for every band in a frame instead of allocating a rectangle per row.
	 */
	RectF listRect = new RectF();

	OnlineStatsDialog(MainMenuView screen) {
		this.activity = screen.activity;
		this.context = screen.context;
		this.screen = screen;		
	}

	/**
	 * Holds its own DateCounter, filled from the caller's request through copyFrom, and its own
	 * GameStatus for the server call to fill. onWorkDone hands both the result and the error code
	 * to applyResult.
	 */
	private class StatsLoadTask extends ProgressTask {
		GameStatus result = new GameStatus();
		DateCounter request = new DateCounter();
		int playerId;
		StatsLoadTask(int playerId, DateCounter statsrequest) {
			this.playerId=playerId;
			this.request.copyFrom(statsrequest);
		}
		@Override
		public int doWork() {
			return ServerApi.getRanking(OnlineSession.getServerUrl(),playerId,request,result);
		}
		@Override
		public void onWorkDone(int errcode) {
			applyResult(result,errcode);
		}
	}
	
	/**
	 * From StatsLoadTask the result is never null, so stats are replaced even when errcode reports
	 * a failure, and the error message is shown as well. statsRequest is then taken from the
	 * returned dateField, so the next show sends that rather than the request originally made.
	 */
	private void applyResult(GameStatus result, int errcode) {
		if (result != null) {
			synchronized (lock) {
				this.scrollOffset = 0;
				stats.copyFrom(result);	
				statsRequest.copyFrom(stats.dateField);
				screen.layout.setStatsLabel(40,stats.dateField);
				screen.layout.setStatsLabel(41,stats.dateField);
				screen.layout.setStatsLabel(44,stats.dateField);
				screen.layout.setStatsLabel(45,stats.dateField);
			}
		}
		if (errcode != 0)
			AppUtils.showMessage(this.activity, ErrorMessages.getMessage(this.context, errcode));
	}

	public void draw(Canvas canvas) {

		if (!initialized) initPaints();

		// Nothing is drawn until show has created stats and the entry list is set.
		if (stats == null || stats.entries == null)	return;

		if (lineHeight == 0) { // compute text height once
			lineHeight = measurePaint.descent() - measurePaint.ascent();
			baseline = measurePaint.descent();
		}

		synchronized (lock) {
			int category = stats.dateField.category;
			
			// compute content height
			float ytop = screen.layout.statsItems[6].bounds.centerY() + lineHeight*(0.4f);
			// Content height is the entry rows plus the header plus half a line. For example, 20
			// entries at lineHeight 30 in a 400-pixel list give 21.5 × 30 − 400 = 245 pixels of
			// scroll, and a list that fits gives 0.
			maxScroll = (stats.entries.size()+1+0.5f)*lineHeight - screen.layout.statsListRect.height();
			if (maxScroll<0) maxScroll=0;
			if (scrollOffset < 0) scrollOffset = 0;
			else if (scrollOffset > maxScroll) scrollOffset = maxScroll;

			float scrolly = scrollOffset;

			// Category 99 shows a fixed, unscrolled summary, and only when exactly two entries
			// exist.
			if (category == 99) {
				// special case, only two lines of data
				if (stats.entries.size() == 2) {
					GameEntry data1;
					float ycur = screen.layout.statsListRect.top + lineHeight*1.20f;
					float xleft = 0.03f;

					measurePaint.setUnderlineText(true);
					drawLine(canvas,xleft,ycur,context.getResources().getString(R.string.stats_title).toUpperCase()+" : "+playerName,0,0,1.1f);
					measurePaint.setUnderlineText(false);

					xleft = 0.04f;
					String periodstring = screen.layout.statsItems[1].text;
					for (int i=0; i<2; i++) {
						data1 = stats.entries.get(i);
						ycur += lineHeight*1.30f;

						String datatype = context.getResources().getString(i==0? R.string.online_stats_gamespub : R.string.online_stats_gamespri);
						drawLine(canvas,xleft,ycur,datatype +" "+periodstring,0,4,1.0f);

						// A zero rank or zero points counts as no data: the rank sentence becomes
						// the smaller no-data note, and the played and won figures switch to
						// colour 1.
						boolean nodata = (data1.points==0 || data1.rank==0);
						ycur += lineHeight*1.00f;
						String rank1 = "( " + context.getResources().getString(R.string.online_stats_myrank1)
							+ " : ~ #"+data1.rank
							+ " "	+ context.getResources().getString(R.string.online_stats_myrank2)
							+ " " + data1.points
							+ " " + context.getResources().getString(R.string.online_stats_myrank3)
							+ " )";
						drawLine(canvas,xleft + 0.04f,ycur, nodata? 
								"( "+context.getResources().getString(R.string.menu_onlstats_nodata) +" )" : rank1,
								0, nodata? 1 : 4, nodata? 0.75f : 0.9f);

						String s1 = context.getResources().getString(R.string.stats_played)+" :";
						ycur += lineHeight*1.20f;
						drawLine(canvas,xleft + 0.06f,ycur,s1,0,nodata? 1 : 3, 1.05f);

						// The played count is right-aligned at 0.75 of the width and the won count
						// left-aligned at 0.77, so the two numbers sit either side of a small gap.
						drawLine(canvas,xleft + 0.71f,ycur,data1.gamesPlayed+"",2,nodata? 1 : 3, 1.05f);
						drawLine(canvas,xleft + 0.73f,ycur,data1.gamesWon+"",0,nodata? 1 : 2, 0.75f);

						ycur += lineHeight*0.10f;
					}
				}
			} 
			else { 
				// scrollable list with a header row
				float ycur = ytop;
		
				RectF rect = listRect;
				float xa,xb;
				// stats total info
				String s1 = context.getResources().getString(R.string.menu_onlstats_info) +" : ";
				// A ">" is prefixed when total is at least stats.maxPosition.
				String s2 = (stats.total>=stats.maxPosition)? ">" : "";
				// The total line sits 0.4 of a line below the centre of statsItems[6] and does not
				// move with the scroll.
				drawLine(canvas,0.02f,ycur,s1+s2+stats.total,0, 5, 0.7f);
				rect.left = screen.layout.statsListRect.left;
				rect.right = screen.layout.statsListRect.right;
				for (int i=0; i<stats.entries.size()+1; i++) {
					// Row i lands lineHeight*(i+1) below the list top, shifted up by the scroll,
					// and rows above the first line slot or below the list bottom are skipped.
					// With lineHeight 30 and scroll 45, row 0 (top−15) and row 1 (top+15) are
					// skipped, so the second entry at top+45 is drawn first and the header scrolls
					// away.
					ycur = screen.layout.statsListRect.top + lineHeight*(i+1) - scrolly;
					boolean skip = (ycur < screen.layout.statsListRect.top+lineHeight || ycur > screen.layout.statsListRect.bottom);
					if (skip) continue;

					if (i == 0) { // draw header
						measurePaint.setUnderlineText(true);
						drawLine(canvas,0.12f,ycur,context.getResources().getString(R.string.menu_onlstats_playername),0,4, 0.85f);
						drawLine(canvas,0.62f,ycur,context.getResources().getString(R.string.menu_onlstats_games),2,4, 0.85f);
						drawLine(canvas,0.73f,ycur," "+context.getResources().getString(R.string.menu_onlstats_vtl) +" ",1,4, 0.8f);
						drawLine(canvas,0.99f,ycur,"  "+context.getResources().getString(R.string.menu_onlstats_vip),2,4, 0.85f);
						measurePaint.setUnderlineText(false);
					}
					else {
						GameEntry data1 = stats.entries.get(i-1);
						// Bands go on even entry indices; the own-row highlight is drawn
						// afterwards, so it covers the band.
						if (((i-1) % 2) == 0) { // draw a band (zebra style)
							rect.top = ycur - lineHeight + baseline;
							rect.bottom = rect.top + lineHeight;
							canvas.drawRect(rect, highlightPaint);
						}
						// The colour is switched for this rectangle and then set back to the band
						// colour from initPaints, because the same paint draws the next zebra
						// band.
						if (stats.myPosition==data1.playerId) { // our row, hilite it
							highlightPaint.setColor(0xA08EFFAA);
							rect.top = ycur - lineHeight + baseline;
							rect.bottom = rect.top + lineHeight;
							canvas.drawRect(rect, highlightPaint);
							highlightPaint.setColor(0x50808080);
						}
						drawLine(canvas,0.06f,ycur,"#"+data1.playerId,1,4,0.75f); // player ID
						drawLine(canvas,0.12f,ycur,data1.name + " " + data1.country,0,2, 0.85f);
						xa = 0.62f;
						drawLine(canvas,xa,ycur,data1.gamesPlayed+"",2,3, 0.8f);
						xb = 0.73f;
						drawLine(canvas,xb,ycur,data1.gamesWon+"",1,1, 0.6f);
					}
				}
			}
			// With an empty list, the no-data note goes in the third line slot and moves with the
			// scroll offset.
			if (stats.entries.size()==0) {
				String nodata = "("+context.getResources().getString(R.string.menu_onlstats_nodata)+")";
				float ycur = screen.layout.statsListRect.top + lineHeight*3 - scrolly;
				drawLine(canvas,0.05f,ycur,nodata,0,2,0.75f);
			}
			// The delayed-data notice is right-aligned at 96% of the width, a fifth of a line
			// below the button row's centre.
			float ycur = screen.layout.buttonRect.centerY() + lineHeight*0.2f;
			float xright = 0.96f;
			// delayed data warning
			drawLine(canvas,xright,ycur,context.getResources().getString(R.string.menu_onlstats_delayed),2,5,0.6f);
		}
	}

	/**
	 * xFraction is a fraction of screen.screenWidth. align 0, 1 and 2 mean left, centre and right; any
	 * other value keeps the previous alignment. Colour 0 keeps the default shadow, and 1 to 5 pick
	 * other palette entries. measurePaint keeps the new size after the call.
	 */
	private void drawLine(Canvas canvas, float xFraction, float ycur, String text, int align, int color, float scalefactor) {
		// With screenWidth 480, an xFraction of 0.62 puts the anchor at 297.6 pixels. The text is
		// drawn twice, first in paletteColor20 and then one pixel up and left in the chosen second
		// colour, so the second colour ends up on top. Because measurePaint is shared, an
		// underline set by the caller applies to both passes.
		float x1 = screen.screenWidth * xFraction;
		Paint paint = measurePaint;
		if (align==0) paint.setTextAlign(Paint.Align.LEFT);
		if (align==1) paint.setTextAlign(Paint.Align.CENTER);
		if (align==2) paint.setTextAlign(Paint.Align.RIGHT);
		int maincolor = screen.paletteColor20;
		int shadowcolor = screen.paletteColor21;
		switch (color) {
		case 1: shadowcolor = screen.paletteColor22; break; 
		case 2: shadowcolor = screen.paletteColor23; break;
		case 3: shadowcolor = screen.paletteColor24; break;
		case 4: shadowcolor = screen.paletteColor25; break;
		case 5: shadowcolor = screen.paletteColor26; break;
		}
		paint.setTextSize(scalefactor*screen.layout.fontSize);
		paint.setColor(maincolor);
		canvas.drawText(text, x1, ycur, paint);
		paint.setColor(shadowcolor);
		canvas.drawText(text, x1-1, ycur-1, paint);
	}

	/**
	 * Creates stats and a default request on first use, then starts loading. restart rewinds
	 * firstRow to 0.
	 */
	public void show(boolean restart) {
		AppGlobal application = (AppGlobal) activity.getApplicationContext();
		OnlineSession session = application.onlineSession;
		// Kept for the category 99 title line that draw paints later.
		playerName = session.player.name;
		int playerId = session.getSessionId();
		synchronized (lock) {
			if (stats == null) stats = new GameStatus(); 
			if (statsRequest == null) {
				statsRequest = new DateCounter();
				statsRequest.reset();
				// The default request uses category 2 and period 2, with value set to the default
				// limit divided by 100 in integer arithmetic, so a limit of 250 gives 2.
				int limit = AppUtils.getDefaultLimit();
				statsRequest.category = 2; 
				statsRequest.period = 2;
				statsRequest.value = limit/100;
				statsRequest.firstRow = 0;
				screen.layout.setStatsLabel(40,statsRequest);
				screen.layout.setStatsLabel(41,statsRequest);
				screen.layout.setStatsLabel(44,statsRequest);
				screen.layout.setStatsLabel(45,statsRequest);
			}
		}
		// firstRow is rewound outside the lock; the task then fills its own DateCounter from
		// statsRequest through copyFrom.
		if (restart) statsRequest.firstRow = 0;
		new StatsLoadTask(playerId, statsRequest).showProgress(activity, 
				context.getResources().getString(R.string.dialog_statslist_title),
				context.getResources().getString(R.string.dialog_statslist_message),
				R.drawable.iconinetserver);
	}

	public void showWelcomeDialog() {
		AppGlobal application = (AppGlobal) this.activity.getApplicationContext();
		String playerAvatar;
		String playerName;
		String motd;
		// Name, avatar and message of the day are read together while holding the player object's
		// monitor, and the dialog is built from these locals afterwards.
		synchronized (application.onlineSession.player) {
			OnlineSession session = application.onlineSession;
			playerName = session.player.name;
			playerAvatar = session.player.avatar;
			motd = session.motd;
		}
		// No dialog appears when the message of the day is null or empty.
		if (TextUtils.isEmpty(motd)) 
			return;

		// The avatar is loaded at 64 pixels only when an avatar name is set; otherwise the
		// layout's image is left unchanged.
		Bitmap avatar = (playerAvatar!=null)? application.loadAvatarSized(this.context, playerAvatar, 64) : null;

		final Dialog dialog = new Dialog(this.context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_onlwelcome);
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText(playerName);
		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		if (avatar != null) {
			image.setImageBitmap(avatar);  
		}
		TextView textMotd = (TextView) dialog.findViewById(R.id.textmotd);
		textMotd.setText(motd);
		textMotd.setMovementMethod(new ScrollingMovementMethod());
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};
		Button b = (Button) dialog.findViewById(R.id.dialogbut1);
		b.setOnClickListener(listener);
		dialog.show();
	
	}

	/**
	 * Sizes textPaint and measurePaint at the layout's base font size, and gives highlightPaint
	 * the band colour that draw restores after highlighting the player's row.
	 */
	void initPaints() {
		AppGlobal application = (AppGlobal) this.activity.getApplicationContext();		
		Typeface font = application.getTypeface(this.context,5);
		this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.textPaint.setDither(true);
		this.textPaint.setTextSize(this.screen.layout.fontSize*1.0f);
		this.textPaint.setTextAlign(Paint.Align.LEFT);
		this.textPaint.setTypeface(font);
		this.measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.measurePaint.setDither(true);
		this.measurePaint.setTextSize(this.screen.layout.fontSize*1.0f);
		this.highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.highlightPaint.setDither(true);
		this.highlightPaint.setColor(0x50808080);
	}

	/**
	 * Both page checks return false before show has created stats; otherwise they defer to the
	 * returned dateField.
	 */
	public boolean hasNextPage() {
		return (this.stats!=null && this.stats.dateField.hasNextPage(this.stats));
	}

	public boolean hasPreviousPage() {
		return (this.stats!=null && this.stats.dateField.hasPreviousPage());
	}

	/**
	 * Returns 0 when no stats exist. draw compares myPosition with each entry's playerId to choose
	 * the highlighted row.
	 */
	public int getOwnPosition() {
		return (this.stats!=null)? this.stats.myPosition : 0;
	}

}
