/*
 * Builds a UI theme from a tag tree, registering styles, sprites and fonts on the theme of the UI
 * created in the constructor. Tags are acted on only when they open. Two pieces of state carry
 * across tags: the sprite base path from the last theme tag, which resolves later sprite urls, and
 * the style being filled, which receives the rules of the field tags that follow it. A field tag
 * therefore needs a style tag before it.
 */
package app.render;

import com.ixledex.font.IFont;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec4;
import com.ixledex.math.Vec4i;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.serialize.UiIO;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Style;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Insets;

public final class UiParser implements ITagParser {

  private UI ui;
  /**
   * Null until a theme tag sets it. While it is null, sprite urls go to the texture lookup
   * unchanged.
   */
  private String spritePath = null;
  /**
   * Replaced by each style tag and set to null by parseEnd.
   */
  private WidgetStyle currentStyle;

  public UiParser(AssetManager assets, Theme theme) {
    this.ui = new UI(theme, assets);
  }

  @Override
  public final Class[] getAttributeClasses() {
    return new Class[]{UiIO.UiAttrib.class};
  }

  @Override
  public final Enum getTag(String name) {
    return UiIO.UiTag.findTag(name);
  }

  @Override
  public final void parseTag(Enum tag, ITagParser.TagAttributes att) {
    UiIO.UiTag t = (UiIO.UiTag) tag;

    switch (t) {
      case theme:
        spritePath = att.getAttribValue(UiIO.UiAttrib.spritePath);
        break;
      case style:
        String sn = att.getAttribValue(UiIO.UiAttrib.name);
        String w = att.getAttribValue(UiIO.UiAttrib.with);

        // A style named in the with attribute seeds the new one, but only if it is a WidgetStyle.
        // Its rules are copied into the new style's own list, so later field tags add only to the
        // new style.
        this.currentStyle = new WidgetStyle(sn);
        if (w != null) {
          Style style = ui.getTheme().getStyle(w);
          if (style != null && style instanceof WidgetStyle) {
            WidgetStyle toClone = (WidgetStyle) style;
            this.currentStyle.rules.addAll(toClone.rules);
          }
        }

        // The style is registered before its field tags are read. Those tags then add rules to
        // this same registered object.
        this.ui.getTheme().addStyle(this.currentStyle);
        break;
      case field:
        String fn = att.getAttribValue(UiIO.UiAttrib.name);
        String vl = att.getAttribValue(UiIO.UiAttrib.value);
        String sp = att.getAttribValue(UiIO.UiAttrib.sprite);
        this.currentStyle.rules.add(new WidgetStyle.StyleRule(fn, vl, sp));
        break;
      case sprite:
        String sprn = att.getAttribValue(UiIO.UiAttrib.name);
        String spurl = att.getAttribValue(UiIO.UiAttrib.url);
        String szs = att.getAttribValue(UiIO.UiAttrib.size);
        String area = att.getAttribValue(UiIO.UiAttrib.area);
        String s9 = att.getAttribValue(UiIO.UiAttrib.scale9);

        // The sprite url is resolved against the theme's sprite path through Stream.
        if (this.spritePath != null) {
          Stream stream = new Stream(this.spritePath, spurl);
          spurl = stream.getPath();
        }

        // Without a size attribute, both dimensions stay -1.
        int szx = -1, szy = -1;
        if (szs != null) {
          Vec2i sz = ParserUtils.parseVec2i(szs);
          szx = sz.x;
          szy = sz.y;
        }

        // Without an area attribute, the sprite gets u=0, v=0, w=1, h=1.
        float au = 0.f, av = 0.f, aw = 1.f, ah = 1.f;
        if (area != null) {
          Vec4 ar = ParserUtils.parseVec4(area);
          au = ar.x;
          av = ar.y;
          aw = ar.z;
          ah = ar.w;
        }

        // Without a scale9 attribute, the insets keep the values from new Insets().
        Insets scale = new Insets();
        if (s9 != null) {
          Vec4i s9i = ParserUtils.parseVec4i(s9);
          scale.set(s9i.x, s9i.y, s9i.z, s9i.w);
        }

        // The texture is looked up in the asset manager's textures using the resolved url.
        Sprite sprite = new Sprite(ui.getAssets().textures.get(spurl), szx, szy, au, av, aw, ah, scale);

        this.ui.getTheme().addSprite(sprn, sprite);
        break;
      case font:
        String fn2 = att.getAttribValue(UiIO.UiAttrib.name);
        String fc = att.getAttribValue(UiIO.UiAttrib.classId);
        String fim = att.getAttribValue(UiIO.UiAttrib.value);
        String fs = att.getAttribValue(UiIO.UiAttrib.size);

        // The class name goes through the legacy mapping before an instance is created.
        fc = UiTagParser.mapLegacyClassName(fc);

        // If no class name remains after mapping, a null font is registered under the name. The
        // size attribute is applied only to a font that was created.
        IFont font = null;
        if (fc != null) {
          font = (IFont) UiTagParser.createInstance(fc, ui, fim);
          if (fs != null) {
            int size = ParserUtils.parseInt(fs);
            font.setFontSize(size);
          }
        }
        this.ui.getTheme().addFont(fn2, font);
        break;
    }
  }

  @Override
  public final void parseTagContains(Enum tag, ITagParser.TagContains contains) {
  }

  @Override
  public final void parseTagEnd(Enum tag, ITagParser.TagAttributes att) {
  }

  @Override
  public final void parseEnd() {
    this.currentStyle = null;
  }

}
