/*
 * Shows short-lived text announcements over the game board, kept in a fixed ring of ten reusable
 * items. addPopup and addSurrenderPopup fill the slot at nextIndex with text, a start time and a
 * 4.5 second duration, then advance the index, overwriting the oldest entry once all ten are used.
 * init must run first, because draw and expireOld do nothing until it sets ready. draw fades each
 * active item from opaque to transparent over its duration, and expireOld clears finished items at
 * most every half second.
 */
package com.dorreza.escoba;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;

public class MessagePopups {

    private Typeface typeface = null;
    /**
     * The only type draw renders; both add methods assign it.
     */
    private final int defaultType = 1;

    private GameController host = null;

    private final int maxPopups = 10;
    /**
     * Ring buffer; nextIndex is the slot the next popup overwrites, wrapping from 9 back to 0.
     */
    PopupItem[] popups = new PopupItem[maxPopups];
    int nextIndex = 0;

    /**
     * 4500 ms lifetime, used both for the fade in draw and the cutoff in expireOld.
     */
    private final int duration = 1500 * 3;

    long lastCheckTime = 0;
    private final int checkInterval = 500;

    private Paint fillPaint = null;
    private Paint textPaint = null;
    private final int maxAlpha = 255;
    float lineHeight = 0;
    float strokeWidth = 0;
    boolean ready = false;

    MessagePopups(GameController view) {
        host = view;
        for(int i = 0; i < maxPopups; ++i) {
            popups[i] = new PopupItem();
        }
        // Paints
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setDither(true);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setDither(true);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFB6FF00);
    }

    public synchronized void addPopup(int player, int type) {

        PopupItem item = popups[nextIndex];

        // Deactivated while its fields are rewritten so the item is not drawn half-updated, then
        // switched on again below.
        item.active = false;

        item.type = defaultType;
        item.startTime = System.currentTimeMillis();
        item.duration = duration;

        item.position.x = host.layout.headerRect.centerX();
        item.position.y = host.layout.bodyRect.centerY();

        // Type picks the localized message, 0 to 3; any other value leaves the text the slot held
        // before, or null if the slot was never used.
        if (0 == type) {
            item.text = host.context.getString(R.string.game_escoba);
        } else if (1 == type) {
            item.text = host.context.getString(R.string.game_escobareparto);
        } else if (2 == type) {
            item.text = host.context.getString(R.string.game_escobareparto2x);
        } else if (3 == type) {
            item.text = host.context.getString(R.string.game_escobaenmano);
        }

        item.active = true;

        // Advances the ring; after ten popups the first slot is reused even if it is still
        // showing.
        if (++nextIndex >= maxPopups) {
            nextIndex = 0;
        }

    }

    public synchronized void addSurrenderPopup(int position) {

        PopupItem item = popups[nextIndex];

        item.active = false;

        item.type = defaultType;
        item.startTime = System.currentTimeMillis();
        item.duration = duration;

        item.position.x = host.layout.headerRect.centerX();
        // Placed at the bottom of the body area, where addPopup uses its vertical centre.
        item.position.y = host.layout.bodyRect.bottom;
        item.text = host.context.getString(R.string.game_renuncio);
        item.active = true;

        if (++nextIndex >= maxPopups) {
            nextIndex = 0;
        }
    }


    public void init() {
        // dimensions
        AppGlobal res = (AppGlobal) host.activity.getApplicationContext();
        ready = true;

        // text
        typeface = res.getTypeface(host.context, 2);
        textPaint.setTypeface(typeface);

        // text paints
        textPaint.setTextSize(host.layout.fontSize * 2.2f);

        Rect bounds = new Rect();
        textPaint.getTextBounds("0", 0, 1, bounds);
        lineHeight = bounds.height() * 1.2f;
        strokeWidth = bounds.height() * .1f;
    }

    public void draw(Canvas canvas) {

        int initialAlpha = maxAlpha;

        if (!ready) {
            return;
        }

        long now = System.currentTimeMillis();
        // Starts one past nextIndex and wraps, so all ten slots are visited once, ending with
        // nextIndex; e.g. nextIndex 9 visits 0 through 9.
        int index = nextIndex + 1;

        for(int i = 0; i < maxPopups; ++i, ++index) {

            // walk the ring buffer, wrapping around
            if (index >= maxPopups) {
                index = 0;
            }

            PopupItem item = popups[index];

            if (!item.active) {
                continue;
            }

            long displayTime = now - item.startTime;
            float phase = (float)displayTime / item.duration;
            if (phase < 0) {
                phase = 0;
            } else if (phase > 1) {
                phase = 1;
            }

            // Linear fade: 2250 ms into a 4500 ms popup gives phase 0.5 and alpha 255 - 127 = 128;
            // the clamp above keeps alpha between 0 and 255.
            int alpha = initialAlpha - (int)(initialAlpha * phase);

            if (item.type == 1) {
                String primary = item.text;
                if (primary != null && item.position !=null) {

                    // outline
                    textPaint.setColor(0xFF000000);
                    // Alpha is set after setColor because setColor replaces the alpha with the
                    // colour's own.
                    textPaint.setAlpha(alpha);
                    // A black stroked pass first, then the fill drawn over it, leaves a dark
                    // outline around the gold text.
                    textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    textPaint.setStrokeWidth(strokeWidth);
                    canvas.drawText(primary, item.position.x, item.position.y, textPaint);
                    // draw text
                    textPaint.setColor(0xFFFFD05D);
                    textPaint.setAlpha(alpha);
                    textPaint.setStyle(Paint.Style.FILL);
                    canvas.drawText(primary, item.position.x, item.position.y, textPaint);
                }

            }
        }
    }

    public void expireOld() {
        if (!ready) {
            return;
        }
        long now = System.currentTimeMillis();

        // The first call only records the time, so expiry checks begin half a second later.
        if (lastCheckTime == 0) {
            lastCheckTime = now;
        }

        if (now - lastCheckTime < checkInterval) {
            return;
        }

        lastCheckTime = now;

        for(int i = 0; i < maxPopups; ++i) {
            PopupItem item = popups[i];
            long displayTime = now - item.startTime;
            // Never-used items have start time and duration 0, so they pass this test, but they
            // were already inactive.
            if (displayTime > item.duration) {
                item.active = false;
            }
        }
    }

    private class PopupItem {

        boolean active = false;
        int type = 0;
        long startTime = 0;
        long duration = 0;
        PointF position = new PointF();
        String text = null;
        String secondary = null;
        String tertiary = null;

    }
}
