/*
 * Draws the avatar-and-name panel for each seat on the board, highlighting the seat whose turn it
 * is and, in online games, adding a turn timer bar and a ping icon per player. initPaints creates
 * the shared paints and must run before updateSlots, which builds one PlayerSlot per player with
 * its name, avatar and rectangles. draw and onTouchEvent then read those slots on every frame or
 * tap. All slots share the panel's paints, so colour and text alignment are set before each use
 * and reset after the timer colours. Taps on opponent slots in online games open an options
 * dialog, and the getters expose slot geometry to the rest of the game view.
 */
package com.dorreza.escoba;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.MotionEvent;

import app.consent.AppUtils;
import app.game.PlayerList;
import app.game.RoomList;

public class PlayerPanel {

    private GameController gameView = null;

    private Paint bitmapPaint = null;
    private Paint backgroundPaint = null;
    private Paint fillPaint = null;
    private Paint borderPaint = null;
    private Paint textPaint = null;
    private Typeface typeface = null;

    private int playerCount = 0;
    private float strokeWidth = 0;       // border width (scaled to screen size)
    private float screenWidth = 0;
    private float screenHeight = 0;
    /**
     * Board height from the application; layout moves slot 0 down so its name box ends just above
     * it.
     */
    private float bottomEdge = 0;

    // ping icon strip shown in multiplayer
    private float iconSize = 0;
    /**
     * Filled only for online games; drawIcon indexes it with the player's score.
     */
    private Bitmap[] pingIcons = null; // 0=ping0 .. 4=ping4

    private PlayerSlot[] slots = null;
    private long lastPingTime = 0;
    /**
     * Opponent slot pressed at ACTION_DOWN, or -1 when none; ACTION_UP only acts on the same slot.
     */
    private int highlightedSlot = -1;

    public PlayerPanel(GameController view) {
        gameView = view;
        AppGlobal res = (AppGlobal) gameView.activity.getApplicationContext();
        screenWidth = res.screenWidth;
        screenHeight = res.screenHeight;
        bottomEdge = res.boardHeight;
    }

    public void draw(Canvas canvas) {

        int activeSeat = gameView.game.currentSeat;
        // At round end no seat is treated as active, so no border or timer is drawn.
        if (gameView.game.phase == GameState.STATE_ROUND_END) {
            activeSeat = -1;
        }

        for (int i = 0; i < playerCount; i++) {
            // The dealer icon only shows while the game is in STATE_START.
            boolean isDealer = gameView.game.dealer == i && gameView.game.phase == GameState.STATE_START;
            boolean isActive = activeSeat == i;
            // -1 means "no timer": drawActive then fills the whole name box instead of drawing a
            // bar.
            float overrideProgress = -1;

            // timer bar for the active player in multiplayer
            if (isActive && gameView.game.onlineGame) {
                int barColor;

                float progress = getProgress(i);
                overrideProgress = progress;

                // Colour bands by elapsed share, e.g. 0.3 is green, 0.6 yellow and 0.9 red.
                if (progress <= 0.45f) {
                    barColor = 0xFF00C21D;   // green
                } else if (progress <= 0.7f) {
                    barColor = 0xFFFFD800;   // yellow
                } else {
                    barColor = 0xFFCD0000;   // red
                }

                // running out of time on the local player's turn
                if (i == 0 && progress > .70) {

                    // warning sound, at most every 10 seconds
                    maybePing();

                    // From 1.25 on, suggestCard is called on each frame drawn while this holds.
                    if (progress >= 1.25) {
                        gameView.suggestCard();
                    }

                }

                borderPaint.setColor(barColor);
                fillPaint.setColor(barColor);

            }

            // draw avatar/name box for each player
            slots[i].drawActive(i, canvas, isActive, isDealer, overrideProgress);

            // Restores the default green so the next slot, which may not be active, does not
            // inherit the timer colour.
            borderPaint.setColor(0xFF00C21D);
            fillPaint.setColor(0xFF00C21D);


        }

        // draw ping icons in multiplayer
        if (gameView.game.onlineGame) {

            AppGlobal res = (AppGlobal) gameView.activity.getApplicationContext();
            RoomList.RoomEntry room = res.onlineSession.getCurrentRoom();

            for (int i = 0; i < playerCount; i++) {
                // Each slot is mapped to its room index through roomSeat, and that player's score
                // picks one of the five ping icons.
                slots[i].drawIcon(canvas, room.players.players[res.onlineSession.roomSeat(i)].score);
            }

        }

    }


