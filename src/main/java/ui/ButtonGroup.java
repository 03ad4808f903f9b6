package ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.ArrayList;

import app.consent.StatusBarHelper;

/**
 * Buttons drawn straight on a canvas in the theme's colours, as the menu draws its own: text
 * buttons (framed), labels (text only) and image buttons. A press acts as the menu's do: it
 * starts on a button, shows pressed while the finger stays on it, and fires on release over it by
 * sending what, with arg1 = the button's id, to the given handler.
 */
public class ButtonGroup {
	private static class Button {
		int id;
		RectF rect;
		String text;
		Bitmap image;
		boolean framed;
	}

	private final ArrayList<Button> buttons = new ArrayList<Button>();
	private Context context;
	private int theme = 1;
	private Button pressed = null;
	private boolean pressedInside = false;
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public ButtonGroup() {
		strokePaint.setStyle(Paint.Style.STROKE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * @param count how many buttons the group will hold
	 * @param theme the settings' theme, for StatusBarHelper.resolveColor
	 */
	public void init(Context context, int count, int theme) {
		this.context = context;
		this.theme = theme;
		buttons.ensureCapacity(count);
	}

	/**
	 * Adds the button, or replaces the one that has its id.
	 */
	private void put(int id, RectF rect, String text, Bitmap image, boolean framed) {
		Button button = new Button();
		button.id = id;
		button.rect = rect;
		button.text = text;
		button.image = image;
		button.framed = framed;
		for (int i = 0; i < buttons.size(); i++) {
			if (buttons.get(i).id == id) {
				buttons.set(i, button);
				return;
			}
		}
		buttons.add(button);
	}

	public void addTextButton(int id, RectF rect, int textId) {
		put(id, rect, context.getString(textId), null, true);
	}

	public void addLabel(int id, RectF rect, String text) {
		put(id, rect, text, null, false);
	}

	public void addImageButton(int id, RectF rect, Bitmap image) {
		put(id, rect, null, image, false);
	}

	/**
	 * Moves the button with this id; an unknown id is ignored.
	 */
	public void setButtonRect(int id, RectF rect) {
		for (Button button : buttons)
			if (button.id == id)
				button.rect = rect;
	}

	public void setFont(Typeface typeface, float size) {
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(size);
	}

	/**
	 * A pressed button is drawn shifted onto its shadow, in the theme's pressed colours.
	 */
	public void draw(Canvas canvas) {
		for (Button button : buttons) {
			boolean down = button == pressed && pressedInside;
			float radius = button.rect.height() * 0.2f;
			RectF rect = new RectF(button.rect);
			if (down)
				rect.offset(radius / 4, radius / 4);
			if (button.framed) {
				strokePaint.setStrokeWidth(Math.max(1, button.rect.height() * 0.05f));
				if (!down) {
					RectF shadow = new RectF(rect);
					shadow.offset(radius / 4, radius / 4);
					strokePaint.setColor(StatusBarHelper.resolveColor(theme, 1));
					canvas.drawRoundRect(shadow, radius, radius, strokePaint);
				}
				fillPaint.setColor(StatusBarHelper.resolveColor(theme, down ? 7 : 3));
				strokePaint.setColor(StatusBarHelper.resolveColor(theme, down ? 6 : 2));
				canvas.drawRoundRect(rect, radius, radius, fillPaint);
				canvas.drawRoundRect(rect, radius, radius, strokePaint);
			}
			if (button.image != null)
				canvas.drawBitmap(button.image, null, rect, imagePaint);
			if (button.text != null) {
				// Centred on the baseline; the darker copy below acts as a shadow.
				float y = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
				textPaint.setColor(StatusBarHelper.resolveColor(theme, 8));
				canvas.drawText(button.text, rect.centerX(), y, textPaint);
				textPaint.setColor(StatusBarHelper.resolveColor(theme, 9));
				canvas.drawText(button.text, rect.centerX() - 1, y - 1, textPaint);
			}
		}
	}

	private Button findButton(float x, float y) {
		for (Button button : buttons)
			if (button.rect.contains(x, y))
				return button;
		return null;
	}

	/**
	 * @return true when the event belongs to a press on one of the buttons, which the caller then
	 * passes to nothing else
	 */
	public boolean onTouch(MotionEvent event, Handler handler, int what) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressed = findButton(x, y);
				pressedInside = pressed != null;
				return pressed != null;
			case MotionEvent.ACTION_MOVE:
				if (pressed == null)
					return false;
				pressedInside = pressed.rect.contains(x, y);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				Button released = pressed;
				pressed = null;
				if (released == null)
					return false;
				if (event.getAction() == MotionEvent.ACTION_UP && released.rect.contains(x, y))
					handler.obtainMessage(what, released.id, 0).sendToTarget();
				return true;
		}
		return false;
	}
}
