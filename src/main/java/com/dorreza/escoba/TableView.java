/*
 * Draws and animates the card table of an Android card game: each card on screen, whether in the
 * deck pile, a hand, on the table or captured, is a CardSlot with current bounds, a target origin
 * and animation flags. Game events such as dealCard, applyPlay, sweepPlayerCards,
 * giveTableToLastSeat and rescatterCards only set targets and timestamps through
 * startSlotAnimation and startFlip. drawTable then advances those moves and flips from the clock
 * on each frame, copying slot data into renderItems under the object lock before painting. Touches
 * go from handleTouch to dragCard, which lets the human pick table cards adding up to 15 and drop
 * a hand card to play it through GameController.postPlay. init must run before drawing or touch
 * handling, and saveState and loadState turn the slots into checksummed text and back.
 */
package com.dorreza.escoba;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import app.consent.AppUtils;

import java.util.ArrayList;

public class TableView
{
	/**
	 * Each entry gives a card centre as fractions of a zone's width and height; computeSlotPoint
	 * and findFreeSpot scale it by the zone and subtract half a card to get the top-left corner.
	 * Example: (0.5, 0.5) in a 600x300 zone at the origin, with 100x150 cards, gives centre (300,
	 * 150) and top-left (250, 75).
	 */
	private static final PointF ROW_SLOTS_A[] =
		{
			new PointF(1f/6f, 0.5f),
			new PointF(0.5f, 0.5f),
			new PointF(5f/6f, 0.5f)
		},
		GRID_SLOTS[] =
		{
			new PointF(0.32f, 0.25f),
			new PointF(0.68f, 0.25f),
			new PointF(0.32f, 0.75f),
			new PointF(0.68f, 0.75f),
			new PointF(1f/6f, 0.50f),
			new PointF(0.50f, 0.50f),
			new PointF(5f/6f, 0.50f),
			// zero entries are placed at a random spot inside the zone:
			new PointF(0f, 0f),
			new PointF(0f, 0f),
			new PointF(0f, 0f),
			new PointF(0f, 0f),
			new PointF(0f, 0f),
			new PointF(0f, 0f)
		},
		ROW_SLOTS_B[] =
		{
			new PointF(1f/6f, 0.5f),
			new PointF(0.5f, 0.5f),
			new PointF(5f/6f, 0.5f)
		},
		RIGHT_SLOTS[] =
		{
			new PointF(11f/12f, 2f/3f),
			new PointF(5f/6f, 5f/9f),
			new PointF(3f/4f, 4f/9f)
		},
		LEFT_SLOTS[] =
		{
			new PointF(1f/12f, 2f/3f),
			new PointF(1f/6f, 5f/9f),
			new PointF(1f/4f, 4f/9f)
		},
		FAR_RIGHT_SLOTS[] =
		{
			new PointF(0.95f, 2f/3f),
			new PointF(0.9f, 5f/9f),
			new PointF(0.85f, 4f/9f)
		},
		CENTER_SLOTS[] =
		{
			new PointF(0.45f, 0.5f),
			new PointF(0.50f, 0.5f),
			new PointF(0.55f, 0.5f)
		},
		FAR_LEFT_SLOTS[] =
		{
			new PointF(0.05f, 2f/3f),
			new PointF(0.10f, 5f/9f),
			new PointF(0.15f, 4f/9f)
		};
	/**
	 * STATE_PICKED marks the human's picks; the value 2 is used for opponent picks and for cards
	 * highlighted for play.
	 */
	public final int STATE_PICKED = 1,
		HIDDEN_SCORE = 9999; // high enough that points cannot total up to this

	/**
	 * Set only while the human drags a hand card (kind 0) whose bounds lie inside tableArea; it
	 * adds that card's rank to the sum checked for a capture.
	 */
	public boolean draggingOverTable;
	/**
	 * One card on screen. kind 0 is the human's hand, 1 the table (captured cards are also
	 * switched to 1), and 2 or more an opponent seat plus one. bounds is where it is drawn now,
	 * and origin where a move ends and where an aborted drag returns.
	 */
	private class CardSlot
	{
		int kind = 0;
		Card card = null;
		Bitmap image = null;
		RectF bounds = null;
		/**
		 * previous holds the origin before the last accepted drop; snapCardBack returns the card
		 * there.
		 */
		PointF origin = null, previous = null;
		boolean 
			captured = false, 	// true once the card was taken by a player
			locked = false, 	// if locked, the card is not drawn
			selectable = false,	// if false, the card cannot be picked up by touch
			faceDown = false, 	// true if card should be drawn showing its back.
			moving = false, 	// false if the card is not animated, true if the card should be animated into another position
			queued = false, 	// if not false, card will flip after moving
			flipping = false;	// true if the card should animate a flip.
		PointF moveStart = null;// if moving is true, this will be the start point.		
		long moveTime = 0;		// if moving is true, this will be the time the move began
		long flipTime  = 0;		// if flipping is true, this will be the time the flip began
		int state = 0;			// if this > 0, should be hilited as selected
		float travel = 0f;      // if dragable, this will indicate how far it has traveled since being picked up.
								// this is used to discern a click vs drag.
		PointF dropPoint = null; // if set, the point this slot's card moves to once the delay has passed
		long dropTime = 0;		 // if set, the time from which the delayed move is counted

		/**
		 * Reads the fields kind, card, x, y, captured, selectable and faceDown, in that order and
		 * separated by the same character serialize writes. It returns 0 on empty input or success
		 * and -1 if fewer than seven fields are present or any parse fails. Hand and table cards
		 * are always restored face up and selectable, and a captured card is locked so it is not
		 * drawn.
		 */
		public synchronized int parseSlot(String data)
		{
			if(TextUtils.isEmpty(data)) return 0;
			try 
			{
				String p[] = data.split("\\¡");
				if(p.length < 7) return -1;
				kind = Integer.parseInt(p[0]);
				card = TextUtils.isEmpty(p[1]) ? null : new Card(p[1]);
				float x = Float.parseFloat(p[2]),
					  y = Float.parseFloat(p[3]);
				captured 	= Integer.parseInt(p[4])==1;
				selectable 	= Integer.parseInt(p[5])==1;
				faceDown 	= Integer.parseInt(p[6])==1;
				if(kind == 0 || kind == 1)
				{
					faceDown 	= false;
					selectable 	= true;
				}
				if(captured)
					locked = true;
				bounds = new RectF(x,y, x+cardWidth, y+cardHeight);
				image = screen.table.getCardBitmap(card.getIndex());
				origin = new PointF(bounds.left, bounds.top);
			}
			catch(Exception e)
			{
				Log.d("@@@@ ESCOBA", e.getLocalizedMessage()+" . "+e.toString());
				return -1;
			}
			return 0;
		}

