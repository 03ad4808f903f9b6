/*
 * Renders table images for the menu: it picks a drawable by card count, decodes it at the
 * requested size, can stamp a centered, shadowed count label and a lock icon on it, and caches
 * each result under a key built from every input. renderCard and renderCardWithOptions choose the
 * drawable and hand off to renderCached, which applies drawLabel and then drawLockIcon. One Paint
 * is created lazily by initPaint and reused by every drawing call, and each method that touches it
 * is synchronized on the renderer.
 */
package app.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.dorreza.escoba.AppGlobal;
import com.dorreza.escoba.R;

import cache.BitmapCache;

public class CardBitmapRenderer {
	private BitmapCache cache;
	/**
	 * Set by initPaint; until then textSize, labelWidth and pinturaTxt hold no usable values.
	 */
	private boolean inicio;
	private Paint pinturaTxt;
	private float textSize;
	/**
	 * Pixel width of the sample string "1/3" at textSize, the reference drawLabel scales against.
	 */
	private float labelWidth;
	/**
	 * Decoded at a third of the height of the first card it is drawn on, then reused for every
	 * later card.
	 */
	private Bitmap lockIcon;

	public CardBitmapRenderer() {
		this.cache = null;
		this.inicio = false;
		this.pinturaTxt = null;
		this.textSize = 0.0f;
		this.labelWidth = 0.0f;
		this.lockIcon = null;
		this.cache = new BitmapCache(100, 100);
	}



    /**
     * Returns a new bitmap holding a copy of base with the label drawn on it, leaving base itself
     * untouched. A jugadores of -1 gives the cartas value followed by the label_players_abr
     * string; any other value gives "jugadores/cartas".
     */
    private synchronized Bitmap drawLabel(Context context,
                                          Bitmap base, int cartas, int jugadores) {
        if (!this.inicio) {
            initPaint(context);
        }
        String element = jugadores + "/" + cartas;
        if (jugadores == -1) {
        	element = cartas + " " + context.getString(R.string.label_players_abr);
        }

        Bitmap etiq = AppGlobal.createBitmapWithRetry(base.getWidth(),
                                                      base.getHeight(),
                                                      Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(etiq);
        canvas.drawBitmap(base, 0.0f, 0.0f, null);
        // Scale so that the sample label fills 35% of the bitmap width
        float scale = etiq.getWidth() * 0.35f / labelWidth;
        // For example, a bitmap 200 pixels wide with labelWidth 30 gives a scale of 70/30, about
        // 2.33, so a textSize of 24 becomes about 56 pixels.
        float dynamicTextSize = textSize * scale;
        pinturaTxt.setTextSize(dynamicTextSize);
        float x = etiq.getWidth() / 2f;
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the text is centered vertically on the bitmap.
        float y = (etiq.getHeight() / 2f) -
                ((pinturaTxt.descent() + pinturaTxt.ascent()) / 2f);
        // Black shadow, then white text shifted up and left
        pinturaTxt.setColor(Color.BLACK);
        canvas.drawText(element, x, y, pinturaTxt);
        // The shadow offset is a tenth of the drawn text size, about 5.6 pixels in the example
        // above.
        float factor = textSize * scale / 10.0f;
        pinturaTxt.setColor(Color.WHITE);
        canvas.drawText(element, x - factor, y - factor, pinturaTxt);
        return etiq;
    }

	    /**
	     * Copies base into a new bitmap and draws the lock icon over it; if the icon cannot be
	     * decoded, the copy comes back without it.
	     */
	    private synchronized Bitmap drawLockIcon(Context context, Bitmap base) {
	        if (!this.inicio) {
	            initPaint(context);
	        }

	        Bitmap etiq = AppGlobal.createBitmapWithRetry(base.getWidth(),
	                                                      base.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas lienzo = new Canvas(etiq);
	        lienzo.drawBitmap(base, 0, 0, null);
	        if (lockIcon == null) {
	            // Load lock icon at small size (1/3 of card height)
	            int lockSize = base.getHeight() / 3;
	            lockIcon = AppGlobal.decodeScaledBitmapStatic(context, R.drawable.icolock,
	                                                          lockSize, lockSize);
	        }
	        // Draw lock icon in top-right corner
	        if (lockIcon != null) {
	            // The left edge is the card width minus the icon width, so the icon sits flush
	            // against the right and top edges.
	            lienzo.drawBitmap(lockIcon, base.getWidth() - lockIcon.getWidth(), 0, pinturaTxt);
	        }

	        return etiq;
	    }

	private synchronized Bitmap renderCached(Context context,
			int imagen, int baseSize, int cartas, int jugadores, boolean soloPublico) {
		// The key holds every rendering input, for example "<id>_200_3_-1P" for a 200-pixel,
		// public-only card with three cards, so calls that differ in any argument get separate
		// bitmaps.
		String key = "" + imagen + "_" + baseSize + "_" + cartas + "_" + jugadores + (soloPublico ? "P" : "");
		Bitmap b = cache.get(key);
		// A bitmap that has been recycled can no longer be drawn, so it is rendered again and
		// replaces the cache entry.
		if ((b == null) || b.isRecycled()) {
			b = AppGlobal.decodeScaledBitmapStatic(context, imagen,
					baseSize, baseSize);
			// Values below -1 skip the label entirely, while -1 still draws the form without a
			// player count.
			if (b != null && jugadores >= -1)
				b = drawLabel(context, b, cartas, jugadores);
			if (b != null && soloPublico)
				b = drawLockIcon(context, b);
			// A failed decode returns null without caching anything, so the next call tries again.
			if (b != null) {
				cache.put(key, b);
			}
		}
		return b;
	}

	/**
	 * Must run before any drawing because drawLabel reads textSize, labelWidth and pinturaTxt; the
	 * flag set at the end limits it to one run.
	 */
	private synchronized void initPaint(Context context) {
		textSize = context.getResources().getDimensionPixelSize(
				R.dimen.font_size);
		pinturaTxt = new Paint(Paint.ANTI_ALIAS_FLAG);
		pinturaTxt.setDither(true);
		pinturaTxt.setTextAlign(Paint.Align.CENTER);
		pinturaTxt.setTextSize(textSize);
		pinturaTxt.setTypeface(Typeface.DEFAULT_BOLD);
		// Compute label width for a fixed string
		Rect r = new Rect();
		String ejemplo = "1/3";
		pinturaTxt.getTextBounds(ejemplo, 0, ejemplo.length(), r);
		labelWidth = r.width();
		inicio = true;
	}

	public synchronized Bitmap renderCard(Context context,
			int baseSize, int cartas) {
		// Passing -1 draws the label without a player count and without the lock icon.
		return renderCardWithOptions(context, baseSize, cartas, -1, false);
	}

	public synchronized Bitmap renderCardWithOptions(Context context,
			int baseSize, int cartas, int jugadores, boolean soloPublico) {
		// A cartas of 3 or 4 selects the matching table drawable; every other value, including 2,
		// falls back to table2.
		int imagen = R.drawable.table2;
		if (cartas == 3)
			imagen = R.drawable.table3;
		else if (cartas == 4)
			imagen = R.drawable.table4;
		return renderCached(context, imagen, baseSize, cartas, jugadores, soloPublico);
	}

}
