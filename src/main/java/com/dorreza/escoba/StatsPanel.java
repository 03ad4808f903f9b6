/*
 * Draws a scrollable statistics and achievements list onto a Canvas below the menu header, using
 * data from GameStats and AchievementManager. loadStats builds the row list once and refills its
 * values on every call. draw lazily sets up the paints and stats, then walks the rows with a
 * running baseline shifted by scrollOffset. onTouchEvent is the only method that changes
 * scrollOffset. When showingOld is set, draw switches to drawOldStats, a fixed layout that does
 * not scroll.
 */
package com.dorreza.escoba;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;

import app.consent.AppUtils;
import app.menu.MainMenuView;

import java.util.ArrayList;

public class StatsPanel {
    private MainMenuView gameScreen;
    private Context context;
    private float viewWidth, viewHeight;
    /**
     * Total height of all rows plus a margin above and below; onTouchEvent uses it to cap
     * scrolling.
     */
    private float contentHeight = 0;
    /**
     * Vertical band the list is clipped to; touches must start inside it to begin a drag.
     */
    private float listTop, listBottom;
    private Paint textPaint, linePaint, highlightPaint, boldPaint;
    /**
     * shortSide holds boardHeight, and only drawOldStats reads it to choose its gap size.
     */
    private float shortSide, margin, shadowOffset = 0, contentLeft, contentRight,
        rowHeight = 0, rowPadding;
    boolean initialized = false;
    private GameStats stats = null;
    private ArrayList<Row> rows = null;
    boolean showingOld = false;
    /**
     * scrollOffset is the number of pixels the content is moved up, kept between 0 and
     * contentHeight minus the band height; touchY is the last pointer y seen during a drag.
     */
    float scrollOffset = 0, touchY = 0;
    boolean dragging = false;
    private String completedText;



    public StatsPanel(MainMenuView gameScr) {
        gameScreen = gameScr;
        context = gameScr.context;
    }

    /**
     * Line height of textPaint scaled by h. drawText resizes textPaint, so the result depends on
     * the size set by the most recent drawText call that used textPaint.
     */
    private float textHeight(float h) {
        Paint p = textPaint;
        return (p.descent() - p.ascent()) * h;
    }

    // Draws the text twice: a shadow pass and a colored pass offset by shadowOffset
    private void drawText(Canvas canvas, float x, float y, String text, int orientation, int style) {
        // x arrives as a fraction of the view width, while y is already in pixels.
        x = viewWidth * x;
        Paint p = textPaint;

        int shadowColor = gameScreen.paletteColor20;
        int color = gameScreen.paletteColor21;
        // Styles 1 and 3 set no size and keep this default; any unlisted style falls back to 0.9
        // in default.
        float sizeMod = 1.2f; // large

        switch (style) {
            case 0:
                sizeMod = 0.9f; // normal
                break;
            case 10:
                sizeMod = 0.8f;
                color = gameScreen.paletteColor22;
                break;
            case 11:
                sizeMod = 0.8f;
                color = gameScreen.paletteColor24;
                break;
            case 12:
                color = gameScreen.paletteColor26;
                sizeMod = 1.0f;
                break;
            case 13:
                color = gameScreen.paletteColor23;
                // Styles 13 and 14 draw with boldPaint, so its size and alignment change instead
                // of textPaint's.
                p = boldPaint;
                sizeMod = 0.9f;
                break;
            case 14:
                color = gameScreen.paletteColor22;
                p = boldPaint;
                sizeMod = 1.1f;
                break;
            case 1:
                color = gameScreen.paletteColor22;
                break;
            case 2:
                color = gameScreen.paletteColor23;
                sizeMod = 1.1f;
                break;
            case 3:
                color = gameScreen.paletteColor24;
                break;
            case 4:
                color = gameScreen.paletteColor25;
                sizeMod = 0.8f;
                break;
            case 5:
                color = gameScreen.paletteColor26;
                sizeMod = 0.7f;
                break;
            default:
                sizeMod = 0.9f;
        }

        // The alignment stays on the shared paint; an orientation that matches none of the three
        // ordinals keeps whatever alignment was set before.
        if (orientation==Paint.Align.LEFT.ordinal())
            p.setTextAlign(Paint.Align.LEFT);
        if (orientation==Paint.Align.CENTER.ordinal())
            p.setTextAlign(Paint.Align.CENTER);
        if (orientation==Paint.Align.RIGHT.ordinal())
            p.setTextAlign(Paint.Align.RIGHT);

        // Example: a layout fontSize of 40 with style 10 gives 32 px text.
        p.setTextSize(gameScreen.layout.fontSize * sizeMod);
        p.setColor(shadowColor);
        canvas.drawText(text, x, y, p);

        p.setColor(color);
        canvas.drawText(text, x - shadowOffset, y - shadowOffset, p);
    }


