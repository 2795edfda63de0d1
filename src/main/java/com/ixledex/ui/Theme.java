/*
 * Holds a theme's fonts, sprites and styles in three name-keyed maps, with one counter per map
 * that each add call increments, so callers can compare change ids to notice updates. Merging
 * another theme with add copies all three maps, overwriting entries that share a name, and bumps
 * every counter. Font lookup falls back to a suffixed variant chosen by the useSdFont flag. The
 * string constants are the default keys for the built-in font, sprite and styles.
 */
package com.ixledex.ui;

import com.ixledex.font.IFont;

import java.util.HashMap;
import java.util.Map;

public class Theme {
	
	/**
	 * Key names for getFont, getSprite and getStyle; all of them except the font key end in
	 * -default.
	 */
	public static final String fontDefault = "default";
	public static final String spriteWhite = "white-default";

	public static final String styleButton = "button-default";
	public static final String styleButtonDown = "buttonDown-default";
	public static final String styleButtonLeft = "buttonLeft-default";
	public static final String styleButtonPin = "buttonPin-default";
	public static final String styleButtonRight = "buttonRight-default";
	public static final String styleButtonUp = "buttonUp-default";
	public static final String styleCheckButtonCheck = "checkButton-default";
	public static final String styleCheckButtonRadio = "radioButton-default";

	public static final String styleComboBox = "comboBox-default";
	public static final String styleList = "list-default";
	public static final String styleLabel = "label-default";
	public static final String styleLabelList = "labelList-default";
	public static final String styleLabelListPreSelected = "labelListPreSelected-default";
	public static final String styleLabelListSelected = "labelListSelected-default";
	public static final String styleLabelTree = "labelTree-default";
	public static final String styleLabelTreeSelected = "labelTreeSelected-default";
	public static final String styleLabelWithBorder = "labelWithBorder-default";
	public static final String styleLabelWithButton = "labelWithButton-default";

	public static final String styleMenuBack = "menuBack-default";
	public static final String styleMenuBackOff = "menuBackOff-default";
	public static final String styleMenuCheckButton = "menuCheckButton-default";
	public static final String styleMenuNoSubmenu = "menuNoSubmenu-default";
	public static final String styleMenuRadioButton = "menuRadioButton-default";
	public static final String styleMenuSeparator = "menuSeparator-default";
	public static final String styleMenuSubmenu = "menuSubmenu-default";
	public static final String styleMenuText = "menuText-default";

	public static final String stylePanelWithBackground = "panelWithBackground-default";
	public static final String stylePanelWithBorder = "panelWithBorder-default";

	public static final String styleScrollBarH = "scrollBarH-default";
	public static final String styleScrollBarV = "scrollBarV-default";
	public static final String styleSliderHorizontal = "sliderHorizontal-default";
	public static final String styleSliderVertical = "sliderVertical-default";

	public static final String styleTabPaneTabs = "tabPaneTabs-default";
	public static final String styleTabPaneTitle = "tabPaneTitle-default";
	public static final String styleTabPaneTitleSelected = "tabPaneTitleSelected-default";

	public static final String styleTextArea = "textArea-default";
	public static final String styleTextField = "textField-default";

	public static final String styleTree = "tree-default";
	public static final String styleTreeFile = "treeFile-default";
	public static final String styleTreeFolderClose = "treeFolderClose-default";
	public static final String styleTreeFolderOpen = "treeFolderOpen-default";
	public static final String styleTreeNode = "treeNode-default";
	public static final String styleTreeNodeSelected = "treeNodeSelected-default";
	public static final String styleTabPaneContents = "tabPaneContents-default";
	
	/**
	 * The counters only ever grow; setUseSdFont does not touch them, even though it changes what
	 * getFont returns.
	 */
	private int styleChangeCount;
	private int fontChangeCount;
	private int spriteChangeCount;
	private final HashMap<String, IFont> fonts = new HashMap<>();
	private final HashMap<String, Sprite> sprites = new HashMap<>();
	private final HashMap<String, Style> styles = new HashMap<>();
	/**
	 * Picks which suffixed font variant getFont falls back to; true by default.
	 */
	private boolean useSdFont = true;

	/**
	 * Entries from the given theme replace same-named entries here; the other theme's maps are
	 * only read.
	 */
	public final void add(Theme theme) {
		fonts.putAll(theme.fonts);
		sprites.putAll(theme.sprites);
		styles.putAll(theme.styles);
		styleChangeCount++;
		fontChangeCount++;
		spriteChangeCount++;
	}
	
	/**
	 * A null font removes the entry instead of storing null, and the counter still rises even when
	 * nothing was removed.
	 */
	public final void addFont(String name, IFont font) {
		if(font == null) {
			fonts.remove(name);
		} else {
			fonts.put(name, font);
		}
		fontChangeCount++;
	}
	
	/**
	 * Unlike addFont, a null sprite is stored as a null value, which getSprite then returns just
	 * as it would for a missing name.
	 */
	public final void addSprite(String name, Sprite sprite) {
		sprites.put(name, sprite);
		spriteChangeCount++;
	}

	public final void addStyle(Style style) {
		// Keyed by the style's own name, so adding a style whose name already exists replaces the
		// old style.
		styles.put(style.getName(), style);
		styleChangeCount++;
	}

	/**
	 * Tries the exact name first, then the name plus Sd or Bmf depending on useSdFont. For
	 * example, with the flag set and no plain "default" entry, getFont("default") returns the
	 * "defaultSd" entry. Returns null if neither name is present.
	 */
	public final IFont getFont(String name) {
		IFont font = fonts.get(name);
		if(font == null) {
			if(useSdFont) {
				font = fonts.get(name + "Sd");
			} else {
				font = fonts.get(name + "Bmf");
			}
		}
		return font;
	}

	public final int getFontChangeId() {
		return fontChangeCount;
	}

	/**
	 * Returns null when the font is missing or when isLoadedOrLoad reports false.
	 */
	public final IFont getFontIfLoaded(String name) {
		IFont font = getFont(name);
		return font == null || !font.isLoadedOrLoad() ? null : font;
	}

	/**
	 * Returns a live view of the map's values, so later changes to the theme show through it.
	 */
	public final Iterable<IFont> getFonts() {
		return fonts.values();
	}

	public final Sprite getSprite(String name) {
		return sprites.get(name);
	}

	public final int getSpriteChangeId() {
		return spriteChangeCount;
	}

	/**
	 * Linear search by identity, not equals; if one sprite is stored under several names, the
	 * first name in HashMap iteration order is returned, and that order is unspecified.
	 */
	public final String getSpriteName(Sprite sprite) {
		for(Map.Entry<String, Sprite> entry : sprites.entrySet()) {
			if(entry.getValue() == sprite) {
				return entry.getKey();
			}
		}
		return null;
	}
	
	public final Iterable<Sprite> getSprites() {
		return sprites.values();
	}

	public final Style getStyle(String name) {
		return styles.get(name);
	}

	public final int getStyleChangeId() {
		return styleChangeCount;
	}

	public final Iterable<Style> getStyles() {
		return styles.values();
	}

	public final boolean isUseSdFont() {
		return useSdFont;
	}

	/**
	 * Affects only later getFont calls for names that have no exact entry.
	 */
	public void setUseSdFont(boolean useSdfont) {
		this.useSdFont = useSdfont;
	}
}
