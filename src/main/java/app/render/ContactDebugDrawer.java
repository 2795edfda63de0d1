package app.render;

import com.ixledex.math.Vec3;
import com.ixledex.physics.ContactPoints;
import com.ixledex.physics.IContactPointCallback;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Shapes;

/** Creates a visual of an contact point. */
public final class ContactDebugDrawer implements IContactPointCallback {

  /**
   * Offset point to render the direction line of the impulse inside a fraction (20%) of an impulse
   * unit to shrink the impulse normal.
   */
  private final Vec3 offsetPoint;

  /** Renderer for the lines. */
  private final Renderer renderer;

  /**
   * Creates instance of the callback.
   *
   * @param renderer the renderer to draw the lines with
   */
  public ContactDebugDrawer(Renderer renderer) {
    this.renderer = renderer;
    // One vector is reused for every contact, so drawing allocates no Vec3 per contact point.
    this.offsetPoint = new Vec3();
  }

  @Override
  public final void contact(ContactPoints points) {

    // Render contact points
    for (int i = 0; i < points.getNumContacts(); i++) {
      Vec3 point = points.getContactPoint(i);
      Vec3 impulse = points.getContactImpulse(i);

      // The end point is the contact point plus 20% of the impulse. For example, impulse (0,5,0)
      // at (1,0,0) gives a line to (1,1,0).
      this.offsetPoint.multiply(impulse, 0.2f);
      this.offsetPoint.add(point, this.offsetPoint);

      Shapes.renderOnce(this.renderer, Shapes.createLine(null, point, this.offsetPoint));
    }
  }
}
