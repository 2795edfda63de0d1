/*
 * Draws one line of text taken from any object's toString inside a button-derived widget, and
 * reports the measured text size to layout. update re-reads the text each time the widget is
 * visible; only when the string changes does measureText run, which measures it with the last
 * resolved font and posts resizeSync. onFontChanged also remeasures. updateMinViewport grows the
 * minimum size to that measurement when fitToContents is set, and renderGL places the text with
 * textAnchor and picks a press, focus or hover colour over the base one. The scratch objects are
 * static and shared by every label, so measuring or drawing labels from two threads at once would
 * overwrite each other's values.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.font.TextArea;
import com.ixledex.font.TextSize;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.SpriteRenderer;
import com.ixledex.ui.UI;

import java.util.Objects;

public class Label extends Button implements IScrollable {
    protected static final String emptyString = "";

    /**
     * Scratch values reused by renderGL and measureText; they carry nothing from one call to the
     * next.
     */
    private static final Size textSize = new Size();
    private static final Size viewportSize = new Size();
    private static final Point textOffset = new Point();
    private static final Area textArea = new Area();

    private static final FontPacket fontPacket = new FontPacket();
    private static final TextSize measuredTextSize = new TextSize(0, 0, 0, 0);
    private static final TextArea measuredTextArea = new TextArea(0, 0, 0, 0, 0, 0);

    /**
     * Last string seen by update; comparing against it means remeasuring happens only when the
     * toString result changes.
     */
    private String text = emptyString;
    private Anchor textAnchor = Anchor.BotLeft;
    /**
     * Sets the reference point used to measure and draw the text: the bottom-left corner, or the
     * line baseline when setAlignOnBaseLine(true).
     */
    private Anchor baseAnchor = Anchor.BotLeft;
    /**
     * Base RGBA colour, changed in place by setColor, so the array returned by getColor stays the
     * live one. The three state colours below stay null until set, and renderGL then falls back to
     * this one.
     */
    private final float[] color = new float[]{1, 1, 1, 1};
    private float[] colorOver = null;
    private float[] colorFocus = null;
    private float[] colorPress = null;
    /**
     * Measured text size from measureText; both are 0 while no font has been resolved.
     */
    private int textWidth;
    private int textHeight;
    private boolean fitToContents;
    private Object textObject;

    public Label() {
        setStyle("label-default");
        fitToContents = true;
        fontName = "default";
    }

    public Label(final Object textObject) {
        this();
        setTextObject(textObject);
    }

    /**
     * Builds a font packet at the render font size, asks the font for the text size, and turns it
     * into an area through baseAnchor so the baseline choice affects the stored width and height.
     * resizeSync is posted even when there is no font, so the parent lays out again with the new
     * minimum size.
     */
    private final void measureText() {
        final IFont lastFont = this.lastFont;

        if (lastFont != null) {
            fontPacket.set(text, null, null, null, getFontSizeForRender(lastFont), null, false, false);

            lastFont.getTextSize(measuredTextSize, fontPacket, false);
            baseAnchor.getTextArea(measuredTextArea, measuredTextSize);

            textWidth = measuredTextArea.getWidth();
            textHeight = measuredTextArea.getHeight();
        } else {
            textWidth = textHeight = 0;
        }

        notifyEvent(NotifyEvent.resizeSync);
    }

    public final float[] getColor() {
        return color;
    }

    public final float[] getColorFocus() {
        return colorFocus;
    }

    public final float[] getColorOver() {
        return colorOver;
    }

    public final float[] getColorPress() {
        return colorPress;
    }

    public final String getFontName() {
        return fontName;
    }

    public final int getFontSize() {
        return fontSize;
    }

    /**
     * Always -1, the same value the vertical step gives before any font is known.
     */
    @Override
    public final int getStepForHorizontalScrolling() {
        return -1;
    }

    /**
     * One vertical scroll step equals the render font size of the resolved font.
     */
    @Override
    public final int getStepForVerticalScrolling() {
        final IFont font = lastFont;
        return font != null ? getFontSizeForRender(font) : -1;
    }

    /**
     * A null text object, or a toString that returns null, gives the empty string;
     * setTextObject(42) gives "42".
     */
    public final String getText() {
        final Object textObject = getTextObject();

        if (textObject != null) {
            final String toStringResult = textObject.toString();
            if (toStringResult != null)
                return toStringResult;
        }
        return emptyString;
    }

    public final Anchor getTextAnchor() {
        return textAnchor;
    }

    /**
     * The cast is unchecked, so a caller that asks for the wrong type gets a ClassCastException
     * where it stores the result.
     */
    @SuppressWarnings("unchecked")
    public final <O> O getTextObject() {
        return (O)textObject;
    }

    /**
     * Baseline alignment is stored only as baseAnchor being LineLeft.
     */
    public final boolean isAlignOnBaseLine() {
        return baseAnchor == Anchor.LineLeft;
    }

    public final boolean isFitToContents() {
        return fitToContents;
    }

    @Override
    protected void onFontChanged() {
        super.onFontChanged();
        measureText();
    }

    @Override
    protected void renderGL(final UI ui) {
        super.renderGL(ui);

        if (Widget.RENDER_FOREGROUND) {
            final IFont lastFont = this.lastFont;
            final String text = this.text;

            // Nothing is drawn without a resolved font or with empty text.
            if (lastFont != null && text.length() != 0) {
                float[] color = this.color;

                // Colour precedence is press, then focus, then hover, then the base colour. A
                // state colour is skipped when it is null.
                if (isDownOrMouseDown() && colorPress != null)
                    color = colorPress;
                else if (hasFocus() && colorFocus != null)
                    color = colorFocus;
                else if (isMouseOver() && colorOver != null)
                    color = colorOver;

                final Viewport viewport = getViewportInternal();

                // The viewport area is passed to renderText as its area argument.
                textArea.set(getViewport());
                textSize.set(textWidth, textHeight);

                viewport.getSize(viewportSize);
                // Offsets the measured text block inside the viewport according to textAnchor. The
                // offset is then added to the viewport origin below.
                textAnchor.getCenteringOffset(textOffset, viewportSize, textSize);

                final SpriteRenderer spriteRenderer = ui.getSpriteRenderer();
                final int fontSizeForRender = getFontSizeForRender(lastFont);

                // Text is drawn at full opacity when enabled through the whole hierarchy,
                // otherwise with getDisableFade as the fade factor.
                spriteRenderer.renderText(lastFont, fontSizeForRender, false, false, text, baseAnchor, viewport.x + textOffset.x, viewport.y + textOffset.y,
                        textArea, color, isEnabledHerited() ? 1f : getDisableFade());
            }
        }
    }

    public final void setAlignOnBaseLine(final boolean alignOnBaseLine) {
        // Acts only on a real change, so repeated calls cost nothing.
        if (alignOnBaseLine != isAlignOnBaseLine()) {
            baseAnchor = alignOnBaseLine ? Anchor.LineLeft : Anchor.BotLeft;
            // Resolving the font again runs onFontChanged, which measures the text with the new anchor.
            lastFont = null;
            notifyEventInUiThread(NotifyEvent.resizeSync);
        }
    }

    /**
     * Copies into the existing array instead of replacing it. A null colour throws
     * NullPointerException on the first field read.
     */
    public final void setColor(final Color4 color) {
        this.color[0] = color.r;
        this.color[1] = color.g;
        this.color[2] = color.b;
        this.color[3] = color.a;
    }

    public final void setColorFocus(final Color4 color) {
        // Copies the colour into a new array; null removes the focus colour so renderGL uses the
        // base colour.
        if (color != null)
            colorFocus = new float[]{color.r, color.g, color.b, color.a};
        else
            colorFocus = null;
    }

    public final void setColorOver(final Color4 color) {
        if (color != null)
            this.colorOver = new float[]{color.r, color.g, color.b, color.a};
        else
            this.colorOver = null;
    }

    public final void setColorPress(final Color4 color) {
        if (color != null)
            this.colorPress = new float[]{color.r, color.g, color.b, color.a};
        else
            this.colorPress = null;
    }

    public final void setFitToContents(final boolean fitToContents) {
        // The minimum viewport depends on this flag, so a change posts resizeSync.
        if (this.fitToContents != fitToContents) {
            this.fitToContents = fitToContents;
            notifyEventInUiThread(NotifyEvent.resizeSync);
        }
    }

    public void setFontName(final String fontName) {
        // The null-aware comparison means only a different name resets fontChangeId to 0.
        if (!Objects.equals(this.fontName, fontName)) {
            this.fontName = fontName;
            fontChangeId = 0;
        }
    }

    public final void setFontSize(final int fontSize) {
        // Stores the size without posting an event or remeasuring.
        this.fontSize = fontSize;
    }

    public final void setText(final String text) {
        setTextObject(text);
    }

    /**
     * The anchor only affects placement in renderGL, not the measured size, so no resize is
     * needed.
     */
    public final void setTextAnchor(final Anchor textAnchor) {
        this.textAnchor = textAnchor;
    }

    public final void setTextObject(final Object textObject) {
        // Equal objects by equals are ignored. The displayed string itself is refreshed later by
        // update.
        if (!Objects.equals(textObject, this.textObject)) {
            this.textObject = textObject;
            notifyEventInUiThread(NotifyEvent.resizeSync);
        }
    }

    @Override
    public void update(final UI ui, final long delta) {
        // Labels hidden through any ancestor skip both the text refresh and super.update.
        if (isVisibleHerited()) {
            final String text = getText();

            // Because the text is re-read on every visible update, a mutable text object whose
            // toString changes is picked up here.
            if (!this.text.equals(text)) {
                this.text = text;
                measureText();
            }
            super.update(ui, delta);
        }
    }

    @Override
    protected void updateMinViewport(final Viewport minViewport) {

        // The minimum is the non-scalable part of the background in each auto-packed axis. For
        // example, a 40-wide sprite with scale9 width 30 gives 10. When fitToContents is set, the
        // measured text size is used wherever it is larger.
        int minWidth, minHeight;
        final Sprite bgSprite = getRefBackground();

        if (bgSprite != null) {
            minWidth = isAutoPackWidth() ? bgSprite.getWidth() - bgSprite.getScale9Width() : 0;
            minHeight = isAutoPackHeight() ? bgSprite.getHeight() - bgSprite.getScale9Height() : 0;
        } else
            minWidth = minHeight = 0;

        if (fitToContents) {
            minWidth = MathFunc.max(minWidth, textWidth);
            minHeight = MathFunc.max(minHeight, textHeight);
        }

        minViewport.set(0, 0, minWidth, minHeight);
    }
}
