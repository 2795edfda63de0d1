package app.render;

import com.ixledex.util.IConverter;
import com.ixledex.util.Tree;

public final class TreeConverter implements IConverter {
  @Override
  public final Object convert(Object obj) {
    return ((Tree) obj).get();
  }
}
