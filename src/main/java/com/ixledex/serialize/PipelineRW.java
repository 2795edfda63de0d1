/*
 * Parses a pipeline description, fed in as tag callbacks from an XML or JSON reader, into a
 * Pipeline wrapped in a PipelineIO, and writes a Pipeline back out in the same tag layout. Parsing
 * is stateful: the pipeline tag must come first because framebuffer, postProcessShader and stage
 * tags attach to it, renderTarget tags attach to the last framebuffer opened, and command tags
 * attach to the last stage opened. A command's params are gathered in one shared map by the
 * command tag and its nested param tags, and the Command is built only when its end tag arrives.
 * Render targets and param values are parsed through a Serializer whose context stack receives
 * their nested field tags.
 */
package com.ixledex.serialize;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.pipeline.Command;
import com.ixledex.pipeline.Command.Param;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.pipeline.PostProcessShader;
import com.ixledex.pipeline.Stage;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map.Entry;

import app.render.ModelLibraryTagParser;
import app.render.RenderTargetSerializer;

public class PipelineRW implements ITagParser<PipelineRW.PipelineTag, Enum<?>> {
	enum PipelineTag {
		pipeline, framebuffer, renderTarget, postProcessShader, stage, command, param, field;

		/**
		 * Returns null for a name that is not a constant, including a null name, because every
		 * Throwable thrown by valueOf is swallowed.
		 */
		public static PipelineTag findTag(String name) {
			PipelineTag result = null;
			try {
				result = PipelineTag.valueOf(name);
			} catch (Throwable t) {
				// ignore
			}
			return result;
		}
	}

	/**
	 * Its only use shown here is as one of the attribute enums reported by getAttributeClasses.
	 */
	public enum TextureAttrib {
		storage, format, internalFormat, data, samples
	}

	/**
	 * Gives the Java type the serializer uses to parse a param's text value: Targets is an array
	 * of attachments, Attachment is a single one, and the rest are strings. Any other Param
	 * constant throws a RuntimeException, so a new constant must be added here before it appears
	 * in a file or a command.
	 */
	private static Class<?> paramClass(Param param) {
		switch (param) {
		case Framebuffer:
			return String.class;
		case Targets:
			return Attachment[].class;
		case Geometry:
			return String.class;
		case PostProcessShader:
			return String.class;
		case Attachment:
			return Attachment.class;
		case Sampler:
			return String.class;
		case View:
			return String.class;
		case Plugin:
			return String.class;
		default:
			throw new RuntimeException();
		}
	}

	/**
	 * The body is written by a new PipelineRW inside the root pipeline tag, and the writer is
	 * closed in the finally block even when writing fails.
	 */
	public static final void writePipeline(OutputStream out, boolean isXml, Pipeline pipeline) throws IOException {
		ITagWriter writer = ModelLibraryTagParser.createWriter(out, isXml);
		try {
			writer.writeTag(PipelineTag.pipeline);
			new PipelineRW().write(writer, pipeline);
			writer.endTag();
		} finally {
			writer.close();
		}
	}

	/**
	 * Parse state shared between parseTag and parseTagEnd; each field holds the most recently
	 * opened element of its kind.
	 */
	private Pipeline pipeline;
	private Framebuffer framebuffer;
	private Stage stage;
	private Command.Type currentType;
	/**
	 * Reused for every command: cleared when a command tag opens, filled from its attributes and
	 * param children, then handed to Command.internal at the end tag.
	 */
	private final HashMap<Command.Param, Object> params = new HashMap<Command.Param, Object>();
	private Command.Param currentParam;
	private PipelineIO pipelineIO;
	
	/**
	 * Has RenderTargetSerializer registered in the constructor; its context keeps a stack of
	 * objects that nested field tags fill in.
	 */
	private final Serializer serializer;
	private final Serializer.Context serializerContext;
	private Object currentValue;

	public PipelineRW() {
		serializer = new Serializer();
		serializerContext = serializer.createContext();
		serializer.registerSerializable(new RenderTargetSerializer());
	}

