/*
 * Decides whether two consecutive keyframe data values are close enough to merge into one key. It
 * compares them by their runtime type against tolerances that IxleDex supplies for the configured
 * index. Transforms are judged by IxleDex.isMerge, and percents by the gap between their values.
 * Boxes, spheres, cylinders and capsules are compared by corner or center positions and by radius
 * and height differences. A negative index skips all tolerances and merges only equal values.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.animation.KeyFrame;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.Sphere;

public final class MergeKeyRule implements KeyFrame.ICompressorRule {
	private final int index;
	
	public MergeKeyRule(int index) {
		this.index = index;
	}
	
	@Override
	public final boolean isCompress(IData a, IData b) {
		// Any negative index means no tolerance lookup, so only the plain equality check at the
		// end applies.
		if (index >= 0) {
			// Both tolerances are read before the type dispatch, even though each branch uses at
			// most one of them.
			final float distance = IxleDex.get().getPositionMergeDistance(index);
			final float percentDistance = IxleDex.get().getPercentMergeDistance(index);
			if (a instanceof Transform && b instanceof Transform) {
				Transform aT = (Transform) a;
				Transform bT = (Transform) b;
				return IxleDex.get().isMerge(index, aT, bT);
			}
			else if (a instanceof Percent && b instanceof Percent) {
				final Percent aP = (Percent) a, bP = (Percent) b;
				// Example: with percentDistance 0.05, values 0.40 and 0.43 differ by 0.03, so they
				// merge; 0.40 and 0.46 do not.
				return MathFunc.abs(bP.get() - aP.get()) <= percentDistance;
			}
			else if (a instanceof Box && b instanceof com.ixledex.visibility.Box) {
				final com.ixledex.visibility.Box aBox = (com.ixledex.visibility.Box) a;
				final com.ixledex.visibility.Box bBox = (com.ixledex.visibility.Box) b;
				// Both corners must stay within the distance on their own; if only one corner
				// moves too far, the boxes are kept apart.
				return aBox.getMin().distance(bBox.getMin()) <= distance && aBox.getMax().distance(bBox.getMax()) <= distance;
			}
			else if (a instanceof Sphere && b instanceof Sphere) {
				Vec3 aPos = new Vec3();
				Vec3 bPos = new Vec3();
				Sphere aSp = (Sphere) a;
				Sphere bSp = (Sphere) b;
				// The radius difference is held to the same position distance as the centers, not
				// to the percent tolerance.
				return aSp.getCenter(aPos).distance(bSp.getCenter(bPos)) <= distance && MathFunc.abs(aSp.getRadius() - bSp.getRadius()) <= distance;
			}
			else if (a instanceof Cylinder && b instanceof Cylinder) {
				Vec3 aPos = new Vec3();
				Vec3 bPos = new Vec3();
				Cylinder aCyl = (Cylinder) a;
				Cylinder bCyl = (Cylinder) b;
				// A cylinder also needs its height change within the distance, so three conditions
				// must all hold.
				return aCyl.getCenter(aPos).distance(bCyl.getCenter(bPos)) <= distance && MathFunc.abs(aCyl.getRadius() - bCyl.getRadius()) <= distance &&
						MathFunc.abs(aCyl.getHeight() - bCyl.getHeight()) <= distance;
			}
			else if (a instanceof Capsule && b instanceof Capsule) {
				Vec3 aPos = new Vec3();
				Vec3 bPos = new Vec3();
				Capsule aCap = (Capsule) a;
				Capsule bCap = (Capsule) b;
				return aCap.getCenter(aPos).distance(bCap.getCenter(bPos)) <= distance && MathFunc.abs(aCap.getRadius() - bCap.getRadius()) <= distance &&
						MathFunc.abs(aCap.getHeight() - bCap.getHeight()) <= distance;
			}
			// Mixed types, or types not handled above, never merge while an index is set.
			return false;
		}
		// Without an index, merging depends entirely on the data's own equals.
		return a.equals(b);
	}
}