    public float getFirstSlotTop() {
        if (slots == null) {
            return 0;
        }
        // Measured from slot 0, which layout anchors at the bottom of the board.
        return slots[0].bounds.top;
    }

    public float getSlotHeight() {
        if (slots == null) {
            return 0;
        }
        // Avatar box plus the name box under it.
        return slots[0].bounds.height() + slots[0].nameBox.height();
    }

    public String getPlayerName(int slot) {
        if (null == slots || slot < 0 || slot >= slots.length) {
            return "";
        }
        return slots[slot].name;
    }

    public float getSlotWidth() {
        if (slots == null) {
            return 0;
        }
        // The name box can be wider than the avatar box, so the larger width is taken.
        return Math.max(slots[0].bounds.width(), slots[0].nameBox.width());
    }

    public PointF getLabelPosition(int slot) {

        if (slots == null) {
            return null;
        }

        // In team games seats 2 and 3 share the positions of their teammates in slots 0 and 1.
        if (gameView.game.fourPlayerTeams) {
            if (slot == 2) {
                slot = 0;
            } else if (slot == 3) {
                slot = 1;
            }
        }

        AppGlobal resources = (AppGlobal)gameView.activity.getApplicationContext();
        PointF position = new PointF();
        position.x = slots[slot].bounds.centerX();
        // Shifted left by half a card width so a card drawn from this point is centred on the
        // slot.
        position.x -= resources.cardWidth / 2.0f;

        // Points lie off screen, below for the local slot and above for the others; with a screen
        // height of 1000 they are at y 1250 and -350.
        if (slot == 0) {
            position.y = screenHeight * 1.25f;
        } else {
            position.y = -(screenHeight * .35f);
        }

        return position;
    }


    // a player's avatar and name box, as the round summary shows it
    public void drawSlot(Canvas canvas, int slot, float x, float y, float width, float height) {
        slots[slot].drawIdle(slot, canvas, x, y, width, height);
    }

    // init paints
    public void initPaints() {

        AppGlobal resources = (AppGlobal)gameView.activity.getApplicationContext();

        screenWidth = resources.screenWidth;
        screenHeight = resources.screenHeight;
        bottomEdge = resources.boardHeight;

        // Border width is about 1/300 of the screen width and never below 1 px, e.g. 3.6 px at
        // 1080.
        strokeWidth = Math.max(1, screenWidth / 300);

        typeface = resources.getTypeface(gameView.context, 6);
        
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setDither(true);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setDither(true);
        backgroundPaint.setColor(0xB0606060);
        backgroundPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setDither(true);
        borderPaint.setColor(0xFF00C21D);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setDither(true);
        fillPaint.setColor(0xFF00C21D);
        fillPaint.setStyle(Paint.Style.FILL);

        // text
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setDither(true);
        textPaint.setColor(0xFFFFFFFF);
        // Name text is 0.8 times the layout font size.
        textPaint.setTextSize(gameView.layout.fontSize * .8f);
        textPaint.setTypeface(typeface);
    }