		/**
		 * Writes the same seven fields parseSlot reads. While a delayed move is pending, the saved
		 * position is its destination, so a reload puts the card where it was heading. A card in
		 * mid-flip is saved face up.
		 */
		public synchronized String serialize()
		{
			PointF pt = origin;
			if(dropTime > 0 && dropPoint != null)
				pt = dropPoint;
			if(pt == null) pt = new PointF(0,0);
			return ""+kind+"¡"
					 + (card==null ? "" : card.toString()) + "¡"
					 + (pt.x)+"¡"+(pt.y)+"¡"
					 + (captured?"1":"0")+"¡"
					 + (selectable?"1":"0")+"¡"
					 + (((faceDown && !flipping)?"1":"0"))+"¡";
		}
	}

	/**
	 * Per-frame snapshot of one slot, filled inside the lock in drawTable so that painting can run
	 * without holding it.
	 */
	private class DrawItem
	{
		Bitmap bitmap;
		float x, y;
		boolean faceDown, flipping;
		float angle;
		int state;
		boolean selected;
	}
	private GameController screen;
	private float cardWidth, cardHeight;
	/**
	 * Preallocated render snapshots, indexed like slots for the frame being drawn.
	 */
	private DrawItem renderItems[] = new DrawItem[48];
	/**
	 * Single reusable buffer for flipBitmap; each call overwrites it, so the result must be drawn
	 * before the next flip is rendered.
	 */
	private Bitmap offscreenBitmap = null;
	private ArrayList<CardSlot> slots = new ArrayList<CardSlot>();
	private Paint bitmapPaint, shadowPaint, cardPaint,
		glowPaint, glowInnerPaint,
		countFillPaint, countStrokePaint;
	private float pileX = 0, pileY = 0, countX = 0, countY = 0, glowInset;
	private int pileOffset, deckCount;
	private ArrayList<RectF> zones = null;
	private RectF dropZone, tableArea, shadowRect = new RectF();
	private Typeface typeface;
	/**
	 * getIndex() of the card being dragged, or 0 when no card is held; handleTouch routes MOVE and
	 * UP to dragCard only while it is positive.
	 */
	private int selectedId = 0;
	private float dragOffsetX = 0, dragOffsetY = 0, dragTolerance;
	long lastUpdateTime = 0, lastDrawTime = 0;
	/**
	 * Sum of the ranks of the human's current picks on the table, or HIDDEN_SCORE after
	 * concealTable.
	 */
	private int capturedPoints = 0;

	/**
	 * Takes the card size from the application object; the paints, zones and pile position are
	 * only set up later by init.
	 */
	public TableView(GameController owner)
	{
		screen = owner;
		for(int i=0; i<renderItems.length; i++)
			renderItems[i] = new DrawItem();
		AppGlobal agapp = (AppGlobal)owner.activity.getApplicationContext();
		cardWidth = agapp.cardWidth;
		cardHeight= agapp.cardHeight;
	}

	/**
	 * Area of the intersection of two rectangles, or 0 if they are apart. Example: (0,0,100,150)
	 * and (60,100,160,250) overlap by 40 in x and 50 in y, giving 2000.
	 */
	private float overlapArea(RectF a, RectF b)
	{
		float x1 = a.left, y1 = a.top,
		 x2 = a.right, y2 = a.bottom,
		x3 = b.left, y3 = b.top,
		x4 = b.right, y4 = b.bottom;
		float x_overlap = Math.max(0, Math.min(x2,x4) - Math.max(x1,x3)),
			  y_overlap = Math.max(0, Math.min(y2,y4) - Math.max(y1,y3));
		return x_overlap * y_overlap;
	}

	/**
	 * Finds a slot by the card's getIndex() value; indexOfCard below matches with Card.matches
	 * instead.
	 */
	private int indexOfCardId(int id)
	{
		for(int i=0; i<slots.size(); i++)
		{
			Card c = slots.get(i).card;
			if(c.getIndex() == id)
				return i;
		}
		return -1;
	}
		
