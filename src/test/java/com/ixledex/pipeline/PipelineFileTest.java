/*
 * Reads the bundled deferred and shadow pipeline JSON resources through PipelineIO and checks the
 * Pipeline that results: its stage order, framebuffer attachments, render-target formats, a
 * post-process shader, and chosen stages' commands rendered as text by the commands helper. A
 * second test writes the shadow pipeline as XML and as JSON, reads each back from memory, and
 * compares both with the JSON written from the original. A third test checks that a command with
 * an unknown type makes the read throw. In-memory streams are named with the extension of the
 * format written into them.
 */
package com.ixledex.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixledex.io.Stream;
import com.ixledex.opengl.GLEnums;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.serialize.PipelineIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Pipeline files read through PipelineIO, as the pipeline components read them.
 */
public class PipelineFileTest {

	/**
	 * Ids come in the order getStages iterates, so assertions on this list also check stage order.
	 */
	private static List<String> stageIds(Pipeline pipeline) {
		final List<String> ids = new ArrayList<String>();
		for (Stage stage : pipeline.getStages()) {
			ids.add(stage.getId());
		}
		return ids;
	}

	/** The commands of a stage as "Type Param=value ...". */
	private static List<String> commands(Stage stage) {
		final List<String> commands = new ArrayList<String>();
		for (Command command : stage.getCommands()) {
			// A command prints as its type name followed by Key=value pairs in getParams order;
			// array values go through Arrays.toString, so a Targets array of Color0 and Depth
			// prints as Targets=[Color0, Depth].
			String text = command.getType().name();
			for (Map.Entry<Command.Param, Object> param : command.getParams()) {
				final Object value = param.getValue();
				text += " " + param.getKey() + "=" + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
			}
			commands.add(text);
		}
		return commands;
	}

	@Test
	public void deferredPipelineFileGivesItsTargetsStagesAndCommands() throws IOException {
		final Pipeline pipeline = PipelineIO.read(new Stream("/com/ixledex/gamekit/component/deferred.pipeline.json")).get();

		assertEquals("deferred", pipeline.getId());
		assertEquals(Arrays.asList("gbuffer", "lighting", "composition", "showLights", "clear", "screen", "showOverlay", "ui"),
				stageIds(pipeline));

		// The framebuffer named deferred has two colour attachments and depth; Color1 is a float
		// texture in RGBA16f.
		final Framebuffer gbuffer = pipeline.getFramebuffer("deferred");
		assertEquals(EnumSet.of(GLEnums.Attachment.Color0, GLEnums.Attachment.Color1, GLEnums.Attachment.Depth), gbuffer.getAttachments());
		final RenderTarget normalPos = gbuffer.getRenderTarget(GLEnums.Attachment.Color1);
		assertEquals(RenderTarget.Type.Texture, normalPos.getType());
		assertEquals(GLEnums.DataType.Float, normalPos.getDataType());
		assertEquals(GLEnums.InternalFormat.RGBA16f, normalPos.getInternalFormat());
		assertTrue(gbuffer.getRenderTarget(GLEnums.Attachment.Depth).isTexture());
		// DeferredPipelineComponent gives the composition the G-buffer's depth, so it has none of its own.
		assertEquals(EnumSet.of(GLEnums.Attachment.Color0), pipeline.getFramebuffer("composition").getAttachments());
		assertNotNull(pipeline.getPostProcessShader("compose"));

		assertEquals(Arrays.asList(
				"Framebuffer Framebuffer=lightAccum",
				"Clear Targets=[Color0]",
				"BindTarget Framebuffer=deferred Attachment=Color1 Sampler=normalPosTex",
				"Draw Geometry=accumLights",
				"UnbindTarget"), commands(pipeline.getStage("lighting")));
		// Index 1 is the gbuffer stage's second command, which clears colour and depth in one
		// command.
		assertEquals("Clear Targets=[Color0, Depth]", commands(pipeline.getStage("gbuffer")).get(1));
	}

	@Test
	public void pipelineWrittenAsXmlAndJsonReadsBackTheSame() throws IOException {
		final Pipeline pipeline = PipelineIO.read(new Stream("/com/ixledex/gamekit/component/shadow.pipeline.json")).get();
		// This JSON text is the reference that both round trips must reproduce exactly.
		final String json = write(pipeline, PipelineIO.JSON_EXT);

		final Pipeline fromXml = PipelineIO.read(new Stream(new ByteArrayInputStream(write(pipeline, PipelineIO.XML_EXT).getBytes(StandardCharsets.UTF_8)), "back.pipeline.xml")).get();
		final Pipeline fromJson = PipelineIO.read(new Stream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), "back.pipeline.json")).get();

		assertEquals(stageIds(pipeline), stageIds(fromXml));
		// Only the first stage's commands are compared as text; the JSON comparisons below cover
		// the whole pipeline.
		assertEquals(commands(pipeline.getStages().iterator().next()), commands(fromXml.getStages().iterator().next()));
		// Writing the XML-read pipeline as JSON must give identical text, so going through XML
		// loses and reorders nothing.
		assertEquals(json, write(fromXml, PipelineIO.JSON_EXT));
		assertEquals(json, write(fromJson, PipelineIO.JSON_EXT));
	}

	/**
	 * Encodes to UTF-8 in memory and decodes it the same way, matching the UTF-8 bytes the tests
	 * feed back to read.
	 */
	private static String write(Pipeline pipeline, String format) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PipelineIO(pipeline).write(out, format);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void unknownCommandTypeFailsTheRead() {
		// The Clear command is valid, so the failure can only come from the second command's type,
		// Blur.
		final String json = "{\"pipeline\": {\"name\": \"bad\", \"stage\": [{\"id\": \"main\", \"command\": ["
				+ "{\"type\": \"Clear\", \"Targets\": \"Color0\"}, {\"type\": \"Blur\"}]}]}}";
		try {
			PipelineIO.read(new Stream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), "bad.pipeline.json"));
			// Reached only if read returns normally instead of throwing an IOException.
			fail("read a pipeline with an unknown command");
		} catch (IOException e) {
			// Command.Type.valueOf rejects the name, and the JSON parser hands it on as an IOException.
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException);
		}
	}
}
