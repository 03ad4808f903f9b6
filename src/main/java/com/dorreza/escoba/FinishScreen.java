/*
 * Builds and paints the score table shown between rounds, and turns its button presses into game
 * actions. The order of calls is constructor, then init, then show, with draw called on each
 * frame; init must come first because show and draw use the paints it builds. show works out the
 * column widths and the cell size from the screen width and the seat count, then calls addRow for
 * each row, and addRow appends positioned TextCells that draw paints in list order. onTouch passes
 * touches to the two button groups, which post to handler, and handler maps the button id to an
 * exit or restart, a card rescatter or a details dialog.
 */
package com.dorreza.escoba;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import app.consent.PolicyDialog;
import ui.ButtonGroup;
import ui.RectUtils;

import java.util.ArrayList;

/**
 * End-of-round score table drawn on a canvas: a title column plus one column per seat, seven rows,
 * buttons below and an optional fading trophy. draw, show and hide are synchronized on this
 * object, so a frame never sees a half-built cell list.
 */
public class FinishScreen {
    
    private GameController host;
    /**
     * Screen size from AppGlobal, set in the constructor and again in init; show and addRow derive
     * every position from these.
     */
    private float width, height;
    private Typeface smallFont, bigFont;
    private Paint shadePaint, fadePaint, headerPaint, valuePaint, labelPaint;
    private float strokeWidth =0;
    /**
     * Pixel heights of sample glyphs, measured in init; TextCell.draw adds half of one to a cell's
     * centre to center its text vertically.
     */
    private float headerTextHeight=0, valueTextHeight=0, labelTextHeight=0;
    /**
     * Layout set by show: rowStartX is the left edge of the first seat column, cellPadding is the
     * 2.5% padding, cellWidth is one seat's width, and rowTop is passed to drawSlot as the slot
     * height.
     */
    private float rowStartX =0, cellPadding =0, cellWidth =0, rowTop =0;
    private ButtonGroup nextButton = new ButtonGroup();
    private ButtonGroup endButton = new ButtonGroup();
    private Bitmap trophy;
    /**
     * Millisecond clock value at which show started the trophy; drawTrophy measures its fade from
     * here.
     */
    private long trophyStartTime =0;
    /**
     * Set when the fade first passes alpha 50; while it stays true, drawTrophy does not play the
     * sound again.
     */
    private boolean trophyShown =false;
    private ArrayList<TextCell> cells= new ArrayList<TextCell>();
    /**
     * Set by show; addRow reads it to highlight the top score, and the handler passes it to
     * exitOrRestart.
     */
    private boolean matchOver =false;
    private boolean showTrophy =false;
    private boolean visible =false;
    /**
     * Clears the cells. show only appends rows, so this must run before each new show or the old
     * rows stay on screen.
     */
    public synchronized void hide(){
        visible = false;
        cells.clear();
    }

    public synchronized void draw(Canvas canvas){
    	if(!visible){
    		return;
    	}
    	// The trophy is drawn before the cells so that the table paints over it.
    	if (showTrophy)
    		drawTrophy(canvas);
    	// Draws one seat slot per column. In team mode columns 1 and 2 swap, giving the seat order
    	// 0, 2, 1, 3, so seats 0 and 2 sit above the first score column and seats 1 and 3 above
    	// the second, each of which addRow makes two cells wide.
    	for (int i = 0; i< host.game.playerCount; i++) {
    		int p = i;
    		if (host.game.fourPlayerTeams) {
    			if (i==1)	p = 2;
    			else if (i==2)	p = 1;
    		}
    		host.handView.drawSlot(canvas, p,
    				rowStartX + cellWidth * i,
    				cellPadding, cellWidth, rowTop);
    	}
    	for (int i = 0; i< cells.size(); i++) {
    	    cells.get(i).draw(canvas);
    	}
    	nextButton.draw(canvas);
    	endButton.draw(canvas);
        
    }
    /**
     * Draws the trophy centered horizontally and resting on the bottom edge. For its first 5000 ms
     * it uses fadePaint with alpha time/5000*255; after that it uses shadePaint, which the cells
     * recolor on every frame.
     */
    private void drawTrophy(Canvas canvas){
    	Paint p = shadePaint;
    	long time =(System.currentTimeMillis()-trophyStartTime);
    	if (time<=5000) {
    	    p=fadePaint;
    	    float alpha = time / 5000f * 255f;
    	    p.setAlpha((int) alpha);
    	    // Alpha 50 is reached at about 980 ms (50/255*5000), so sound 7 plays about one second
    	    // into the fade.
    	    if (alpha >= 50 && !trophyShown) {
    		trophyShown =true;
    		host.playSound(7);
    	    }
    	}
    	float left = width/2-trophy.getWidth()/2;
    	float top = height-trophy.getHeight();
    	canvas.drawBitmap(trophy, left, top, p);
    }

