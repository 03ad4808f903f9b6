/*
 * Lays out every page of the main menu for a given screen size and supplies the text and avatar
 * bitmap each item shows. layout(w, h) builds all item arrays and shared rectangles from the width
 * and the height left above the ad banner, and it rebuilds them on every call. Until it runs, the
 * arrays are null, so getLabel for codes 40-45, setStatsLabel and findItemAt on any list all
 * depend on it. setStatsLabel writes text into statsItems, and getLabel later prefixes that text.
 * getBitmap sizes avatars with avatarSize, and findItemAt turns a touch point into the code of the
 * item under it.
 */
package app.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.text.TextUtils;

import com.dorreza.escoba.AppGlobal;
import com.dorreza.escoba.R;
import com.dorreza.escoba.Online.CountryLoader;

import app.consent.AdHelper;
import app.consent.AppUtils;
import app.game.DateCounter;
import app.game.ServerApi;

import ui.ButtonGroup;
import ui.RectUtils;

import java.util.Locale;

/**
 * Items are identified only by their integer code. The same code drives the label in getLabel, the
 * bitmap in getBitmap and the value returned by findItemAt.
 */
public class MenuLayout {
    /*
    Menu codes:
         1-5   main menu
         10-11 play: continue game, 1 player
         30-33 online: log in, profile, multiplayer, online stats
         40-47 stats: what, when, prev, next, country, your position, <<, >>
         50-60 game setup: number of players, player name, IA 1-3, rounds,
               points, escoba reparto, renuncio, escoba en mano, start
         70-73 bluetooth: enable, create, search, help
         75-78 online lobby: continue, 2 players, join, disconnect
         80-90 online game setup: number of players, player name, opponent,
               IA 1-2, rounds, points, escoba reparto, renuncio,
               escoba en mano, 2 players
         932   online friends
         2222  new app
         9999  online menu
    */  
    
    public  Context context;
    /**
     * Owning view, which supplies the context, the settings, the activity, the country list and
     * the online stats used below.
     */
    public  MainMenuView   screen; 
    
    /**
     * Set by layout to 0.55% of the screen width.
     */
    public  float padding;
    /**
     * Set by layout to 2% of the screen width. It also separates panelRect from the last main item
     * and buttonRect from the bottom edge.
     */
    public  float margin;
    
    /**
     * One tappable menu entry whose rectangle is filled in place by layout. layoutType takes the
     * values 0, 1, 2, 3, 4 or 5 assigned there, and state 1 makes findItemAt ignore the item.
     */
    public static class MenuItem2 
    {
        public int             code;
        public int             layoutType;
        /**
         * Starts at 3. findItemAt rejects only the value 1, so every other value leaves the item
         * selectable.
         */
        public int             state = 3;
        public RectF           bounds = new RectF();
        /**
         * Only statsItems use this. layout presets indices 0, 1 and 4, and setStatsLabel
         * overwrites indices 0, 1, 4 and 5.
         */
        public String          text = null;
        
        public MenuItem2()
        {
            code       = 0;
            text       = null;
            layoutType = 0;
        }
    }

    /**
     * Each array stays null until layout runs and is replaced by a new array on every later call.
     */
    public MenuItem2 [] mainItems    = null;
    public MenuItem2 [] playItems    = null; 
    public MenuItem2 [] gameItems    = null;
    public MenuItem2 [] bluetoothItems = null;
    public MenuItem2 [] onlineItems  = null;
    public MenuItem2 [] onlineGameItems = null;
    public MenuItem2 [] onlineMenuItems= null;
    public MenuItem2 [] statsItems = null;
    
    /**
     * Area for the stats list, running from just below the last stats row to one button height
     * above buttonRect.
     */
    public RectF statsListRect = null;
    public RectF statusBarRect = null;
        
    /**
     * All recomputed by layout. panelRect and buttonRect are each 0.6 main-menu rows tall, and
     * buttonRect is anchored to the bottom of the usable height.
     */
    public RectF headerRect, optionsRect, panelRect, subPanelRect, 
                 buttonRect;
           
    /**
     * Edge length for avatar bitmaps. It is written first for item 51 and then for item 81, so the
     * value kept is the one from the later online setup loop.
     */
    public int      avatarSize    = 0;
            /**
             * Replaced in layout by a group holding the two image buttons with codes 1000 and
             * 1001.
             */
            ButtonGroup buttonSprites = new ButtonGroup();
    /**
     * Left edges of avatar slots 52 and 53, their horizontal gap, and the font size in pixels,
     * which is scaled by 1.25 on tablets.
     */
    public  float   firstAvatarLeft  = 0, secondAvatarLeft = 0, avatarGap = 0,
                    fontSize = 0;         
    
