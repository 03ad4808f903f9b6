/*
 * Runs a step-numbered tutorial drawn over the game board, with step text read from a raw
 * resource. stepIndex drives everything: checkAdvance shows the panel when the game reaches the
 * phase and seat a step waits for. A press on the panel button reaches the Handler and
 * advanceStep, which may hide the panel, ask the controller to play or draw, and then moves to the
 * next step. checkPlay holds three steps until the player's play contains given cards. initLayout
 * must run before drawing or touches do anything; draw and onTouch call it on first use.
 */
package com.dorreza.escoba;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;

import app.consent.AppUtils;
import ui.ButtonGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TutorialOverlay{

	/**
	 * Step numbers are compared with stepIndex, and the ACTION values go to
	 * GameController.onUserAction. Steps not named here just show text and advance on a button
	 * press.
	 */
	public static int STEP_INTRO = 1;
	public static int ACTION_PLAY_CARD = 1;
	public static int ACTION_DRAW_CARD = 2;
	public static int STEP_SEVEN_CAPTURE = 7;
	public static int STEP_DRAW_WAIT = 9;
	public static int STEP_CAPTURE_FOUR = 12;
	public static int STEP_WAIT_ONE = 14;
	public static int STEP_CAPTURE_ELEVEN = 16;
	public static int STEP_WAIT_TWO = 18;
	public static int STEP_FINAL_WAIT = 23;
	public static int STEP_SETTINGS = 26;

	/**
	 * Set by initLayout; until then draw and onTouch only run initLayout.
	 */
	private boolean ready = false;
	private GameController game;
	private float unit = 0;
	private float margin = 0;
	private float screenWidth = 0;
	private float boardHeight = 0;
	private float screenHeight = 0;
	private float iconSize = 0;
	private float maxTextWidth = 0;
	private float cornerRadius = 0;
	private float unusedSize = 0;
	private float titleLineHeight = 0;
	private float lineHeight = 0;
	private int maxChars = 0;
	/**
	 * Holds 0 until show sets STEP_INTRO.
	 */
	private int stepIndex = 0;
	private boolean visible = false;
	private Paint backgroundPaint;
	private Paint shadowPaint;
	private Paint borderPaint;
	private Paint titlePaint;
	private Paint textPaint;
	private Typeface typeface;
	private ButtonGroup hintPanel = new ButtonGroup();
	private ArrayList<TutorialEntry> tutorialEntries = null;
	private TutorialStep currentStep = null;
	/**
	 * Only a message with what 1 and arg1 1 advances the step; any other message returns false as
	 * unhandled.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg){
			if (msg.what == 1 && msg.arg1 == 1){
				advanceStep();
				return true;
			}
			return false;
		}
	});

	/**
	 * Screen sizes are read once from the application object; the values derived from them wait
	 * for initLayout.
	 */
	public TutorialOverlay(GameController game){
		this.game = game;
		AppGlobal global = (AppGlobal)game.activity.getApplicationContext();
		this.screenWidth = global.screenWidth;
		this.screenHeight = global.screenHeight;
		this.boardHeight = global.boardHeight;
	}

	/**
	 * Draws the panel built by prepareStep: a shadow fill and a border on the same rounded
	 * rectangle, then the title, a rule under it, and each wrapped line one lineHeight lower.
	 */
	private void drawStep(Canvas canvas){
		TutorialStep step = currentStep;
		if (step == null)
			return;
		RectF bounds = step.bounds;
		float left = 0;
		float top = 0;
		canvas.drawRoundRect(bounds, cornerRadius * 2.0F, cornerRadius * 2.0F, shadowPaint);
		canvas.drawRoundRect(bounds, cornerRadius * 2.0F, cornerRadius * 2.0F, borderPaint);
		left = bounds.left + cornerRadius;
		top = bounds.top + titleLineHeight;
		canvas.drawText(currentStep.title, left + cornerRadius, top, titlePaint);
		top += 2.0F * cornerRadius;
		canvas.drawLine(left + cornerRadius, top, bounds.right - cornerRadius, top, borderPaint);
		top += lineHeight;

		if (currentStep.lines != null){
			for (int i = 0; i < currentStep.lines.length; i++){
				canvas.drawText(currentStep.lines[i], left, top, textPaint);
				top += lineHeight;
			}
		}
	}

	/**
	 * Loads the entries on first use. Returns "-" when no entry has that number, which includes
	 * the case where loading failed and the list stayed empty.
	 */
	private String getEntryText(int number){
		if (tutorialEntries == null){
			loadTutorialText();
		}
		for (int i = 0; i < tutorialEntries.size(); i++){
			if (tutorialEntries.get(i).number == number){
				return tutorialEntries.get(i).text;
			}
		}
		return "-";
	}

	private Paint createPaint(boolean antiAliased){
		if (antiAliased){
			Paint result = new Paint(Paint.ANTI_ALIAS_FLAG);
			result.setDither(true);
			return result;
		}

		Paint result = new Paint();
		result.setDither(false);
		result.setAntiAlias(false);
		return result;
	}

	/**
	 * At the named steps the panel hides so the game can go on. Step 1 also asks the controller to
	 * play, the three wait steps ask it to draw, and step 26 adds to the tutorial stat. stepIndex
	 * always rises by one, so at other steps the panel stays shown and draw builds the next text.
	 * Example: step 2 becomes 3, and the next draw calls prepareStep(3).
	 */
	private void advanceStep(){
		if (this.stepIndex == STEP_INTRO){
			this.visible = false;
			this.game.onUserAction(ACTION_PLAY_CARD);
		}else if (this.stepIndex == STEP_SEVEN_CAPTURE){
			this.visible = false;
		}else if (this.stepIndex == STEP_DRAW_WAIT){
			this.visible = false;
			this.game.onUserAction(ACTION_DRAW_CARD);
		}else if (this.stepIndex == STEP_CAPTURE_FOUR){
			this.visible = false;
		}else if (this.stepIndex == STEP_WAIT_ONE){
			this.visible = false;
			this.game.onUserAction(ACTION_DRAW_CARD);
		}else if (this.stepIndex == STEP_CAPTURE_ELEVEN){
			this.visible = false;
		}else if (this.stepIndex == STEP_WAIT_TWO){
			this.visible = false;
			this.game.onUserAction(ACTION_DRAW_CARD);
		}else if (this.stepIndex == STEP_FINAL_WAIT){
			this.visible = false;
		}else if (this.stepIndex == STEP_SETTINGS){
			this.visible = false;
			AchievementManager.incrementStat(this.game.context, "tutorial");
		}
		this.stepIndex++;
	}

	/**
	 * Wraps the step text to maxChars and splits it into lines. The panel height is (lines + 2)
	 * line heights plus three title heights, so four lines give 6 lineHeight + 3 titleLineHeight.
	 * The next button is then moved to sit just above the panel's bottom edge.
	 */
	private void prepareStep(int step){
		this.currentStep = new TutorialStep();
		this.currentStep.stepId = step;
		this.currentStep.title = this.game.context.getString(R.string.tutorial_title) + " ( " +
			this.game.context.getString(R.string.tutorial_step) + " " + step + " )";
		String text = AppUtils.wrapText(getEntryText(step), this.maxChars);
		this.currentStep.lines = text.split("\\n");

		float panelHeight = (this.currentStep.lines.length + 2) * lineHeight + titleLineHeight * 3.0F;
		this.currentStep.bounds = new RectF(margin, margin, screenWidth - margin, panelHeight + margin);

		this.hintPanel.setButtonRect(1, new RectF(
			margin * 4.0F, 
			panelHeight - titleLineHeight * 1.5F, 
			screenWidth - margin * 4.0F, 
			panelHeight - unit * 2.0F));
	}

	// Lines starting with "#" open a new entry; the following lines form its text
	private void loadTutorialText(){
		// The list is created before reading, so an IOException leaves it empty rather than null,
		// and getEntryText never retries the load.
		tutorialEntries = new ArrayList<TutorialEntry>();
		try{
			InputStream inputStream = this.game.context.getResources().openRawResource(R.raw.tutorial);

			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = reader.readLine()) != null){
				line = line.trim();
				// Lines are trimmed and blank ones skipped, so blank lines in the resource do not
				// reach the shown text.
				if (!TextUtils.isEmpty(line)){
					// The text after "#" must parse as an int, or parseInt throws.
					if (line.startsWith("#")){
						TutorialEntry entry = new TutorialEntry();
						entry.number = Integer.parseInt(line.substring(1));
						tutorialEntries.add(entry);
					}else{
						// Text lines before the first header are dropped. Later lines join the
						// latest entry with "\n", and the entry's empty starting text keeps the
						// first line free of a leading newline.
						if (tutorialEntries.size() > 0){
							String text = tutorialEntries.get(tutorialEntries.size() - 1).text;
							if (!TextUtils.isEmpty(text))
								text = text + "\n";
							text = text + line;
							tutorialEntries.get(tutorialEntries.size() - 1).text = text;
						}
					}
				}
			}
			reader.close();		
		}catch (IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * True when the played card, or any card in the play's pile, matches the code.
	 */
	private boolean containsCode(GameController.CardPlay play, String code){
		if (play.card != null && play.card.matchesCode(code))
			return true;
		if (play.pile != null){
			for (int i = 0; i < play.pile.size(); i++){
				if (play.pile.get(i).matchesCode(code))
					return true;
			}
		}
		return false;
	}

	/**
	 * Shows the panel once the game reaches the state the current step waits for. Through step 7
	 * that is seat 0 waiting; steps 9, 14 and 18 wait for seat 1, and steps 10, 15 and 19 for seat
	 * 0. Step 24 waits for round end. Steps 8, 13 and 17 have no case here, because checkPlay
	 * moves them on.
	 */
	public void checkAdvance(){
		if (this.visible) 
		return;
		if (this.stepIndex <= STEP_SEVEN_CAPTURE && this.game.game.phase == GameState.STATE_WAITING && this.game.game.currentSeat == 0){
			this.visible = true;
		}else if (this.stepIndex == STEP_DRAW_WAIT && this.game.game.phase == GameState.STATE_WAITING && this.game.game.currentSeat == 1){
			this.visible = true;
		}else if (this.stepIndex == STEP_DRAW_WAIT + 1 && this.game.game.phase == GameState.STATE_WAITING && this.game.game.currentSeat == 0){
			this.visible = true;
		}else if (this.stepIndex == STEP_WAIT_ONE && this.game.game.phase == GameState.STATE_WAITING && this.game.game.currentSeat == 1){
			this.visible = true;
		}else if (this.stepIndex == STEP_WAIT_ONE + 1 && this.game.game.phase == GameState.STATE_WAITING && this.game.game.currentSeat == 0){
			this.visible = true;
		}else if (this.stepIndex == STEP_WAIT_TWO && this.game.game.phase == GameState.STATE_WAITING && this.game.game.currentSeat == 1){
			this.visible = true;
		}else if (this.stepIndex == STEP_WAIT_TWO + 1 && this.game.game.phase == GameState.STATE_WAITING && this.game.game.currentSeat == 0){
			this.visible = true;
		}else if (this.stepIndex == STEP_FINAL_WAIT + 1 && this.game.game.phase == GameState.STATE_ROUND_END){
			this.visible = true;
		}
	}

	/**
	 * The first call only runs initLayout and draws nothing. After that, while visible, it dims
	 * the board area and rebuilds the step whenever its stepId differs from stepIndex.
	 */
	public void draw(Canvas canvas){
		if (!this.ready){
			initLayout();
		}else if (this.visible){
			canvas.drawRect(0, 0, this.screenWidth, this.boardHeight, this.backgroundPaint);
			TutorialStep step = this.currentStep;
			if (step == null || step.stepId != this.stepIndex)
				prepareStep(this.stepIndex);
			drawStep(canvas);
			this.hintPanel.draw(canvas);
		}
	}

	public void initLayout(){
		AppGlobal global = (AppGlobal)this.game.activity.getApplicationContext();

		// Example: a 1200-pixel width gives unit 4 and margin 15; narrow screens are held at 1 and
		// 5.
		this.unit = Math.max(1.0F, this.screenWidth / 300.0F);
		this.margin = Math.max(5.0F, this.screenWidth / 80.0F);

		this.typeface = global.getTypeface(this.game.context, 4);
		this.backgroundPaint = createPaint(true);
		this.backgroundPaint.setStyle(Paint.Style.FILL);
		this.backgroundPaint.setColor(Integer.MIN_VALUE);
		this.shadowPaint = createPaint(true);
		this.shadowPaint.setStyle(Paint.Style.FILL);
		this.shadowPaint.setColor(-855638327);
		this.borderPaint = createPaint(true);
		this.borderPaint.setStyle(Paint.Style.STROKE);
		this.borderPaint.setColor(-12632832);
		this.titlePaint = createPaint(true);
		this.titlePaint.setColor(-15724528);
		this.titlePaint.setStyle(Paint.Style.FILL);
		this.titlePaint.setTextAlign(Paint.Align.LEFT);
		this.titlePaint.setTextSize(this.game.layout.fontSize * 1.1F);
		this.titlePaint.setTypeface(this.typeface);
		this.textPaint = createPaint(true);
		this.textPaint.setColor(-12566464);
		this.textPaint.setStyle(Paint.Style.FILL);
		this.textPaint.setTextAlign(Paint.Align.LEFT);
		this.textPaint.setTextSize(this.game.layout.fontSize * 0.9F);
		this.textPaint.setTypeface(this.typeface);

		float availableHeight = this.boardHeight - this.screenHeight / 2.0F;
		this.iconSize = this.game.layout.fontSize * 0.75F;
		this.maxTextWidth = this.screenWidth - (this.margin + this.unit) * 2.0F;
		this.cornerRadius = this.screenHeight / 100.0F;
		// Each line height is the font's ascent-to-descent span plus cornerRadius as spacing.
		this.titleLineHeight = this.titlePaint.descent() - this.titlePaint.ascent() + this.cornerRadius;
		this.lineHeight = this.textPaint.descent() - this.textPaint.ascent() + this.cornerRadius;

		// Average character width, used to wrap the tutorial text
		Rect textBounds = new Rect();
		this.textPaint.getTextBounds("Aei", 0, "Aei".length(), textBounds);
		float avgCharWidth = (float)textBounds.width() / "Aei".length();

		// Example: 1170 pixels of text width over an average character width of 18 gives 65
		// characters per wrapped line.
		this.maxChars = (int)(this.maxTextWidth / avgCharWidth);
		this.hintPanel.init(this.game.context, 1, this.game.settings.theme);

		// Sets a starting place below the screen's middle; prepareStep moves the button for each
		// step.
		this.hintPanel.addTextButton(1, 
			new RectF(
				this.unit * 2.0F, 
				this.screenHeight / 2.0F + this.unit * 2.0F, 
				this.screenWidth - this.unit * 2.0F, 
				this.screenHeight / 2.0F + availableHeight * 0.1F + this.unit * 3.0F),
				R.string.tutorial_next);
		this.hintPanel.setFont(this.typeface, this.game.layout.fontSize * 1.4F);
		this.ready = true;
	}

	/**
	 * Returns a fixed save string; nothing in this class reads its fields.
	 */
	public static String getSaveString(){
		return "99999|1|2|0|1|0|0|0|1|21|0|0|0|4:3;2:4;2:11;2:7;3:1;3:10;3:2;1:3;2:12;4:7;3:4;1:12;4:6;3:6;3:11;1:4;2:3;2:1;4:11;3:3;3:5;2:6;1:6;4:2;1:11;1:10;4:4;2:2;4:10;4:12;1:2;3:12;1:1;2:10;1:7;3:7;4:1;4:5;1:5;2:5;||"
			+ "0\u00a1\u00a1\u00a1\u00a10\u00a10\u00a1|2\u00a1\u00a1\u00a1\u00a10\u00a10\u00a1|";
	}

	/**
	 * Delegates to checkPlay, so it shares that method's change to stepIndex.
	 */
	public boolean canPlay(GameController.CardPlay play){
		return checkPlay(play);
	}

	/**
	 * At steps 8, 13 and 17 a play is accepted only if it contains every listed card code.
	 * Accepting it moves stepIndex on, so each play must be checked only once. Every other step
	 * accepts any play.
	 */
	public boolean checkPlay(GameController.CardPlay play){
		if (this.stepIndex == STEP_SEVEN_CAPTURE + 1){
			if (containsCode(play, "3B") && containsCode(play, "2E") && containsCode(play, "3O") && containsCode(play, "7B")){
				this.stepIndex++;
				return true;
			}
			return false;
		}
		if (this.stepIndex == STEP_CAPTURE_FOUR + 1){
			if (containsCode(play, "4C") && containsCode(play, "12C") && containsCode(play, "1E")){
				this.stepIndex++;
				return true;
			}
			return false;
		}
		if (this.stepIndex == STEP_CAPTURE_ELEVEN + 1){
			if (containsCode(play, "11C")){
				this.stepIndex++;
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * While visible, touches go to the hint panel with the handler and true is returned. A touch
	 * before layout only runs initLayout.
	 */
	public boolean onTouch(MotionEvent event){
		if (!this.ready){
			initLayout();
			return false;
		}
		if (this.visible){
			this.hintPanel.onTouch(event, this.handler, 1);
			return true;
		}
		return false;
	}

	/**
	 * Starts at step 1 with the panel shown.
	 */
	public void show(){
		this.stepIndex = STEP_INTRO;
		this.visible = true;
	}

	/**
	 * False only at steps 9, 14 and 18.
	 */
	public boolean isBlocking(){
		int index = this.stepIndex;
		if (index == STEP_DRAW_WAIT) return false;
		if (index == STEP_WAIT_ONE) return false;
		if (index == STEP_WAIT_TWO) return false;
		return true;
	}

	/**
	 * Steps back one with no lower bound and shows the panel again; draw then rebuilds the earlier
	 * step.
	 */
	public void goBack(){
		this.stepIndex--;
		this.visible = true;
	}

	private class TutorialStep{
		/**
		 * Records which stepIndex the prepared bounds and lines belong to.
		 */
		int stepId = 0;
		RectF bounds = null;
		String title = null;
		String[] lines = null;
		float offset = 0;
	}

	private class TutorialEntry{
		/**
		 * Taken from the "#" header line.
		 */
		int number = 0;
		String text = "";
	}

}
