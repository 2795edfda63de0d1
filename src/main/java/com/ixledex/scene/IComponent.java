/*
 * Describes a UI surface on which Scene and SceneView register and remove input listeners, and
 * whose location and size they can read or set. Scene treats an UnsupportedOperationException from
 * the add methods as a component that takes no input listeners and carries on.
 */
package com.ixledex.scene;

import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.KeyListener;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.event.MouseWheelListener;
import com.ixledex.math.Point;
import com.ixledex.math.Size;

public interface IComponent {

    public void addFocusListener(FocusListener focusListener);

    public void addKeyListener(KeyListener keyListener);

    public void addMouseListener(MouseListener mouseListener);

    public void addMouseMotionListener(MouseMotionListener mouseMotionListener);

    public void addMouseWheelListener(MouseWheelListener mouseWheelListener);

    /**
     * Returned as Object, so this interface itself needs no AWT types.
     */
    public Object getAwtCanvas();

    public Iterable<FocusListener> getFocusListeners();

    public Iterable<KeyListener> getKeyListeners();

    public Point getLocation();

    public Iterable<MouseListener> getMouseListeners();

    public Iterable<MouseMotionListener> getMouseMotionListeners();

    public Iterable<MouseWheelListener> getMouseWheelListeners();

    /**
     * SceneView reads the height of this size to flip mouse y coordinates into picking areas.
     */
    public Size getSize();

    public void removeFocusListener(FocusListener focusListener);

    public void removeKeyListener(KeyListener keyListener);

    public void removeMouseListener(MouseListener mouseListener);

    public void removeMouseMotionListener(MouseMotionListener mouseMotionListener);

    public void removeMouseWheelListener(MouseWheelListener mouseWheelListener);

    public void requestFocus();

    public void setSize(int width, int height);

}
