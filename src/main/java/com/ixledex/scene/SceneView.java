/*
 * Holds a View and an optional renderable, and turns mouse input into picking requests for
 * registered Pickers. A PickingListener records press, click, drag, move and release points and
 * queues PickingRequests carrying a selection area with y flipped against the component height.
 * render attaches that listener only while at least one picker is registered, drains the queue
 * under its lock and hands each request to every picker in list order, then renders the
 * renderable. The listener callbacks and render share the pending array, and every access to it
 * synchronizes on the array.
 */
package com.ixledex.scene;

import com.ixledex.camera.Modelview;
import com.ixledex.camera.Projection;
import com.ixledex.camera.View;
import com.ixledex.camera.Viewport;
import com.ixledex.io.event.FocusEvent;
import com.ixledex.io.event.FocusListener;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.event.MouseListener;
import com.ixledex.io.event.MouseMotionListener;
import com.ixledex.io.log.Log;
import com.ixledex.math.Area;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.Picker;
import com.ixledex.opengl.helper.PickingEvent;
import com.ixledex.util.Array;

public class SceneView {

    /**
     * Pairs a picking event with its selection area; queued requests always have a non-null area,
     * since firePicking drops the others.
     */
    static final class PickingRequest {
        public final PickingEvent event;
        public final Area area;

        public PickingRequest(final PickingEvent event, final Area area) {
            this.event = event;
            this.area = area;
        }
    }

    /**
     * Constructs picking requests in terms of a selection {@link Area} from {@link MouseEvent}s.
     * <p>
     * All {@link PickingEvent}s are stored within the event queue.
     */
    static final class PickingListener implements FocusListener, MouseListener, MouseMotionListener {

        /**
         * Updated by every mouse handler before firePicking runs, which reads its height.
         */
        private IComponent component;

        /**
         * Filled by the listener callbacks and drained by SceneView.render; both lock on this
         * array.
         */
        public final Array<PickingRequest> pending = new Array<PickingRequest>();

        /**
         * Left-button selection points; a null start means no left selection is in progress.
         */
        private Point startPoint;
        private Point endPoint;

        /**
         * Right-button points, used by firePicking only when the left ones are null.
         */
        private Point rightStartPoint;
        private Point rightEndPoint;

        /**
         * Set by SceneView.render so the listener is added to and removed from the component once
         * each.
         */
        boolean attached;

        {
            this.startPoint = null;
            this.endPoint = null;

            this.rightStartPoint = null;
            this.rightEndPoint = null;

            this.attached = false;
        }

        private PickingListener() {
            // Constructs a picking listener.
        }

        private final void updateComponent(final MouseEvent mouseEvent) {
            this.component = mouseEvent.getComponent();
        }

        /**
         * Left points take priority over right ones, and a missing end collapses the area to the
         * start point. Example: start (10,40), end (30,20), component height 100 gives x 10, y
         * 100-40=60, width 20, height 20.
         */
        private final void firePicking(final PickingEvent event) {
            // Use start point if set.
            final Point startPoint = this.startPoint != null
                    ? this.startPoint
                    : this.rightStartPoint;
            Point endPoint = this.endPoint == null
                    ? this.rightEndPoint
                    : this.endPoint;

            if (endPoint == null) {
                // Fall back to a single-point area
                endPoint = startPoint;
            }

            final Area area;
            // With no start point nothing is queued and no points are cleared.
            if (startPoint == null) {
                area = null;
            } else {
                final int height = this.component.getSize().height;
                area = new Area(MathFunc.min(startPoint.x, endPoint.x),
                        height - MathFunc.max(startPoint.y, endPoint.y),
                        MathFunc.abs(startPoint.x - endPoint.x),
                        MathFunc.abs(startPoint.y - endPoint.y));
            }

            final PickingRequest request = new PickingRequest(event, area);

            if (request.area != null) {
                synchronized (this.pending) {
                    this.pending.add(request);
                }

                // After queueing, the left start survives only Drag and LeftPress so a drag keeps
                // its anchor, the right start survives only RightPress, and both end points are
                // always reset.
                if (event != PickingEvent.Drag && event != PickingEvent.LeftPress) {
                    this.startPoint = null;
                }

                if (event != PickingEvent.RightPress) {
                    this.rightStartPoint = null;
                }

                this.endPoint = null;

                this.rightEndPoint = null;
            }
        }