    /**
     * Rows carry an id for value lookup and a style that picks both their height and their drawing
     * branch. Id 0 marks spacers and fixed text that fillValues never fills. The escobas row and
     * the achievements title both use id 20, and the lookup stops at the first match, so only the
     * escobas row gets a value.
     */
    private void buildRows(ArrayList<AchievementManager.Achievement> achievements) {
        rows = new ArrayList<>();

        rows.add(new Row(15 /*&id*/, 2 /*&layout*/, context.getResources().getString( R.string.stats_pointsPE)+ " :"));
        rows.add(new Row(0 /*&id*/, 0 /*&layout*/));
        rows.add(new Row(1 /*&id*/, 1 /*&layout*/, context.getResources().getString( R.string.stats_played)+ " :"));
        rows.add(new Row(2 /*&id*/, 1 /*&layout*/, context.getResources().getString( R.string.stats_finished)+ " :"));
        rows.add(new Row(3 /*&id*/, 3 /*&layout*/, context.getResources().getString(R.string.stats_victory)+ " :"));
        rows.add(new Row(4 /*&id*/, 3 /*&layout*/, context.getResources().getString(R.string.stats_tie)+ " :"));
        rows.add(new Row(5 /*&id*/, 3 /*&layout*/, context.getResources().getString(R.string.stats_lost)+ " :"));
        rows.add(new Row(0 /*&id*/, 0 /*&layout*/));

        rows.add(new Row(0 /*&id*/, 0 /*&layout*/));
        rows.add(new Row(6 /*&id*/, 1 /*&layout*/, context.getResources().getString( R.string.stats_totals)));
        rows.add(new Row(8 /*&id*/, 3 /*&layout*/, context.getResources().getString(R.string.stats_rounds_finished)+ " :"));
        rows.add(new Row(9 /*&id*/, 3 /*&layout*/, context.getResources().getString(R.string.stats_rounds_victory)+ " :"));
        rows.add(new Row(10 /*&id*/, 3 /*&layout*/, context.getResources().getString(R.string.stats_rounds_tie)+ " :"));
        rows.add(new Row(11 /*&id*/, 3 /*&layout*/, context.getResources().getString(R.string.stats_rounds_lost)+ " :"));
        rows.add(new Row(0 /*&id*/, 0 /*&layout*/));
        rows.add(new Row(20 /*&id*/, 3 /*&layout*/, context.getResources().getString( R.string.stats_escobas)+ " :"));
        rows.add(new Row(21 /*&id*/, 3 /*&layout*/, context.getResources().getString( R.string.stats_seven_oros)+ " :"));
        rows.add(new Row(22 /*&id*/, 3 /*&layout*/, context.getResources().getString( R.string.stats_sevens)+ " :"));
        rows.add(new Row(23 /*&id*/, 3 /*&layout*/, context.getResources().getString( R.string.stats_oros)+ " :"));
        rows.add(new Row(24 /*&id*/, 3 /*&layout*/, context.getResources().getString( R.string.stats_cards)+ " :"));
        rows.add(new Row(25 /*&id*/, 3 /*&layout*/, context.getResources().getString( R.string.stats_points)+ " :"));

        rows.add(new Row(0 /*&id*/, 0 /*&layout*/));
        rows.add(new Row(20 /*&id*/, 1 /*&layout*/, context.getResources().getString(R.string.achi_title)));

        for (int i = 0; i < achievements.size(); i++) {
            AchievementManager.Achievement a = achievements.get(i);
            // The achievement title becomes the first line and its text becomes the second line
            // drawn by style 4; ids from 100 keep the rows in step with the achievement index used
            // in fillValues.
            rows.add(new Row(i + 100, 4 /*&layout*/, a.title, a.text));
        }

        rows.add(new Row(0 /*&id*/, 0 /*&layout*/));
        rows.add(new Row(0 /*&id*/, 5 /*&layout*/, "(*)"));
        rows.add(new Row(0 /*&id*/, 6 /*&layout*/, context.getResources().getString(R.string.achi_info1)));
        rows.add(new Row(0 /*&id*/, 6 /*&layout*/, context.getResources().getString(R.string.achi_info2)));

        // calc heights
        contentHeight = 0;
        // Base height is 0.8 of a text line; for example, with a base of 20 px a style 4
        // achievement row is 56 px. Style 5 is nearly zero, so the "(*)" marker shares a line with
        // the info text after it.
        rowHeight = textHeight(0.8f);
        for (int n = 0; n < rows.size(); n++) {
            float h = 0;
            switch (rows.get(n).style) {
                case 0:
                    h = 0.50f * rowHeight;
                    break;
                case 1:
                    h = 1.30f * rowHeight;
                    break;
                case 2:
                    h = 1.30f * rowHeight;
                    break;
                case 3:
                    h = 1.10f * rowHeight;
                    break;
                case 4:
                    h = 2.80f * rowHeight;
                    break;
                case 5:
                    h = 0.01f;
                    break;
                case 6:
                    h = 1.00f * rowHeight;
                    break;
            }
            rows.get(n).rowHeight = h;
            contentHeight = contentHeight + h;
        }
        contentHeight = contentHeight + (margin * 2f);
    }


