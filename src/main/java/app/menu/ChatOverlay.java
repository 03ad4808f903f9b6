/*
 * Draws a chat log as a rounded translucent panel on a Canvas, with two image buttons and a
 * draggable scroll strip, and collects outgoing text through a dialog. addMessage word-wraps each
 * message to the panel width, stores one ChatLine per wrapped line and jumps to the newest line
 * once the log is taller than the panel. Sizes, paints and buttons come from setup, which draw or
 * handleTouch run the first time they are needed, so addMessage relies on setup having run. The
 * lines list, contentHeight and scrollOffset are shared by addMessage, drawing and dragging under
 * lock.
 */
package app.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dorreza.escoba.AppGlobal;
import com.dorreza.escoba.GameController;
import com.dorreza.escoba.R;

import java.util.ArrayList;

import ui.ButtonGroup;

public class ChatOverlay {

    private GameController host;

    private static int     ACTION_OPEN_CHAT   = 1;
    private static int     ACTION_CLOSE_CHAT  = 2;

    /**
     * While false, nothing is drawn and touches are not consumed; toggle flips it and the close
     * button clears it.
     */
    private boolean visible = false;
    public boolean initialized = false;

    private Paint dimPaint;
    private Paint panelPaint;
    private Paint borderPaint;
    private Paint textPaint;
    private Paint hintPaint;

    private float iconMargin = 0;  // margin between buttons and border of screen
    private float minPadding = 0;

    private float screenWidth = 0;
    private float screenHeight = 0;
    private float boardHeight = 0;

    private Bitmap scrollBackground = null;

    /**
     * Pixels of log hidden above the panel top, kept within 0..contentHeight - viewHeight.
     */
    private int scrollOffset = 0;
    /**
     * lineHeight for every stored line plus the gap after each message.
     */
    private int contentHeight = 0;
    private int wrapWidth = 0;
    private int viewHeight = 0;
    private int lineHeight = 0;
    private int cornerRadius = 0;
    /**
     * Set the first time contentHeight exceeds viewHeight and never cleared here; it enables the
     * scroll bitmap and dragging.
     */
    private boolean hasOverflow = false;

    private RectF chatArea = new RectF();
    /**
     * Strip at the panel's right side where a drag must start; the scroll bitmap is drawn there
     * too.
     */
    private RectF scrollHandleRect = new RectF();

    private ButtonGroup buttonBar = new ButtonGroup(); // Utilidad para renderizar botones

    private Object lock = new Object();

    private ArrayList<ChatLine> lines = new ArrayList<ChatLine>();

    /**
     * One wrapped line; gapAfter is non-zero only on the last line of a message.
     */
    private class ChatLine {
        String text = "";
        int width = 0;
        int height = 0;
        int gapAfter = 0;
        int spare = 0;
    }

