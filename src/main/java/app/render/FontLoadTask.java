/*
 * Task that loads a bitmap font's file and then its texture, in that order, and returns true once
 * both calls return.
 */
package app.render;

import com.ixledex.font.BmfFont;
import com.ixledex.threading.Task;

public final class FontLoadTask extends Task {
  private BmfFont font;

  public FontLoadTask(BmfFont font) {
    super();
    this.font = font;
  }

  @Override
  public final Object process() throws Throwable {
    BmfFont.loadFontFile(font);
    BmfFont.loadTexture(font);
    return true;
  }
}