    /**
     * Reads the screen size and two typefaces, then builds the paints. Text sizes are multiples of
     * layout.fontSize (1.2 for titles, 1.8 for values, 1.3 for marks), so the table scales with
     * the layout.
     */
    public void init(){
        AppGlobal global = (AppGlobal) host.activity.getApplicationContext();
    	width = global.screenWidth;
    	height = global.screenHeight;
    	smallFont = global.getTypeface(host.context, 2);
    	bigFont = global.getTypeface(host.context, 4);
    	
        shadePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        shadePaint.setDither(true);
        shadePaint.setColor(0xA0808080);
        shadePaint.setStyle(Paint.Style.FILL);
        fadePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        fadePaint.setDither(true);

    	headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	headerPaint.setDither(true);
    	headerPaint.setTextSize(1.2f * host.layout.fontSize);
    	headerPaint.setTypeface(smallFont);
    	valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	valuePaint.setDither(true);
    	valuePaint.setTextSize(1.8f * host.layout.fontSize);
    	valuePaint.setTypeface(smallFont);
    	labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	labelPaint.setDither(true);
    	labelPaint.setTextSize(1.3f * host.layout.fontSize);
    	labelPaint.setTypeface(smallFont);
    	// Titles are measured with a letter that has an ascender and one that has a descender,
    	// while values and marks are measured with digits, since those cells show only numbers or
    	// "+n".
    	Rect r = new Rect();
    	headerPaint.getTextBounds("Aj", 0, "Aj".length(), r);
    	headerTextHeight = r.height();
    	valuePaint.getTextBounds("12", 0, "12".length(), r);
    	valueTextHeight = r.height();
    	labelPaint.getTextBounds("12", 0, "12".length(), r);
    	labelTextHeight = r.height();
        // The screen starts hidden with no cells until show.
        hide();
    }

    /**
     * Only takes touches during STATE_ROUND_END. The next button gets the first chance, and the
     * end button is tried only if the next button does not take the touch. The button ids 1, 2 and
     * 3 given in show match the arg1 values the handler tests.
     */
    public boolean onTouch(MotionEvent event){
        if (host.game.phase != GameState.STATE_ROUND_END)
    	    return false;
        boolean handled = nextButton.onTouch(event, handler, 1);
        if (!handled) {
            handled = endButton.onTouch(event, handler, 1);
        }
    	return handled;
    }