        public final void resetPoints() {
            this.startPoint = null;
            this.endPoint = null;

            this.rightStartPoint = null;
            this.rightEndPoint = null;
        }

        @Override
        public final void focusGained(final FocusEvent focusEvent) {
            // Unused
        }

        @Override
        public final void focusLost(final FocusEvent focusEvent) {
            // Dropping points on focus loss stops a drag begun before the loss from continuing,
            // since mouseDragged needs a left start.
            this.resetPoints();
        }

        @Override
        public final boolean mouseClicked(final MouseEvent mouseEvent) {
            this.updateComponent(mouseEvent);

            PickingEvent event = null;

            // Button 1 is the left button, button 3 the right one
            if (mouseEvent.getButton() == 1) {
                this.startPoint = mouseEvent.getPoint();
                this.endPoint = this.startPoint;

                event = mouseEvent.getClickCount() > 1
                        ? PickingEvent.DoubleLeftClick : PickingEvent.LeftClick;
            } else if (mouseEvent.getButton() == 3) {
                this.rightStartPoint = mouseEvent.getPoint();
                this.rightEndPoint = this.rightStartPoint;

                event = mouseEvent.getClickCount() > 1
                        ? PickingEvent.DoubleRightClick : PickingEvent.RightClick;
            }

            if (event != null) {
                this.firePicking(event);
            }

            return false;
        }

        @Override
        public final boolean mouseDragged(final MouseEvent mouseEvent) {
            this.updateComponent(mouseEvent);

            // Dragging needs a left-press anchor and button 1 held; each event queues an area from
            // the anchor to the current point, then clears the end while the anchor stays.
            if (this.startPoint != null && (mouseEvent.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == MouseEvent.BUTTON1_DOWN_MASK) {
                this.endPoint = mouseEvent.getPoint();

                this.firePicking(PickingEvent.Drag);
            }

            return false;
        }

        @Override
        public final void mouseEntered(final MouseEvent mouseEvent) {
            // Unused
        }

        @Override
        public final void mouseExited(final MouseEvent mouseEvent) {
            // Unused
        }

        @Override
        public final boolean mouseMoved(final MouseEvent mouseEvent) {
            this.updateComponent(mouseEvent);

            int modifiers = mouseEvent.getModifiersEx();

            // Hover picking happens only with no selection in progress and no button held;
            // firePicking clears the start again for Move, so every such move queues one
            // single-point request.
            if (this.startPoint == null
             && this.rightStartPoint == null
             && (modifiers & MouseEvent.BUTTON1_DOWN_MASK) != MouseEvent.BUTTON1_DOWN_MASK
             && (modifiers & MouseEvent.BUTTON2_DOWN_MASK) != MouseEvent.BUTTON2_DOWN_MASK
             && (modifiers & MouseEvent.BUTTON3_DOWN_MASK) != MouseEvent.BUTTON3_DOWN_MASK)
            {
                this.startPoint = mouseEvent.getPoint();
                this.endPoint = this.startPoint;

                this.firePicking(PickingEvent.Move);
            }

            return false;
        }

        @Override
        public final boolean mousePressed(final MouseEvent mouseEvent) {
            this.updateComponent(mouseEvent);

            // Each press starts fresh, so a right press discards a left anchor and the reverse.
            this.resetPoints();

            PickingEvent event = null;

            if (mouseEvent.getButton() == 1) {
                // Only the start is set; firePicking collapses the end onto it and queues a
                // zero-size area, and the left start stays for later drags and the release.
                this.startPoint = mouseEvent.getPoint();

                event = PickingEvent.LeftPress;
            } else if (mouseEvent.getButton() == 3) {
                this.rightStartPoint = mouseEvent.getPoint();

                event = PickingEvent.RightPress;
            }

            if (event != null) {
                this.firePicking(event);
            }

            return false;
        }

        @Override
        public final boolean mouseReleased(final MouseEvent mouseEvent) {
            this.updateComponent(mouseEvent);

            // Start picking on mouse button release
            if (mouseEvent.getButton() == 1 && this.startPoint != null) {
                if (!this.startPoint.equals(mouseEvent.getPoint())) {
                    this.endPoint = mouseEvent.getPoint();
                    this.firePicking(PickingEvent.Area);
                }
            }

            return false;
        }

    }