    /**
     * Sets no geometry; layout must be called before any item array is used.
     */
    MenuLayout(MainMenuView menuView)
    {
        screen   = menuView;
        context = menuView.context;
    }

    /**
     * Reads the connection flag while holding the player's monitor, so the check is serialized
     * with other code that locks the same object.
     */
    private boolean isLoggedIn()
    {
        AppGlobal app = (AppGlobal) screen.context.getApplicationContext();
        // The lock is held only while the flag is read; the label chosen from it can be stale by
        // the time it is drawn.
        synchronized (app.onlineSession.player) {
            return app.onlineSession.player.isActive();
        }
    }

    /**
     * Maps avatar slots 51-54 and 81-84 to bitmaps. Any other code, a null result or a recycled
     * bitmap falls back to the default avatar resource cached at avatarSize by avatarSize.
     */
    public Bitmap      getBitmap (MainMenuView menuView, int itemCode)
    {
        Bitmap bmp = null;
        AppGlobal app = (AppGlobal) menuView.context.getApplicationContext();
        GameSettings settings = menuView.settings;

        switch(itemCode) {
            case 51: bmp = app.loadAvatarSized(menuView.context,
                    settings.avatar, menuView.layout.avatarSize); break;
            case 52:
                // In tutorial mode the first opponent slot shows the tutorial picture in place of
                // the level-1 AI avatar.
                bmp = settings.tutorialMode ? menuView.bitmaps.tutorial :
                        menuView.bitmaps.getAvatar(settings.getIaLevel(1)); break;
            case 53: bmp = menuView.bitmaps.getAvatar(settings.getIaLevel(2)); break;
            case 54: bmp = menuView.bitmaps.getAvatar(settings.getIaLevel(3)); break;
            case 81: bmp = app.loadAvatarSized(menuView.context,
                    settings.avatar, menuView.layout.avatarSize); break;
            case 82:
                // With no opponent avatar set, the default avatar is returned at once without
                // trying to load it.
                if (TextUtils.isEmpty(settings.opponentAvatar))
                    return app.getCachedCardBitmap(context, R.drawable.avatar0,
                            menuView.layout.avatarSize, menuView.layout.avatarSize);
                bmp = app.loadAvatarSized(menuView.context,
                        settings.opponentAvatar, menuView.layout.avatarSize);
                break;
            case 83: bmp = menuView.bitmaps.getAvatar(settings.getIaLevel(1)); break;
            case 84: bmp = menuView.bitmaps.getAvatar(settings.getIaLevel(2)); break;
        }

        // A recycled bitmap can no longer be drawn, so it is treated the same as a missing one.
        if (bmp == null || bmp.isRecycled())
            bmp = app.getCachedCardBitmap(context, R.drawable.avatar0,
                    menuView.layout.avatarSize, menuView.layout.avatarSize);

        return bmp;
    }