    /**
     * Lays out the table and sets visible. hide must run first, since this only appends cells.
     */
    public synchronized void show(final GameState.RoundScore scr) {
        AppGlobal global = (AppGlobal) host.activity.getApplicationContext();
    	// p is the padding, 2.5% of the width: 27 px on a 1080 px screen.
    	float rowWidth, rowHeight, startY, startX, p = width*0.025f;
        matchOver = scr.isMatchOver();
        // show trophy if the match is over and seat 0 won
        showTrophy = false;
        if (matchOver && scr.isTopSeat(0)) {
            showTrophy = true;
        }
        // calculate scores when the match is over
    	if (matchOver) {
    	    // Refreshed only at the match end; the end label that shows scores.total is also built
    	    // only in that case.
    	    scores.score(host.game, scr);
    	}
    	
    	Rect r = new Rect();
		rowWidth = 0;
    	// The title column is as wide as the widest row title plus p, so every title fits in the
    	// column.
    	for (int i= FinishScreen.STATE_RESULT_ESCOBAS; 
    			i <= FinishScreen.STATE_RESULT_POINTSONLY; i++) {
    		String text = titleFor(i, scr);
    		headerPaint.getTextBounds(text, 0, text.length(), r);
    		rowWidth = Math.max(rowWidth, r.width());
    	}
    	rowWidth += p;
    	// calc approx cell width and make sure everything fits
        int maxPlayers = Math.max(scr.players.length, host.game.playerCount);
        float idealStart;
        // Starting fraction of the width per column. Fewer seats get wider columns: 4 seats get
        // 0.14, 3 get 0.2, 2 get 0.24 and any other count gets 0.25.
        switch(maxPlayers) {
        case 4:
            idealStart = 0.14f;
            break;
        case 3:
            idealStart = 0.2f;
            break;
        case 2:
            idealStart = 0.24f;
            break;
        default:
            idealStart = 0.25f;
            break;
        }
        float minWidth = host.handView.getSlotWidth();
        float maxWidth = (width - rowWidth - p) / maxPlayers;
        cellWidth = width * idealStart;
        // Clamped to at least the slot width, then to at most the width left per seat. When
        // the two conflict, the upper bound wins. Example: width 1080 with 4 seats gives 0.14*1080
        // = 151 px before clamping.
        if (cellWidth < minWidth) cellWidth = minWidth;
        if (cellWidth > maxWidth) cellWidth = maxWidth;
        rowTop = host.handView.getSlotHeight() - p/2;
        // Centers the whole table. Example: width 1080, a title column of 227 and 4 cells of 151
        // give (1080 - 831)/2 = 124.5.
        startX = (width - (rowWidth + cellWidth * maxPlayers)) / 2;
        startY = rowTop + p;
        // Each of the seven rows takes 10% of the height below the slots, which leaves about 30%
        // for the buttons and the trophy.
        rowHeight = (height-startY)*0.1f;
        rowStartX =startX + rowWidth;
        cellPadding=p;
    	for (int i= FinishScreen.STATE_RESULT_ESCOBAS; 
    			i <= FinishScreen.STATE_RESULT_POINTSONLY; i++) {
    		addRow(i, startX, rowWidth, startY, rowHeight, 
    				scr, titleFor(i, scr));
    		startY +=rowHeight;
    	}
    	// At the match end, the next button stops at 75% of the width so the end label fits to its
    	// right.
    	float endGameSize = width - p;
        if (matchOver)
            endGameSize = 0.75f * width;
        // Button 1 spans the width below the last row and closes the round. Button 2 is a square
        // card image, one row high, in the top-left corner, and makes the handler rescatter the
        // cards.
        nextButton.init(host.context, 2, host.settings.theme);
        nextButton.addTextButton(1, new RectF(p,startY+p*2,endGameSize,startY+rowHeight+p*3),
                matchOver ? R.string.finish_endgame : R.string.finish_nextgame);
        nextButton.addImageButton(2, new RectF(p*2,p*2,rowHeight+p*2,rowHeight+p*2),
                global.getCachedCardBitmap(host.context, 
                        R.drawable.cardssee,(int)rowHeight,(int)rowHeight) );
        nextButton.setFont(smallFont, 1.4f * host.layout.fontSize);
        // The end button group is set up only at the match end. Its label has id 3, which opens
        // the details dialog.
        if (matchOver) {
            String lblPE = "+ " + scores.total + " " + host.context.getString(R.string.label_PE);
            endButton.init(host.context, 1, host.settings.theme);
            endButton.addLabel(3, new RectF(endGameSize+p/2,startY+p*2,width-p,startY+rowHeight+p*3), lblPE);
            endButton.setFont(bigFont, 1.0f * host.layout.fontSize);
        }
        // The trophy is 40% of the screen width square. Resetting the start time restarts its fade
        // on each show.
        if (showTrophy) {
            int trophySize = (int)(width * 0.4f);
            trophy=global.getCachedCardBitmap(host.context, 
                    R.drawable.trophy, trophySize, trophySize);
            trophyStartTime =System.currentTimeMillis();
        }
        visible = true;
    }
    