    private void initPaints() {
        // Set first, which stops loadStats from calling back into this method.
        initialized = true;

        viewWidth = gameScreen.screenWidth;
        viewHeight = gameScreen.screenHeight;

        shortSide = gameScreen.boardHeight;

        // Example: a 1000 px wide view gives a 20 px margin and a shadowOffset of about 2.86;
        // anything under 1 is raised to 1.
        margin = viewWidth / 50f;
        if (margin < 2) margin = 2;

        contentLeft = viewWidth * 0.06f;
        contentRight = viewWidth * 0.95f;

        // Example: a 1600 px tall view gives 4 px of padding.
        rowPadding = Math.round(viewHeight / 400f);
        if (rowPadding < 1) rowPadding = 1;

        shadowOffset = viewWidth / 350f;
        if (shadowOffset <= 1)
            shadowOffset = 1;

        AppGlobal global = (AppGlobal) gameScreen.activity.getApplicationContext();

        Typeface face = global.getTypeface(context, 5);
        Typeface bold = global.getTypeface(context, 4);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setDither(true);
        textPaint.setTextSize(gameScreen.layout.fontSize * 1.0f);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(face);

        boldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boldPaint.setDither(true);
        boldPaint.setTextSize(gameScreen.layout.fontSize * 1.0f);
        boldPaint.setTextAlign(Paint.Align.LEFT);
        boldPaint.setTypeface(bold);


        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setDither(true);
        linePaint.setColor(0xAA505050);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setDither(true);
        highlightPaint.setColor(0x80101010);
        highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);




        // draw places the first baseline at headerRect.bottom plus two margins. Moving listTop up
        // one text line keeps that row's ascent inside the clip band.
        listTop = gameScreen.layout.headerRect.bottom + margin * 2f;
        listTop = listTop - textHeight(1f);
        // The band ends one button height above the button row, less a margin.
        listBottom = gameScreen.layout.buttonRect.top - gameScreen.layout.buttonRect.height() - margin;

