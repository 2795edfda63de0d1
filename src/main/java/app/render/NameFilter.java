/*
 * Accepts an object when its name equals the given name. Each object passed in must be a
 * GameObject for the cast to succeed.
 */
package app.render;

import com.ixledex.gamekit.GameObject;
import com.ixledex.util.IFilter;

public final class NameFilter implements IFilter {
  private final String name;

  public NameFilter(String name) {
    this.name = name;
  }

  @Override
  public final boolean accept(Object obj) {
    GameObject node = (GameObject) obj;
    return name.equals(node.getName());
  }
}