    private final PickingListener pickingListener;

    private final Array<Picker> pickers;

    private ISceneViewRenderable renderable;

    private final View view;

    public SceneView() {
        this(new View());
    }

    /**
     * The view supplies the viewport, projection and modelview returned by the getters;
     * Scene.reshape writes into this viewport.
     */
    public SceneView(final View view) {
        this.view = view;

        this.pickingListener = new PickingListener();

        this.pickers = new Array<Picker>(1);
    }

    public SceneView(final Viewport viewport, final Projection projection, final Modelview modelview) {
        this(new View(viewport, projection, modelview));
    }

    public final boolean addPicker(final Picker picker) {
        return this.pickers.add(picker);
    }

    public final Modelview getModelview() {
        return this.view.modelview;
    }

    public final Projection getProjection() {
        return this.view.projection;
    }

    public final ISceneViewRenderable getRenderable() {
        return this.renderable;
    }

    public final View getView() {
        return this.view;
    }

    public final Viewport getViewport() {
        return this.view.viewport;
    }

    public final boolean removePicker(final Picker picker) {
        return this.pickers.remove(picker);
    }

    public final void removePickers() {
        this.pickers.clear();
    }

    public final void render(final IGLApi api) {
        try {
            final ISceneTarget sceneTarget = api.getSceneTarget();

            // Only register if required
            if (this.pickers.size() > 0) {
                if (!this.pickingListener.attached) {
                    final IComponent component = sceneTarget.getComponent();
                    component.addMouseListener(this.pickingListener);
                    component.addMouseMotionListener(this.pickingListener);
                    component.addFocusListener(this.pickingListener);

                    this.pickingListener.attached = true;
                }

                // The lock is held only to take one request, so callbacks can keep queueing while
                // pickers run; requests added meanwhile are handled in the same loop.
                while (true) {
                    final PickingRequest request;

                    synchronized (this.pickingListener.pending) {
                        if (this.pickingListener.pending.isEmpty()) {
                            break;
                        }

                        request = this.pickingListener.pending.remove(0);
                    }

                    for (final Picker picker : this.pickers) {
                        picker.processPicking(api, this, request.event, request.area);
                    }
                }
            } else {
                if (this.pickingListener.attached) {
                    final IComponent component = sceneTarget.getComponent();
                    component.removeMouseListener(this.pickingListener);
                    component.removeMouseMotionListener(this.pickingListener);
                    component.removeFocusListener(this.pickingListener);

                    this.pickingListener.attached = false;
                }
            }

            if (this.renderable != null) {
                this.renderable.render(api, this);
            }
        } catch (final Throwable throwable) {
            Log.printStack(throwable);
        }
    }

    /**
     * Clears the listener's selection points only; requests already queued are still delivered on
     * the next render.
     */
    public final void resetPicking() {
        this.pickingListener.resetPoints();
    }

    public final void setRenderable(final ISceneViewRenderable renderable) {
        this.renderable = renderable;
    }

}
