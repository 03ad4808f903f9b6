/*
 * Supplies color ints for a numbered theme and item, and applies a title or fullscreen mode to an
 * Activity based on an integer stored as a string under "barmode" in SharedPreferences. The color
 * lookups read the static darkTheme and colorEnabled flags on every call, so changing them affects
 * the next lookup. The mode methods parse the stored value, use defaultMode when nothing is
 * stored, and compare the result against the MODE_ fields.
 */
package app.consent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarHelper
{
    /**
     * Returns a non-zero overlay only for theme 5, or for theme 6 while colorEnabled is set; any
     * other theme, including 6 with colorEnabled off, gets 0.
     */
    public static final int getOverlayColor(int theme)
    {
        if (theme == 5 || (theme == 6 && colorEnabled))
        {
            return 0xAA404040;
        }
        return 0;
    }

    // Theme 6 is first resolved to one of the concrete themes; a color of 0 falls back to grey.
    public static final int resolveColor(int theme, int item)
    {
        if (theme == 6) {
            // darkTheme picks table 4 or 3 here, but when colorEnabled is set that choice is
            // overwritten below for any item not returned early, so darkTheme only matters with
            // colorEnabled off.
            theme = darkTheme ? 4 : 3;
            if (colorEnabled) {
                // With colorEnabled, items 30, 13, 22, 23 and 10 get fixed values regardless of
                // darkTheme and skip the tables entirely.
                if (item == 30) {
                    return 0xFFD9BC6C;
                }
                if (item == 13) {
                    return 0xFF7A4100;
                }
                if (item == 22) {
                    return 0xFF7A4100;
                }
                if (item == 23) {
                    return 0xFF5C3566;
                }
                if (item == 10) {
                    return 0xFFD3D7CF;
                }
                // The remaining items are split by number: item 4 uses table 5 and returns
                // 0xFFE09090, while item 11 uses table 3 and returns 0xFF306E30.
                theme = item <= 10 ? 5 : 3;
            }
            else {
                // With colorEnabled off, only items 7 and 30 in the dark variant get overrides;
                // every other item comes from table 4 when dark or table 3 when light.
                if (darkTheme && item == 7) {
                    return 0xA028B253;
                }
                if (darkTheme && item == 30) {
                    return 0xFFC47221;
                }
            }
        }

        int color;
        // Each table maps item numbers to colors; items absent from every table, such as 14 to 19
        // or 27 to 29, fall to the default case and so return 0xFF808080 under any theme.
        if (theme == 1) {
            switch (item) {
                case 1: color = 0xAA202020; break;
                case 2: color = 0xFF267F00; break;
                case 3: color = 0x80267F00; break;
                case 4: color = 0xFF909090; break;
                case 5: color = 0x60909090; break;
                case 6: color = 0xFF40A040; break;
                case 7: color = 0xFF47D01C; break;
                case 8:
                case 12: color = 0xE0202020; break;
                case 9: color = 0xFFFFFFFF; break;
                case 10: color = 0xE0808080; break;
                case 11: color = 0xFFC6FF1E; break;
                case 13: color = 0xFFFFED88; break;
                case 20: color = 0xF0202020; break;
                case 21: color = 0xFFFFEDE2; break;
                case 22: color = 0xFFC1A94E; break;
                case 23: color = 0xFFB28805; break;
                case 24: color = 0xFF4CFF00; break;
                case 25: color = 0xFFFFE2A5; break;
                case 26: color = 0xFFF7FB83; break;
                case 30: color = 0xFF256A4B; break;
                default: color = 0; break;
            }
        }
        else if (theme == 2) {
            switch (item) {
                case 1: color = 0xAA202020; break;
                case 2: color = 0xFF808080; break;
                case 3: color = 0x80404040; break;
                case 4: color = 0xFFE09090; break;
                case 5: color = 0x60E09090; break;
                case 6:
                case 7: color = 0xFFA0A0A0; break;
                case 8:
                case 12: color = 0xE0202020; break;
                case 9: color = 0xFFFFFFFF; break;
                case 10: color = 0xE0808080; break;
                case 11: color = 0xFFC6FF4E; break;
                case 13: color = 0xFFFFEDE2; break;
                case 20: color = 0xF0202020; break;
                case 21: color = 0xFFFFEDE2; break;
                case 22: color = 0xFFC1A94E; break;
                case 23: color = 0xFFB28805; break;
                case 24: color = 0xFF4CFF00; break;
                case 25: color = 0xFFFFE2A5; break;
                case 26: color = 0xFFFFFFFF; break;
                case 30: color = 0xFF101010; break;
                default: color = 0; break;
            }
        }
        else if (theme == 4) {
            switch (item) {
                case 1: color = 0xAA202020; break;
                case 2: color = 0xFF808080; break;
                case 3: color = 0x80404040; break;
                case 4: color = 0xFFE09090; break;
                case 5: color = 0x60E09090; break;
                case 6: color = 0xFFA0A0A0; break;
                case 7: color = 0xA02853B2; break;
                case 8: color = 0xE0202020; break;
                case 9: color = 0xFFFFFFFF; break;
                case 10: color = 0xE0C0A0A0; break;
                case 11: color = 0xFFE8C665; break;
                case 12: color = 0xFF200000; break;
                case 13: color = 0xFFFFEBC6; break;
                case 20: color = 0xF0202020; break;
                case 21: color = 0xFFFFEDE2; break;
                case 22: color = 0xFFE4F880; break;
                case 23: color = 0xFFFFEBC6; break;
                case 24: color = 0xFF4CFF00; break;
                case 25: color = 0xFFFFE2A5; break;
                case 26: color = 0xFFFFFFFF; break;
                case 30: color = 0xFF5A7E94; break;
                default: color = 0; break;
            }
        }
        else if (theme == 5) {
            switch (item) {
                case 1: color = 0xAA202020; break;
                case 2: color = 0xFF808080; break;
                case 3: color = 0x80606060; break;
                case 4: color = 0xFFE09090; break;
                case 5: color = 0x60E09090; break;
                case 6: color = 0xFF101020; break;
                case 7: color = 0xFF303030; break;
                case 8: color = 0xFF202020; break;
                case 9: color = 0xFFFFFFFF; break;
                case 10: color = 0xFFA0A0A0; break;
                case 11: color = 0xFFF7FBA3; break;
                case 12: color = 0xE0202020; break;
                case 13: color = 0xFFF7FB83; break;
                case 20: color = 0xF0202020; break;
                case 21: color = 0xFFFFEDE2; break;
                case 22: color = 0xFFC1A94E; break;
                case 23: color = 0xFFB2A885; break;
                case 24: color = 0xFF4CFF30; break;
                case 25: color = 0xFFFFE2A5; break;
                case 26: color = 0xFFFFFFFF; break;
                case 30: color = 0xFF9E5637; break;
                default: color = 0; break;
            }
        }
        else if (theme == 3 || theme == 7 || theme == 8) {
            // Themes 3, 7 and 8 share one table and differ only in items 3, 7 and 13; theme 8
            // alone changes items 3 and 7, while item 13 has a separate value for each of the
            // three.
            switch (item) {
                case 1: color = 0xAA202020; break;
                case 2: color = 0xFF808080; break;
                case 3: color = theme == 8 ? 0xC0930093 : 0xC0005796; break;
                case 4: color = 0xFFE09090; break;
                case 5: color = 0x60E09090; break;
                case 6: color = 0xFF101020; break;
                case 7: color = theme == 8 ? 0xFF6B3F6B : 0xFF003160; break;
                case 8:
                case 12: color = 0xE0202020; break;
                case 9: color = 0xFFFFFFFF; break;
                case 10: color = 0xE0808080; break;
                case 11: color = 0xFF306E30; break;
                case 13:
                    if (theme == 3) {
                        color = 0xFF7FC9FF;
                    } else if (theme == 7) {
                        color = 0xFF5FB9EF;
                    } else {
                        color = 0xFFBA78C1;
                    }
                    break;
                case 20: color = 0xF0202020; break;
                case 21: color = 0xFF4F4D42; break;
                case 22: color = 0xFF61894E; break;
                case 23: color = 0xFF828805; break;
                case 24: color = 0xFF002B49; break;
                case 25: color = 0xFF002CCE; break;
                case 26: color = 0xFF202080; break;
                case 30: color = 0xFFFFFFFF; break;
                default: color = 0; break;
            }
        }
        else {
            // A theme number with no table, such as 0 or 9, yields the grey fallback for every
            // item.
            color = 0;
        }

        return color != 0 ? color : 0xFF808080;
    }

    /**
     * Reads the same "barmode" setting as applyFromPrefs, but instead of changing window features
     * it calls AppUtils.setupWindow on the Activity's window when the mode is 0 or 1, and does
     * nothing for any other value.
     */
    public static void applyTintFromPrefs(final Activity activity, String prefName)
    {
        SharedPreferences prefs;
        int mode;
        prefs = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }
        // The default is turned into a string so that stored and missing values both go through
        // parseInt; a stored value that is not an integer throws NumberFormatException to the
        // caller.
        mode = Integer.parseInt(prefs.getString("barmode", "" + getDefaultMode()));
        if (mode == 0 || mode == 1) {
            AppUtils.setupWindow(activity.getWindow());
        }
    }

    /**
     * Reads "barmode", falling back to defaultMode, and hands it to applyMode; it follows the same
     * parsing rule as applyTintFromPrefs.
     */
    public static void applyFromPrefs(Activity activity, String prefName) {
        SharedPreferences sp = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        int mode = Integer.parseInt(sp.getString("barmode", "" + getDefaultMode()));
        applyMode(activity, mode);
    }

    /**
     * MODE_FULLSCREEN hides the title and goes fullscreen, MODE_NO_TITLE only hides the title, and
     * any other mode, including MODE_CUSTOM, leaves the window as it is. Any exception, for
     * instance from requesting a feature too late, is swallowed, so a failed request leaves the
     * window unchanged.
     */
    public static void applyMode(Activity activity, int mode) {
        Window window;
        try {
            if (mode == MODE_FULLSCREEN) {
                window = activity.getWindow();
                // FEATURE_NO_TITLE has to be requested before the content view is set.
                activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // FLAG_FULLSCREEN is passed as both value and mask, so only that bit changes.
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else if (mode == MODE_NO_TITLE) {
                activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (Exception e) {
        }
    }

    public static int getDefaultMode() {
        return defaultMode;
    }

    /**
     * Returns true only when the stored "barmode" equals MODE_CUSTOM; with nothing stored it
     * compares defaultMode instead, which is 0 unless changed.
     */
    public static boolean isCustomModeSaved(Activity activity, String prefName) {
        SharedPreferences sp = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        if (sp == null) {
            return false;
        }
        int mode = Integer.parseInt(sp.getString("barmode", "" + getDefaultMode()));
        if (mode == MODE_CUSTOM) {
            return true;
        }
        return false;
    }

    /**
     * These are public, non-final mode codes compared with the parsed setting. applyTintFromPrefs
     * tests the literals 0 and 1 instead, which match MODE_FULLSCREEN and MODE_NO_TITLE only while
     * these keep their initial values.
     */
    public static int MODE_FULLSCREEN = 0;
    public static int MODE_NO_TITLE = 1;
    public static int MODE_CUSTOM = 2;
    /**
     * Mode used when no "barmode" value is stored; with the initial MODE_ values, 0 means
     * fullscreen.
     */
    public static int defaultMode = 0;

    /**
     * Read by resolveColor and getOverlayColor for theme 6 only; they have no effect on any other
     * theme.
     */
    public static boolean darkTheme = false;
    public static boolean colorEnabled = true;
}
