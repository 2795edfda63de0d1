/*
 * Drives Rig's two-joint arm through an animation graph and checks where its joints end up. Each
 * test builds a graph from AnimNodes that name the model's animations and installs it with
 * graph(). It then sets parameters on graph.getParams() and calls model.update, so a parameter
 * change shows only after the next update. The last test evaluates conditions against a bare graph
 * with no model.
 */
package com.ixledex.animation;

import static com.ixledex.animation.Rig.assertJointAt;
import static com.ixledex.animation.Rig.joint;
import static com.ixledex.animation.Rig.pose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.BlendNode;
import com.ixledex.animation.graph.ConditionBool;
import com.ixledex.animation.graph.ConditionFloat;
import com.ixledex.animation.graph.ConditionInt;
import com.ixledex.animation.graph.ConditionOp;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.animation.graph.ICondition;
import com.ixledex.animation.graph.StateNode;
import com.ixledex.model.Model;

import org.junit.Test;

public class AnimGraphTest
{
	/** The arm with two held poses: "stand" straight up, "crouch" turned a quarter about Z and moved to x 10. */
	private static Model twoPoseArm()
	{
		final Model model = Rig.arm();
		// Each pose has a single key, so the time passed to update does not move it. In crouch the
		// quarter turn swings the 2-long bone from +Y to -X, putting the tip at (10 - 2, 0) = (8,
		// 0).
		Rig.animation(model, "stand", 1, 1, joint("root", -1, pose(0, 0, 0)), joint("tip", 0, pose(0, 2, 0)));
		Rig.animation(model, "crouch", 1, 1, joint("root", -1, pose(10, 0, 90)), joint("tip", 0, pose(0, 2, 0)));
		return model;
	}

	private static AnimNode node(String animation)
	{
		final AnimNode node = new AnimNode();
		node.setAnimationName(animation);
		return node;
	}

	private static AnimGraph graph(Model model, GraphNode skeletonGraph)
	{
		final AnimGraph graph = new AnimGraph();
		graph.setSkeletonGraph(skeletonGraph);
		// Installing the graph on the model's animation context is what makes model.update
		// evaluate it.
		model.getAnimationContext().setAnimGraph(graph);
		return graph;
	}

	@Test
	public void blendByFloatParameterGivesTheBlendedPose()
	{
		final Model model = twoPoseArm();
		final BlendNode blend = new BlendNode();
		blend.setInput(0, node("stand"));
		blend.setInput(1, node("crouch"));
		// The blend amount is read from the float parameter "mix"; at 1 the pose is all crouch.
		blend.setAmountRef("mix");
		final AnimGraph graph = graph(model, blend);

		graph.getParams().setFloat("mix", 0.5f);
		model.update(100);
		// root halfway to x 10 and turned 45 degrees, so the tip leans left
		assertJointAt(model, 0, 5, 0);
		// Tip = root plus the 2-long bone turned 45 degrees: (5 - 2 sin 45, 2 cos 45) = (5 -
		// 1.41421, 1.41421).
		assertJointAt(model, 1, 5 - 1.41421f, 1.41421f);

		graph.getParams().setFloat("mix", 1);
		model.update(100);
		assertJointAt(model, 1, 8, 0);
	}

	@Test
	public void stateSwitchesWhileItsConditionHoldsAndBack()
	{
		final Model model = twoPoseArm();
		final StateNode state = new StateNode();
		state.addInput();
		state.setInput(0, node("stand"));
		state.setInput(1, node("crouch"));
		// As the steps below show, the first two arguments are the source and target state: 0 to 1
		// when "hit" is true, and 1 back to 0 when "health" is above 50.
		state.setTransitions(new ICondition[] { new ConditionBool(0, 1, "hit", true), new ConditionFloat(1, 0, "health", ConditionOp.greater, 50) });
		final AnimGraph graph = graph(model, state);

		model.update(100);
		// The graph starts in state 0, so the arm stands with the tip 2 above the root.
		assertJointAt(model, 1, 0, 2);

		graph.getParams().setBool("hit", true);
		model.update(100);
		assertJointAt(model, 1, 8, 0);

		// only the transition out of the current state counts: "hit" going false keeps crouching
		graph.getParams().setBool("hit", false);
		model.update(100);
		assertJointAt(model, 1, 8, 0);

		graph.getParams().setFloat("health", 80);
		model.update(100);
		// Health 80 passes the greater-than-50 check out of state 1, so the arm stands again.
		assertJointAt(model, 1, 0, 2);
	}

	@Test
	public void conditionsCompareTheirParameterByOperator()
	{
		final AnimGraph graph = new AnimGraph();
		graph.getParams().setFloat("f", 2);
		graph.getParams().setInt("i", 2);

		final ConditionOp[] ops = { ConditionOp.equals, ConditionOp.notEquals, ConditionOp.less, ConditionOp.greater };
		// Expected results of "2 op right", with one row per right value 2, 3, 1 and one column
		// per op in the order of ops; for right 3 that is false, true, true, false.
		final boolean[][] at2 = { { true, false, false, false }, { false, true, true, false }, { false, true, false, true } };
		final int[] rights = { 2, 3, 1 };
		for (int r = 0; r < rights.length; r++)
			for (int o = 0; o < ops.length; o++)
			{
				final String what = "2 " + ops[o] + " " + rights[r];
				assertEquals("float " + what, at2[r][o], new ConditionFloat(0, 1, "f", ops[o], rights[r]).evaluate(graph));
				assertEquals("int " + what, at2[r][o], new ConditionInt(0, 1, "i", ops[o], rights[r]).evaluate(graph));
			}

		// a parameter of another type or a missing one reads 0; no reference never holds
		assertTrue(new ConditionFloat(0, 1, "i", ConditionOp.equals, 0).evaluate(graph));
		assertTrue(new ConditionInt(0, 1, "none", ConditionOp.equals, 0).evaluate(graph));
		assertFalse(new ConditionFloat(0, 1, null, ConditionOp.equals, 0).evaluate(graph));
		assertFalse(new ConditionBool(0, 1, null, false).evaluate(graph));
		// The missing "none" reads false, which equals the expected false, so the condition holds.
		assertTrue(new ConditionBool(0, 1, "none", false).evaluate(graph));
	}
}