    /**
     * Works in two passes. The first looks up a base resource string, or leaves "" for codes
     * without one. The second decorates or replaces that string per code. Codes 40, 41, 44 and 45
     * read statsItems, which stays null until layout has run.
     */
    public String      getLabel(int itemCode)
    {
        String result = "";
        MainMenuView menuView = screen;
        GameSettings settings = menuView.settings;

        int labelRes = 0;
        switch (itemCode) {
            case  1: labelRes = R.string.menu_menupla1; break;
            case  2: labelRes = R.string.menu_menupla2; break;
            case  3: labelRes = R.string.menu_sta; break;
            case  4: labelRes = R.string.menu_help; break;
            case  5: labelRes = R.string.menu_set; break;
            // The value 2 of continueGame switches the label to the "end" variant; every other
            // value shows "continue".
            case 10: labelRes = menuView.continueGame == 2
                    ? R.string.menu_conend : R.string.menu_con; break;
            case 11: labelRes = R.string.menu_pla1; break;
            // Items 30 and 31 change their wording with the live session state, read under the
            // player lock.
            case 30: labelRes = isLoggedIn() ? R.string.menu_connect2
                                             : R.string.menu_connect1; break;
            case 31: labelRes = isLoggedIn() ? R.string.menu_account2
                                             : R.string.menu_account1; break;
            case 32: labelRes = R.string.menu_onlineplay; break;
            case 33: labelRes = R.string.menu_onlinestats; break;
            case 42: labelRes = R.string.menu_onlstats_prev; break;
            case 43: labelRes = R.string.menu_onlstats_next; break;
            case 50: labelRes = R.string.menu_numplayers; break;
            case 55: labelRes = R.string.menu_rounds; break;
            case 56: labelRes = R.string.menu_points; break;
            case 57: labelRes = R.string.menu_rule_escobareparto; break;
            case 58: labelRes = R.string.menu_rule_renuncio; break;
            case 59: labelRes = R.string.menu_rule_escobaenmano; break;
            case 60: labelRes = settings.tutorialMode
                          ? R.string.tutorial_start : R.string.menu_start; break;
            case 70: labelRes = R.string.game_bt_butenable; break;
            case 71: labelRes = R.string.game_bt_butcreate; break;
            case 72: labelRes = R.string.game_bt_butsearch; break;
            case 73: labelRes = R.string.game_bt_buthelp; break;
            case 75: labelRes = menuView.continueGame2pl == 2
                          ? R.string.menu_conend : R.string.menu_con; break;
            case 76: labelRes = R.string.menu_pla2; break;
            case 77: labelRes = R.string.menu_join; break;
            case 78: labelRes = R.string.menu_disconnect; break;
            case 80: labelRes = R.string.menu_numplayers; break;
            case 85: labelRes = R.string.menu_rounds; break;
            case 86: labelRes = R.string.menu_points; break;
            case 87: labelRes = R.string.menu_rule_escobareparto; break;
            case 88: labelRes = R.string.menu_rule_renuncio; break;
            case 89: labelRes = R.string.menu_rule_escobaenmano; break;
            case 90: labelRes = R.string.menu_pla2; break;
            case 932: labelRes = R.string.menu_onlinefriends; break;
            case 2222: labelRes = R.string.menu_newapp; break;
            case 9999: labelRes = R.string.menu_menuonline; break;
        }
        
        // Resource IDs are nonzero, so 0 means the code has no base string and result stays "".
        if (labelRes > 0) {
            Resources r = context.getResources();
            result = r.getString(labelRes);
        }
        
        // The debug marker is appended only to the online menu entry and only while debug mode is
        // on.
        if ( itemCode == 9999 && ServerApi.debugMode )
            result = result.concat("*PRIV*");
        
        switch( itemCode )
        {
            // The down-triangle marks the drop-down rows. The index itemCode-40 works because
            // layout fills statsItems in code order from 40; for example, code 44 reads
            // statsItems[4].
            case 40: result = "\u25bc " + statsItems[itemCode-40].text; break;
            case 41: result = "\u25bc " + statsItems[itemCode-40].text; break;
            case 44: result = "\u25bc " + statsItems[itemCode-40].text; break;
            case 45: result = " " + statsItems[itemCode-40].text; break;
            // The paging buttons show fixed arrows and ignore any resource text.
            case 46: result = "<<"; break;
            case 47: result = ">>"; break;
            case 50:
                // Option rows follow the pattern "▪ <name> : <current value>". For example, code
                // 50 becomes "▪ " plus the players string plus " : " plus the current player count
                // name.
                result = "\u25aa " + result +
                        " : " + settings.getNumPlayersName(context); break;
            // Avatar slots show a name in place of the base string, which is empty for these
            // codes.
            case 51: result = settings.playerName; break; 
            case 52:
                result = settings.tutorialMode ?
                        context.getResources().getString(R.string.tutorial_name)
                        : settings.getIaLevelName(context, 1); break;
            case 53: result = settings.getIaLevelName(context, 2); break;
            case 54: result = settings.getIaLevelName(context, 3); break;
            case 55: result = "\u25aa " + result + " : " +
                        settings.getTotalRoundsName(context); break;
            case 56: result = "\u25aa " + result + " : " +
                        settings.getTotalPointsName(context); break;
            case 57: result = "\u25aa " + result + " : " +
                        settings.getEscobaByHandLabel(context); break;
            case 58: result = "\u25aa " + result + " : " +
                        settings.getRenounceLabel(context); break;
            case 59: result = "\u25aa " + result + " : " +
                        settings.getEscobaInHandLabel(context); break;

            case 80: result = "\u25aa " + result + " : " +
                        settings.getNumPlayersName(context); break;
            case 81: result = settings.playerName; break;
            // With no opponent name set, the slot shows the generic opponent label.
            case 82: result = TextUtils.isEmpty(settings.opponentName) ?
                    context.getResources().getString(R.string.menu_opponent) :
                    settings.opponentName; break;
            case 83: result = settings.getIaLevelName(context, 1); break;
            case 84: result = settings.getIaLevelName(context, 2); break;
            case 85: result = "\u25aa " + result + " : " +
                        settings.getTotalRoundsName(context); break;
            case 86: result = "\u25aa " + result + " : " +
                        settings.getTotalPointsName(context); break;
            case 87: result = "\u25aa " + result + " : " +
                        settings.getEscobaByHandLabel(context); break;
            case 88: result = "\u25aa " + result + " : " +
                        settings.getRenounceLabel(context); break;
            case 89: result = "\u25aa " + result + " : " +
                        settings.getEscobaInHandLabel(context); break;
        }

        return result;
    }
    