    /**
     * Row ids in top-to-bottom order. show loops from ESCOBAS to POINTSONLY inclusive, so a new
     * row must keep this range contiguous.
     */
    public static final int STATE_RESULT_ESCOBAS = 1;
    public static final int STATE_RESULT_SIETEOROS = 2;
    public static final int STATE_RESULT_SIETES = 3;
    public static final int STATE_RESULT_OROS = 4;
    public static final int STATE_RESULT_CARDS = 5;
    public static final int STATE_RESULT_ROUND = 6;
    public static final int STATE_RESULT_POINTSONLY = 7;
    
    /**
     * One table cell. kind 0 is a row title, 1 is a value and 2 is a "+n" mark, and each kind
     * picks its own paint and glyph height. draw fills the background through the shared
     * shadePaint by recoloring it, then draws the text centered, or right-aligned at the right
     * edge for any other alignment.
     */
    class TextCell {
        int kind; String text; RectF bounds; int color, background; Paint.Align align;
        public TextCell(int kind, String text, RectF b, int col, int background, Paint.Align a) {
            super();
            this.kind = kind;
            this.text = text;
            this.bounds = b;
            this.color = col;
            this.background = background;
            this.align = a;
        }
        public void draw(Canvas canvas) {
            float th=0; Paint p=null;
            if (kind == 0) {
                p = headerPaint;
                th = headerTextHeight;
                shadePaint.setColor(background);
                canvas.drawRect(bounds,shadePaint);
            } else if (kind == 1) {
                p = valuePaint;
                th = valueTextHeight;
                shadePaint.setColor(background);
                canvas.drawRect(bounds,shadePaint);
            } else if (kind == 2) {
                p = labelPaint;
                th = labelTextHeight;
                shadePaint.setColor(background);
                canvas.drawRect(bounds,shadePaint);
            }
            float x = (align == Paint.Align.CENTER) ? bounds.centerX() : bounds.right;
            float y = bounds.centerY() + th/2;
            p.setTextAlign(align);
            p.setColor(color);
            canvas.drawText(text, x, y, p);
        }
    }
    /**
     * Shared colors: white for values and marks, dark grey for row titles.
     */
    static int textColor = Color.WHITE;
    static int labelColor = 0xFF404040;
    
