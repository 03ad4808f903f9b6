package ui;

import android.graphics.RectF;

public class RectUtils {
	/**
	 * Puts the edges on whole pixels, half a line width inside the rect, so that neighbouring
	 * cells filled this way leave a crisp line of that width between them.
	 */
	public static void snapToPixels(RectF rect, float lineWidth) {
		float half = lineWidth / 2f;
		rect.set(Math.round(rect.left + half), Math.round(rect.top + half),
				Math.round(rect.right - half), Math.round(rect.bottom - half));
	}

	/**
	 * Moves every edge inward by margin.
	 */
	public static void inset(RectF rect, float margin) {
		rect.inset(margin, margin);
	}
}
