/*
 * Builds one small string tree with connect and checks the Trees walks, searches, paths and
 * distance, then moves a subtree with reconnect and checks the tree afterwards.
 */
package com.ixledex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TreesTest
{
	/**
	 * Collects each node's value in the order the iterable yields them, so a walk's order can be
	 * compared as a list.
	 */
	private static List<String> values(Iterable<Tree<String>> nodes)
	{
		List<String> out = new ArrayList<String>();
		for (Tree<String> node : nodes)
		{
			out.add(node.get());
		}
		return out;
	}

	@Test
	public void walksFindsAndPaths()
	{
		// scene(body(arm(hand), leg), light)
		Tree<String> scene = new Tree<String>("scene");
		Tree<String> body = scene.connect("body");
		Tree<String> arm = body.connect("arm");
		Tree<String> hand = arm.connect("hand");
		body.connect("leg");
		Tree<String> light = scene.connect("light");

		assertEquals(List.of("scene", "body", "arm", "hand", "leg", "light"), values(Trees.list(scene)));
		// listUp yields each node after its children: hand before arm, arm and leg before body,
		// and scene last.
		assertEquals(List.of("hand", "arm", "leg", "body", "light", "scene"), values(Trees.listUp(scene)));

		// A visitor returning false skips the subtree below that node
		final List<String> visited = new ArrayList<String>();
		Trees.visit(scene, new IVisitor<Tree<String>>()
		{
			@Override
			public boolean visit(Tree<String> node)
			{
				visited.add(node.get());
				// Returning false at arm still records arm, but hand below it is never visited.
				return !node.get().equals("arm");
			}
		});
		assertEquals(List.of("scene", "body", "arm", "leg", "light"), visited);

		// The first node in pre-order that the filter accepts
		Tree<String> firstL = Trees.find(scene, new IFilter<Tree<String>>()
		{
			@Override
			public boolean accept(Tree<String> node)
			{
				return node.get().startsWith("l");
			}
		});
		// leg comes before light in pre-order because body's subtree is walked first.
		assertEquals("leg", firstL.get());

		assertEquals(List.of("scene", "body", "arm", "hand"), values(Trees.pathFrom(scene, hand)));
		// light is not below arm, so there is no path and the list is empty.
		assertTrue(Trees.pathFrom(arm, light).isEmpty());
		// Three steps lead from scene down to hand: body, arm, hand.
		assertEquals(3, Trees.distance(scene, hand));
		assertFalse(Trees.isParentOf(arm, light));

		// Moving a node takes its subtree along; moving it below itself is refused
		assertTrue(scene.reconnect("light", "arm"));
		// After reconnect, arm and its hand hang under light, so a search from light finds hand.
		assertSame(hand, Trees.findValue(light, "hand"));
		assertEquals(List.of("scene", "light", "arm", "hand"), values(hand.getPathTo(scene)));
		// hand sits below arm, so moving arm under hand is refused, and the leaves below show the
		// tree unchanged.
		assertFalse(scene.reconnect("hand", "arm"));
		assertEquals(List.of("leg", "hand"), values(Trees.leafs(scene)));
	}
}
