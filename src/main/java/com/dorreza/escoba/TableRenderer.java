package com.dorreza.escoba;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import app.menu.GameSettings;

/**
 * Holds the board's bitmaps: the cloth, the corner menu icon, the card back, the dealer mark and
 * the card faces, each at the current board and card size (the game's sibling of MenuBitmaps).
 */
public class TableRenderer {

	private static final String[] SUITS = {"", "Oros", "Copas", "Espadas", "Bastos"};

	public Bitmap background;
	public Bitmap cornerBitmap;
	public Bitmap cardBack;
	public Bitmap dealerIcon;

	private GameController controller;
	// Faces by card index 1..48, drawn on first use for facesKey (deck and card size).
	private Bitmap[] faces = new Bitmap[49];
	private String facesKey = "";

	public TableRenderer(GameController controller) {
		this.controller = controller;
	}

	private int drawableId(String name) {
		Context ctx = controller.context;
		return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
	}

	/**
	 * Reloads the board bitmaps after a size, theme, back, deck or card-size change.
	 */
	public synchronized void rebuild() {
		Context ctx = controller.context;
		GameSettings settings = controller.settings;
		AppGlobal app = (AppGlobal) ctx.getApplicationContext();
		int w = Math.max(1, (int) app.cardWidth), h = Math.max(1, (int) app.cardHeight);
		background = app.getScaledCardBitmap(ctx, settings.getTableBackground(), (int) app.screenWidth, (int) app.screenHeight);
		RectF corner = controller.layout.cornerRect;
		int c = corner == null ? 1 : Math.max(1, (int) corner.width());
		cornerBitmap = app.getCachedCardBitmap(ctx, R.drawable.tablecorner, c, c);
		cardBack = app.getCachedCardBitmap(ctx, drawableId(settings.reverse), w, h);
		int d = Math.max(1, (int) (w / 3f));
		dealerIcon = app.getCachedCardBitmap(ctx, R.drawable.icodealer, d, d);
	}

	/**
	 * The face of the card with this index (1..48) for the chosen deck, at card size, with its
	 * rank and suit written on the deck's placeholder for that suit.
	 */
	public synchronized Bitmap getCardBitmap(int index) {
		Context ctx = controller.context;
		AppGlobal app = (AppGlobal) ctx.getApplicationContext();
		String deck = controller.settings.deck;
		int w = Math.max(1, (int) app.cardWidth), h = Math.max(1, (int) app.cardHeight);
		String key = deck + "_" + w + "_" + h;
		if (!key.equals(facesKey)) {
			faces = new Bitmap[49];
			facesKey = key;
		}
		if (faces[index] == null) {
			Card card = Card.fromIndex(index);
			Bitmap face = AppGlobal.createBitmapWithRetry(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(face);
			Bitmap base = app.getCachedCardBitmap(ctx, drawableId(deck + card.suit), w, h);
			if (base != null)
				canvas.drawBitmap(base, null, new RectF(0, 0, w, h), null);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			canvas.drawRoundRect(new RectF(w * 0.08f, h * 0.3f, w * 0.92f, h * 0.7f), w * 0.08f, w * 0.08f, paint);
			paint.setColor(Color.BLACK);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(w * 0.3f);
			canvas.drawText("" + card.rank, w / 2f, h * 0.5f, paint);
			paint.setTextSize(w * 0.17f);
			canvas.drawText(SUITS[card.suit], w / 2f, h * 0.64f, paint);
			faces[index] = face;
		}
		return faces[index];
	}
}