    /**
     * Builds the display text for stats codes 40, 41, 44 and 45 from the counter and stores it in
     * statsItems. A null counter and any other code return without changing anything. layout must
     * already have created statsItems.
     */
    public void        setStatsLabel( int itemCode, DateCounter counter )
    {
        if (counter == null)  return;
        
        String          result;
     
        switch( itemCode )
        {
            // The category value is resolved to a readable name through the paired names and codes
            // arrays.
            case 40: result = AppUtils.getArrayLabel( context, counter.category, 
                              R.array.onlstats_what_names, 
                              R.array.onlstats_what_codes ); 
                     break;                         
            case 41: result = AppUtils.getArrayLabel( context, counter.period, 
                                   R.array.onlstats_period_names, 
                                   R.array.onlstats_period_codes ) 
                                   +": " + counter.toDisplayString(); 
                     break;                         
            case 44: result = context.getResources().getString(R.string.menu_onlstats_country) + ": ";
                     Resources r = context.getResources();
                     // An empty country code means no country filter, so the "all" label is shown;
                     // otherwise the name is shown followed by the code in parentheses.
                     if ( counter.country.length() == 0 ) 
                        result +=  r.getString(R.string.menu_onlstats_country_all);
                     else
                        result +=  CountryLoader.getCountryName(
                                screen.getCountries(), counter.country) +
                                " (" + counter.country + ")" ;
                     break;
            case 45: result = context.getResources().getString(R.string.menu_onlstats_yourpos)+ " : ";
                     // Only a positive position is shown, as "#" plus the number; for example, 12
                     // gives "#12". Zero or negative shows the "not available" string.
                     result += (screen.onlineStats.getOwnPosition()>0) ? ("#"+screen.onlineStats.getOwnPosition())
                     : context.getResources().getString(R.string.menu_onlstats_na);
                     break;
            default: return;
        }
     
        // Code 40 maps to index 0 and code 45 to index 5, in the same order layout uses.
        statsItems[itemCode-40].text  = result;
    }
    