    // taps on the player slots
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {

            float x = event.getX();
            float y = event.getY();

            // Only in STATE_WAITING with tutorialMode set does a tap on slot 1 go to the
            // tutorial.
            if (gameView.game.phase == GameState.STATE_WAITING && gameView.game.tutorialMode) {
                if (slots[1].bounds.contains(x, y)) {
                    gameView.tutorial.goBack();
                    return true;
                }
            }

            if (gameView.game.onlineGame) {
                // only bother if it's a multiplayer
                for (int i = 1; i < slots.length; i++) {
                    // Slot 0 is the local player and is skipped; a press on an opponent only
                    // records it so ACTION_UP can confirm it.
                    if (slots[i].hitBox.contains(x, y)) {
                        highlightedSlot = i;
                        return true;
                    }
                }
            }

            if (slots[0].bounds.contains(x, y)) {

            }

        } else if (action == MotionEvent.ACTION_UP) {

            float x = event.getX();
            float y = event.getY();

            if (gameView.game.onlineGame) {
                // only bother if it's a multiplayer
                int pressedSlot = highlightedSlot;
                highlightedSlot = -1;
                for (int i = 1; i < slots.length; i++) {
                    // Only fire if still on the same slot that was highlighted at DOWN.
                    if (slots[i].hitBox.contains(x, y) && pressedSlot == i) {
                        gameView.dialogs.showOptionsDialog(i);
                        return true;
                    }
                }
            }

        }
        // Returning false lets other handlers receive events this panel did not use.
        return false;
    }

    public synchronized void updateSlots() {
        // The slot array is rebuilt only when the player count changes; names, avatars and
        // rectangles are refreshed on every call.
        if (slots == null || playerCount != gameView.game.playerCount) {
            playerCount = gameView.game.playerCount;
            slots = new PlayerSlot[playerCount];
            for (int i = 0; i < playerCount; i++) {
                slots[i] = new PlayerSlot();
            }
        }

        float avatarSize = AppUtils.dpToPx(gameView.activity, 15);
        float maxAvatarSize = screenWidth / 7;
        // Avatar side is 15 dp capped at a seventh of the screen width, e.g. 45 px at density 3 on
        // a 1080 px screen, where the cap is 154; the fallback takes the larger value when the
        // smaller one rounds to zero or less.
        int avatarPixels = (int) Math.min(avatarSize, maxAvatarSize);
        if (avatarPixels <= 0) {
            avatarPixels = (int) Math.max(avatarSize, maxAvatarSize);
        }

        Bitmap icon = null;
        String name = null;

        AppGlobal resources = (AppGlobal)gameView.context.getApplicationContext();

        // ping icons for the multiplayer
        if (gameView.game.onlineGame) {
            Rect bounds = new Rect();
            // Relies on textPaint from initPaints, since this call comes before any slot layout.
            textPaint.getTextBounds("Aj", 0, 2, bounds);
            float padding = screenHeight * .0075f;
            // Icon height is text height plus padding on both sides; text 30 px high on a 1920 px
            // tall screen gives padding 14.4 and an icon of about 58 px.
            iconSize = bounds.height() + padding * 2;
            int size = (int) iconSize;

            pingIcons = new Bitmap[5];
            pingIcons[0] = resources.getCachedCardBitmap(gameView.context, R.drawable.icoping0, size, size);
            pingIcons[1] = resources.getCachedCardBitmap(gameView.context, R.drawable.icoping1, size, size);
            pingIcons[2] = resources.getCachedCardBitmap(gameView.context, R.drawable.icoping2, size, size);
            pingIcons[3] = resources.getCachedCardBitmap(gameView.context, R.drawable.icoping3, size, size);
            pingIcons[4] = resources.getCachedCardBitmap(gameView.context, R.drawable.icoping4, size, size);

        }

        // put names and avatars in slots
        for (int i = 0; i < playerCount; i++) {
            // Offline, slot 0 is the local player and uses the saved settings; online, every slot,
            // including 0, comes from the room.
            if (i == 0 && !gameView.game.onlineGame) {
                name = gameView.settings.playerName;
                icon = resources.loadAvatarSized(gameView.context, gameView.settings.avatar, avatarPixels);

            } else {
                if (gameView.game.onlineGame) {
                    RoomList.RoomEntry room = resources.onlineSession.getCurrentRoom();
                    // roomSeat converts the screen slot to the player's index in the room list.
                    PlayerList.PlayerInfo seat = room.players.players[resources.onlineSession.roomSeat(i)];
                    name = seat.name;
                    icon = resources.loadAvatarSized(gameView.context, seat.avatar, avatarPixels);
                    // Falls back to the default avatar when the seat's avatar cannot be loaded.
                    if (icon == null) icon = resources.getCachedCardBitmap(gameView.context, R.drawable.avatar0, avatarPixels, avatarPixels);
                } else {
                    int cpuLevel = gameView.game.seats[i].cpuLevel;
                    int resId = 0;
                    int avatarId = 0;
                    // CPU level 1 to 4 selects the difficulty name and avatar; level 0 is a human
                    // seat.
                    switch (cpuLevel) {
                        case 1:
                            resId = R.string.androidEasy;
                            avatarId = R.drawable.avataria1;
                            break;
                        case 2:
                            resId = R.string.androidMedium;
                            avatarId = R.drawable.avataria2;
                            break;
                        case 3:
                            resId = R.string.androidHard;
                            avatarId = R.drawable.avataria3;
                            break;
                        case 4:
                            resId = R.string.androidExtreme;
                            avatarId = R.drawable.avataria4;
                            break;
                        case 0:
                            resId = R.string.player;
                            avatarId = R.drawable.avatar0;
                            break;
                    }
                    // tutorial opponent
                    if (gameView.game.tutorialMode) {
                        // Overrides whatever the CPU level chose.
                        resId = R.string.tutorial_name;
                        avatarId = R.drawable.tutorial;
                    }
                    name = gameView.context.getString(resId);
                    icon = resources.getCachedCardBitmap(gameView.context, avatarId, avatarPixels, avatarPixels);
                }

                // overridden name/avatar for human seats
                if (0 < gameView.game.dealMode && gameView.game.seats[i].cpuLevel == 0) {
                    // Empty values keep the name and avatar chosen above.
                    if (!TextUtils.isEmpty(resources.networkSession.opponentName)) {
                        name = resources.networkSession.opponentName;
                    }
                    if (!TextUtils.isEmpty(resources.networkSession.opponentAvatar)) {
                        icon = resources.loadAvatarSized(gameView.context, resources.networkSession.opponentAvatar, avatarPixels);
                    }
                }
            }

            // ugly logic to work out four-up seating
            int seatType;
            // seatType tells layout how to align a name box wider than the avatar: with 3 players
            // slot 1 gets type 3; with 4 players slot 1 gets 3 and slot 2 gets 2; other slots get
            // 1, and unsupported counts get 0.
            switch (playerCount) {
                case 3:
                    seatType = i == 1 ? 3 : 1;
                    break;
                case 4:
                    if (i == 1) {
                        seatType = 3;
                    } else if (i == 2) {
                        seatType = 2;
                    } else {
                        seatType = 1;
                    }
                    break;
                case 2:
                    seatType = 1;
                    break;
                default:
                    seatType = 0;
                    break;
            }
            slots[i].layout(i, name, icon, seatType);
        }

    }

    float getProgress(int slot) {
        AppGlobal res = (AppGlobal) gameView.activity.getApplicationContext();
        RoomList.RoomEntry room = res.onlineSession.getCurrentRoom();
        // Timer share is the seat's rank over the room's point limit, e.g. 30 of 40 gives 0.75; a
        // zero or negative value for either yields 0.
        int score = room.players.players[res.onlineSession.roomSeat(slot)].rank;
        int rankThreshold = room.settings.pointLimit;
        if (0 >= score || 0 >= rankThreshold) {
            return 0;
        }
        return (float) score / rankThreshold;
    }

    void maybePing() {
        long now = System.currentTimeMillis();
        // Plays sound 6 at most once every ten seconds; the first call fires because lastPingTime
        // starts at 0.
        if (now - lastPingTime > 10 * 1000) {
            lastPingTime = now;
            gameView.playSound(6);
        }
    }

    private class PlayerSlot {
        /**
         * Top-left corner of the avatar bitmap, inside the padded bounds.
         */
        float avatarX, avatarY;
        String name;
        Bitmap avatar;
        RectF bounds, nameBox;
        RectF hitBox = new RectF();  // touch target

        /**
         * Start of the name text's baseline, set by layout.
         */
        float nameX, nameY;

        private void drawIdle(int slot, Canvas canvas, float x, float y, float width, float height) {
            // The hit box takes the slot's laid-out size at the new position.
            hitBox.set(x, y, x + bounds.width(), y + bounds.height());
            // something to handle screen margins
            float margin = width / 40;
            // draw background for the name slot
            canvas.drawRect(x + margin, y, x + width - margin, y + height, backgroundPaint);
            // draw the image
            float centerX = x + width / 2;
            float avatarLeft = centerX - avatar.getWidth() / 2;
            // Avatar centred vertically within the laid-out box height, offset by y.
            float avatarTop = ((bounds.height() - avatar.getHeight())) / 2 + y;
            canvas.drawBitmap(avatar, avatarLeft, avatarTop, bitmapPaint);
            // draw the name below the avatar
            float textY = bounds.height() + height / 5;
            // Alignment is reset here because drawActive switches the shared paint to LEFT.
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(name, centerX, textY, textPaint);

            if (gameView.game.fourPlayerTeams) {
                // Slots 0 and 2 form team 1, slots 1 and 3 team 2.
                int teamId = (slot == 0 || slot == 2) ? 1 : 2;
                String label = gameView.context.getString(R.string.label_team).toUpperCase() + " " + teamId;
                textY = y + height / 5;
                canvas.drawText(label, centerX, textY, textPaint);
            }
        }

        private void drawActive(int slot, Canvas canvas, boolean isActive, boolean isDealer, float progress) {
            hitBox.set(bounds);
            // background to hide cards behind
            canvas.drawRect(bounds, backgroundPaint);
            // active player
            if (isActive) {
                // Border inset by its own width so the stroke stays inside the box.
                canvas.drawRect(bounds.left + strokeWidth, bounds.top + strokeWidth, bounds.right - strokeWidth, bounds.bottom - strokeWidth, borderPaint);
                if (progress != -1) {
                    // Clamping keeps the fill width from going negative once time runs past the
                    // limit.
                    if (progress >= 1) {
                        progress = 1;
                    }
                    canvas.drawRect(nameBox, backgroundPaint);
                    RectF fillRect = new RectF();
                    fillRect.left = nameBox.left;
                    fillRect.top = nameBox.top;
                    // The bar shrinks as time runs: progress 0.25 fills three quarters of the name
                    // box, and 1 leaves it empty.
                    fillRect.right = nameBox.left + nameBox.width() * (1 - progress);
                    fillRect.bottom = nameBox.bottom;
                    canvas.drawRect(fillRect, fillPaint);
                } else {
                    // Without a timer the whole name box is filled with the active colour.
                    canvas.drawRect(nameBox, fillPaint);
                }
            } else {
                canvas.drawRect(nameBox, backgroundPaint);
            }
            // avatar
            canvas.drawBitmap(avatar, avatarX, avatarY, bitmapPaint);
            // dealer
            if (isDealer) {
                Bitmap dealer = gameView.table.dealerIcon;
                // make it a bit bigger
                float dealerWidth = dealer.getWidth() * 1.1f;
                float dealerHeight = dealer.getHeight() * 1.1f;
                // Placed in the bottom-right corner of the avatar box, scaled by 1.1.
                canvas.drawBitmap(dealer, bounds.right - dealerWidth , bounds.bottom - dealerHeight, bitmapPaint);
            }
            // name text
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(name, nameX, nameY, textPaint);

            if (gameView.game.fourPlayerTeams) {
                int teamId = (slot == 0 || slot == 2) ? 1 : 2;
                String label = gameView.context.getString(R.string.label_team).toUpperCase() + " " + teamId;
                float labelY = bounds.top + bounds.height() / 5;
                canvas.drawText(label, nameX, labelY, textPaint);
            }
        }

        /**
         * Builds layout rects for this slot (bounds + nameBox positions).
         * seatType: a name box wider than the avatar box is centred under it for 2
         * and right-aligned with it for 3.
         */
        private void layout( int slot, String name, Bitmap avatar, int seatType) {
            this.name = name;
            this.avatar = avatar;
            // padding
            float padding = screenHeight * .0075f;

            // font
            if (textPaint == null) {
                // Fallback when initPaints has not run yet; this paint has no typeface.
                textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setDither(true);
                textPaint.setColor(0xFFFFFFFF);
                textPaint.setTextSize(gameView.layout.fontSize * .8f);
            }

            Rect textBounds = new Rect();
            textPaint.getTextBounds(name, 0, name.length(), textBounds);
            // Slot width is the avatar plus padding on both sides.
            float width = avatar.getWidth() + padding * 2;
            float left;
            // Slot 0 and two-player opponents go left; in three- and four-player games slot 1 hugs
            // the right edge, and slot 2 of four is centred.
            if (slot == 0) {
                left = padding;
            } else if (playerCount == 2) {
                left = padding;
            } else if (playerCount == 3) {
                if (slot == 1) {
                    left = screenWidth - width - padding;
                } else {
                    left = padding;
                }
            } else if (playerCount == 4) {
                if (slot == 1) {
                    left = screenWidth - width - padding;
                } else if (slot == 2) {
                    left = screenWidth / 2 - width / 2;
                } else {
                    left = padding;
                }
            } else {
                left = padding;
            }
            float top = padding;
            bounds = new RectF(left, top, left + width, top + avatar.getHeight() + padding * 2);
            // name box
            float nameLeft = left;
            float nameTop = bounds.bottom;
            // name box sized to the name text
            nameBox = new RectF(nameLeft, nameTop, textBounds.width() + nameLeft + padding * 2, textBounds.height() + nameTop + padding * 2);
            if (gameView.game.onlineGame) {
                // Room for the ping icon drawn at the name box's left; nameX is moved right by the
                // same amount below.
                nameBox.right += iconSize - padding;
            }
            if (slot == 0) {
                // Slot 0 moves down so its name box ends padding above bottomEdge, e.g. a bottom
                // edge of 1600, padding 14 and a name box bottom of 200 give an offset of 1386.
                float offset = bottomEdge - padding - nameBox.bottom;
                bounds.offset(0, offset);
                nameBox.offset(0, offset);
            }
            // x y for avatar
            avatarX = bounds.left + padding;
            avatarY = bounds.top + padding;
            nameX = nameBox.left + padding;
            // The baseline sits one text height below the top padding.
            nameY = nameBox.top + padding + textBounds.height();
            // make the name box at least as wide as the avatar
            if (nameBox.right < bounds.right) {
                // A narrow name box is widened to the avatar's right edge and the text is centred
                // in it: bounds.right 100 and nameBox.right 80 move nameX by 10.
                float diff = (bounds.right - nameBox.right) / 2;
                nameX += diff;
                nameBox.right = bounds.right;
            } else if (nameBox.width() > bounds.width() && seatType >= 2) {
                // A wider box moves left by the full overhang for type 3, so the right edges line
                // up, or by half of it for type 2, so it is centred; an overhang of 40 gives 40 or
                // 20.
                float diff = nameBox.width() - bounds.width();
                if (seatType == 2) {
                    diff *= .5f;
                }
                nameBox.left -= diff;
                nameBox.right -= diff;
                nameX = nameBox.left + padding;
            }

            if (gameView.game.onlineGame) {
                nameX += iconSize - padding; // accommodate the signal indicator
            }
            // Hit box reset to the avatar box; drawIdle and drawActive set it again when drawing.
            hitBox.set(bounds);
        }

        // draw the ping icon at the top-left of the name box
        private void drawIcon(Canvas canvas, int score) {
            // pingIcons has five entries, so score must be 0 to 4, and the array exists only once
            // updateSlots has run in an online game.
            Bitmap icon = pingIcons[score];
            canvas.drawBitmap(icon, nameBox.left, nameBox.top, bitmapPaint);
        }

    }

}