	/**
	 * Renders source turned about a vertical axis into a buffer 1.5 times the card's size. The
	 * translations put the rotation axis at x = w/2, the card's centre line: a 100-wide card gets
	 * a 150-wide buffer and turns about x = 50. The extra space keeps the near edge from being
	 * clipped as it grows under the perspective.
	 */
	private Bitmap flipBitmap(Bitmap source, int w, int h, float degree)
	{
		int expandX = w/2, expandY = h/2;
		w += expandX;
		h += expandY;
		if(offscreenBitmap == null || offscreenBitmap.isRecycled() 
				|| offscreenBitmap.getWidth() != w 
				|| offscreenBitmap.getHeight() != h)
		{
			try 
			{
				offscreenBitmap = AppGlobal.createBitmapWithRetry(w, h, Bitmap.Config.ARGB_8888);
			}
			catch (OutOfMemoryError e) 
			{
				System.gc();
				// retry once after a garbage collection
				offscreenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
		}
		else
			offscreenBitmap.eraseColor(Color.TRANSPARENT);
		Canvas c = new Canvas(offscreenBitmap);
		Camera camera = new Camera();
		camera.rotateY(degree);
		Matrix matrix = new Matrix();
		camera.getMatrix(matrix);
		matrix.preTranslate(-expandX, 0); // Align the projection
		matrix.postTranslate(expandX, 0); // Undo alignment (translates where needed)
		c.setMatrix(matrix);
		c.drawBitmap(source, 0f, 0f, bitmapPaint);
		return offscreenBitmap;
	}

	/**
	 * Tries up to ten random top-left points inside the board and rejects those in the top-left
	 * 20% by 20% of the screen; if all ten land there, the last one is returned anyway. With a
	 * card given, y is replaced by a band a quarter of the board high, chosen by rank and suit.
	 */
	private PointF randomSpawnPoint(AppGlobal app, 
									Card forcePostion)
	{	
		PointF pt = new PointF();
		float r1 = app.screenWidth * 0.2f,
			  r2 = app.screenHeight *0.2f,
			  hw = app.boardHeight * 0.25f;
		for(int i=0; i<10; i++)
		{
			pt.x = screen.random.nextInt((int)(app.screenWidth-cardWidth));
			pt.y = screen.random.nextInt((int)(app.boardHeight-cardHeight));
			if(forcePostion != null)
			{
				// spawn in a horizontal band chosen by the card
				if(forcePostion.rank == 7)
					pt.y = screen.random.nextInt( (int)(hw-cardHeight>2 ? hw-cardHeight : hw*0.2f) );
				else if(forcePostion.suit == 1)
					pt.y = hw + screen.random.nextInt( (int)(hw-cardHeight>2 ? hw-cardHeight : hw*0.2f) );
				else
					pt.y = hw*2f + screen.random.nextInt( (int)(hw*2f-cardHeight>2 ? hw*2f-cardHeight : hw*0.2f) );
			}
			// retry while the point lies in the top-left corner:
			if(pt.x < r1 && pt.y < r2)
				continue;
			break;
		}
		return pt;
	}

	/**
	 * Searches from the end of the list because later slots are drawn on top, so the topmost card
	 * under the finger wins. Only face-up, unlocked, selectable hand or table cards that are not
	 * flipping or captured can be hit.
	 */
	private int topSlotAt(float x, float y)
	{
		for(int ri=slots.size()-1; ri>=0; ri--)
		{
			CardSlot slot = slots.get(ri);
			if(slot.captured || slot.flipping) continue;
			if(! slot.faceDown && ! slot.locked && slot.kind < 2 && slot.selectable)
				if(slot.bounds.contains(x,y))
					return ri;
		}
		return -1;
	}

	/**
	 * A capture needs the game waiting on seat 0. With no picks any drop is allowed; otherwise
	 * picks plus the dragged rank must make exactly 15, for example picks of 7 and 3 with a
	 * dragged rank of 5.
	 */
	private boolean isCaptureAllowed(Card card)
	{
		GameState game = screen.game;
		if(game.phase != GameState.STATE_WAITING || game.currentSeat != 0)
			return false;
		if(capturedPoints == 0) 
			return true;
		int points = draggingOverTable ? card.getRankIndex() : 0;
		if((capturedPoints + points) == 15)
			return true;
		return false;
	}

	private void recalcCapturedPoints()
	{
		capturedPoints = 0;
		// Only the human's picks count: state STATE_PICKED (1), still on the table (kind 1)
		// and not captured. State 2, used for opponent picks, is ignored.
		for(int i=0; i<slots.size(); i++)
			if(slots.get(i).state == STATE_PICKED 
			   && ! slots.get(i).captured
			   && slots.get(i).kind == 1)
				capturedPoints += slots.get(i).card.getRankIndex();
	}

	/**
	 * New slots always start face down and selectable at the given point; callers then animate
	 * them to their places.
	 */
	private CardSlot addSlot(int type, 
							 Card c, 
							 float x, 
							 float y)
	{
		RectF bounds = new RectF(x,y, x+cardWidth, y+cardHeight);
		CardSlot slot = new CardSlot();
		slot.kind = type;
		slot.card = c;
		slot.image = screen.table.getCardBitmap(c.getIndex());
		slot.bounds = bounds;
		slot.origin = new PointF(bounds.left, bounds.top);
		slot.selectable = true;
		slot.faceDown = true;
	
		slots.add(slot);
		return slot;
	}

	/**
	 * The slot joins the list before it is parsed, so it keeps its position in the list whatever
	 * parseSlot returns.
	 */
	private CardSlot loadSlot(String data)
	{
		if(TextUtils.isEmpty(data)) return null;
		CardSlot slot = new CardSlot();
		slots.add(slot);
		slot.parseSlot(data);
		return slot;
	}

	/**
	 * A null finalPoint leaves origin as it is, so the card glides back to where it last rested.
	 * With flipAfter set, drawTable flips the card when the move ends.
	 */
	private synchronized void startSlotAnimation(int index, PointF finalPoint, boolean flipAfter)
	{
		if( index < 0 || index >= slots.size()) return;
		screen.playSound(1);
		slots.get(index).moveStart = new PointF(slots.get(index).bounds.left, slots.get(index).bounds.top);
		slots.get(index).moveTime = System.currentTimeMillis();
		if(finalPoint != null)
		{
			if(slots.get(index).origin == null)
				slots.get(index).origin = new PointF();
			slots.get(index).origin.set(finalPoint);
		}
		slots.get(index).moving = true;
		if(flipAfter)
			slots.get(index).queued = true;
	}

	/**
	 * faceDown is cleared at once; during the flip drawTable shows the back for the first half of
	 * the turn and the face for the second.
	 */
	private synchronized void startFlip(int index)
	{
		if( index < 0 || index >= slots.size()) return;
		slots.get(index).flipTime = System.currentTimeMillis();
		slots.get(index).faceDown = false;
		slots.get(index).flipping = true;
	}

	/**
	 * Action codes follow MotionEvent: 0 is DOWN, 1 is UP, 2 is MOVE. DOWN records the grab offset
	 * so the card does not jump under the finger. MOVE and UP move the card and add to travel, and
	 * UP decides whether the drop is kept or the card is sent back.
	 */
	private synchronized void dragCard(int action, float x, float y)
	{
		int index = indexOfCardId(selectedId);
		if( index < 0 || index >= slots.size()) return;
		CardSlot slot = slots.get(index);
		// The slot reference is taken before bringToFront, so it stays valid while index is
		// updated to the card's new place at the end of the list.
		if(index != slots.size()-1) 
			if(0 == action)
				index = bringToFront(index);
		if(0 == action) // DOWN
		{
			slot.travel = 0f;
			if(slot.moving)
				slot.moving = false;
			dragOffsetX = slot.bounds.left - x;
			dragOffsetY = slot.bounds.top - y;
		}
		else if(2 == action || 1 == action) // MOVE or UP
		{
			x += dragOffsetX;
			y += dragOffsetY;
			// Adds the Manhattan distance moved in each event; a total within dragTolerance counts
			// as a tap.
			slot.travel += Math.abs(slot.bounds.left - x) + Math.abs(slot.bounds.top - y);
			slot.bounds.offsetTo(x, y);
			if(slot.kind == 0)
				draggingOverTable = tableArea.contains(slot.bounds);
		}
		if(1 == action)// UP
		{
			selectedId = 0;
			
			// A tap on a face-up table card toggles its pick for the human (player 0, not
			// dragging), and only on the human's turn.
			if(	! slot.faceDown 
				&& slot.travel <= dragTolerance 
				&& slot.kind == 1)
			{
				// a short drag counts as a tap on the card
				if(screen.game.currentSeat == 0
					&& screen.game.phase == GameState.STATE_WAITING)
					setSlotMode(0, index, false);
			}
			// A hand card is kept only when it is played over the table or dropped back into
			// dropZone. Opponent cards, any card at round end, and table cards left inside
			// tableArea are kept where dropped; anything else slides back to its origin.
			boolean abort = true;
			if(slot.kind == 0)
			{
				// isAnimating blocks a play while any card is still moving or flipping.
				if(draggingOverTable && isCaptureAllowed(slot.card) && ! isAnimating())
				{
					ArrayList<Card> tmp = new ArrayList<Card>();
					for(int i=0; i<slots.size(); i++)
						if(slots.get(i).state == STATE_PICKED)
							tmp.add(slots.get(i).card);
					// postPlay receives null rather than an empty list when nothing is picked.
					if(tmp.size() <= 0) tmp = null;
					screen.postPlay(slot.card, tmp);
					abort = false;
				}
				else if(dropZone.contains(slot.bounds)) 
					abort = false;
			}
			else if(slot.kind != 1 || screen.game.phase == GameState.STATE_ROUND_END
					|| tableArea.contains(slot.bounds))
			{
				abort = false;
			}
			draggingOverTable = false;
			if(abort) // dropped out of bounds: move back
				startSlotAnimation(index, null, false);
			else
			{
				// otherwise, reset origin and keep card where dropped
				if(slot.previous == null)
					slot.previous = new PointF();
				slot.previous.set(slot.origin);
				slot.origin.set(slot.bounds.left, slot.bounds.top);
				if(slot.queued)
				{
					slot.queued = false;
					startFlip(index);
				}
			}
			
		}
	}

	/**
	 * Moves a slot to the end of the list so it is drawn last and hit first by topSlotAt, and
	 * returns its new index.
	 */
	private synchronized int bringToFront(int index)
	{
		if(index != slots.size()-1)
		{
			CardSlot slot = slots.get(index);
			slots.remove(index);
			slots.add(slot);
			return (slots.size()-1);
		}
		return index;
	}

	/**
	 * Without dragging, a second call on a picked card clears it, which makes taps toggle; with
	 * dragging true the state is always set, to STATE_PICKED for player 0 and to 2 for others.
	 * capturedPoints is then recomputed.
	 */
	private synchronized void setSlotMode(int player, int index, boolean dragging)
	{
		if( index < 0 || index >= slots.size()) return;
		screen.playSound(2);
		int currentState = slots.get(index).state;
		slots.get(index).state = 
			(currentState != 0 && dragging == false)
				? 0
				: (player==0 ? STATE_PICKED : 2);
		recalcCapturedPoints();
	}

	/**
	 * Keeps each card's top-left corner and resizes its bounds and bitmap to the new card size.
	 */
	public synchronized void rescale()
	{
		AppGlobal agapp = (AppGlobal)screen.activity.getApplicationContext();
		cardWidth = agapp.cardWidth;
		cardHeight= agapp.cardHeight;
		for(int i=0; i<slots.size(); i++)
		{
			CardSlot slot = slots.get(i);
			slot.image = screen.table.getCardBitmap(slot.card.getIndex());
			float x = slot.bounds.left,
				  y = slot.bounds.top;
			slot.bounds = new RectF(x,y, x+cardWidth, y+cardHeight);
		}
	}

	/**
	 * The rectangle starts at the shadow offset but ends at the card's far corner, so it is
	 * smaller than the card by that offset. Callers already shift x and y by the offset, so the
	 * shadow shows below and to the right.
	 */
	public void drawShadow(Canvas canvas, float x, float y)
	{
		shadowRect.set(x+screen.layout.shadowOffset, 
						y+screen.layout.shadowOffset, 
						x+cardWidth, 
						y+cardHeight);
		float r = cardWidth/13;
		canvas.drawRoundRect(shadowRect, r, r, shadowPaint);
	}

	/**
	 * True while any slot is moving or flipping.
	 */
	public synchronized boolean isAnimating()
	{
		for(int i=0; i<slots.size(); i++)
			if(slots.get(i).moving || slots.get(i).flipping)
				return true;
		return false;
	}

	/**
	 * Clears every highlight and gives the matching card state 2. Because recalcCapturedPoints
	 * counts only state 1, capturedPoints ends at 0.
	 */
	public synchronized void selectCard(Card card)
	{
		for(int i=0; i<slots.size(); i++)
			slots.get(i).state = 0;
		int i = indexOfCard(card);
		if( i >= 0)
		{
			slots.get(i).state = 2;
			screen.playSound(2);
			recalcCapturedPoints();
		}
	}

	/**
	 * With includingFocused false, only highlights on captured cards are cleared.
	 */
	public void resetSelections(boolean includingFocused)
	{
		for(int i=0; i<slots.size(); i++)
			if(slots.get(i).state > 0)
				if(includingFocused || slots.get(i).captured)
					slots.get(i).state = 0;
		recalcCapturedPoints();
	}

	/**
	 * Deals one card per call and returns true once dealing should stop. Numbers below
	 * playerCount*3 go round the seats three times, starting left of the dealer; higher numbers go
	 * to the table.
	 */
	public synchronized boolean dealCard(int dealNumber)
	{
		GameState game = screen.game;
		int seat, player, column;
		boolean dealDone = false;
		boolean slotcard = false;

		if(dealNumber < game.playerCount * 3)
		{
			// Example: three players with dealer 2. Deal 0 goes to seat (3+0)%3 = 0 (kind 0), deal
			// 1 to seat 1 (kind 2), and column is dealNumber/3.
			seat = ((game.dealer + 1) + dealNumber % game.playerCount) % game.playerCount;
			// map the seat to its slot kind; the human's hand is kind 0
			player = (seat == 0) ? 0 : (seat + 1);
			// three rounds of dealing to every seat
			column = dealNumber / game.playerCount;
			// The last hand card is dealNumber playerCount*3-1 (5 with two players). Dealing stops
			// there except at the round's first deal (no pile and no table card yet), which goes
			// on to the table cards.
			dealDone = !(noCardsCaptured() && game.tableCards.isEmpty())
						&& (dealNumber >= game.playerCount*3 -1);
		}
		else // cards dealt to the table
		{
			// With two players, deals 6 to 9 give table columns 0 to 3; the deal stops after
			// column 3, so four table cards are laid out.
			column = dealNumber - game.playerCount * 3;
			player = 1;
			seat = 0;
			slotcard = true;
			dealDone = (column >= 3);
		}

		// An empty deck ends the deal at once.
		Card card = game.drawCard();
		if(card == null) 
			return true;
		if(player == 1)
			game.addToTable(card);
		else
			game.addToHand(seat, card);
		// The card starts on the deck pile and slides to its computed slot. Table cards and the
		// human's hand flip once they arrive, while opponents' cards stay face down and cannot be
		// picked up.
		PointF pt = computeSlotPoint(player, column);
		CardSlot slot = addSlot(player, card, pileX, pileY);
		if(player >= 2) 
			slot.selectable = false;
		startSlotAnimation(slots.size()-1, pt, slotcard || player <= 1);
		deckCount = game.deckSize();

		return dealDone;
	}
	
	/**
	 * Paints the deck pile and its count, then snapshots and advances every slot under the lock,
	 * then paints cards, shadows and pick glows from the snapshot. Move, flip and delayed-drop
	 * timings all scale with settings.speed.
	 */
	public void drawTable(Canvas canvas)
	{
		long currentTime = System.currentTimeMillis();
		boolean drawShadow = screen.settings.shadows;
		int selectedIdx, draggedPoints, c = deckCount;
		// The pile shows at most 2 + deckCount/8 cards. Example: 30 cards with pileOffset 2 gives
		// 5 cards at offsets -3, -1, 1, 3 and 5, each drawn up and to the left of the one before;
		// an empty deck draws none.
		if(deckCount >= 2) c = 2 + (c/8);
		float offset = c-(c*2);
		for(int i=0; i<c; i++)
		{
			offset += pileOffset;
			float px = pileX - offset, py = pileY - offset;
			if(i==0 && drawShadow)
				drawShadow(canvas, px, py);
			canvas.drawBitmap(screen.table.cardBack, px, py, cardPaint);
		}
		if(deckCount > 0 && screen.settings.showRemaining)
		{
			String tmp = ""+deckCount;
			canvas.drawText(tmp, countX, countY, this.countFillPaint);
			canvas.drawText(tmp, countX, countY, this.countStrokePaint);
		}
		long itemCount = 0;
		// Animation state advances only here, so a card's motion is driven by how often frames are
		// drawn.
		synchronized(this)
		{
			selectedIdx = indexOfCardId(selectedId);
			if(draggingOverTable && selectedIdx >= 0 && selectedIdx < slots.size())
				draggedPoints = slots.get(selectedIdx).card.getRankIndex();
			else
				draggedPoints = 0;
			float progress;
			CardSlot slot;
			for(int i=0, n = slots.size(); i<n; i++)
			{
				slot = slots.get(i);
				if(slot == null) continue;
				if(slot.moving == true)
				{
					PointF o = slot.origin, start = slot.moveStart;
					// Linear in time over speed*1000 ms. Example at speed 1: 250 ms into a move
					// from (0,0) to (200,100) puts the card at (50,25).
					progress = (currentTime - slot.moveTime)/(screen.settings.speed * 1000f);
					if(progress >= 1f)
					{
						slot.bounds.offsetTo(o.x, o.y);
						slot.moving = false;
						if(this.selectedId > 0 && slot.card.getIndex() == this.selectedId)
							this.selectedId = 0; // draggable card now in place
						if(slot.queued)
						{
							slot.queued = false;
							startFlip(i);
						}
					}
					else
						slot.bounds.offsetTo( start.x+(o.x-start.x)*progress, 
										  	  start.y+(o.y-start.y)*progress );
				}
				if(slot.flipping)
				{
					// The half turn takes speed*400 ms. Example at speed 1: after 100 ms the angle
					// is 45 degrees, still showing the back; after 300 ms it is 135 degrees,
					// showing the face.
					progress 	= (currentTime - slot.flipTime)/(screen.settings.speed * 400f);
					progress   *= 180f;
					if(progress >= 180f)
					{
						slot.faceDown = false;
						slot.flipping = false;
					}
					else 
						renderItems[i].angle = progress;
				}
				if(slot.dropTime > 0 && (currentTime-slot.dropTime) / (screen.settings.speed * 1200f) > 1f)
				{
					slot.dropTime = 0;
					startSlotAnimation(i, slot.dropPoint, false);
				}
				renderItems[i].bitmap = slot.locked ? null : slot.image;
				renderItems[i].x = slot.bounds.left;
				renderItems[i].y = slot.bounds.top;
				renderItems[i].faceDown = slot.faceDown;
				renderItems[i].flipping = slot.flipping;
				// Glows are suppressed while a card flips.
				renderItems[i].state = renderItems[i].flipping ? 0 : slot.state;
				renderItems[i].selected = (selectedIdx == i);
				itemCount++;
			}
		}

		for(int i2 = 0; i2 < itemCount; i2++)
		{
			DrawItem slot = renderItems[i2];
			if(slot.bitmap == null) continue;

			Bitmap bmp = slot.faceDown ? screen.table.cardBack : slot.bitmap;
			if(slot.flipping)
			{
				// Below 90 degrees the back turns away from the viewer; past 90 degrees the face
				// turns in, mirrored so that it ends flat.
				Bitmap layer = (slot.angle < 90) ? screen.table.cardBack : slot.bitmap;
				float degrees = (slot.angle < 90) ? -slot.angle : 180-slot.angle;
				bmp = flipBitmap(layer, layer.getWidth(), layer.getHeight(), degrees);
			}
			float x = renderItems[i2].x, y=renderItems[i2].y;
			if(drawShadow && ! slot.flipping)
			{
				float o = screen.layout.shadowOffset;
				if(renderItems[i2].selected) o *= 2.5f;
				drawShadow(canvas, x+o, y+o);
			}
			canvas.drawBitmap(bmp, x, y, cardPaint);
			boolean featured = renderItems[i2].state > 0;
			// if slot is selected, or dragging over table, and slot is last one dragged
			if(! featured && draggingOverTable && selectedIdx == i2)
				featured = true;
			if(featured)
			{
				// green when the points add up, otherwise blue (nothing chosen yet) or orange
				boolean illegal = 
					(draggedPoints == 0 && capturedPoints >= 15)
					|| (draggedPoints > 0 && capturedPoints + draggedPoints != 15);
				if(this.capturedPoints == HIDDEN_SCORE)
					illegal = false;
				int color = ! illegal ? 0xff4cff00
						: (capturedPoints == 0 ? 0xff004cff
							: 0xffff4c00);
				this.glowPaint.setColor(color);
				this.glowInnerPaint.setColor(color);
				canvas.drawRect(x+glowInset,
								y+glowInset, 
								x + cardWidth-glowInset,
								y + cardHeight-glowInset, 
								glowPaint);
				canvas.drawRect(x+glowInset,
								y+glowInset, 
								x + cardWidth-glowInset,
								y + cardHeight-glowInset, 
								glowInnerPaint);
			}
		}
	}


	/**
	 * Tests every candidate spot for the zone of the given kind, sums the card area it would
	 * overlap, and returns the best spot with a small random jitter. Random candidates, from
	 * GRID_SLOTS zero entries, need the zone wider and taller than a card, since nextInt requires
	 * a positive bound.
	 */
	public PointF findFreeSpot(int type)
	{
		float testOverlap, leastOverlap = 0f;
		PointF result = new PointF();
		RectF testRect = new RectF();
		RectF zone = zones.get(type);
		PointF[] dest; 
		if(type == 0)
			dest = ROW_SLOTS_A;
		else if (type == 1)
			dest = GRID_SLOTS;
		else
			dest = ROW_SLOTS_B;

		for(int i=0; i<dest.length; i++)
		{
			if(dest[i].x > 0)
			{
				testRect.left = zone.left + (zone.width() * dest[i].x) - (cardWidth/2);
				testRect.top  = zone.top + (zone.height() * dest[i].y) - (cardHeight/2);
			}
			else
			{
				int x = (int)(zone.width()-cardWidth),
					y = (int)(zone.height()-cardHeight);
				testRect.left = zone.left + screen.random.nextInt(x);
				testRect.top  = zone.top + screen.random.nextInt(y);
			}
			testRect.right = testRect.left + this.cardWidth;
			testRect.bottom = testRect.top + this.cardHeight;
			testOverlap = 0f;
			for(int j=0; j<slots.size(); j++)
			{
				RectF test2 = slots.get(j).bounds;
				// Each slot's bounds are moved to its origin as a side effect, so cards in motion
				// are counted where they will end up.
				if(slots.get(j).origin != null) 
				{
					test2.offsetTo(slots.get(j).origin.x, slots.get(j).origin.y);
				}
				if(RectF.intersects(test2, testRect))
					testOverlap += overlapArea(test2, testRect);
			}
			// A later candidate wins only by beating the best one by more than 5%. Example: with a
			// best of 1000, an overlap of 960 gives 1008 and loses, so fixed spots listed first
			// are preferred.
			if(i==0 || (1.05f*testOverlap) < leastOverlap)
			{
				leastOverlap = testOverlap;
				result.x = testRect.left;
				result.y = testRect.top;
			}
		}
		// nextInt(8) - 4 gives a shift of -4 to 3 pixels on each axis.
		result.x += screen.random.nextInt(8) - 4;
		result.y += screen.random.nextInt(8) - 4;
		return result;
	}

	/**
	 * Works as a toggle between gathering all free cards onto the human's label and scattering
	 * them again at random.
	 */
	public synchronized void rescatterCards()
	{
		// the first card on the board decides: if it is captured or locked,
		// everything is scattered again, otherwise everything is gathered
		boolean notOver = true;
		for(int i=0; i<slots.size(); i++)
		{
			CardSlot slot = slots.get(i);
			// Slots without bounds, or whose bottom edge is not below 1, are skipped both when
			// deciding and when moving.
			if(slot.bounds == null || !(slot.bounds.bottom > 1)) continue;
			if(slot.locked || slot.captured)
				notOver = false;
			break;
		}
		AppGlobal app = (AppGlobal)screen.activity.getApplicationContext();
		PointF pt = screen.handView.getLabelPosition(0);
		for(int i=0; i<slots.size(); i++)
		{
			CardSlot slot = slots.get(i);
			if(slot.bounds == null || !(slot.bounds.bottom > 1)) continue;
			if(! notOver)
			{
				slot.locked = false;
				slot.captured = false;
				slot.selectable = true;
				startSlotAnimation(i, randomSpawnPoint(app, slot.card), false);
			}
			else if(! slot.captured && ! slot.locked)
			{
				slot.captured = true;
				slot.selectable = false;
				if(selectedId > 0 && slot.card.getIndex() == this.selectedId)
					selectedId = 0;
				startSlotAnimation(i, pt, false);
			}
		}
	}

	/**
	 * Returns the top-left corner for card number index of a hand or of the table. kind 2 and
	 * above share the opponent zone, and their layout table is chosen by the player count.
	 */
	private PointF computeSlotPoint(int kind, int index)
	{
		int zoneIndex = kind;
		if(zoneIndex >= 2) zoneIndex = 2;
		RectF zone = zones.get(zoneIndex); 
		PointF[] dest = null;
		int count = this.screen.game.playerCount;
		// This writes to the stored opponent zone, so with three or more players its left edge
		// stays at 0 for every later call.
		if(count >= 3 && kind >= 2)
			zone.left = 0;
		if(kind == 0)
			dest = ROW_SLOTS_A;
		else if(kind == 1)
			dest = GRID_SLOTS;
		else if(kind >= 2)
		{
			if(count == 2)
				dest = ROW_SLOTS_B;
			else if(count == 3)
				dest = kind == 2 ? RIGHT_SLOTS : LEFT_SLOTS;
			else if(count == 4)
				dest = kind == 2 ? FAR_RIGHT_SLOTS 
							: (kind == 3 
								? CENTER_SLOTS 
								: FAR_LEFT_SLOTS);
			else
				dest = ROW_SLOTS_B;
		}
		float x	= zone.width() * dest[index].x,
			  y	= zone.height() * dest[index].y;
		// Spreads three cards evenly. Example: a 600-wide zone with 100-wide cards leaves 300 of
		// padding, 75 per gap, so the centres fall at 125, 300 and 475 and the left edges at 75,
		// 250 and 425 from zone.left.
		if(kind == 0 
		   || (kind == 2 
			   && this.screen.game.playerCount == 2))
		{
			// fixed card spacing, centered on zone.
			float width = zone.width(),
				availablePadding = width - (3 * cardWidth),
				padding = availablePadding / (1+3);
			x = padding + index * (padding + this.cardWidth) + (this.cardWidth / 2f); 
		}

		x += zone.left;
		y += zone.top;
		PointF pt = new PointF(x-(cardWidth/2), y-(cardHeight/2));
		return pt;
	}

	/**
	 * Moves the card to the end of the list and makes it a table card; with flip set, it also
	 * turns the card face up if needed and sends it to the freest table spot.
	 */
	private synchronized void placeCard(Card card, boolean flip)
	{
		int index = indexOfCard(card);
		if( index < 0 || index >= slots.size()) return;
		CardSlot slot = slots.remove(index);
		slots.add(slot);
		index = slots.size() - 1;
		slot.kind = 1;
		if(flip)
		{
			PointF pt = findFreeSpot(1);  
			if(slot.faceDown)
				startFlip(index);	
			startSlotAnimation(index, pt, false);
			slot.selectable = true;
		}
	}

	/**
	 * Builds the paints and the layout rectangles from the screen size and GameController.layout;
	 * drawTable, dragCard and computeSlotPoint depend on them.
	 */
	public void init()
	{
		AppGlobal app = (AppGlobal)screen.activity.getApplicationContext();
		float screenHeight = app.screenHeight;
		draggingOverTable = false;
		typeface = app.getTypeface(screen.context, 3);
		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cardPaint.setDither(true);
		float glowWidth = 0.007f * screenHeight;
		glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		glowPaint.setDither(true);
		glowPaint.setStyle(Paint.Style.STROKE);
		glowPaint.setStrokeWidth(glowWidth);
		try
		{
			glowPaint.setMaskFilter(new BlurMaskFilter(glowWidth, BlurMaskFilter.Blur.NORMAL));
		}
		catch(Exception e)
		{
			// the blur is optional
		}
		glowPaint.setColor(0xff4cff00);
		glowInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		glowInnerPaint.setDither(true);
		glowInnerPaint.setStyle(Paint.Style.STROKE);
		glowInnerPaint.setStrokeWidth(glowWidth / 2f);
		glowInnerPaint.setColor(0xff4cff00);
		countFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		countFillPaint.setDither(true);
		countFillPaint.setTypeface(typeface);
		countFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		countFillPaint.setColor(Color.WHITE);
		countFillPaint.setTextSize(screen.layout.fontSize * 1.9f);
		countFillPaint.setTextAlign(Paint.Align.LEFT);
		countStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		countStrokePaint.setDither(true);
		countStrokePaint.setTypeface(typeface);
		countStrokePaint.setStyle(Paint.Style.STROKE);
		countStrokePaint.setColor(Color.BLACK);
		countStrokePaint.setTextSize(countFillPaint.getTextSize());
		countStrokePaint.setTextAlign(Paint.Align.LEFT);
		countStrokePaint.setStrokeWidth(countStrokePaint.getTextSize() / 24f);
		shadowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setColor(0x931b1b1b);
		dragTolerance = 0.017f * screenHeight;
		pileOffset = Math.round(0.0022f * screenHeight);
		if(pileOffset <= 0)
			pileOffset = 1;
		glowInset = screenHeight * 0.005f;
		// The order matters: zones are looked up by kind, with 0 the hand, 1 the table and 2 every
		// opponent.
		zones = new ArrayList<RectF>();
		RectF handZone = new RectF(screen.layout.bottomRect);
		handZone.left = screen.layout.bodyRect.left;
		RectF tableZone = new RectF(screen.layout.bodyRect);
		RectF opponentZone = new RectF(screen.layout.topRect);
		opponentZone.left = screen.layout.bodyRect.left;
		opponentZone.top -= cardHeight;
		zones.add(handZone);
		zones.add(tableZone);
		zones.add(opponentZone);
		// Both areas are the layout rectangles widened by fractions of a card, so a drop near an
		// edge still counts.
		dropZone = new RectF(screen.layout.bottomRect);
		dropZone.left -= cardWidth / 2f;
		dropZone.right += cardWidth / 2f;
		dropZone.top -= cardHeight / 4f;
		dropZone.bottom += cardHeight / 2f;
		tableArea = new RectF(screen.layout.bodyRect);
		tableArea.left -= cardWidth / 4f;
		tableArea.right += cardWidth / 4f;
		tableArea.top -= cardHeight / 3f;
		tableArea.bottom += cardHeight / 5f;
		// The pile sits partly off the left edge of the screen, by 30% of a card's width.
		pileX = (int) -(0.3f * cardWidth);
		pileY = (int) (screen.layout.bodyRect.centerY() - cardHeight / 2f);
		countX = (int) (cardWidth * 0.25f);
		countY = pileY + (int) (cardHeight * 0.15f);
	}

	public synchronized void clearSlots()
	{
		deckCount = screen.game.deck.size();
		this.slots.clear();
		selectedId = 0;
	}

	/**
	 * Rebuilds the slots from saveState output. It returns 0 on success, -2 for too few fields or
	 * a version other than 1, -3 when the checksum does not match, and -4 on any exception.
	 * Existing slots are cleared first, even if loading then fails.
	 */
	public synchronized int loadState(String game)
	{
		deckCount = screen.game.deck.size();
		slots.clear();
		selectedId = 0;
		try {
			String subs[] = game.split("\\|");
			if(subs.length < 2) return -2;
			int checksum = Integer.parseInt(subs[0]);
			// The checksum covers everything after the first separator, as saveState computed it;
			// String.split drops the trailing empty field left by the final separator.
			String body = game.substring(game.indexOf('|')+1);
			if(checksum != AppUtils.checksum(body)) return -3;
			int version = Integer.parseInt(subs[1]);
			if(version != 1) return -2;
			if(version == 1)
			{
				for(int i=2; i<subs.length; i++)
				{
					loadSlot(subs[i]);
				}
			}
		} catch (Throwable e) {
			Log.d("@@@@ ESCOBA","Load err :"+e.toString()+" | "+e.getLocalizedMessage());
			return -4;
		}

		return 0;
	}

	/**
	 * Touches are ignored while the game is in STATE_PLAYING. A touch down only starts a drag if
	 * it lands on a pickable card, and the result reports whether the event was used.
	 */
	public boolean handleTouch(MotionEvent event)
	{
		boolean consumed = false;
		if(screen.game.phase == GameState.STATE_PLAYING) return consumed;
		int action = event.getAction();
		float x,y;
		int index;
		if(action == MotionEvent.ACTION_DOWN)
		{
			x =event.getX(); y = event.getY();
			index = topSlotAt(x,y);
			if(index >= 0)
			{
				CardSlot slot = slots.get(index);
				selectedId = slot.card.getIndex();
				dragCard(action, x, y);
				consumed = true;
			}
		}
		else if(action == MotionEvent.ACTION_UP)
		{
			x =event.getX(); y = event.getY();
			if(selectedId > 0)
			{
				dragCard(action, x, y);
				consumed = true;
			}
			else
				draggingOverTable = false;
		}
		else if(action == MotionEvent.ACTION_MOVE)
		{
			x =event.getX(); y = event.getY();
			if(selectedId > 0)
			{
				dragCard(action, x, y);
				consumed = true;
			}
		}
		return consumed;
	}

	/**
	 * Applies the play to GameState first, then animates it. The human's captures fly at once to
	 * the human's label. An opponent's captures are highlighted where they lie and leave after the
	 * drop delay, so the human can see what was taken.
	 */
	public synchronized void applyPlay(int player,
									   Card h, 
									   ArrayList<Card> t, 
									   int pts)
	{
		if(screen.game.playCard(player,h, t, pts))
		{
			screen.playSound(7);
			screen.hud.addPopup(player,pts);
		}
		// A played or taken card with value 1000 triggers an extra sound.
		boolean isEscoba = (h != null && h.getValue() == 1000);
		if(!isEscoba && t != null)
			for(int i=0; i<t.size(); i++)
				if(t.get(i).getValue() == 1000)
					isEscoba = true;
		
		if(isEscoba)
			screen.playSound(9);
		
		if(player == 0)
		{
			boolean altStack = t != null && t.size() > 0;
			if(altStack)
			{
				PointF dropPoint = screen.handView.getLabelPosition(player);
				CardSlot slot;
				for(int i=0, c=t.size(), id; i<c; i++)
				{
					id = indexOfCard(t.get(i));
					if(id >= 0)
					{
						slot = slots.get(id);
						startSlotAnimation(id, dropPoint, false);
						slot.state = 0;
						slot.captured = true;
						slot.kind = 1;
						if(this.selectedId > 0 && slot.card.getIndex() == this.selectedId)
							this.selectedId = 0;
					}
				}
				int index = indexOfCard(h);
				if(index >= 0)
				{
					slot = slots.get(index);
					startSlotAnimation(index, dropPoint, false);
					slot.state = 0;
					slot.captured = true;
					slot.kind = 1;
					if(this.selectedId > 0 && slot.card.getIndex() == this.selectedId)
						this.selectedId = 0;
				}
			}
			else
			{
				int index = indexOfCard(h);
				// A card played without captures is flipped to the table only if it is currently
				// highlighted with state 2.
				placeCard(h, (index >= 0) ? (slots.get(index).state == 2) : false);
			}
		}
		else
		{
			// place played card, flip it, move to table.
			// for all cards in alt stack, move to ai opponent capture space
			boolean altStack = t != null && t.size() > 0;
			if(altStack)
			{
				PointF dropPoint = screen.handView.getLabelPosition(player);
				CardSlot slot;
				int id;
				long dropTime = System.currentTimeMillis();
				for(int i=0, c=t.size(); i<c; i++)
				{
					id = indexOfCard(t.get(i));
					if(id >= 0)
					{
						slot = slots.get(id);
						slot.captured = true;
						slot.kind = 1;
						slot.dropPoint = dropPoint;
						slot.dropTime = dropTime;
						if(this.selectedId > 0 && slot.card.getIndex() == this.selectedId)
							this.selectedId = 0;
						// dragging true forces state 2 even if the card was already highlighted,
						// and bringToFront keeps the captured cards above the rest while they
						// wait.
						this.setSlotMode(player, id, true);
						bringToFront(id);
					}
				}
				int index = indexOfCard(h);
				if(index >= 0)
				{
					slot = slots.get(index);
					// startFlip has already cleared faceDown, so placeCard does not start a second
					// flip.
					startFlip(index);
					placeCard(h, true);
					slot.state = 2;
					slot.captured = true;
					slot.kind = 1;
					slot.dropPoint = dropPoint;
					slot.dropTime = dropTime;
					if(this.selectedId > 0 && slot.card.getIndex() == this.selectedId)
						this.selectedId = 0;
				}
			}
			else
			{
				placeCard(h, true);
			}
		}
	}

	/**
	 * Turns the seat's hand face up in a row at 20% of the board height, then sends it to the
	 * seat's label. dropTime is set one second ahead, so at speed 1 the cards leave after 1000 +
	 * 1200 = 2200 ms.
	 */
	public synchronized void sweepPlayerCards(int player)
	{
		AppGlobal app = (AppGlobal)screen.activity.getApplicationContext();
		float screenHeight = app.boardHeight;
		CardSlot c;
		long dropTime = System.currentTimeMillis() + 1000;
		PointF dropPoint = screen.handView.getLabelPosition(player);
		for(int i=0, id; i<screen.game.seats[player].hand.size(); i++)
		{
			id = indexOfCard(screen.game.seats[player].hand.get(i));
			id = bringToFront(id);
			if(id >= 0)
			{
				startFlip(id);
				c = slots.get(id);
				PointF pt = computeSlotPoint(0, i);
				pt.y = 0.20f*screenHeight;
				startSlotAnimation(id, pt, false);
				c.dropTime = dropTime;
				c.dropPoint = dropPoint;
				c.state = 0;
				c.captured = true;
				c.kind = 1;
				if(selectedId > 0 && c.card.getIndex() == selectedId)
					selectedId = 0;
			}
		}
		screen.game.sweepTable(player);
	}

	/**
	 * The copy fixes the set of cards to animate before the game state is updated; every slot
	 * found for them flies to the last seat's label.
	 */
	public synchronized void giveTableToLastSeat()
	{
		int player = screen.game.lastSeat;
		ArrayList<Card> cards = new ArrayList<Card>();
		for(int i=0; i<screen.game.tableCards.size(); i++)
			cards.add(screen.game.tableCards.get(i));
		capturedPoints = 0;
		screen.game.addCapturedCards(player, cards);
		selectedId = 0;
		PointF pt = screen.handView.getLabelPosition(player);
		for(int i=0, id, c=cards.size(); i<c; i++)
		{
			id = indexOfCard(cards.get(i));
			if(id >= 0)
			{
				CardSlot slot = slots.get(id);
				startSlotAnimation(id, pt, false);
				slot.state = 0;
				slot.captured = true;
				slot.kind = 1;
				if(selectedId > 0 && slot.card.getIndex() == selectedId)
					selectedId = 0;
			}
		}
	}

	/**
	 * The output is the checksum of the body, a separator, then the body: version 1 followed by
	 * each serialized slot, every one ending in a separator.
	 */
	public synchronized String saveState()
	{
		// format: checksum|version|slot|slot|...
		StringBuilder sb = new StringBuilder();
		sb.append(1).append("|"); 		// file format version
		for(int i=0; i<slots.size(); i++)
			sb.append(slots.get(i).serialize()).append("|");
	
 		String data = sb.toString();
	
		return (AppUtils.checksum(data) + "|" + data);
	}

	/**
	 * Highlights every table card with state 2, then sets capturedPoints to HIDDEN_SCORE so
	 * drawTable never shows any glow as illegal.
	 */
	public void concealTable()
	{
		for(int i=0; i<slots.size(); i++)
		{
			if(slots.get(i).kind == 1)
				setSlotMode(1, i, true);
		}
		capturedPoints = HIDDEN_SCORE;
	}

	/**
	 * Returns the card to where it was before its last accepted drop, or to its origin if it has
	 * never been dropped.
	 */
	public void snapCardBack(Card card)
	{
		if(card == null) return;
		int index = indexOfCard(card);
		if(index < 0) return;
		PointF pt = slots.get(index).previous;
		if(pt == null) 
			pt = slots.get(index).origin;
		startSlotAnimation(index, new PointF(pt.x, pt.y), false);
	}

	/**
	 * Returns the first slot whose card matches, or -1 for a null or unknown card.
	 */
	private int indexOfCard(Card card)
	{
		if(card == null) return -1;
		for(int i=0; i<slots.size(); i++)
		{
			Card cs = slots.get(i).card;
			if(cs.matches(card))
				return i;
		}
		return -1;
	}
	
	public boolean noCardsCaptured()
	{
		return !screen.game.hasCaptures();
	}

}
