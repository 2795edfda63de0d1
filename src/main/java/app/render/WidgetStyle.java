/*
 * Applies a list of property rules to a widget in list order. A rule with a sprite name is
 * resolved through the UI theme and set as a property. Any other rule sets its string value as an
 * attribute, with the UI passed along.
 */
package app.render;

import com.ixledex.ui.Sprite;
import com.ixledex.ui.Style;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

/* style for widget */
final class WidgetStyle extends Style {

	protected final Array<StyleRule> rules = new Array<StyleRule>();
	
	WidgetStyle(String name) {
		super(name);
	}
	
	@Override
	public final void apply(UI ui, Widget widget) {
		final int size = rules.size();
		
		for(int i=0; i < size; ++i) {
			final StyleRule rule = rules.get(i);
			
			if(rule.spriteName != null) {
				final Sprite sprite = ui.getTheme().getSprite(rule.spriteName);
				UiTagParser.setProperty(widget, rule.property, sprite);
			}
			else {
				UiTagParser.setAttribute(widget, rule.property, rule.value, ui);
			}
		}
	}

	/**
	 * One rule: a non-null spriteName takes precedence, and value is then ignored by apply.
	 */
	static final class StyleRule {
		final String property;
		final String value;
		final String spriteName;
		
		StyleRule(String property, String value, String spriteName) {
			this.property = property;
			this.value = value;
			this.spriteName = spriteName;
		}
	}
}