    /**
     * Appends one row: a title cell of width rowWidth at startX, then one column per score entry.
     * Counting rows show one cell for the value and one for a "+n" mark, each half a column wide,
     * and the other rows show a single value cell.
     */
    public void addRow(int info, float startX, float rowWidth, float rowY, float rowHeight, 
            GameState.RoundScore scr, String title) {
        // The stroke is at least 1 px and grows with the screen: 3.6 px at width 1080. Each cell
        // rectangle is snapped with it.
        strokeWidth=Math.max(1, width/300);
    	RectF rect = new RectF( startX, rowY, startX + rowWidth, rowY+rowHeight);
    	RectUtils.snapToPixels(rect, strokeWidth);
    	TextCell cell = new TextCell(0, title, rect,
    	        labelColor, 0xA0F0F0F0, Paint.Align.CENTER);
    	cells.add(cell);
    	float colWidth = cellWidth;
        // In team mode a score entry covers two seat slots, so its column is twice cellWidth.
        if (host.game.fourPlayerTeams) colWidth *= 2;
    	float colStartX = startX + rowWidth;
    	for (int i = 0; i < scr.players.length; i++) {
    		GameState.RoundScore.PlayerScore ps = scr.players[i];
    		int value=0, bonus=0, extra=0;
    		// value is the count shown. extra is the row's score, which picks the highlight, and
    		// bonus, which is 1 only when extra is exactly 1, is the number put in the mark.
    		switch(info) {
    		case STATE_RESULT_CARDS:
    			value = ps.cardCount;
    			extra = ps.cardScore;
    			bonus = (extra == 1) ? 1 : 0;
    			break;
            case STATE_RESULT_OROS:
                value = ps.coinBonus;
                extra = ps.coinScore;
                bonus = (extra == 1) ? 1 : 0;
                break;
            case STATE_RESULT_SIETES:
                value = ps.sevenBonus;
                extra = ps.primeBonus;
                bonus = (extra == 1) ? 1 : 0;
                break;
            // A seven-of-coins count of 1 or more always counts as one point, with extra and bonus
            // both set to 1.
            case STATE_RESULT_SIETEOROS:
                value = ps.sevenOfCoinsBonus;
                if (value >= 1) {
                    bonus = 1;
                    extra = 1;
                }
                break;
            case STATE_RESULT_ESCOBAS:
                value = ps.basePoints;
                break;
            case STATE_RESULT_ROUND:
                value = ps.total;
                break;
            case STATE_RESULT_POINTSONLY:
                value = ps.getSeatScore();
                break;
            }
    		int color = textColor, back2 = 0xB0606060;
            // At the match end, the cells of the top-scoring entry get a blue background.
            if (matchOver && scr.isTopScore(i))
                back2 = 0xB0597FB7;
            if (info == STATE_RESULT_SIETEOROS
                    || info == STATE_RESULT_SIETES
                    || info == STATE_RESULT_OROS
                    || info == STATE_RESULT_CARDS
                    ) {
                float c1w = colWidth, c2w = colWidth;
                c1w /= 2;
                c2w /= 2;
                rect = new RectF( colStartX, rowY, colStartX + c1w, rowY+rowHeight);
                RectUtils.snapToPixels(rect, strokeWidth);
                // An extra of 1 and an extra of 2 or more get two different highlight colors, and
                // a plain zero value is greyed.
                if (extra >= 1)
                    color = (extra == 1) ? 0xFF0AFF12 : 0xFFD9FF12;
                else if (value == 0)
                    color = 0xFF909090;
                cell = new TextCell(1, "" + value, rect,
                        color, back2, Paint.Align.CENTER);
                cells.add(cell);
            
                rect = new RectF( colStartX+c1w, rowY, colStartX +c1w+c2w, rowY+rowHeight);
                RectUtils.snapToPixels(rect, strokeWidth);
                // The mark shows "+1" when bonus is set, "+0" when extra is 2 (bonus stays 0
                // because extra is not 1), and is empty otherwise.
                String mark = (bonus >= 1 || extra == 2) ? "+" + bonus : "";
                cell = new TextCell(2, mark, rect,
                        textColor, back2, Paint.Align.CENTER);
                cells.add(cell);
            } else {
                rect = new RectF( colStartX, rowY, colStartX + colWidth, rowY+rowHeight);
                RectUtils.snapToPixels(rect, strokeWidth);
                color = (value != 0) ? textColor : 0xFF909090;
                cell = new TextCell(1, "" + value, rect,
                        color, back2, Paint.Align.CENTER);
                cells.add(cell);
            }
    		// Moves on to the next entry's column, so the entries line up left to right starting
    		// at rowStartX.
    		colStartX += colWidth;
    	}
    }
    private String titleFor(int i, GameState.RoundScore scr) {
        String title = "";
        Context ctx = host.context;
        switch (i) {
            case STATE_RESULT_ESCOBAS:
                title = ctx.getString(R.string.finish_escobas);
                break;
             case STATE_RESULT_SIETEOROS:
                title = ctx.getString(R.string.finish_sieteoros);
                break;
            case STATE_RESULT_SIETES:
                title = ctx.getString(R.string.finish_sietes);
                break;
            case STATE_RESULT_OROS:
                title = ctx.getString(R.string.finish_oros);
                break;
            case STATE_RESULT_CARDS:
                title = ctx.getString(R.string.finish_cards);
                break;
            case STATE_RESULT_ROUND:
                title = ctx.getString(R.string.finish_round);
                break;
            case STATE_RESULT_POINTSONLY:
                title = ctx.getString(R.string.finish_points);
                break;
            // Any id outside the seven rows yields an empty title.
            default:
                break;
        }
        // With 3 and 5 the round title gets " [3/5]", roundCount over roundLimit; with no
        // round limit it gets just the first count. The points title gets the point limit in brackets
        // only when it is above zero.
        if (i == STATE_RESULT_ROUND) {
            if (scr.roundLimit >0) title += " ["+ scr.roundCount + "/" + scr.roundLimit + "]";
            else title += " " + scr.roundCount;
        } else if (i == STATE_RESULT_POINTSONLY) {
            if (scr.pointLimit >0) title += " ["+ scr.pointLimit + "]";
        }
        return title;
    }
    
