/*
 * Holds the bitmaps the main menu draws, each fetched through the AppGlobal application's scaled
 * or cached loaders at sizes taken from a MenuLayout. load must run after the layout has its
 * header, options, avatar and item sizes, and it also refreshes theme from the saved GameSettings.
 */
package app.menu;

import android.graphics.Bitmap;

import com.dorreza.escoba.AppGlobal;
import com.dorreza.escoba.R;

public class MenuBitmaps {

	public Bitmap background;

	public Bitmap menuTitle;
	public Bitmap menuNewApp;

	public Bitmap avatar1;
	public Bitmap avatar2;
	public Bitmap avatar3;
	public Bitmap avatar4;
	public Bitmap tutorial;
	public Bitmap versusIcon;

	public Bitmap menuPlayer1;
	public Bitmap menuPlayer2;
	public Bitmap menuOnline;
	public Bitmap menuStats;
	public Bitmap menuHelp;
	public Bitmap menuConfig;

	/**
	 * Starts at 1 and is overwritten by load with the stored setting.
	 */
	public int theme;
	
	public MenuBitmaps() {
		background = null;
		menuTitle = null;
		menuNewApp = null;
		theme = 1;
	}

	/**
	 * Indices 1 to 4 map to avatar1 to avatar4, and any other value, including 0, returns null. It
	 * also returns null before load has run.
	 */
	public Bitmap getAvatar(int avatarindex) {
		if (avatarindex==1) return avatar1;
		else if (avatarindex==2) return avatar2;
		else if (avatarindex==3) return avatar3;
		else if (avatarindex==4) return avatar4;
		return null;
	}

	public void load(MenuLayout layout, int width, int height) {
		AppGlobal application = (AppGlobal) layout.context.getApplicationContext();
		// A width or height of zero or less falls back to the screen size. The 480 by 800 default
		// applies only when both are still 0 afterwards, so a width of 0 with a height of 600
		// stays 0 by 600.
		if (width <= 0) width = (int) application.screenWidth;
		if (height <= 0) height = (int) application.screenHeight;
		if (width == 0 && height == 0) {// safe defaults
			width = 480; height=800;
		}

		GameSettings config = new GameSettings();
		config.loadAll(layout.context);
		this.theme = config.theme;
		
		background = application.getScaledCardBitmap(layout.context, config.getTableBackground(), width, height);
		menuTitle = application.getCachedCardBitmap(layout.context, R.drawable.menutitle, (int)layout.headerRect.height(), (int)layout.headerRect.height());
		menuNewApp = application.getCachedCardBitmap(layout.context, R.drawable.menunewapp, (int)layout.optionsRect.height(), (int)layout.optionsRect.height());

		int size = layout.avatarSize;
		avatar1 = application.getCachedCardBitmap(layout.context, R.drawable.avataria1, size, size);
		avatar2 = application.getCachedCardBitmap(layout.context, R.drawable.avataria2, size, size);
		avatar3 = application.getCachedCardBitmap(layout.context, R.drawable.avataria3, size, size);
		avatar4 = application.getCachedCardBitmap(layout.context, R.drawable.avataria4, size, size);
		tutorial = application.getCachedCardBitmap(layout.context, R.drawable.tutorial, size, size);
		// Half the avatar size by integer division, so an avatarSize of 75 gives 37 pixels.
		versusIcon = application.getCachedCardBitmap(layout.context, R.drawable.vs, size/2, size/2);
		float size1 = 64;
		float size2 = 64;
		// Menu icons scale with the first main item's height. A 100-pixel item gives 70-pixel
		// icons for player, online and config, and 90-pixel icons for stats and help. Without
		// mainItems, both sizes are 64.
		if (layout.mainItems!=null) {
			size1 = layout.mainItems[0].bounds.height()*0.70f;
			size2 = layout.mainItems[0].bounds.height()*0.90f;
		}
		menuPlayer1 = application.getCachedCardBitmap(layout.context, R.drawable.menu_player1, (int)size1, (int)size1);
		menuPlayer2 = application.getCachedCardBitmap(layout.context, R.drawable.menu_player2, (int)size1, (int)size1);
		menuOnline = application.getCachedCardBitmap(layout.context, R.drawable.menu_online, (int)size1, (int)size1);
		menuStats = application.getCachedCardBitmap(layout.context, R.drawable.menu_stats, (int)size2, (int)size2);
		menuHelp = application.getCachedCardBitmap(layout.context, R.drawable.menu_help, (int)size2, (int)size2);
		menuConfig = application.getCachedCardBitmap(layout.context, R.drawable.menu_config, (int)size1, (int)size1);
	}

}