        completedText = context.getString(R.string.achi_completed);
    }

    /**
     * Updates only the first row with a matching id. A null argument leaves that field as it is,
     * and value2 is stored as percentText.
     */
    private void setRowText(int id, String title, String value, String value2) {
        for (int n = 0; n < rows.size(); n++)
            if (rows.get(n).id == id) {
                if (title != null)
                    rows.get(n).title = title;
                if (value != null)
                    rows.get(n).value = value;
                if (value2 != null)
                    rows.get(n).percentText = value2;
                break;
            }
    }

    /**
     * The same first-match lookup as setRowText, but it sets the highlight flag and an optional
     * percentText.
     */
    private void setRowHighlight(int id, boolean on, String value) {
        for (int n = 0; n < rows.size(); n++)
            if (rows.get(n).id == id) {
                rows.get(n).highlighted  = on;
                if (value != null)
                    rows.get(n).percentText = value;
                break;
            }
    }
    private void setRowValue(int id, String title, String value) {
        setRowText(id, title, value, null);
    }

    private void setRowValueWithPercent(int id, String title, String value, String value2) {
        setRowText(id, title, value, value2);
    }

    private void setRowFlag(int id, boolean on, String status) {
        setRowHighlight(id, on, status);
    }


    /**
     * The ids used here must match those assigned in buildRows; an id with no row is silently
     * ignored. Rows are built only once, so an achievement whose index has no row gets no flag.
     */
    private void fillValues(ArrayList<AchievementManager.Achievement> achievements) {
        // fill in values
        setRowValue(15, null, AppUtils.formatScore(stats.scorePrimary) + "");
        setRowValue(1, null, stats.totalStarted + "");
        setRowValue(2, null, stats.totalFinished + "");
        setRowValueWithPercent(3, null, stats.totalWon + "", "(" + stats.formatTournamentPercent(1) + "%)");
        setRowValueWithPercent(4, null, stats.totalTie + "", "(" + stats.formatTournamentPercent(2) + "%)");
        setRowValueWithPercent(5, null, stats.totalLost + "", "(" + stats.formatTournamentPercent(3) + "%)");
        setRowValue(8, null, stats.gamesFinished + "");
        setRowValueWithPercent(9, null, stats.gamesWon + "", "(" + stats.formatGamePercent(1) + "%)");
        setRowValueWithPercent(10, null, stats.gamesTie  + "", "(" + stats.formatGamePercent(2) + "%)");
        setRowValueWithPercent(11, null, stats.gamesLost  + "", "(" + stats.formatGamePercent(3) + "%)");
        setRowValue(20, null, stats.escobas + "");
        setRowValue(21, null, stats.sevenOros + "");
        setRowValue(22, null, stats.sevens + "");
        setRowValue(23, null, stats.oros + "");
        setRowValue(24, null, stats.cards + "");
        setRowValue(25, null, stats.points + "");

        for (int i = 0; i < achievements.size(); i++) {
            AchievementManager.Achievement a = achievements.get(i);
            // unlocked turns the row's highlight on, and progressText becomes the text shown when
            // the row is not highlighted.
            setRowFlag(i + 100, a.unlocked, a.progressText);
        }

    }

    public synchronized void draw(Canvas canvas) {

        if (showingOld) {
            drawOldStats(canvas);
            return;
        }

        // Paints go first because the row heights that loadStats computes depend on textPaint's
        // size.
        if (!initialized)
            initPaints();
        if (stats==null)
            loadStats();

        float y = gameScreen.layout.headerRect.bottom + margin * 2f;
        // The culling window reaches a few lines past the clip band, so partly visible rows are
        // still drawn. Rows outside it are skipped but still advance y, which keeps later rows in
        // place.
        float visibleTop = listTop-textHeight(3), visibleBottom = listBottom + textHeight(2);
        float c2 = textHeight(1);
        String text;
        Row row;

        // content
        y = y - scrollOffset;

        // Clipping keeps scrolled rows from drawing over the header or the buttons; restore
        // removes the clip before the divider lines are drawn.
        canvas.save();
        canvas.clipRect(0f, listTop, viewWidth, listBottom);

        for (int n=0; n<rows.size(); n++) {
            row = rows.get(n);
            if (y < visibleTop || y > visibleBottom) {
                y = y + row.rowHeight;
                continue;
            }

            if (row.style == 1) {
                text = row.title;
                if (text!=null)
                    drawText(canvas, 0.05f, y, text, Paint.Align.LEFT.ordinal(), 3);
                text = row.value;
                if (text!=null)
                    drawText(canvas, 0.8f, y, text, Paint.Align.RIGHT.ordinal(), 14);
            }
            else if (row.style == 2) {
                text = row.title;
                if (text!=null)
                    drawText(canvas, 0.05f, y, text, Paint.Align.LEFT.ordinal(), 3);
                text = row.value;
                if (text!=null)
                    drawText(canvas, 0.89f, y, text, Paint.Align.RIGHT.ordinal(), 3);
            }
            else if (row.style == 3) {
                text = row.title;
                if (text!=null)
                    drawText(canvas, 0.08f, y, text, Paint.Align.LEFT.ordinal(), 0);
                text = row.value;
                if (text!=null)
                    drawText(canvas, 0.80f, y, text, Paint.Align.RIGHT.ordinal(), 14);
                text = row.percentText;
                if (text!=null)
                    drawText(canvas, 0.99f, y, text, Paint.Align.RIGHT.ordinal(), 13);
            }
            else if (row.style == 4) {
                // The box for an achievement starts one text line above the baseline and fills the
                // row height, inset by rowPadding at the top and bottom.
                float top = y - c2;

                if (row.highlighted) {
                    canvas.drawRect(contentLeft, top + rowPadding, contentRight,top + row.rowHeight - rowPadding, highlightPaint);
                    // An unlocked achievement gets the box drawn beneath its text, plus the
                    // completed label.
                    drawText(canvas, 0.94f, y + rowPadding, completedText, Paint.Align.RIGHT.ordinal(), 11);
                } else {
                    text = row.percentText;
                    if (text!=null)
                        drawText(canvas, 0.89f, y + rowPadding, text, Paint.Align.CENTER.ordinal(), 12);
                }

                text = row.title;
                if (text!=null)
                    drawText(canvas, 0.08f, y + rowPadding, text, Paint.Align.LEFT.ordinal(), 0);
                text = row.value;
                if (text!=null)
                    drawText(canvas, 0.08f, y + rowHeight + rowPadding + rowPadding, text, Paint.Align.LEFT.ordinal(), 10);

                // A locked achievement gets the translucent box drawn after its text, so it covers
                // and dims the row.
                if (!row.highlighted)
                    canvas.drawRect(contentLeft, top + rowPadding, contentRight,top + row.rowHeight - rowPadding, highlightPaint);
            }
            else if (row.style == 5) {
                text = row.title;
                if (text!=null)
                    drawText(canvas, 0.10f, y, text, Paint.Align.LEFT.ordinal(), 5);
            }
            else if (row.style == 6) {
                text = row.title;
                if (text!=null)
                    drawText(canvas, 0.16f, y, text, Paint.Align.LEFT.ordinal(), 5);
            }

            y = y + row.rowHeight;
        }
        canvas.restore();


        // Header line
        if (scrollOffset>0) {
             canvas.drawRect(margin, listTop-2, viewWidth - margin, listTop, linePaint);
        }
        // Footer line
        canvas.drawRect(margin, listBottom, viewWidth - margin, listBottom+2, linePaint);

    }


    /**
     * Uses a fixed layout with no clipping, scrolling or row list. y steps down by multiples of
     * the current text height, and the paint and stats setup runs lazily as in draw.
     */
    public synchronized void drawOldStats(Canvas canvas){
        if (!initialized)
            initPaints();
        if (stats==null)
            loadStats();

        float y;

        // Uses a 2 px or 5 px gap depending on whether boardHeight is below 500.
        float c = (shortSide < 500) ? 2f : 5f;

        // Example: a board height of 480 uses c=2, so the first baseline is 4 px below the header.
        y = gameScreen.layout.headerRect.bottom + c * 2;

        drawText(canvas, 0.9f, y, "*OLD*", Paint.Align.LEFT.ordinal(), 3);

        drawText(canvas, 0.06f, y, context.getResources().getString( R.string.stats_played)+ " :", Paint.Align.LEFT.ordinal(), 3);
        drawText(canvas, 0.8f, y, stats.totalStarted+ "", Paint.Align.RIGHT.ordinal(), 1);
        y = y + textHeight(1.1f);
        drawText(canvas, 0.06f, y, context.getResources().getString( R.string.stats_finished)+ " :", Paint.Align.LEFT.ordinal(), 3);
        drawText(canvas, 0.8f, y, stats.totalFinished+ "", Paint.Align.RIGHT.ordinal(), 1);
        y = y + textHeight(1.0f);
        drawText(canvas, 0.12f, y, context.getResources().getString(R.string.stats_victory)+ " :", Paint.Align.LEFT.ordinal(), 0);
        drawText(canvas, 0.8f, y, stats.totalWon + "", Paint.Align.RIGHT.ordinal(), 1);
        drawText(canvas, 0.89f, y, "(" + stats.formatTournamentPercent(1) + "%)", Paint.Align.CENTER.ordinal(), 2);
        y = y + textHeight(0.9f);
        drawText(canvas, 0.12f, y, context.getResources().getString(R.string.stats_lost)+ " :", Paint.Align.LEFT.ordinal(), 0);
        drawText(canvas, 0.8f, y, stats.totalLost + "", Paint.Align.RIGHT.ordinal(), 1);
        drawText(canvas, 0.89f, y, "(" + stats.formatTournamentPercent(3) + "%)", Paint.Align.CENTER.ordinal(), 2);

        y = y + textHeight(1.3f);
        y = y + c * 2f;
        drawText(canvas, 0.06f, y, context.getResources().getString( R.string.stats_totals), Paint.Align.LEFT.ordinal(), 3);
        y = y + textHeight(1.0f);
        drawText(canvas, 0.12f, y, context.getResources().getString(R.string.stats_rounds_finished)+ " :", Paint.Align.LEFT.ordinal(), 0);
        drawText(canvas, 0.8f, y, stats.gamesFinished+ "", Paint.Align.RIGHT.ordinal(), 1);
        y = y + textHeight(0.9f);
        drawText(canvas, 0.12f, y, context.getResources().getString(R.string.stats_rounds_victory)+ " :", Paint.Align.LEFT.ordinal(), 0);
        drawText(canvas, 0.8f, y, stats.gamesWon + "", Paint.Align.RIGHT.ordinal(), 1);
        drawText(canvas, 0.89f, y, "(" + stats.formatGamePercent(1) + "%)", Paint.Align.CENTER.ordinal(), 2);

        y = y + textHeight(1.3f);

        // Each index selects one counter and its label resource; every index from 0 to 5 sets
        // both.
        for (int i=0; i<6; i++) {
            int num = 0, lbl = 0;
            switch (i) {
                case 0:
                    num = stats.escobas;
                    lbl = R.string.stats_escobas;
                    break;
                case 1:
                    num = stats.sevenOros;
                    lbl = R.string.stats_seven_oros;
                    break;
                case 2:
                    num = stats.sevens;
                    lbl = R.string.stats_sevens;
                    break;
                case 3:
                    num = stats.oros;
                    lbl = R.string.stats_oros;
                    break;
                case 4:
                    num = stats.cards;
                    lbl = R.string.stats_cards;
                    break;
                case 5:
                    num = stats.points;
                    lbl = R.string.stats_points;
                    break;
            }
            if (lbl>0) {
                drawText(canvas, 0.12f, y, context.getResources().getString(lbl)+ " :", Paint.Align.LEFT.ordinal(), 0);
                drawText(canvas, 0.8f, y, num+ "", Paint.Align.RIGHT.ordinal(), 1);
                y = y + textHeight(1);
            }
        }
    }


    public boolean onTouchEvent(MotionEvent event) {

        // A drag starts only when the press lands inside the list band; a press outside it is not
        // consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (event.getY() >= listTop && event.getY() <= listBottom) {
                touchY = event.getY();
                dragging = true;
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
            float dragSpeed = 1f;
            // Moving the finger up makes touchY greater than the new y, so the offset grows and
            // the content moves up.
            scrollOffset = scrollOffset + dragSpeed * (touchY - event.getY());
            // Example: with contentHeight 2000 and a 1200 px band the offset tops out at 800. When
            // the content is shorter than the band this limit is negative, and the next check
            // raises it back to 0.
            if (scrollOffset > contentHeight - (listBottom - listTop))
                scrollOffset = contentHeight - (listBottom - listTop);
            if (scrollOffset < 0)
                scrollOffset = 0;
            touchY = event.getY();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP && dragging) {
            dragging = false;
            return true;
        }
        // Moves and releases are consumed only while a drag is active.
        return false;
    }


    /**
     * Each call resets the scroll, creates and reloads a new GameStats, and rebuilds the
     * achievement list. The rows are created on the first call only and then refilled.
     */
    public synchronized void loadStats() {
        if (!initialized)
            initPaints();

        scrollOffset = 0;

        stats = new GameStats();
        stats.reload(context);

        AchievementManager achievementManager = new AchievementManager(context);
        ArrayList<AchievementManager.Achievement> achievements = achievementManager.buildAchievements(stats);

        if (rows == null)
            buildRows(achievements);

        fillValues(achievements);
    }

    /**
     * style selects the height in buildRows and the drawing branch in draw. percentText holds
     * either a percentage or an achievement's progress text, and highlighted marks unlocked
     * achievements.
     */
    private class Row {
        public String title = null, value = null, percentText = null;
        public float rowHeight = 0;
        public int id, style;
        boolean highlighted;

        public Row(int rowId, int style)
        {
            this.id = rowId;
            this.style = style;
        }
        public Row(int rowId, int style, String title) {
            this.id = rowId;
            this.title = title;
            this.style = style;
        }
        public Row(int rowId, int style, String title, String value) {
            this.id = rowId;
            this.title = title;
            this.value = value;
            this.style = style;
        }
    }
}