    /**
     * Refreshed by show only at the match end. It supplies the "+ total" end label and the values
     * of the details dialog.
     */
    private RoundScorer scores = new RoundScorer();
    public boolean isVisible() {
        return visible;
    }
    
    /**
     * Runs button presses. For any positive arg1, if an interstitial ad is ready, the continue
     * state is saved and a shown ad ends the press there, so the button's action does not run.
     * Otherwise ids 1 and 11 exit or restart, 2 and 12 rescatter the cards, and 3 and 13 open the
     * details dialog.
     */
    final Handler handler = new Handler(new Handler.Callback() {
        
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                if (msg.arg1 >0 && AppGlobal.isInterstitialReady(host.activity)) {
                    host.saveContinueState();
                    if (AppGlobal.showInterstitial(host.activity)) {
                        return true;
                    }
                }
                if (msg.arg1 == 1 || msg.arg1 == 11) {
                    host.exitOrRestart(matchOver);
                    return true;
                } else if (msg.arg1 == 2 || msg.arg1 == 12) {
                    host.boardView.rescatterCards();
                    return true;
                } else if (msg.arg1 == 3 || msg.arg1 == 13) {
                    // show all details
                    ArrayList<String> keys = new ArrayList<String>();
                    ArrayList<String> values = new ArrayList<String>();
                    keys.add("[[POINTS]]");
                    values.add("" + scores.pointValue);
                    keys.add("[[POINTSPE]]");
                    values.add("" + scores.total + (host.game.fourPlayerTeams ? " (*2vs2)" : ""));
                    keys.add("[[POINTSPEk]]");
                    values.add("" + scores.cardCount);
                    keys.add("[[POINTSPEbonus]]");
                    values.add("" + scores.bonus);
                    PolicyDialog dlg = new PolicyDialog(host.context, R.raw.helppe,
                            R.string.title_help_PE, R.string.changelog_ok_button);
                    dlg.hideTitle();
                    dlg.setReplacements(keys, values);
                    dlg.getDialog().show();
                    return true;
                }
            }
            return false;
        }
    });
    /**
     * Sets only the host and the screen size. init must still run before show or draw.
     */
    public FinishScreen(GameController host) {
    	this.host = host;
        AppGlobal global = (AppGlobal) host.activity.getApplicationContext();
    	width = global.screenWidth;
    	height = global.screenHeight;
    }

}
