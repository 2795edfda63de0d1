package app.render;

import com.ixledex.gamekit.component.Dof6ConstraintComponent;
import com.ixledex.physics.constraints.Dof6SpringConstraint;

/**
 * Adds a 6-DOF spring constraint to the physics of the game screen of a constraint component.
 */
public final class ConstraintAdder implements Runnable {

  private Dof6ConstraintComponent component;
  private final Dof6SpringConstraint constraint;

  public ConstraintAdder(
      Dof6ConstraintComponent constraintComponent, Dof6SpringConstraint constraint) {
    this.component = constraintComponent;
    this.constraint = constraint;
  }

  @Override
  public final void run() {
    // The game screen and its physics are reached when run is called, not when the adder is
    // created.
    Dof6ConstraintComponent.getOwnerObject(this.component)
        .getGameScreen()
        .getPhysic()
        .addConstraint(this.constraint);
  }
}