	/**
	 * Returns null until a pipeline tag has been parsed.
	 */
	public PipelineIO get() {
		return pipelineIO;
	}
	
	@Override
	public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
		// Constants of these enums are recognised as attribute names; Command.Param is among them
		// so params can appear directly as attributes of a command tag.
		Class<?>[] attributeClasses = new Class[] { TextureAttrib.class, Serializer.Attrib.class, Command.Param.class,
		};
		return (Class<T>[]) attributeClasses;
	}

	@Override
	public PipelineTag getTag(String name) {
		return PipelineTag.findTag(name);
	}

	@Override
	public void parseEnd() {
	}

	@Override
	public void parseTag(PipelineTag tag, TagAttributes<PipelineTag, Enum<?>> attributes) {

		switch (tag) {
		case pipeline: {
			String name = attributes.getAttribValue(Serializer.Attrib.name);
			pipeline = new Pipeline(name);
			pipelineIO = new PipelineIO(pipeline);
			break;
		}

		case framebuffer: {
			String id = attributes.getAttribValue(Serializer.Attrib.id);
			framebuffer = new Framebuffer();
			pipeline.addFramebuffer(id, framebuffer);
			break;
		}

		case renderTarget: {
			// The id names the attachment slot, and Attachment.valueOf throws for an id that is
			// not one of its constants.
			Attachment attachment = Attachment.valueOf(attributes.getAttribValue(Serializer.Attrib.id));
			
			String name = RenderTarget.class.getName();
			RenderTarget renderTarget = null;
			try {
				// The render target is built by the serializer from the remaining attributes and
				// then pushed, so nested field tags set its properties until parseTagEnd pops it.
				renderTarget = (RenderTarget) serializer.parseField(serializerContext, null, null, name, null, attributes);
				framebuffer.addRenderTarget(renderTarget, attachment);
			} catch (Throwable t) {
				// parseTag cannot throw checked exceptions, so they are wrapped in a
				// RuntimeException while runtime ones are rethrown unchanged.
				if (t instanceof RuntimeException)
					throw (RuntimeException) t;
				throw new RuntimeException(t);
			}
			serializerContext.pushObject(renderTarget);
			break;
		}

		case postProcessShader:
			String id = attributes.getAttribValue(Serializer.Attrib.id);
			String code = attributes.getAttribValue(Serializer.Attrib.value);
			pipeline.addPostProcessShader(id, code);
			break;

		case stage:
			String stageId = attributes.getAttribValue(Serializer.Attrib.id);
			stage = new Stage(stageId);
			pipeline.addStage(stage);
			break;

		case command:
			String type = attributes.getAttribValue(Serializer.Attrib.type);
			currentType = Command.Type.valueOf(type);
			params.clear();
			currentParam = null;

			// Attributes whose names are not Param constants, such as type, are skipped; each
			// matching one is parsed with the type from paramClass.
			HashMap<String, String> attribs = new HashMap<String, String>();
			attributes.getAttributes(attribs);
			for (Entry<String, String> entry : attribs.entrySet()) {
				Param param = null;
				try {
					param = Command.Param.valueOf(entry.getKey());
				} catch (Exception e) {
					// ignore
				}
				if (param != null) {
					Object paramValue = null;
					try {
						paramValue = serializer.parseField(serializerContext, paramClass(param), null, entry.getValue(), attributes);
						// The push and pop leave the context stack as it was.
						serializerContext.pushObject(null);
						serializerContext.pop();
					} catch (Throwable t) {
						if (t instanceof RuntimeException)
							throw (RuntimeException) t;
						throw new RuntimeException(t);
					}
					params.put(param, paramValue);
				}
			}
			break;

		// A param child gives the Param by name, an optional value type and the value; the parsed
		// value is pushed so nested field tags can fill it and is stored in params when the tag
		// ends.
		case param: {
			String name = attributes.getAttribValue(Serializer.Attrib.name);
			String value = attributes.getAttribValue(Serializer.Attrib.value);
			String valueType = attributes.getAttribValue(Serializer.Attrib.type);

			currentParam = Command.Param.valueOf(name);
			try {
				currentValue = serializer.parseField(serializerContext, paramClass(currentParam), valueType, value, attributes);
			} catch (Throwable t) {
				if (t instanceof RuntimeException)
					throw (RuntimeException) t;
				throw new RuntimeException(t);
			}
			serializerContext.pushObject(currentValue);
			break;
		}

		case field:
			// Applies a field to the object on top of the serializer context stack.
			serializer.parseField(serializerContext, attributes);
			break;

		default:
			break;
		}

	}

	@Override
	public void parseTagContains(PipelineTag tag, TagContains<PipelineTag, Enum<?>> contains) {
	}

	@Override
	public void parseTagEnd(PipelineTag tag, TagAttributes<PipelineTag, Enum<?>> attributes) {
		switch (tag) {
		case command:
			// The Command is built here, not when the tag opens, so that nested param tags have
			// added their values first.
			Command cmd = Command.internal(currentType, params);
			stage.addCommand(cmd);
			break;

		case param:
			// Falls through to pop the value pushed when this param opened; renderTarget likewise
			// pops its pushed render target.
			params.put(currentParam, currentValue);
			// fall through
		case renderTarget:
		case field:
			serializerContext.pop();
			break;

		default:
			break;
		}
	}

	/**
	 * Emits the name attribute, then each framebuffer with one renderTarget child per attachment,
	 * then post-process shaders with id and code as attributes, then stages with their commands,
	 * which is the order and nesting parseTag reads back.
	 */
	final protected void write(ITagWriter writer, Pipeline pipeline) throws IOException {
		PipelineRW rw = new PipelineRW();

		writer.writeTagAttribute(Serializer.Attrib.name, pipeline.getId());
		for (Entry<String, Framebuffer> entry : pipeline.getFramebuffers()) {
			String key = entry.getKey();
			Framebuffer value = entry.getValue();
			writer.writeTag(PipelineTag.framebuffer);
			writer.writeTagAttribute(Serializer.Attrib.id, key);
			final int width = value.getWidth();
			final int height = value.getHeight();
			final Iterable<Attachment> attachments = value.getAttachments();
			for (Attachment att : attachments) {
				final RenderTarget tex = value.getRenderTarget(att);
				writer.writeTag(PipelineTag.renderTarget);
				writer.writeTagAttribute(Serializer.Attrib.id, att.name());
				// The render target's own attributes and fields go inside the renderTarget tag,
				// where the reader rebuilds them through the serializer.
				rw.serializer.write(serializerContext, writer, tex, false);
				writer.endTag();
			}
			writer.endTag();
		}
		for (PostProcessShader pp : pipeline.getPostProcessShaders()) {
			writer.writeTag(PipelineTag.postProcessShader);
			writer.writeTagAttribute(Serializer.Attrib.id, pp.getId());
			writer.writeTagAttribute(Serializer.Attrib.value, pp.getCode());
			writer.endTag();
		}
		for (Stage stage : pipeline.getStages()) {
			writer.writeTag(PipelineTag.stage);
			writer.writeTagAttribute(Serializer.Attrib.id, stage.getId());
			for (Command cmd : stage.getCommands()) {
				writer.writeTag(PipelineTag.command);
				writer.writeTagAttribute(Serializer.Attrib.type, cmd.getType().name());
				
				for(Entry<Param, Object> entry : cmd.getParams()) {
					final Param paramKey = entry.getKey();
					final Object paramValue = entry.getValue();
					final Class<?> clazz = paramClass(paramKey);
					// Each param is written through the serializer keyed by its Param, whose
					// constant name is what the reader matches when parsing it back.
					rw.serializer.write(serializerContext, writer, paramKey, paramValue, false);
				}
				
				for(Entry<Param, Object> entry : cmd.getParams()) {
					final Param paramKey = entry.getKey();
					final Object paramValue = entry.getValue();
					final Class<?> clazz = paramClass(paramKey);
				}
				writer.endTag();
			}
			writer.endTag();
		}
	}

}
