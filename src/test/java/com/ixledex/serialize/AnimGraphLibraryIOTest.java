/*
 * Round-trips an animation graph library through XML and JSON and loads the result into an asset
 * manager. The graph shares nodes: walk is both the key-frame node and the blend's first input,
 * and run feeds both the blend and the switch. Reading must restore each shared node as a single
 * object. Writing the read library again must give the same text, and load must register the very
 * graph that find returned.
 */
package com.ixledex.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.BlendNode;
import com.ixledex.animation.graph.Params;
import com.ixledex.animation.graph.SwitchNode;
import com.ixledex.io.Stream;
import com.ixledex.model.asset.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class AnimGraphLibraryIOTest
{
	/**
	 * Writes the library in the format named by ext and decodes the bytes as UTF-8, so two writes
	 * can be compared as strings.
	 */
	private static String text(AnimGraphLibraryIO library, String ext) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		library.write(out, ext);
		return out.toString("UTF-8");
	}

	private static AnimNode anim(String name)
	{
		AnimNode node = new AnimNode();
		node.setAnimationName(name);
		return node;
	}

	@Test
	public void writtenLibraryReadsBackWithLinksAndLoadsIntoTheAssetManager() throws IOException
	{
		AnimNode walk = anim("walk");
		walk.getTrack().setLoop(true);
		walk.getTrack().setSpeed(2f);
		AnimNode run = anim("run");
		BlendNode blend = new BlendNode();
		blend.setAmount(0.25f);
		blend.setInput(0, walk);
		blend.setInput(1, run);
		SwitchNode choose = new SwitchNode();
		// The read switch must report 3 inputs, so this added slot is the index 2 that setInput
		// uses next.
		choose.addInput();
		choose.setInput(2, run);
		AnimGraph graph = new AnimGraph();
		graph.getParams().setBool("running", true);
		graph.getParams().setInt("lane", 2);
		graph.getParams().setFloat("pace", 1.5f);
		graph.setKeyFrameNode(walk);
		graph.setSkeletonGraph(blend);
		graph.setMorphGraph(choose);
		AnimGraphLibraryIO library = new AnimGraphLibraryIO("hero");
		library.add(new XmlEntry<AnimGraph>("locomotion", graph));

		for (String ext : new String[] { AnimGraphLibraryIO.XML_EXT, AnimGraphLibraryIO.JSON_EXT })
		{
			String written = text(library, ext);
			// The stream name, "lib." plus the extension, is how read tells which format to parse.
			AnimGraphLibraryIO read = AnimGraphLibraryIO.read(new Stream(new ByteArrayInputStream(written.getBytes("UTF-8")), "lib." + ext));
			AnimGraph got = read.find("locomotion");
			Params params = got.getParams();
			assertEquals("true 2 1.5", params.getBool("running") + " " + params.getInt("lane") + " " + params.getFloat("pace"));
			AnimNode gotWalk = got.getKeyFrameNode();
			assertEquals("walk", gotWalk.getAnimationName());
			assertTrue(gotWalk.getTrack().isLoop());
			assertEquals(2f, gotWalk.getTrack().getSpeedAt(0), 0f);
			BlendNode gotBlend = (BlendNode) got.getSkeletonGraph();
			assertEquals(0.25f, gotBlend.getAmount(), 0f);
			// assertSame rather than assertEquals: the link must resolve to the same node object
			// that was read as the key-frame node.
			assertSame(gotWalk, gotBlend.getInput(0));
			SwitchNode gotChoose = (SwitchNode) got.getMorphGraph();
			assertEquals(3, gotChoose.getNumInputs());
			assertSame(gotBlend.getInput(1), gotChoose.getInput(2));
			assertEquals("run", ((AnimNode) gotChoose.getInput(2)).getAnimationName());
			// The second write must match the first exactly, so nothing is dropped or reordered on
			// the way through.
			assertEquals(written, text(read, ext));

			AssetManager assets = AssetManager.create();
			read.load(assets.animGraphs);
			// load stores the read graph object itself under its entry name.
			assertSame(got, assets.animGraphs.get("locomotion"));
		}
	}
}
