/*
 * Converts a tree node to the value it holds through get().
 */
package app.render;

import com.ixledex.util.IConverter;
import com.ixledex.util.Tree;

public final class TreeConverter<V> implements IConverter<V, Tree<V>> {
  @Override
  public final V convert(Tree<V> obj) {
    return obj.get();
  }
}
