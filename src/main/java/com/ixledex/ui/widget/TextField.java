/*
 * An editable text field, single- or multi-line, keeps its text in a MultiLineText buffer and
 * tracks a selection as two {line, column} positions. The column names the character just left of
 * the cursor, so -1 means the start of a line. Key and mouse handlers move these positions through
 * setSelection, which clamps them and calls updateMetrics to cache the display text, the text
 * widths and the pixel offsets of both selection edges. renderGL uses those cached values to
 * scroll horizontally and to draw the text, the selection highlight and the blinking caret. Each
 * edit goes through textEdited, which either commits at once or, with delayed events on, leaves
 * the commit to update after 500 ms without further edits.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextArea;
import com.ixledex.font.TextSize;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.input.Clipboard;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2i;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;
import com.ixledex.ui.UiListener;

import java.util.Objects;

import app.render.MultiLineText;

public class TextField extends Widget implements IScrollable
{
	/**
	 * Scratch clip rectangle shared by every TextField instance. renderGL sets it and
	 * drawSelectionText overwrites it, so it only holds state for the draw call in progress.
	 */
	private static final Area clipArea = new Area();
	/**
	 * Static scratch size and area, filled by updateMinViewport while it measures the full text
	 * for auto-packing.
	 */
	private static final TextSize textSize = new TextSize(0, 0, 0, 0);
	private static final TextArea textArea = new TextArea(0, 0, 0, 0, 0, 0);
	
	/**
	 * Sprite drawn at the selection end; when null, no caret is drawn.
	 */
	private Sprite caret;
	/**
	 * True only while a user edit or a delayed commit is being reported, so change listeners can
	 * tell user typing from setText calls through isValueAdjusting.
	 */
	private boolean valueAdjusting;
	/** Total text render width */
	private int textWidth;
	/**
	 * Pixel width of the prepender, measured only in single-line mode; otherwise it stays 0.
	 */
	private int prependWidth;
	/** Lines visible on screen */
	private int visibleLines;
	
	//Cursor selection
	private final Vec2i selectionStart = new Vec2i(-1,-1); //{L, C} -> Line, Character
	/**
	 * Moving end of the selection, where the caret is drawn; it equals selectionStart when nothing
	 * is selected. Both hold (-1,-1) only when the buffer has no lines.
	 */
	private final Vec2i selectionEnd = new Vec2i(-1,-1);
	//Stored temporary cursor data, to prevent ref alloc. Same usage of selectionStart/selectionEnd
	private final Vec2i tempPos = new Vec2i();
	/**
	 * Scratch position used as the second end of a range, next to tempPos, for one-character
	 * deletes and double-click word selection.
	 */
	private final Vec2i tempEnd = new Vec2i();
	
	//Cursor rendering on TextField (update on just font/text changes)
	private int selectionStartX = -1;
	/**
	 * Pixel offset of the selection end from the text left edge, not counting scroll or prepender;
	 * computed by measureEdge.
	 */
	private int selectionEndX = -1;
	/**
	 * Vertical offset of the selection end's line above the text bottom, as returned by lineTop.
	 */
	private int selectionEndY = -1;
	/**
	 * X of the last left-button press, or -1 when no press is being tracked. Drags extend the
	 * selection only while it is set, and a click or mouse exit clears it.
	 */
	private int pressX = -1;
	
	/**
	 * Milliseconds into a 1000 ms blink cycle, advanced by update. Every selection change resets
	 * it to -1, and -1/500 gives phase 0, so the caret shows right after each move.
	 */
	private long blinkTimer = -1;
	/**
	 * Horizontal pixel shift of the text; renderGL adjusts it each frame so the caret stays inside
	 * the inner width.
	 */
	private int scrollOffset = 0; //Horizontal scroll offset in pixels
	
	private final MultiLineText buffer = new MultiLineText();
	
	/**
	 * Object whose toString is displayed while the buffer is empty; null shows nothing.
	 */
	private Object defaultDisplay = null;
	/**
	 * Text actually drawn: the buffer contents, or the default display when the buffer is empty.
	 * Rebuilt by updateMetrics.
	 */
	private String displayText = "";
	private String prepender = null;
	private String appender = null;
	
	//Field style
	private final float[] color = {1f, 1f, 1f, 1f};
	/**
	 * Color the selected glyphs are redrawn in on top of the normal text.
	 */
	protected final float[] colorSelected = {0f, 0f, 0f, 1f};
	/**
	 * Selection background when unfocused; null draws no rectangle, but the selected text is still
	 * recolored.
	 */
	protected float[] colorSelectedBack = null;
	protected float[] colorSelectedBackFocus = null;
	/**
	 * Optional override colors; null falls back to color. Focus takes precedence over hover.
	 */
	protected float[] colorOver = null;
	protected float[] colorFocus = null;
	/**
	 * When true, edits only restart delayTimer, and the change event fires later from update.
	 */
	private boolean delayEvents = false;
	/**
	 * Milliseconds since the last delayed edit, or -1 when no commit is pending.
	 */
	private long delayTimer = -1;
	
	//Reused for text measuring
	private final FontPacket fontPacket = new FontPacket();
	
	//Reused measuring result
	private final TextSize measureSize = new TextSize(0, 0, 0, 0);
	
	//Properties
	private Anchor anchor;
	/**
	 * Character limit; 0 or less means unlimited, as remainingCapacity and setText both treat it.
	 */
	private int maxLength;
	private boolean editable;
	/**
	 * Pixel inset on every side between the viewport edge and the text.
	 */
	private int border;
	
	/**
	 * Default style: left-anchored line text, no length limit, editable, 2 px border, external
	 * drags allowed, cursor before the first character of the first line.
	 */
	public TextField()
	{
		setStyle("textField-default");
		fontName = "default";
		anchor = Anchor.LineLeft;
		maxLength = -1;
		editable = true;
		border = 2;
		
		setExternalDrag(true);
		setSelection(0, -1, 0, -1);
	}
	
	/**
	 * Screen x where the text starts: the viewport left plus the border.
	 */
	private final int textLeft()
	{
		return getViewportInternal().x+border;
	}
	
	/**
	 * Converts a screen y into a line index by measuring from the text bottom through lineFromTop.
	 * Returns -1 when no font is loaded; otherwise the result is never negative.
	 */
	private final int lineAt(int screenY)
	{
		if(lastFont == null)
			return -1;
		
		int line = lineFromTop(screenY-textBottom());
		if(line < 0)
			line = 0;
		return line;
	}
	
	/**
	 * Converts a screen x into a column in the left-of-cursor convention. The x offset into the
	 * line adds back the scroll, drops the prepender width and is floored at 0; font.trim gives a
	 * count for that offset, which is rounded and reduced by one. An invalid line passes null text
	 * to trim.
	 */
	private final int columnAt(int screenX, int line)
	{
		if(lastFont == null)
			return -1;
		
		final IFont font = lastFont;
		final int renderSize = getFontSizeForRender(font);
		final int lineX = MathFunc.max(screenX-textLeft()+scrollOffset-prependWidth, 0);
		final MultiLineText buffer = this.buffer;
		return Math.round(font.trim(buffer.isValidLine(line)? buffer.lines.get(line).toString():null, renderSize, lineX))-1;
	}
	
	/**
	 * Walks in direction dir while characters are whitespace and returns the index of the last
	 * whitespace crossed. On "a  b", starting at 1 with dir 1, it visits 1, 2 and then 'b' at 3,
	 * so it steps back and returns 2. Running off either end returns -1 or lineLen.
	 */
	private final int skipSpaces(int i, final int line, final int lineLen, final int dir)
	{
		while(i >= 0 && i < lineLen)
		{
			if(!Character.isWhitespace(buffer.charAt(line, i)))
			{
				i -= dir;
				break;
			}
			i += dir;
		}
		return i;
	}
	
	/**
	 * Walks over letters and digits and returns the index of the last one crossed. With caseTrap,
	 * a case change ends the word, so camelCase splits. On "fooBar" going right from 0 it stops at
	 * 'B' and returns 2. Going left from 5 it breaks on 'B' itself and returns 3. The trap counter
	 * lets a leading capital, as in "FooBar", stay in the word. Rightward, "ABc" returns 0,
	 * leaving "Bc" as the next word.
	 */
	private final int scanWord(int i, final int line, final int lineLen, final int dir, final boolean caseTrap)
	{
		final boolean goRight = dir > 0;
		boolean upper = Character.isUpperCase(buffer.charAt(line, i));
		int trap = (upper && goRight) || (!upper && !goRight)? 1:0;
		int count = 0;
		while(i >= 0 && i < lineLen)
		{
			final char c = buffer.charAt(line, i);
			if(!Character.isLetterOrDigit(c))
			{
				i -= dir;
				break;
			}
			if(caseTrap && Character.isUpperCase(c) != upper)
			{
				trap--;
				if(upper)
					upper = false;
				else
					upper = true;
				
				if(trap < 0)
				{
					if(goRight && !upper)
						i--;
					i -= dir;
					break;
				}
				else if(!goRight)
					break;
			}
			count++;
			if(goRight && count > 1)
				trap--;
			i += dir;
		}
		
		return i;
	}
	
	/**
	 * With delayed events, restarting delayTimer at 0 only refreshes the metrics, so typing keeps
	 * pushing the commit back. Without delay, every edit resizes and fires change at once.
	 */
	private void textEdited()
	{
		if(delayEvents)
		{
			delayTimer = 0;
			updateMetrics();
		}
		else
			commitChange();
	}
	
	private final void setCursor(int line, int col)
	{
		setSelection(line, col, line, col);
	}
	
	/**
	 * Clamps each end independently: the line to 0..lineCount-1 and the column to
	 * -1..lineLength-1. A column of 10 on a 4-character line becomes 3, the line end, and a
	 * negative line from Page Up becomes 0. Afterwards the blink resets and the cached pixel
	 * offsets are recomputed.
	 */
	private final void setSelection(int lineS, int colS, int lineE, int colE)
	{
		//Selection must be within lines that exists
		//if selected text is empty, x/y will be -1
		
		final int lLen = this.buffer.lines.size();
		
		if(lLen == 0 && lineS < 0)
			selectionStart.set(-1, -1);
		else
		{
			if(lineS < 0)
				lineS = 0;
			else if(lineS >= lLen)
				lineS = lLen-1;
			
			final int cLen = this.buffer.lineLength(lineS);
			if(colS < 0)
				colS = -1;
			else if(colS >= cLen)
				colS = cLen-1;
			
			selectionStart.set(lineS, colS);
		}
		
		if(lLen == 0 && lineE < 0)
			selectionEnd.set(-1, -1);
		else
		{
			if(lineE < 0)
				lineE = 0;
			else if(lineE >= lLen)
				lineE = lLen-1;
			
			final int cLen = this.buffer.lineLength(lineE);
			if(colE < 0)
				colE = -1;
			else if(colE >= cLen)
				colE = cLen-1;
			
			selectionEnd.set(lineE, colE);
		}
		
		blinkTimer = -1;
		
		updateMetrics();
	}
	
	/** Measures the screen offsets of a cursor position */
	private final void measureEdge(IFont font, int renderSize, Vec2i pos, boolean end)
	{
		// Both offsets stay 0 when the range text is null or no range applies.
		int x = 0;
		int y = 0;
		final int line = pos.x;
		final int col = pos.y;
		
		//Measure the text of the line up to the cursor
		final String txt = buffer.getTextRange(line, 0, line, col+1);
		// The range runs from column 0 through col inclusive, so the measured width puts x just
		// after the character left of the cursor. For col 2 this is the width of the first three
		// characters.
		if(txt != null)
		{
			fontPacket.set(txt, null, null, null, renderSize, null, true, true);
			final TextSize size = font.getTextSize(measureSize, fontPacket, true);
			x = size.getWidth();
			y = lineTop(line);
		}
		
		if(end)
		{
			selectionEndX = x;
			selectionEndY = y;
		}
		else
			selectionStartX = x;
	}
	
	private final void moveByChars(Vec2i pos, int n)
	{
		int line = pos.x;
		int col = pos.y;
		final boolean forward = MathFunc.sign(n) >= 0;
		n = MathFunc.abs(n);
		for(int i = 0; i < n; i++)
		{
			if(!buffer.isValidLine(line))
				break;
			col += forward? 1:-1;
			if(col < -1) //Goes to the end of previous line, or to start of first line
			{
				line--;
				if(buffer.isValidLine(line))
					col = buffer.lineLength(line)-1;
				else
				{
					line = 0;
					col = -1;
				}
			}
			else if(col >= buffer.lineLength(line) && buffer.isValidLine(line+1))
			{
				line++;
				col = -1;
			}
		}
		pos.set(line, col);
	}
	
	/**
	 * Writes into pos the cursor position one word away from (line, col). At a line start moving
	 * left, it goes to the previous line with col lineLength, which setSelection clamps to that
	 * line's end. At a line end moving right, it goes to the next line's start, or stays on the
	 * last line. Otherwise the character run at the cursor is scanned with scanWord, skipSpaces or
	 * scanToBoundary. Forward jumps also swallow trailing spaces. Backward jumps subtract one so
	 * the cursor lands left of the first scanned character. Ctrl+Right on "ab cd" from (0,-1)
	 * scans "ab" to index 1, skips the space to index 2, and returns (0,2), just before 'c'.
	 */
	private void moveByWord(Vec2i pos, int line, int col, int dir, final boolean escapeCaseTrapCount)
	{
		final int lineLen = buffer.lineLength(line);
		
		if(col < 0 && dir < 0)
			pos.set(line-1, buffer.lineLength(line-1));
		else if(col >= lineLen-1 && dir > 0)
			if(buffer.isValidLine(line+1))
				pos.set(line+1, -1);
			else
				pos.set(line, col);
		else
		{
			//Adjust on forward, mainly when at start of word
			final boolean forward = dir > 0; 
			// Forward scans start on the character right of the cursor, which sits at col+1.
			if(forward)
				col++;
			
			boolean adjust = forward;
			char c = buffer.charAt(line, col);
			if(Character.isLetterOrDigit(c))
			{
				//Scroll over letters
				col = scanWord(col, line, lineLen, dir, escapeCaseTrapCount);
				if(forward)
				{
					c = buffer.charOrNul(line, col+dir);
					if(Character.isWhitespace(c))
						col = skipSpaces(col+dir, line, lineLen, dir);
				}
			}
			else if(Character.isWhitespace(c))
			{
				//Scroll over white spaces
				col = skipSpaces(col, line, lineLen, dir);
				if(!forward)
				{
					c = buffer.charOrNul(line, col+dir);
					if(Character.isLetterOrDigit(c))
						col = scanWord(col+dir, line, lineLen, dir, escapeCaseTrapCount);
					else
						col = scanToBoundary(col+dir, line, lineLen, dir);
				}
			}
			else
			{
				//Scroll over other chars
				col = scanToBoundary(col, line, lineLen, dir);
				if(adjust)
					col = skipSpaces(col+dir, line, lineLen, dir);
			}
			// Forward results are already left-of-cursor columns, while backward results point at
			// the first character of the word, hence the -1.
			pos.set(line, forward? col:col-1);
		}
	}

	/**
	 * Moves one character from the given position. When selecting, only the end moves and the
	 * start is kept; otherwise the selection collapses onto the new spot.
	 */
	private void moveCaret(boolean selecting, int line, int col, boolean forward)
	{
		tempPos.set(line, col);
		moveByChars(tempPos, forward? 1:-1);
		line = tempPos.x;
		col = tempPos.y;
		if(selecting)
			setSelectionEnd(line, col); //Keep
		else
			setSelection(line, col, line, col);
	}
	
	private final boolean deleteSelection()
	{
		return deleteRange(selectionStart, selectionEnd);
	}
	
	/**
	 * Deletes the text between two cursor positions, swapping them first if they run backwards.
	 * The swap also rewrites the passed Vec2i objects, so deleting the selection reorders
	 * selectionStart and selectionEnd. On one line it removes characters colStart+1 through
	 * colEnd. Across lines it keeps the head of the first line, drops the lines after it and
	 * appends the tail of the last line. Deleting from (0,0) to (1,0) in "abc","de" leaves "ae".
	 * Returns false and leaves the cursor alone when the range is empty or invalid.
	 */
	private final boolean deleteRange(Vec2i start, Vec2i end)
	{
		int lineStart = start.x;
		int colStart = start.y;
		int lineEnd = end.x;
		int colEnd = end.y;
		
		//Adjust text cursor
		if(!MultiLineText.isInOrder(lineStart, colStart, lineEnd, colEnd))
		{
			//Range goes from right to left, so swap the positions
			start.set(lineEnd, colEnd);
			end.set(lineStart, colStart);
			int l = lineStart;
			lineStart = lineEnd;
			lineEnd = l;
			int c = colStart;
			colStart = colEnd;
			colEnd = c;
		}
		
		//Delete range
		boolean edit = false;
		// The +1 on both columns turns the left-of-cursor positions into the buffer's start and
		// end indexes.
		if(buffer.isValidRange(lineStart, colStart+1, lineEnd, colEnd+1))
		{
			final StringBuilder sb = buffer.lines.get(lineStart);
			if(lineStart != lineEnd)
			{
				final StringBuilder sb2 = buffer.lines.get(lineEnd);
				//Delete lines after
				for(int i = lineStart+1; i <= lineEnd; i++)
					buffer.lines.remove(lineStart+1);
				sb.delete(colStart+1, sb.length());
				sb2.delete(0, colEnd+1);
				sb.append(sb2);
				edit = true;
			}
			else if(colEnd != colStart)
			{
				//Delete is on the same line
				sb.delete(colStart+1, colEnd+1);
				edit = true;
			}
		}
		if(edit)
		{
			//Set to the left cursor position
			setCursor(lineStart, colStart);
		}
		return edit;
	}
	
	@Override
	public final boolean addChangeListener(ChangeListener listener)
	{
		return super.addChangeListener(listener);
	}
	
	public final String getAppender()
	{
		return appender;
	}
	
	public final int getBorder()
	{
		return border;
	}
	
	/**
	 * Field cursor
	 */
	public final Sprite getCaret()
	{
		return caret;
	}
	
	public final String getCaretSelection()
	{
		return getRange(selectionStart, selectionEnd);
	}
	
	/**
	 * Returns the current text color. The object is used in the TextField.
	 */
	public final float[] getColor()
	{
		return color;
	}
	
	/**
	 * Field input style
	 */
	public final float[] getColorFocus()
	{
		return colorFocus;
	}
	
	/**
	 * Field input style
	 */
	public final float[] getColorOver()
	{
		return colorOver;
	}
	
	public final float[] getColorSelected()
	{
		return colorSelected;
	}
	
	public final float[] getColorSelectedBack()
	{
		return colorSelectedBack;
	}
	
	public final float[] getColorSelectedBackFocus()
	{
		return colorSelectedBackFocus;
	}
	
	public final String getFontName()
	{
		return fontName;
	}
	
	public final int getFontSize()
	{
		return fontSize;
	}
	
	/**
	 * Returns the raw text in multi-line mode; in single-line mode the prepender and appender wrap
	 * it. updateMinViewport measures this string for auto-packing.
	 */
	public final String getFullText()
	{
		String str = getText();
		if(!isMultipleLine())
		{
			if(prepender != null)
				str = prepender+str;
			if(appender != null)
				str += appender;
		}
		return str;
	}
	
	public final int getMaxLength()
	{
		return maxLength;
	}
	
	public final String getPrepender()
	{
		return prepender;
	}
	
	/**
	 * Like deleteRange it orders the two positions, but it swaps only local copies, so the
	 * arguments are never changed.
	 */
	public final String getRange(Vec2i start, Vec2i end)
	{
		int lineStart = start.x;
		int colStart = start.y;
		int lineEnd = end.x;
		int colEnd = end.y;
		if(!MultiLineText.isInOrder(lineStart, colStart, lineEnd, colEnd))
		{
			//Selection is not from left to right, so invert start -> end
			int l = lineStart;
			lineStart = lineEnd;
			lineEnd = l;
			int c = colStart;
			colStart = colEnd;
			colEnd = c;
		}
		return buffer.getTextRange(lineStart, colStart+1, lineEnd, colEnd+1);
	}
	
	/**
	 * Returns -1 for horizontal scroll steps.
	 */
	@Override
	public final int getStepForHorizontalScrolling()
	{
		return -1;
	}
	
	/**
	 * One vertical scroll step is one rounded line height; -1 when no font is loaded yet.
	 */
	@Override
	public final int getStepForVerticalScrolling()
	{
		if(lastFont == null)
			return -1;
		return Math.round(lastFont.getLineHeight(getFontSizeForRender(lastFont)));
	}
	
	public final String getText()
	{
		return buffer.toString();
	}
	
	/**
	 * Any Throwable from parsing replaces the text with the default's string form and returns the
	 * default. With text "abc" and default 2.5, the field becomes "2.5", and setText fires a
	 * change.
	 */
	public final double getTextAsDoubleOrSet(double defaultValue)
	{
		try
		{
			return ParserUtils.parseDouble(getText());
		}
		catch(Throwable e)
		{
			setText(Double.toString(defaultValue));
		}
		return defaultValue;
	}
	
	public final float getTextAsFloatOrSet(float defaultValue)
	{
		try
		{
			return ParserUtils.parseFloat(getText());
		}
		catch(Throwable e)
		{
			setText(Float.toString(defaultValue));
		}
		return defaultValue;
	}
	
	public final int getTextAsIntOrSet(int defaultValue)
	{
		try
		{
			return ParserUtils.parseInt(getText());
		}
		catch(Throwable e)
		{
			setText(Integer.toString(defaultValue));
		}
		return defaultValue;
	}
	
	public final boolean isDelayEvents()
	{
		return delayEvents;
	}
	
	public final boolean isEditable()
	{
		return editable;
	}
	
	public final boolean isLowerCase()
	{
		return buffer.lowercase;
	}
	
	/**
	 * Multi-line mode and the buffer's word-wrap flag are the same setting.
	 */
	public final boolean isMultipleLine()
	{
		return buffer.wordWrap;
	}
	
	public final boolean isValueAdjusting()
	{
		return valueAdjusting;
	}
	
	@Override
	protected void notifyEvent(NotifyEvent id)
	{
		super.notifyEvent(id);
		// A resize drops the horizontal scroll; the next renderGL scrolls again as needed to keep
		// the caret visible.
		if(id == NotifyEvent.resized)
			scrollOffset = 0;
	}
	
	@Override
	protected void onFocusChanged(UI ui, FocusEvent e)
	{
		super.onFocusChanged(ui, e);
		
		// Shows the on-screen keyboard when an editable field gains focus. On focus loss, or for a
		// non-editable field, it is hidden unless the new focus is another editable TextField, so
		// moving focus between editable fields keeps it up.
		final UiListener listener = ui.getUiListener();
		if(listener != null)
		{
			if(e.isFocusGained() && isEditable())
				listener.showKeyboard();
			else
			{
				final Widget focus = ui.getFocus();
				if(!(focus instanceof TextField && ((TextField)focus).isEditable()))
					listener.hideKeyboard();
			}
		}
	}
	
	@Override
	protected void onFontChanged()
	{
		// Text widths and caret offsets depend on the font, so they are remeasured before the
		// resize request.
		super.onFontChanged();
		updateMetrics();
		notifyEvent(NotifyEvent.resizeSync);
	}
	
	@Override
	protected boolean onKeyPressed(UI ui, KeyEvent e)
	{
		final boolean consume = super.onKeyPressed(ui, e);
		
		final boolean shiftMod = e.isShiftDown();
		final boolean ctrlMod = e.isControlDown();
		final boolean altMod = e.isAltDown();
		final boolean shortcutMod = ctrlMod && !altMod; //Note AltGr has Alt+Control Mod.
		final boolean writing = !shortcutMod;
		
		final int keyCode = e.getKeyCode();
		char c = e.getKeyChar();
		final boolean charEnabled = (c != '\uffff'); //'\uffff' means no character for this key
		// Navigation and erase cases finish here and return. Cases that break fall through to the
		// shortcut and typing code below, and unlisted codes return false.
		switch(keyCode)
		{
			// Codes -1 and 0 reach the typing code only with a printable character.
			case -1:
			case 0:
				//Unknown key, only non control characters are written
				if(Character.isISOControl(c))
					return false;
			break;
			case 3:
			case 8:
			case 12:
			case 127:
				// Codes 3, 8 and 12 erase backward and 127 erases forward. For a non-editable
				// field the key is not handled here and consume is returned.
				if(editable)
				{
					//Erase selection (if any), or single char left or right on text cursor
					final int line = selectionStart.x;
					final int col = selectionStart.y;
					if(deleteSelection())
					{
						valueAdjusting = true;
						textEdited();
						valueAdjusting = false;
					}
					else
					{
						// Skips the (-1,-1) position that exists only with no lines.
						if(line >= 0 && col >= -1)
						{
							tempPos.set(line, col);
							tempEnd.set(line, col);
							//One char per deletion
							moveByChars(keyCode == 127? tempEnd:tempPos, keyCode == 127? 1:-1);
							if(deleteRange(tempPos, tempEnd))
							{
								valueAdjusting = true;
								textEdited();
								valueAdjusting = false;
							}
						}
					}
					// Editable fields consume the key even when nothing was deleted.
					return true;
				}
			return consume;
			case 9:
				//Tab is only written in multiple line mode
				if(!buffer.wordWrap)
					return consume;
			break;
			case 10:
				//Enter is only written in multiple line mode
				if(!buffer.wordWrap)
					return consume;
				c = '\n';
			break;
			case 33:
				//Page up
				if(buffer.wordWrap)
				{
					// Multi-line paging jumps visibleLines lines, a count taken from the last
					// render. setSelection clamps lines past either end.
					final int line = selectionEnd.x-visibleLines;
					if(shiftMod)
						setSelectionEnd(line, selectionEnd.y);
					else
						setCursor(line, selectionStart.y);
					return consume;
				}
				else
				{
					// A single-line field pages to its start, with Page Up, or its end, with Page
					// Down, extending the selection when Shift is held.
					if(shiftMod)
						setSelectionEnd(0, -1);
					else
						setCursor(0, -1);
				}
			return true;
			case 34:
				//Page down
				if(buffer.wordWrap)
				{
					final int line = selectionEnd.x+visibleLines;
					if(shiftMod)
						setSelectionEnd(line, selectionEnd.y);
					else
						setCursor(line, selectionStart.y);
					return consume;
				}
				else
				{
					// lineLength(0) is one past the last index, and setSelection clamps it to the
					// end of the line.
					if(shiftMod)
						setSelectionEnd(0, buffer.lineLength(0));
					else
						setCursor(0, buffer.lineLength(0));
				}
			return true;
			case 37:
			{
				//Left
				int selLine = selectionStart.x;
				int selCol = selectionStart.y;
				
				int line = selectionEnd.x;
				int col = selectionEnd.y;
				
				// Word and character moves start from selectionEnd. With Shift, selectionStart
				// stays as the anchor; without it, the selection collapses onto the new position.
				if(shiftMod)
				{
					if(ctrlMod)
					{
						moveByWord(tempPos, line, col, -1, true);
						//Keep the original selection start
						setSelection(selLine, selCol, tempPos.x, tempPos.y);
					}
					else
						moveCaret(true, line, col, false);
				}
				else
				{
					if(ctrlMod)
					{
						moveByWord(tempPos, line, col, -1, true);
						setCursor(tempPos.x, tempPos.y);
					}
					else
						moveCaret(false, line, col, false);
				}
			}
			return true;
			case 38:
			{
				//Up
				int selLine = selectionStart.x;
				int selCol = selectionStart.y;
				
				final int line = selectionEnd.x;
				final int col = selectionEnd.y;
				
				// Shift moves only the selection end up a line, keeping its column. The plain key
				// moves the collapsed cursor from selectionStart. In both cases setSelection
				// clamps the column to the target line, so col 8 onto a 3-character line gives 2.
				if(shiftMod)
					setSelectionEnd(line-1, col);
				else
					setCursor(selLine-=1, selCol);
			}
			return true;
			case 39:
			{
				//Right
				int selLine = selectionStart.x;
				int selCol = selectionStart.y;
				
				int line = selectionEnd.x;
				int col = selectionEnd.y;
				
				if(shiftMod)
				{
					if(ctrlMod)
					{
						moveByWord(tempPos, line, col, 1, true);
						//Keep the original selection start
						setSelection(selLine, selCol, tempPos.x, tempPos.y);
					}
					else
						moveCaret(true, line, col, true);
				}
				else
				{
					if(ctrlMod)
					{
						moveByWord(tempPos, line, col, 1, true);
						setCursor(tempPos.x, tempPos.y);
					}
					else
						moveCaret(false, line, col, true);
				}
			}
			return true;
			case 40:
			{
				//Down
				int selLine = selectionStart.x;
				int selCol = selectionStart.y;
				
				final int line = selectionEnd.x;
				final int col = selectionEnd.y;
				
				if(shiftMod)
					setSelectionEnd(line+1, col);
				else
					setCursor(selLine+=1, selCol);
			}
			return true;
			//Keys which can write characters or trigger shortcuts
			case 32:
			case 44: case 45: case 46: case 47: case 48: case 49: case 50: case 51:
			case 52: case 53: case 54: case 55: case 56: case 57:
			case 59:
			case 61:
			case 65: case 66: case 67: case 68: case 69: case 70: case 71: case 72:
			case 73: case 74: case 75: case 76: case 77: case 78: case 79: case 80:
			case 81: case 82: case 83: case 84: case 85: case 86: case 87: case 88:
			case 89: case 90: case 91: case 92: case 93:
			case 96: case 97: case 98: case 99: case 100: case 101: case 102: case 103:
			case 104: case 105: case 106: case 107:
			case 109: case 110: case 111:
			case 150: case 151: case 152: case 153:
			case 160: case 161: case 162:
			case 192:
			case 222:
			case 512: case 513: case 514: case 515: case 516: case 517: case 518: case 519:
			case 520: case 521: case 522: case 523:
			break;
			// Any other key code is left unhandled for other handlers.
			default:
				return false;
		}
		
		// Selects from the start of the first line to the end of the last; the end column is
		// clamped to that line's last index.
		if(shortcutMod && keyCode == 65)
		{
			//Select all
			final int line = buffer.lines.size()-1;
			setSelection(0, -1, line, buffer.lineLength(line));
			return true;
		}
		else if(shortcutMod && keyCode == 67)
		{
			//Copy selection
			final String selected = getCaretSelection();
			if(selected != null)
				Clipboard.copyOs(selected);
			return true;
		}
		else if(shortcutMod && keyCode == 86 && editable)
		{
			//Paste from clipboard
			final Object clip = Clipboard.pasteOs();
			// Only string clipboard contents are pasted. The selection is deleted first, so the
			// capacity checked afterwards includes the characters it freed. The text is then cut
			// to fit: with maxLength 10 and 7 characters present, pasting "hello" inserts "hel".
			if(clip instanceof String)
			{
				String str = (String)clip;
				boolean edited = deleteSelection();
				final int rem = remainingCapacity();
				str = str.substring(0, MathFunc.min(str.length(), rem));
				if(str.length() > 0)
				{
					final int line = selectionStart.x;
					final int col = selectionStart.y;
					// insertText returns a step count, and advancing the cursor by it through
					// moveByChars places the cursor after the pasted text, even across inserted
					// line breaks.
					final int n = buffer.insertText(line, col+1, str);
					tempPos.set(line, col);
					moveByChars(tempPos, n);
					setCursor(tempPos.x, tempPos.y);
					edited = true;
				}
				if(edited)
				{
					valueAdjusting = true;
					textEdited();
					valueAdjusting = false;
				}
			}
			return true;
		}
		else if(shortcutMod && keyCode == 88 && editable)
		{
			//Cut selection
			final String selected = getCaretSelection();
			// The selected text is read before deleting, because deletion changes the buffer. It
			// reaches the clipboard only if something was actually removed.
			final boolean edit = deleteSelection();
			if(edit)
			{
				Clipboard.copyOs(selected);
				
				valueAdjusting = true;
				textEdited();
				valueAdjusting = false;
			}
			return true;
		}
		
		if(writing && editable)
		{
			//Write as you go
			boolean edit = deleteSelection();
			// Typing runs for any key that got here without a Ctrl-only modifier, so AltGr
			// combinations still write. The cursor position is read after the selection delete,
			// which may have moved it.
			final int line = selectionStart.x;
			int col = selectionStart.y;
			final int rem = remainingCapacity();
			if(charEnabled && rem > 0)
			{
				int n;
				final MultiLineText buffer = this.buffer;
				// The character goes at col+1, right of the character left of the cursor; a cursor
				// at (0,2) inserts at index 3.
				col++;
				// In lowercase mode every typed character is lowercased before insertion.
				final char k = buffer.lowercase? Character.toLowerCase(c):c;
				final StringBuilder sb = buffer.lines.get(line);
				if(k != '\n')
				{
					//Add char after cursor
					sb.insert(col, k);
					n = 1;
				}
				else
				{
					// Enter in multi-line mode splits the line at the cursor and moves the tail
					// onto a new following line. One step then moves the cursor across the new
					// break to (line+1,-1).
					if(buffer.wordWrap)
					{
						final int sbLen = sb.length();
						if(col < sbLen)
						{
							//Split line
							final String chunk = sb.substring(col);
							sb.delete(col, sbLen);
							buffer.lines.add(line+1, new StringBuilder(chunk));
						}
						else
							buffer.lines.add(line+1, new StringBuilder());
						
						n = 1;
					}
					else
						n = 0;
				}
				// col was increased for the insert index, so col-1 is the old cursor. Stepping n
				// from there lands right after the inserted character: (0,2) becomes (0,3).
				tempPos.set(line, col-1);
				moveByChars(tempPos, n);
				setCursor(tempPos.x, tempPos.y);
				edit = true;
			}
			
			if(edit)
			{
				valueAdjusting = true;
				textEdited();
				valueAdjusting = false;
			}
			// Typing consumes the key even when no character was written.
			return true;
		}
		return consume;
	}
	
	/**
	 * Left clicks only. A press already places the cursor, so a single click moves it only when no
	 * press is being tracked. A double click selects the word around the clicked column through a
	 * backward and a forward word jump. Every click clears the tracked press.
	 */
	@Override
	protected boolean onMouseClicked(UI ui, MouseEvent e)
	{
		boolean consume = super.onMouseClicked(ui, e);
		
		if(e.getButton() == 1)
		{
			final int line = lineAt(e.getY());
			
			//Update selection to mouse click position (on mouse click)
			if(buffer.isValidLine(line))
			{
				final int col = columnAt(e.getX(), line);
				
				if(e.getClickCount() >= 2)
				{
					//Select the word at the clicked position
					moveByWord(tempPos, line, col, -1, false);
					moveByWord(tempEnd, line, col+1, 1, false);
					setSelection(tempPos.x, tempPos.y, tempEnd.x, tempEnd.y);
					consume = true;
				}
				else if(pressX == -1)
				{
					//Set text cursor at clicked position
					setCursor(line, col);
					consume = true;
				}
			}
		}
		pressX = -1;
		return consume;
	}
	
	@Override
	protected boolean onMouseDragged(UI ui, MouseEvent e)
	{
		boolean consume = super.onMouseDragged(ui, e);
		if(pressX != -1)
		{
			if(!buffer.wordWrap)
			{
				//Single line: only the column matters
				setSelectionEnd(0, columnAt(e.getX(), 0));
				consume = true;
			}
			else
			{
				final int line = lineAt(e.getY());
				if(buffer.isValidLine(line))
				{
					//Update selection end to mouse dragging position
					setSelectionEnd(line, columnAt(e.getX(), line));
					consume = true;
				}
			}
		}
		
		return consume;
	}
	
	/**
	 * Leaving the widget ends drag tracking, so later drags do not extend the selection.
	 */
	@Override
	protected void onMouseExited(UI ui, MouseEvent e)
	{
		super.onMouseExited(ui, e);
		pressX = -1;
	}

	/**
	 * A left press records pressX, which enables drag selection. It places the cursor, or with
	 * Shift moves only the selection end, keeping the anchor.
	 */
	@Override
	protected boolean onMousePressed(UI ui, MouseEvent e)
	{
		boolean consume = super.onMousePressed(ui, e);
		
		if(e.getButton() == 1)
		{
			//Remember the press for dragging and clicking
			pressX = e.getX();
			//Update based on line position
			final int line = lineAt(e.getY());
			
			// Presses outside any valid line leave the selection as is, but pressX is still
			// recorded.
			if(buffer.isValidLine(line))
			{
				//Learn column position at position clicked
				final int col = columnAt(e.getX(), line);
				
				if(e.isShiftDown())
				{
					//Move selection end to clicked position
					setSelectionEnd(line, col);
				}
				else
				{
					//Set selection cursor at clicked position
					setCursor(line, col);
				}
			}
		}
		
		return consume;
	}
	
	@Override
	public final boolean removeChangeListener(ChangeListener listener)
	{
		return super.removeChangeListener(listener);
	}
	
	/**
	 * Draws the prepender, the text, the appender, the selection and the caret inside a scissor
	 * over the inner area. The selection and caret are drawn only while the widget is enabled. The
	 * caret shows only with focus and a caret sprite, and only when the field is not editable or
	 * is in the first 500 ms of the blink cycle. It must also lie within 0..vpWidth after
	 * scrolling.
	 */
	@Override
	protected void renderGL(UI ui)
	{
		//Call base
		super.renderGL(ui);
		
		if(RENDER_FOREGROUND)
		{
			final IFont font = lastFont;
			if(lastFont != null)
			{
				final int renderSize = getFontSizeForRender(font);
				final SpriteRenderer renderer = ui.getSpriteRenderer();
				final int border = getBorder();
				final Viewport viewport = getViewportInternal();
				// Inner width and height: the viewport minus the border on both sides.
				final int vpWidth = viewport.width-(border*2);
				final int carWidth = (caret != null? caret.getWidth():0);
				final int vpHeight = viewport.height-(border*2);
				// Text origin: the left edge and the bottom of the inner area. Line offsets grow
				// upward from here.
				int loc0x = textLeft();
				int loc0y = textBottom();
				
				//Clip area of the text rendering
				clipArea.set(loc0x, loc0y-border, vpWidth, vpHeight+(border*2));
				
				//Request for masking
				if(renderer.scissorArea(clipArea))
				{
					// Nothing below runs when scissorArea refuses the clip area.
					final int startX = selectionStartX;
					final int endX = selectionEndX;
					final int endY = selectionEndY;
					final String prep = prepender;
					final String main = displayText;
					final String aptd = appender;
					
					//Move text view if required through selection position
					int fullX = endX-scrollOffset;
					final boolean wordWrap = buffer.wordWrap;
					// Keeps the caret inside the inner width by shifting the scroll by the
					// overshoot. With endX 250, scroll 0 and vpWidth 200, the scroll becomes 50
					// and the caret draws at 200.
					if(fullX > vpWidth)
						scrollOffset = fullX-vpWidth+scrollOffset;
					else if(fullX < 0)
						scrollOffset = fullX+scrollOffset;
					
					//Scrolled past the end of the text, scroll back
					if(scrollOffset >= prependWidth+textWidth)
					{
						// When scrolled past all content, it steps back by the content width or
						// the inner width, whichever is smaller. With content 120, scroll 130 and
						// vpWidth 200, the scroll becomes 10.
						final int w = prependWidth+textWidth;
						scrollOffset -= MathFunc.min(w, vpWidth);
					}
					
					//Text positions to selection start and end
					final int selStartX = (startX-scrollOffset);
					final int selEndX = (endX-scrollOffset);
					
					//Text render
					final boolean enabled = isEnabledHerited();
					final float disFade = getDisableFade();
					final boolean hasFocus = hasFocus();
					// Color precedence: focus color when focused, then hover color, then the base
					// color.
					float[] pColor = color;
					if(hasFocus && colorFocus != null)
						pColor = colorFocus;
					else if(isMouseOver() && colorOver != null)
						pColor = colorOver;
					
					// The prepender is drawn only in single-line mode, and loc0x then moves past
					// it, so the main text, the selection and the caret all sit after it.
					if(!wordWrap)
					{
						//Render prepend
						if(prep != null)
						{
							renderer.renderText(font, renderSize, true, true, prep, anchor, loc0x-scrollOffset,
									loc0y, clipArea, pColor, disFade);
							loc0x += prependWidth;
						}
					}
			
					//Render text
					renderer.renderText(font, renderSize, true, true, main, anchor, loc0x-scrollOffset,
						loc0y, clipArea, pColor, enabled && buffer.totalLength() != 0? 1f:disFade);
					// The main text is drawn at full opacity only when enabled and the buffer is
					// non-empty; the default display text therefore uses the disabled fade.
					if(!wordWrap)
					{
						//Render append
						if(aptd != null)
							renderer.renderText(font, renderSize, true, true, aptd, anchor,
								loc0x-scrollOffset+textWidth, loc0y, clipArea, pColor, disFade);
					}
					// Line height rounded to whole pixels for rectangles and the caret.
					final int lineHeight = Math.round(font.getLineHeight(renderSize));
					
					final int selX = selectionStart.x;
					final int selY = selectionStart.y;
					final int selEX = selectionEnd.x;
					final int selEY = selectionEnd.y;
					
					int viewWidth = viewport.width;
					final int selStartXLine, topLine, selEndXLine, bottomLine;
					int lineS, colS, lineE, colE;
					
					//Update visible line count
					topLine = lineFromTop(clipArea.getY2()-loc0y);
					bottomLine = lineFromTop(clipArea.y-loc0y);
					// visibleLines counts the lines between the clip top and bottom; Page Up and
					// Page Down use it on the next key press.
					visibleLines = (bottomLine-topLine)+1;
					
					//Always from left to right when drawing
					if(enabled)
					{
						//Sort lines in order, for selection drawing in order
						if(!MultiLineText.isInOrder(selX, selY, selEX, selEY))
						{
							// Reorders the ends so lineS/colS comes first in the text, and swaps
							// their pixel offsets with them.
							lineS = selEX;
							colS = selEY;
							lineE = selX;
							colE = selY;
							selStartXLine = selEndX;
							selEndXLine = selStartX;
						}
						else
						{
							lineS = selX;
							colS = selY;
							lineE = selEX;
							colE = selEY;
							selStartXLine = selStartX;
							selEndXLine = selEndX;
						}
						//Safety check
						if(buffer.isValidRange(lineS, colS+1, lineE, colE+1))
						{
							//Selection back color
							final float[] cb = (hasFocus? colorSelectedBackFocus:colorSelectedBack);
							// Multi-line selections get three rectangles: the first line from the
							// selection start to the right edge; one block for all middle lines,
							// anchored at lineE-1 because lines stack upward and sized to their
							// count; and the last line from 0 to the selection end. The selected
							// glyphs are then recolored line by line. A single-line selection is
							// drawn only when colE > colS, meaning it is non-empty.
							if(lineS != lineE)
							{
								//Multiple line selection
								if(cb != null)
								{
									//Render start line select rectangle
									drawSelectionRect(renderer, lineS, selStartXLine, viewWidth, loc0x, loc0y,
										vpWidth, lineHeight, enabled, disFade, cb);
									
									//Render the lines in between
									if(lineS+1 < lineE)
										drawSelectionRect(renderer, lineE-1, 0, viewWidth, loc0x, loc0y, 
											vpWidth, lineHeight*(lineE-(lineS+1)), enabled, disFade, cb);
									
									//Render end line select rectangle
									drawSelectionRect(renderer, lineE, 0, selEndXLine, loc0x, loc0y,
										vpWidth, lineHeight, enabled, disFade, cb);
								}
								
								//Render string starting on lineS / colS
								drawSelectionText(renderer, font, renderSize, lineS, buffer.lineLength(lineS)-1, selStartXLine, viewWidth,
									loc0x, loc0y, vpWidth, vpHeight, enabled, disFade);
								// Middle lines are recolored in full.
								for(int i = lineS+1; i < lineE; i++)
									drawSelectionText(renderer, font, renderSize, i, buffer.lineLength(i)-1, 0, viewWidth,
										loc0x, loc0y, vpWidth, vpHeight, enabled, disFade);
								//End line
								drawSelectionText(renderer, font, renderSize, lineE, colE, 0, selEndXLine,
									loc0x, loc0y, vpWidth, vpHeight, enabled, disFade);
							}
							else if(colE > colS)
							{
								//Selection is under one line only
								if(cb != null)
								{
									//Selection rectangle
									drawSelectionRect(renderer, lineS, selStartXLine, selEndXLine, loc0x, loc0y,
										vpWidth, lineHeight, enabled, disFade, cb);
								}
								//Render selected text
								drawSelectionText(renderer, font, renderSize, lineS, colE, selStartXLine, selEndXLine,
									loc0x, loc0y, vpWidth, vpHeight, enabled, disFade);
							}
						}
						
						//Draw caret
						if(hasFocus && !(editable && blinkTimer/500%2 != 0) && caret != null)
							if(selEndX >= 0 && selEndX <= vpWidth)
								renderer.renderSprite(loc0x+selEndX, loc0y+endY,
									caret.getWidth(), lineHeight, caret, enabled? 1f:disFade);
					}
				}
			}
		}
	}
	
	public void setAppender(String appender)
	{
		// An empty appender is stored as null, so rendering and getFullText skip it.
		this.appender = appender != null && appender.length() == 0?null:appender;
	}
	
	/**
	 * Sets the internal widget border in the sides (top/bottom,right/left)
	 */
	public final void setBorder(int border)
	{
		this.border = border;
	}
	
	/**
	 * Field cursor
	 */
	public final void setCaret(Sprite caret)
	{
		this.caret = caret;
	}
	
	/**
	 * Sets the current text color used by the TextField.
	 */
	public final void setColor(Color4 c)
	{
		//Copy values
		color[0] = c.r;
		// Copies into the existing array, so arrays returned earlier by getColor see the new
		// color.
		color[1] = c.g;
		color[2] = c.b;
		color[3] = c.a;
	}
	
	/**
	 * Field input style
	 */
	public final void setColorFocus(Color4 c)
	{
		// A new array is created for each call; null turns the focus color off.
		if(c != null)
			colorFocus = new float[]{c.r,c.g,c.b,c.a};
		else
			colorFocus = null;
	}
	
	/**
	 * Field input style
	 */
	public final void setColorOver(Color4 c)
	{
		if(c != null)
			colorOver = new float[]{c.r,c.g,c.b,c.a};
		else
			colorOver = null;
	}
	
	public final void setColorSelected(Color4 c)
	{
		//Copy values
		colorSelected[0] = c.r;
		colorSelected[1] = c.g;
		colorSelected[2] = c.b;
		colorSelected[3] = c.a;
	}

	public final void setColorSelectedBack(Color4 c)
	{
		if(c != null)
			colorSelectedBack = new float[]{c.r,c.g,c.b,c.a};
		else
			colorSelectedBack = null;
	}

	public final void setColorSelectedBackFocus(Color4 c)
	{
		if(c != null)
			colorSelectedBackFocus = new float[]{c.r,c.g,c.b,c.a};
		else
			colorSelectedBackFocus = null;
	}
	
	public final void setDefaultDisplay(Object display)
	{
		// Compares by identity. A different object recomputes displayText and fires a change even
		// when the buffer is non-empty.
		if(defaultDisplay != display)
		{
			defaultDisplay = display;
			commitChange();
		}
	}
	
	public final void setDelayEvents(boolean delayEvents)
	{
		this.delayEvents = delayEvents;
	}
	
	public final void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public void setFontName(String fontName)
	{
		// The name is compared with Objects.equals, so null names are handled, and fontChangeId is
		// reset only on a real change.
		if(!Objects.equals(this.fontName, fontName))
		{
			this.fontName = fontName;
			fontChangeId = 0;
		}
	}
	
	public final void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}
	
	public final void setLowerCase(boolean lowercase)
	{
		final MultiLineText buffer = this.buffer;
		buffer.lowercase = lowercase;
		// Enabling lowercase rewrites every existing line. Disabling it leaves the text as is.
		// Neither case refreshes the metrics or fires a change.
		if(lowercase)
		{
			for(int i = 0; i < buffer.lines.size(); i++)
			{
				final StringBuilder sb = buffer.lines.get(i);
				buffer.lines.set(i, new StringBuilder(sb.toString().toLowerCase()));
			}
		}
	}
	
	/**
	 * Type limit on field
	 */
	public final void setMaxLength(int maxLength)
	{
		// Lowering the limit below the current length truncates the text through setText, which
		// fires a change. A limit of 0 or less never truncates.
		if(this.maxLength != maxLength)
		{
			this.maxLength = maxLength;
			int len = buffer.totalLength();
			if(maxLength > 0 && len > maxLength)
			{
				//Truncate the text to the new limit
				setText(getText().substring(0, maxLength));
			}
		}
	}
	
	public final void setMultipleLine(boolean multipleLine)
	{
		final MultiLineText buffer = this.buffer;
		buffer.wordWrap = multipleLine;
		// Turning multi-line off joins all lines into the first, separated by single spaces:
		// "ab","cd" becomes "ab cd".
		if(!multipleLine)
		{
			//Join all lines into one
			final StringBuilder sb = buffer.lines.get(0);
			while(buffer.lines.size() > 1)
			{
				sb.append(' ');
				sb.append(buffer.lines.remove(1));
			}
		}
	}
	
	public void setPrepender(String prepender)
	{
		this.prepender = prepender != null && prepender.length() == 0? null:prepender;
	}
	
	public final void setText(String txt)
	{
		if(txt == null)
			txt = "";

		// Setting equal text does nothing and fires no change.
		if(!getText().equals(txt))
		{
			MultiLineText buffer = this.buffer;
			// The limit is applied before lowercasing, then the buffer is rebuilt from one empty
			// line, because insertText needs a line to insert into.
			if(maxLength > 0)
				txt = txt.substring(0, MathFunc.min(txt.length(), maxLength));
			if(buffer.lowercase)
				txt = txt.toLowerCase();
			buffer.lines.clear();
			buffer.lines.add(new StringBuilder()); //Always at least one
			buffer.insertText(0, 0, txt);
			// A line index equal to the line count is clamped to the last line, and the column to
			// its end, so the cursor lands after the new text.
			setCursor(this.buffer.lines.size(), this.buffer.lineLength(this.buffer.lines.size()-1)-1);
			
			scrollOffset = 0;
			commitChange();
		}
	}
	
	/**
	 * Requests a resize on the UI thread, refreshes the cached metrics, cancels any pending
	 * delayed commit and notifies the change listeners.
	 */
	private void commitChange()
	{
		notifyEventInUiThread(NotifyEvent.resizeSync);
		updateMetrics();
		delayTimer = -1;
		super.fireChange();
	}
	
	@Override
	public void update(UI ui, long delta)
	{
		if(isVisibleHerited())
		{
			// Delayed changes count time only while visible and commit after 500 ms without edits,
			// because each edit in textEdited restarts the count.
			if(delayTimer >= 0)
			{
				delayTimer += delta;
				if(delayTimer >= 500)
				{
					valueAdjusting = true;
					commitChange();
					valueAdjusting = false;
				}
			}
			//Feed blink timer at each update
			if(blinkTimer == -1)
				blinkTimer = delta;
			else
				blinkTimer += delta;
			// Keeps the blink timer inside a 1000 ms cycle: 0-499 shows the caret and 500-999
			// hides it. Hidden widgets advance neither timer.
			blinkTimer = blinkTimer%1000;
			
			super.update(ui, delta);
		}
	}
	
	/**
	 * The minimum size is twice the border plus the content. The content starts from the
	 * background's fixed, non-scale9 part. In each auto-packed direction it grows to the anchored
	 * size of the full text. Otherwise it grows to the font size, plus 1 for width. With a 2 px
	 * border, font size 16, no background and no auto-pack, this gives 21 by 20.
	 */
	@Override
	protected void updateMinViewport(Viewport minWsize)
	{
		final int border = this.border;
		int bwx2 = border*2;
		int bhx2 = border*2;
		
		//Get all data about autopack
		boolean pCalcX = isAutoPackWidth(); //Simple text viewport width
		boolean pCalcY = isAutoPackHeight(); //Simple text viewport height
		int refSizeW = 0;
		int refSizeH = 0;
		
		//Background borders
		Sprite bg;
		if((bg = getRefBackground()) != null)
		{
			if(pCalcX)
				refSizeW += (bg.getWidth()-bg.getScale9Width());
			if(pCalcY)
				refSizeH += (bg.getHeight()-bg.getScale9Height());
		}
		
		//Font interface
		final IFont font;
		if((font = this.lastFont) != null)
		{
			int fsize = getFontSizeForRender(font);
			
			if(pCalcX || pCalcY)
			{
				final String msg = getFullText();
				fontPacket.set(msg, null, null, null, fsize, null, true, true);
				font.getTextSize(textSize, fontPacket, true);
				anchor.getTextArea(textArea, textSize);
				if(pCalcX)
					refSizeW = MathFunc.max(refSizeW, textArea.getWidth()+textArea.getX()+1);
				if(pCalcY)
					refSizeH = MathFunc.max(refSizeH, textArea.getHeight()+textArea.getY());
			}
			if(!pCalcX)
				refSizeW = MathFunc.max(refSizeW, fsize+1);
			if(!pCalcY)
				refSizeH = MathFunc.max(refSizeH, fsize);
		}
		
		minWsize.set(0, 0, bwx2+refSizeW, bhx2+refSizeH);
	}
	
	/**
	 * Screen y of the text bottom: the viewport bottom plus the border.
	 */
	private final int textBottom()
	{
		return getViewportInternal().y+border;
	}
	
	private final int lineTop(int line)
	{
		final IFont lastFont = this.lastFont;
		return lastFont == null? 0:Math.round(lastFont.getLineHeight(getFontSizeForRender(lastFont))*(buffer.lines.size()-1-line));
	}
	
	/**
	 * Characters still allowed; Integer.MAX_VALUE when unlimited.
	 */
	private final int remainingCapacity()
	{
		// A maxLength of 0 or less means no limit.
		return maxLength <= 0? Integer.MAX_VALUE:maxLength-buffer.totalLength();
	}
	
	/**
	 * Walks over symbols and punctuation until a letter, digit or whitespace is reached, returning
	 * the index of the last symbol crossed.
	 */
	private final int scanToBoundary(int i, final int line, final int lineLen, final int dir)
	{
		while(i >= 0 && i < lineLen)
		{
			final char c = buffer.charAt(line, i);
			if(Character.isLetterOrDigit(c) || Character.isWhitespace(c))
			{
				i -= dir;
				break;
			}
			i += dir;
		}
		return i;
	}
	
	/**
	 * Moves only the selection end, keeping selectionStart as the anchor.
	 */
	private final void setSelectionEnd(int line, int col)
	{
		setSelection(selectionStart.x, selectionStart.y, line, col);
	}
	
	private final int lineFromTop(int screenY)
	{
		int line = 0;
		if(lastFont != null)
		{
			float lineSize = lastFont.getLineHeight(getFontSizeForRender(lastFont));
			line = MathFunc.max(buffer.lines.size()-1-(int)(screenY/lineSize), 0);
		}
		return line;
	}
	
	private final void updateMetrics()
	{
		//Calculate text size (using active fonts)
		displayText = buffer.toString();
		// An empty buffer shows the default display text instead.
		if(displayText.isEmpty() && defaultDisplay != null)
			displayText = defaultDisplay.toString();
		
		final IFont font = lastFont;
		if(font != null)
		{
			final int renderSize = getFontSizeForRender(font);
			// The prepender width counts only in single-line mode, matching where renderGL draws
			// it.
			prependWidth = 0;
			if(!isMultipleLine() && prepender != null)
			{
				fontPacket.set(prepender, null, null, null, renderSize, null, true, true);
				final TextSize size = font.getTextSize(measureSize, fontPacket, true);
				prependWidth = size.getWidth();
			}
			
			fontPacket.set(displayText, null, null, null, renderSize, null, true, true);
			final TextSize size = font.getTextSize(measureSize, fontPacket, true);
			textWidth = size.getWidth();

			// Both edge offsets are recomputed on every text or selection change, so renderGL
			// never measures the caret itself.
			measureEdge(font, renderSize, selectionStart, false);
			measureEdge(font, renderSize, selectionEnd, true);
		}
		else
		{
			textWidth = 0;
			prependWidth = 0;
			selectionStartX = 0;
			selectionEndX = 0;
			selectionEndY = 0;
		}
	}

	/**
	 * Fills a selection rectangle on one line. Both x ends are clamped into the inner width, then
	 * ordered, so the arguments may come in either order.
	 */
	private final void drawSelectionRect(SpriteRenderer renderer, int line, int sxd, int exd, int loc0x, int loc0y,
		int vpWidth, int lineHeight, boolean enabled, float disFade, float[] cb)
	{
		//Get order (must be display ordered)
		final int x1 = MathFunc.clamp(loc0x+(sxd), loc0x, loc0x+vpWidth);
		final int x2 = MathFunc.clamp(loc0x+(exd), loc0x, loc0x+vpWidth);
		//Get coordinates
		final int x = MathFunc.min(x1, x2);
		final int w = MathFunc.max(x1, x2)-x;
		// Placed at the line's offset above the text origin, one rectangle height tall.
		final int y = loc0y+lineTop(line);
		final int h = lineHeight;
		
		//Render selection rectangle
		renderer.renderRect(x, y, w, h, cb, enabled? 1f:disFade);
	}
	
	/**
	 * Redraws the line text from its start through lastCol in colorSelected, clipped horizontally to
	 * sxd..exd so only the selected glyphs change color. This overwrites the shared clipArea.
	 */
	private final void drawSelectionText(SpriteRenderer renderer, IFont font, int renderSize,
		int line, int lastCol, int sxd, int exd, int loc0x, int loc0y, int vpWidth, int vpHeight, boolean enabled, float disFade)
	{
		final String txt = buffer.getTextRange(line, 0, line, lastCol+1);
		if(txt != null)
		{
			//Get order (must be display ordered)
			final int x1 = MathFunc.clamp(loc0x+(sxd), loc0x, loc0x+vpWidth);
			final int x2 = MathFunc.clamp(loc0x+(exd), loc0x, loc0x+vpWidth);
			//Get coordinates
			final int x = MathFunc.min(x1, x2);
			final int w = MathFunc.max(x1, x2)-x;
			// The clip spans the full inner height plus the borders, so only its horizontal extent
			// limits the recolored glyphs.
			final int y = loc0y-border;
			final int h = border*2 + vpHeight;
			
			clipArea.set(x,y,w,h);

			// The whole line prefix is drawn at the normal text position, so the recolored glyphs
			// line up exactly over the normal ones.
			final int y2 = loc0y+lineTop(line);
			//Render colored text over text
			renderer.renderText(font, renderSize, true, true, txt, anchor, loc0x-scrollOffset, y2, clipArea, colorSelected, enabled? 1f:disFade);
		}
	}
}