    // invoked when screen is resized/changed orientation
    public synchronized void layout( int w, int h )
    {
        // Example with w = 1080, h = 1920 and no banner: gapMinX = 21.6, gapMinY = 28.8, gapStdX1
        // = 27, header bottom = 364.8. The first row height is then (1920 - 364.8) / 8.5 = 183.0.
        float wf       = (float) w;
        // From here on hf means the usable height, because the banner height is subtracted just
        // below.
        float hf       = (float) h; 
        float gapMinX  = wf * 0.02f,  gapMinY = hf * 0.015f,
              gapStdX1 = wf * 0.025f;
        float tableHeight = 0;
        float menuItemHf;
        Resources res = context.getResources();
        
        margin   = gapMinX;
        padding  = wf * 0.0055f;
        
        // Keeps the gaps at least one pixel on very small screens.
        if( gapMinY < 1)  gapMinY = 1;
        if( gapStdX1 < 1) gapStdX1 = 1;

        fontSize = res.getDimensionPixelSize(R.dimen.font_size);
        if ( AppUtils.isTablet(screen.activity) )
            fontSize *= 1.25f;
        // All heights below, including buttonRect, are fitted above the ad banner.
        hf -= AdHelper.getBannerHeight(screen.activity);
        headerRect = new RectF();
        headerRect.left  = 0;
        headerRect.right = w;
        headerRect.top   = 0;
        // The header takes the top 19% of the usable height, 364.8 in the example.
        headerRect.bottom= hf*0.19f;

        menuItemHf = (hf - headerRect.bottom)/8.5f;
        // The main menu starts half a row below the header. In the example: 364.8 - 18.3 + 91.5
        // = 438.0.
        tableHeight =  headerRect.bottom  - menuItemHf*0.1f + menuItemHf*0.5f;
        // Band from just under the header down to where the first main item begins, 438.0 in the
        // example.
        optionsRect = new RectF();
        optionsRect.left   = gapStdX1;
        optionsRect.right  = w - gapStdX1;
        optionsRect.top    = headerRect.bottom - menuItemHf*0.05f;
        optionsRect.bottom = tableHeight;
 
        // main menu  
        mainItems = new MenuItem2[6];
        // Six stacked rows with codes 1-5 and then 9999, each gapMinY below the previous. In the
        // example the first row spans 466.8 to 649.8, and the sixth ends at 438.0 + 6 × 211.8 =
        // 1708.8.
        for( int i = 1, k = 0; i <= 6; i++, k++ ) 
        {   
             mainItems[k]            = new MenuItem2();
             mainItems[k].code       = i == 6 ? 9999 : i;
             mainItems[k].layoutType = 1;
             mainItems[k].bounds.left   = optionsRect.left;
             mainItems[k].bounds.right  = optionsRect.right;
             mainItems[k].bounds.top    = tableHeight + gapMinY;
             mainItems[k].bounds.bottom = mainItems[k].bounds.top + menuItemHf;
             tableHeight = mainItems[k].bounds.bottom;
        }
         
        // panels placed relative to the last main menu item
        RectF mainItemBounds = mainItems[mainItems.length-1].bounds;
        panelRect = new RectF();
        panelRect.left   = mainItemBounds.left;
        panelRect.right  = mainItemBounds.right;
        // In the example: top 1708.8 + 21.6 = 1730.4, height 0.6 × 183.0 = 109.8.
        panelRect.top    = mainItemBounds.bottom + margin; 
        panelRect.bottom = panelRect.top + 0.6f*mainItemBounds.height();
        
        buttonRect = new RectF();
        buttonRect.left  = mainItemBounds.left;
        buttonRect.right = 0.30f*wf;
        // Pinned to the bottom of the usable height, not to the menu. In the example the top is
        // 1920 - 109.8 - 43.2 = 1767.0 and the right edge is 324.
        buttonRect.top   = hf - panelRect.height() - 2*margin; 
        buttonRect.bottom= buttonRect.top + panelRect.height();       
        
        subPanelRect = new RectF();
        subPanelRect.left   = panelRect.left;
        // Covers the left half of the screen directly below panelRect and is 85% as tall.
        subPanelRect.right  = 0.5f*wf;
        subPanelRect.top    = panelRect.bottom; 
        subPanelRect.bottom = subPanelRect.top + 0.85f*panelRect.height();
        
        // main menu -> play 
        menuItemHf = (hf - headerRect.bottom)/7.0f;
        tableHeight =  headerRect.bottom  - menuItemHf*0.1f;
        playItems = new MenuItem2[2];
        for( int i = 10, k = 0; i <= 11; i++, k++ ) 
        {
             playItems[k]            = new MenuItem2();
             playItems[k].code       = i;
             playItems[k].layoutType = 0;
             playItems[k].bounds.left   = gapStdX1 + margin * 0;
             playItems[k].bounds.right  = w - gapStdX1;
             playItems[k].bounds.top    = tableHeight + gapMinY;
             playItems[k].bounds.bottom = playItems[k].bounds.top + menuItemHf;
             tableHeight = playItems[k].bounds.bottom;
        }
         
        // main menu -> play 1pl
        menuItemHf = hf*0.09f;
        tableHeight =  headerRect.bottom  - menuItemHf*0.1f;
        gameItems = new MenuItem2[11];
        // Layout types: 57-59 are rule rows (3), 50, 55 and 56 are option rows (2), 51-54 are
        // avatar slots (5), and 60, the start button, is 0.
        for( int i = 50, k = 0, layoutType=3; i <= 60; i++, k++ )
        {
             if ( i == 57 || i == 58 || i == 59 )  layoutType = 3;   // rules
             else if  (i < 60)                     layoutType = 2;
             else                                  layoutType = 0;
             if ( i >= 51 && i <= 54)   layoutType = 5;
             
             gameItems[k] = new MenuItem2();             
             gameItems[k].code   = i;
             gameItems[k].layoutType = layoutType;
             
             if (i >= 51 && i <= 54 )   
             {
                 // Four equal columns, each (w - 4·gapStdX1)/4 wide, starting at 3·gapStdX1. In
                 // the example they are 243 wide from 81, so the last one ends at 1053 = w -
                 // gapStdX1.
                 gameItems[k].bounds.left  = gapStdX1*3f + (i-51)*((wf-4*gapStdX1)/4.0f);
                 gameItems[k].bounds.right = gameItems[k].bounds.left + (wf-4*gapStdX1)/4.0f;
                 gameItems[k].bounds.top   = tableHeight + gapMinY*0.1f;
                 // An avatar slot is two setup rows tall.
                 gameItems[k].bounds.bottom= gameItems[k].bounds.top + menuItemHf*2f;
                 
                 RectUtils.inset(gameItems[k].bounds, gapStdX1/2f);
                 
                 if ( i == 51)  
                     avatarSize = (int)Math.min( gameItems[k].bounds.width(),
                                                 gameItems[k].bounds.height() )
                                                 - (int)(gapStdX1/2f);
                 if ( i == 52)
                     firstAvatarLeft = gameItems[k].bounds.left;
                 else if ( i == 53)
                     secondAvatarLeft = gameItems[k].bounds.left;
                 
             }
             else
             {
                 gameItems[k].bounds.left  = gapStdX1 + 0*margin;
                 gameItems[k].bounds.right = w - gapStdX1;
                 // The start button gets a full row and a full gap; option and rule rows get 70%
                 // height and half a gap.
                 gameItems[k].bounds.top   = tableHeight + (layoutType == 0
                     ? gapMinY : gapMinY*0.5f);
                 gameItems[k].bounds.bottom= gameItems[k].bounds.top + (layoutType == 0
                     ? menuItemHf : menuItemHf*0.7f);
             }
             // Slots 51-53 do not advance the row, so all four avatars share one row. Slot 54
             // advances it, so item 55 starts below the avatars.
             if ( !( i >= 51 && i <= 53) )
                tableHeight = gameItems[k].bounds.bottom;
        }
        
        // Index 1 is item 51 and index 2 is item 52, so this measures the space between the first
        // two avatar slots after inset.
        avatarGap = gameItems[2].bounds.left - gameItems[1].bounds.right;
        
        // main menu -> bluetooth
        menuItemHf = (hf - headerRect.bottom)/7.0f;
        tableHeight =  headerRect.bottom  - menuItemHf*0.1f;
        bluetoothItems = new MenuItem2[4];
        for( int i = 70, k = 0; i <= 73; i++, k++ )
        {
             bluetoothItems[k] = new MenuItem2();
             bluetoothItems[k].code   = i;
             bluetoothItems[k].layoutType = 0;
             bluetoothItems[k].bounds.left  = gapStdX1 + 0*margin;
             bluetoothItems[k].bounds.right = w - gapStdX1;
             bluetoothItems[k].bounds.top   = tableHeight + gapMinY;
             bluetoothItems[k].bounds.bottom= bluetoothItems[k].bounds.top + menuItemHf;
             tableHeight = bluetoothItems[k].bounds.bottom;              
        }

        // main menu -> connection setup (Internet)
        menuItemHf = (hf - headerRect.bottom)/7.0f;
        tableHeight =  headerRect.bottom  - menuItemHf*0.1f;
        onlineItems = new MenuItem2[4];
        // Lobby rows 75-77 stack under the header.
        for( int i = 75, k = 0; i <= 78; i++, k++ ) 
        {   
             onlineItems[k] = new MenuItem2();
             onlineItems[k].code   = i;
             onlineItems[k].layoutType = 0;
             onlineItems[k].bounds.left  = gapStdX1 + 0*margin;
             onlineItems[k].bounds.right = w - gapStdX1;
             onlineItems[k].bounds.top   = tableHeight + gapMinY;
             onlineItems[k].bounds.bottom= onlineItems[k].bounds.top + menuItemHf;
             tableHeight = onlineItems[k].bounds.bottom;
             // Disconnect (78) leaves the stack and becomes a button at 60%-90% of the width. Its
             // top matches buttonRect.top, since both use the same formula.
             if( i == 78 )
             {
                 onlineItems[k].layoutType = 4;
                 onlineItems[k].bounds.left  = 0.6f * wf;
                 onlineItems[k].bounds.right = 0.9f * wf;
                 onlineItems[k].bounds.top   = hf - panelRect.height() - 2*margin;
                 onlineItems[k].bounds.bottom= buttonRect.top + panelRect.height();
              }
        }

        // main menu -> rules setup (INTERNET)
        menuItemHf = hf*0.08f;
        tableHeight =  headerRect.bottom - menuItemHf*0.1f;
        onlineGameItems = new MenuItem2[11];
        for( int i = 80, k = 0, layoutType=3; i <= 90; i++, k++ ) 
        {   
             if ( i == 87 || i == 88 || i == 89 )  layoutType = 3;  // rules
             else if  (i < 90)                     layoutType = 2;
             else                                  layoutType = 0;
             if ( i >= 81 && i <= 84)   layoutType = 5;   
                          
             onlineGameItems[k] = new MenuItem2();             
             onlineGameItems[k].code   = i;
             onlineGameItems[k].layoutType = layoutType;
             
             if (i >= 81 && i <= 84 )   
             {
                 onlineGameItems[k].bounds.left  = gapStdX1*3f + (i-81)*((wf-4*gapStdX1)/4.0f);
                 onlineGameItems[k].bounds.right = onlineGameItems[k].bounds.left + (wf-4*gapStdX1)/4.0f;
                 onlineGameItems[k].bounds.top   = tableHeight + gapMinY*0.1f;
                 onlineGameItems[k].bounds.bottom= onlineGameItems[k].bounds.top + menuItemHf*2f;
                 
                 RectUtils.inset(onlineGameItems[k].bounds, gapStdX1/2f);
                 
                 if ( i == 81)  
                     avatarSize = (int)Math.min( onlineGameItems[k].bounds.width(),
                                                 onlineGameItems[k].bounds.height() )
                                                 - (int)(gapStdX1/2f);
             }
             else
             {
                 onlineGameItems[k].bounds.left  = gapStdX1 + 0*margin;
                 onlineGameItems[k].bounds.right = w - gapStdX1;
                 onlineGameItems[k].bounds.top   = tableHeight + ( (layoutType == 0)
                    ? gapMinY : gapMinY*0.5f );
                 onlineGameItems[k].bounds.bottom= onlineGameItems[k].bounds.top + ( (layoutType == 0)
                 ? menuItemHf : menuItemHf*0.7f );
             }
             // As offline, slots 81-83 share the avatar row and slot 84 moves the next row below
             // it.
             if ( !( i >= 81 && i <= 83) )
                tableHeight = onlineGameItems[k].bounds.bottom;
        }
                
        // online menu
        menuItemHf = (hf - headerRect.bottom)/8.0f;
        statusBarRect = new RectF();
        statusBarRect.left   = gapStdX1;
        statusBarRect.top    = headerRect.bottom - menuItemHf*0.2f;
        statusBarRect.right  = w - gapStdX1;
        statusBarRect.bottom = statusBarRect.top + menuItemHf*1.1f;
        // The first online item begins 0.2 rows above the status bar's bottom edge, then adds
        // gapMinY.
        tableHeight = statusBarRect.bottom - menuItemHf*0.2f;
        
        onlineMenuItems = new MenuItem2[4];
        for( int i = 30, k = 0; i <= 33; i++, k++ )
        {   
             onlineMenuItems[k] = new MenuItem2();
             onlineMenuItems[k].code   = i;
             onlineMenuItems[k].layoutType = 0;
             onlineMenuItems[k].bounds.left  = gapStdX1 + 0*margin;
             onlineMenuItems[k].bounds.right = w - gapStdX1;
             onlineMenuItems[k].bounds.top   = tableHeight + gapMinY;
             onlineMenuItems[k].bounds.bottom= onlineMenuItems[k].bounds.top + menuItemHf;
             tableHeight = onlineMenuItems[k].bounds.bottom;              
        }
        
        // statistics menu
        tableHeight = 0;
        statsItems = new MenuItem2[8];   
        float statGap  = gapStdX1 * 0.5f;
        float statGapY = gapMinY * 0.5f;
        // The eight items fill four rows: 40; 41, 42, 43; 44; 45, 46, 47. In the example (statGap
        // 13.5), 41 spans 13.5-670.95, 42 spans 677.7-872.1 and 43 spans 872.1-1066.5.
        for( int i = 40, k = 0, layoutType=2; i <= 47; i++, k++ )
        {
             statsItems[k] = new MenuItem2();             
             statsItems[k].code = i;
             statsItems[k].layoutType = layoutType;             
                          
             statsItems[k].bounds.left  = statGap;
             statsItems[k].bounds.right = w - statGap;
             statsItems[k].bounds.top   = tableHeight + statGapY;
             statsItems[k].bounds.bottom= statsItems[k].bounds.top +
                                          menuItemHf*0.7f;
             if( i == 41 )
                 statsItems[k].bounds.right =  w - 1.5f*statGap - 0.36f*w;
             else if ( i == 42 )
             {
                 statsItems [k].bounds.left =
                        statsItems[k-1].bounds.right + 0.5f*statGap;
                 statsItems[k].bounds.right =  w - statGap - 0.18f*w;
             }
             else if ( i == 43 )
             {
                 statsItems[k].bounds.left  =
                         statsItems[k-1].bounds.right;
                 statsItems[k].bounds.right = w - statGap;
             }
             
             if ( i == 45 )   
             {
                // k-4 points to the item one row up. Item 45 takes the right half of 41, while 46
                // and 47 copy the spans of 42 and 43.
                statsItems[k].bounds.left = statsItems[k-4].bounds.centerX();
                statsItems[k].bounds.right = statsItems[k-4].bounds.right;
                statsItems[k].layoutType = 4;
             } 
             else if ( i == 46 )
             {
                statsItems[k].bounds.left = statsItems[k-4].bounds.left;
                statsItems[k].bounds.right = statsItems[k-4].bounds.right;
                statsItems[k].layoutType = 4;
             }
             else if ( i == 47 )   
             {
                statsItems[k].bounds.left = statsItems[k-4].bounds.left;
                statsItems[k].bounds.right = statsItems[k-4].bounds.right;
                statsItems[k].layoutType = 4;
             }
                             
             // only these items start a new row
             if(         i == 40 || i == 43 || i == 44 
                     ||  i == 47 ) 
             {
                tableHeight = statsItems[k].bounds.bottom;
             }
        }           
        
        // Texts shown until setStatsLabel replaces them with values from a counter.
        statsItems[0].text  = "Public games: Number of victories";
        statsItems[1].text  = "Day: 17 Feb 2013";
        statsItems[4].text  = "Country: ALL";
        
        // Its bottom leaves room for one button height above buttonRect.
        statsListRect = new RectF(statGap * 0.5f,
                tableHeight - statGapY,
                w - statGap * 0.5f, buttonRect.top - buttonRect.height());

        // True only when the default locale's language name, written in that locale, is exactly
        // this string; that selects the Spanish button images.
        boolean isSpanish = (Locale.getDefault().getDisplayLanguage()
                .equals("español"));

        buttonSprites  = new ButtonGroup();
        buttonSprites
                .init(context, 2, screen.settings.theme);
        // The two store buttons split the width with 1% outer margins and a 1% middle gap. They
        // sit directly under statsListRect with buttonRect's height.
        buttonSprites.addImageButton(1000,
                new RectF(wf * 0.01f, statsListRect.bottom,
                        wf * 0.495f, statsListRect.bottom + buttonRect.height()),
                BitmapFactory.decodeResource(context.getResources(),
                        isSpanish ? R.drawable.gplaybut1es : R.drawable.gplaybut1en));

        buttonSprites.addImageButton(1001,
                new RectF(wf * 0.505f, statsListRect.bottom,
                        wf * 0.99f, statsListRect.bottom + buttonRect.height()),
                BitmapFactory.decodeResource(context.getResources(),
                        isSpanish ? R.drawable.gplaybut2es : R.drawable.gplaybut2en));
    };

    /**
     * Returns the code of the first item, in array order, whose rectangle contains the point and
     * whose state is not 1. It returns 0 for a null list or a miss, and no item built by layout
     * uses code 0. Where rectangles overlap, the earlier item wins.
     */
    public int findItemAt( MenuItem2 [] multiList, float x, float y )
    {
        if ( multiList == null ) return 0;

        for( int i = 0; i < multiList.length; i ++ )
        {
            // items in state 1 can't be selected
            if( multiList[i].bounds.contains( x, y ) )
                if ( multiList[i].state != 1 )
                     return multiList[i].code;
        }

        return 0;
    }
 
}