    /**
     * Messages with what 1 carry a button's action id in arg1. Open shows the input dialog and
     * reports the message handled, while close only hides the panel and returns false.
     */
    private final Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                if (msg.arg1 == ACTION_OPEN_CHAT) {
                    showInputDialog();
                    return true;
                }
                if (msg.arg1 == ACTION_CLOSE_CHAT) {
                    visible = false;
                }
            }
            return false;
        }
    });

    private float touchStartY = 0;
    private boolean dragging = false;

    public ChatOverlay(GameController host) {
        this.host = host;

        // Sizes are copied once here, and setup derives the whole layout from these copies.
        AppGlobal globalVars = (AppGlobal) host.activity.getApplicationContext();
        screenWidth = globalVars.screenWidth;
        screenHeight = globalVars.screenHeight;
        boardHeight = globalVars.boardHeight;
    }

    /**
     * Greedy wrap over tokens split on single whitespace characters. A token joins the current
     * line while width(line) + width(token) + one space stays within maxWidthPx. Example, with a
     * limit of 100 and a space of 5: a line of 60 takes a 30-wide word (95) but not a 40-wide one
     * (105), which starts a new line. A word wider than the limit stays whole on its own line.
     */
    private ArrayList<String> wrapWords(String text, Paint paint, int maxWidthPx) {
        if (TextUtils.isEmpty(text)) return null;

        String[] tokens = text.split("\\s");
        int spaceWidth = measureWidth(" ", paint);
        ArrayList<String> lines = new ArrayList<String>();
        String currentLine = "";
        for (int i = 0; i < tokens.length; i++) {
            String nextToken = tokens[i];
            if (measureWidth(currentLine, paint) == 0) {
                currentLine += nextToken;
            } else if (measureWidth(currentLine, paint) + measureWidth(nextToken, paint) + spaceWidth <= maxWidthPx) {
                currentLine += " " + nextToken;
            } else {
                lines.add(currentLine);
                currentLine = nextToken;
            }
        }
        lines.add(currentLine);

        return lines;
    }

    /**
     * Checks for empty text first because wrapWords returns null for it.
     */
    private String wrapLine(String text, Paint paint, int maxWidthPx) {
        if (TextUtils.isEmpty(text)) return "";

        ArrayList<String> sublines = wrapWords(text, paint, maxWidthPx);

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < sublines.size(); i++) {
            String line = sublines.get(i);
            if (i > 0) result.append('\n');
            result.append(line);
        }

        return result.toString();
    }

    /**
     * Existing newlines stay hard breaks because each paragraph is wrapped on its own. Empty
     * paragraphs become empty segments, which addMessage drops.
     */
    private String wrapText(String text, Paint paint, int maxWidthPx) {
        if (TextUtils.isEmpty(text)) return "";

        String[] lines = text.split("\\n");
        if (lines == null) return "";

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (i > 0) result.append('\n');
            result.append(wrapLine(line, paint, maxWidthPx));
        }

        return result.toString();
    }


    /**
     * Uses the tight glyph bounds from getTextBounds, not the advance width. Empty text measures
     * 0, which wrapWords treats as an empty line.
     */
    private int measureWidth(String text, Paint paint) {
        if (TextUtils.isEmpty(text)) return 0;

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    private Paint createPaint(boolean antialias) {
        Paint result = null;
        if (antialias) {
            result = new Paint(Paint.ANTI_ALIAS_FLAG);
            result.setDither(true);
        } else {
            result = new Paint();
            result.setDither(false);
            result.setAntiAlias(false);
        }
        return result;
    }

    /**
     * Input is capped at 80 characters. On send the text is trimmed and dropped if empty;
     * otherwise it is logged locally with the player's label and a colon, and only the bare text
     * goes to host.dialogs.onMessage.
     */
    private void showInputDialog() {

        final EditText input = new EditText(host.activity);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});

        AlertDialog.Builder alert = new AlertDialog.Builder(host.activity);
        alert.setView(input);
        alert.setPositiveButton(R.string.game_chatsendsend, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString().trim();
                if (value != null && value.length() > 0) {
                    String fullText = host.context.getResources().getString(R.string.game_chatsend_me) + ": " + value;
                    addMessage(fullText, 0);
                    host.dialogs.onMessage(value);
                }
            }
        });

        alert.setNegativeButton(R.string.game_chatsendcancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { }});

        Dialog dialog = alert.create();

        if (shouldShowKeyboard()) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    InputMethodManager imm = (InputMethodManager) host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }

        dialog.show();
    }

    /**
     * Wraps the text with textPaint and wrapWidth, then adds lineHeight per non-empty line and
     * lineHeight / 5 after the last one. Example, with lineHeight 20, viewHeight 100 and
     * contentHeight 50: three lines give 110, the gap gives 114, so scrollOffset becomes 14 and
     * the newest line is shown.
     */
    public void addMessage(String text, int id) {
        if (text == null) text = "";

        text = wrapText(text, textPaint, wrapWidth);
        String[] newLines = text.split("\\n");

        synchronized (lock) {

            boolean addedText = false;
            for (int i = 0; i < newLines.length; i++) {
                String newLine = newLines[i];
                if (TextUtils.isEmpty(newLine)) continue;
                ChatLine entry = new ChatLine();
                entry.text = newLine;
                lines.add(entry);

                contentHeight += lineHeight;
                addedText = true;
            }

            if (addedText) {
                int gap = lineHeight / 5;
                contentHeight += gap;
                lines.get(lines.size() - 1).gapAfter = gap;
            }

            if (contentHeight > viewHeight) {
                scrollOffset = contentHeight - viewHeight;
                hasOverflow = true;
            }
        }
    }

    /**
     * Baselines start lineHeight below the panel top minus scrollOffset and advance by lineHeight
     * plus each line's gapAfter. When the log overflows, drawing is clipped to chatArea and lines
     * whose baseline lies more than one lineHeight outside it are skipped.
     */
    private void drawContent(Canvas canvas) {
        canvas.drawRoundRect(chatArea, cornerRadius * 2, cornerRadius * 2, panelPaint);
        canvas.drawRoundRect(chatArea, cornerRadius * 2, cornerRadius * 2, borderPaint);

        synchronized (lock) {

            if (hasOverflow) {
                canvas.drawBitmap(scrollBackground, scrollHandleRect.left, scrollHandleRect.top, panelPaint);
            }

            int textX = (int) chatArea.left + cornerRadius;
            int textY = (int) chatArea.top + lineHeight - scrollOffset;
            boolean clip = (contentHeight > viewHeight);
            if (clip) {
                canvas.save();
                canvas.clipRect(chatArea);
            }

            for (int i = 0; i < lines.size(); i++) {
                ChatLine current = lines.get(i);
                if (clip) {
                    if (textY >= chatArea.top - lineHeight && textY < chatArea.bottom + lineHeight) {
                        canvas.drawText(current.text, textX, textY, textPaint);
                    }
                } else {
                    canvas.drawText(current.text, textX, textY, textPaint);
                }
                textY += lineHeight + current.gapAfter;
            }
            if (clip) canvas.restore();
        }
    }

    /**
     * The first visible call only runs setup and draws nothing that frame. The buttons are drawn
     * first, so the translucent panel paints over the close button it overlaps.
     */
    public void draw(Canvas canvas) {

        if (!visible) return;

        if (!initialized) {
            setup();
            return;
        }

        buttonBar.draw(canvas);

        drawContent(canvas);
    }

    /**
     * Example at 1080 by 1920: cornerRadius is 9 because the cast applies to screenHeight before
     * dividing. buttonSize is 135 and scrollWidth 108, so the panel spans x 144 to 1071 and 15% to
     * 72% of the board height, each edge inset by cornerRadius.
     */
    public void setup() {

        AppGlobal globalVars = (AppGlobal) host.activity.getApplicationContext();

        iconMargin = Math.max(1, (screenWidth / 300));
        minPadding = Math.max(5, (screenWidth / 80));

        dimPaint = createPaint(true);
        dimPaint.setStyle(Paint.Style.FILL);
        dimPaint.setColor(0x80000000);   // fondo negro semi-transparente

        panelPaint = createPaint(true);
        panelPaint.setStyle(Paint.Style.FILL);
        panelPaint.setColor(0xB0606060);

        borderPaint = createPaint(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFF3F3D00);

        textPaint = createPaint(true);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(host.layout.fontSize * 0.90f);

        hintPaint = createPaint(true);
        hintPaint.setColor(0xFF404040);
        hintPaint.setStyle(Paint.Style.FILL);
        hintPaint.setTextAlign(Paint.Align.LEFT);
        hintPaint.setTextSize(host.layout.fontSize * 0.90f);

        float buttonSize = screenWidth / 8;
        float scrollWidth = 0.1f * screenWidth;

        cornerRadius = (int) screenHeight / 200;

        float left = cornerRadius + screenWidth / 8;
        float top = (boardHeight * 0.15f) + cornerRadius;
        float right = screenWidth - cornerRadius;
        float bottom = boardHeight * 0.72f - cornerRadius;

        chatArea.set(left, top, right, bottom);
        // Starts one scrollWidth below the panel top, leaving that square for the close button,
        // and runs to the screen's right edge.
        scrollHandleRect.set(
                chatArea.right - scrollWidth, chatArea.top + scrollWidth,
                screenWidth, chatArea.bottom);

        scrollBackground = globalVars.getCachedCardBitmap(
                host.context, R.drawable.chatscroll, (int) scrollHandleRect.width(), (int) scrollHandleRect.height());

        // Line height is the bounds of a sample with tall and descending letters plus 10%.
        // wrapWidth keeps three corner radii clear inside the panel, and viewHeight keeps two.
        Rect testBounds = new Rect();
        hintPaint.getTextBounds("Aeij", 0, 4, testBounds);
        wrapWidth = ((int) chatArea.width()) - (cornerRadius * 3);
        viewHeight = ((int) chatArea.height()) - (cornerRadius * 2);
        lineHeight = (int) (testBounds.height() * 1.10f);

        buttonBar.init(host.context, 2, host.settings.theme);
        // The open button is a buttonSize square left of the panel, aligned with its bottom; the
        // close button is the scrollWidth square at its top-right corner.
        buttonBar.addImageButton(ACTION_OPEN_CHAT,
                        new RectF(iconMargin, chatArea.bottom - buttonSize, iconMargin + buttonSize, chatArea.bottom),
                        globalVars.getCachedCardBitmap(host.context, R.drawable.icochatsend, (int) buttonSize, (int) buttonSize));
        buttonBar.addImageButton(ACTION_CLOSE_CHAT,
                        new RectF(chatArea.right - scrollWidth, chatArea.top, chatArea.right, chatArea.top + scrollWidth),
                        globalVars.getCachedCardBitmap(host.context, R.drawable.icochatclose, (int) scrollWidth, (int) scrollWidth));

        initialized = true;
    }

    /**
     * The first touch only runs setup, even while hidden, and is not consumed. After that, buttons
     * see each event first, and a drag needs an overflowing log and a press inside
     * scrollHandleRect.
     */
    public boolean handleTouch(MotionEvent event) {
        if (!initialized) {
            setup();
            return false;
        }
        if (!visible) return false;

        boolean consumed = buttonBar.onTouch(event, messageHandler, 1);
        if (consumed) return (consumed);

        if (!hasOverflow) return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN &&
                scrollHandleRect.contains(event.getX(), event.getY())) {
            synchronized (lock) {
                touchStartY = event.getY();
                dragging = true;
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
            synchronized (lock) {
                    float deltaY = touchStartY - event.getY(); // negativo si bajas el dedo
                    float scrollSpeed = 1f; // velocidad visual
                    // Moving the finger from 500 up to 480 raises scrollOffset by 20 and reveals
                    // later lines. The start point is then reset, so each move counts only its own
                    // distance.
                    scrollOffset += deltaY * scrollSpeed;

                if (scrollOffset < 0) scrollOffset = 0;
                else if (scrollOffset > contentHeight - viewHeight) scrollOffset = contentHeight - viewHeight;

                touchStartY = event.getY();
            }

            return true;
        }

        // Ends the drag; a release that did not follow a strip press falls through unconsumed.
        if (event.getAction() == MotionEvent.ACTION_UP && dragging) {
            dragging = false;
            return true;
        }

        return false;
    }

    public void toggle() {
        visible = !visible;
    }

    // ---------------------------------------------------------------------
    // Funciones de Control ------------------------------------------------
    // ---------------------------------------------------------------------

    public boolean shouldShowKeyboard() {
        return true;
    }
}
