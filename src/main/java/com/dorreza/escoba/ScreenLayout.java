/*
 * Divides the screen into header, footer, top, body and bottom rectangles, plus an optional
 * top-right corner button, using the screen size less the ad height. layout sets padding, line
 * spacing, shadow offset and font size from the screen height and whether the device is a tablet.
 * Other components read the public fields afterwards, and mirrored must be set before layout runs.
 */
package com.dorreza.escoba;

import android.graphics.PointF;
import android.graphics.RectF;

import app.consent.AdHelper;
import app.consent.AppUtils;

public class ScreenLayout {


    public PointF origin;
    public RectF headerRect, footerRect, cornerRect;
    public RectF topRect, bodyRect, bottomRect;

    public float topPadding, sidePadding;

    public float lineSpacing = 0;

    public boolean mirrored = false;

    public RectF leftPanelRect = null, rightPanelRect = null, centerRect = null, overlayRect = null, extraRect = null;

    public float fontSize = 0;

    public float shadowOffset = 0;

    public boolean hasCornerButton = false;

    private GameController gameView = null;

    ScreenLayout(GameController view) {
        gameView = view;
    }

    public void layout() {

        AppGlobal res = (AppGlobal) gameView.activity.getApplicationContext();
        float width = res.screenWidth;
        float height = res.screenHeight;

        // Header and footer height is a 25th of the screen height, at least 30 px; small screens
        // and tablets override it below.
        float endHeight = height / 25;
        endHeight = Math.max(30, endHeight);
        topPadding = 12;
        sidePadding = 4;
        lineSpacing = 4;
        // card shadow shift, at least 1 px
        shadowOffset = Math.max(1, width / 350);
        float border = 2;
        // Screens under 500 px tall get tighter spacing and a 20 px strip; those over 1200 px get
        // larger spacing.
        if (height < 500) {
            topPadding = 8;
            sidePadding = 2.5f;
            lineSpacing = 2;
            endHeight = 20;
            border = 1;
        } else if (height > 1200) {
            topPadding = 10;
            sidePadding = 6;
            lineSpacing = 5;
            border = 3;
        }

        float cornerSize;
        float topPanelHeight;

        // bigger font for tablets = 1.4
        fontSize = gameView.context.getResources().getDimensionPixelSize(R.dimen.font_size);
        if (AppUtils.isTablet(gameView.activity)) {
            fontSize *= 1.4f;
            endHeight = 40;
        }


        gameView.context.getResources().getDisplayMetrics();
        float adHeight = AdHelper.getAdHeight(gameView.activity);
        // For example, height 1000 and an ad of 100 give usable height 900: top spans 0–180, body
        // 180–630 and bottom 630–900.
        float usableHeight = height - adHeight;

        headerRect = new RectF(border, border,  width - border, endHeight + border);
        footerRect = new RectF(border, usableHeight - endHeight - border, width - border, usableHeight - border);
        
        topRect = new RectF(0, 0, width, usableHeight * .20f);
        bodyRect = new RectF(0, topRect.bottom, width, topRect.bottom + usableHeight * .50f);
        bottomRect = new RectF(0, bodyRect.bottom, width, usableHeight);

        // The body starts at 15% of the width, leaving a strip on the left.
        bodyRect.left = width * .15f;

        origin = new PointF(0, 0);

        topPanelHeight = headerRect.bottom;

        // corner button in the top-right corner
        cornerSize = Math.min(width, height) * .08f;
        if (gameView.settings.barMode != 2) {
            cornerRect = new RectF(width - cornerSize, 0, width, cornerSize + 0);
            if (mirrored) {
                cornerRect.offset(0, cornerSize * .75f);
            }
            hasCornerButton = true;
        } else {
            hasCornerButton = false;
        }
    }
}
