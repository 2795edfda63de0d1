/*
 * Maps a RenderTarget to and from a flat map of string attributes and exposes no serializable
 * fields. alloc builds the target straight from the attributes. getAttributes produces the inverse
 * map and leaves out each value that equals alloc's default, so defaults cost no attributes.
 */
package app.render;

import com.ixledex.io.ParserUtils;
import com.ixledex.opengl.GLEnums;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.serialize.PipelineRW;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public final class RenderTargetSerializer implements ISerializer {
	// public methods:
	@Override
	public final Object alloc(Map attributes, Serializer.IFieldAccess fields, String name) throws Exception {
		
		// Default used when no storage attribute is present; getAttributes likewise omits storage
		// for RenderBuffer.
		RenderTarget.Type storageType = RenderTarget.Type.RenderBuffer;
		
		String rt;
		rt = (String) attributes.get(PipelineRW.TextureAttrib.storage.name());
		if(rt != null)
			storageType = RenderTarget.Type.valueOf(rt);
		
		// read attributes:
		String f = (String) attributes.get(PipelineRW.TextureAttrib.format.name());
		// format and data are required: Enum.valueOf throws on a missing (null) or unknown name.
		GLEnums.Format format = GLEnums.Format.valueOf(f);
		String dt = (String) attributes.get(PipelineRW.TextureAttrib.data.name());
		// read data type:
		GLEnums.DataType dataType = GLEnums.DataType.valueOf(dt);

		String internalFormatStr = (String) attributes.get(PipelineRW.TextureAttrib.internalFormat.name());
		GLEnums.InternalFormat internalFormat = null;
		if(internalFormatStr != null) {
			// index of the format name:
			internalFormat = GLEnums.InternalFormat.valueOf(internalFormatStr);
		}

		String str = (String) attributes.get(PipelineRW.TextureAttrib.samples.name());
		// An absent attribute means 1, matching getAttributes, which writes samples only above 1;
		// e.g. samples 1 is left out and reads back as 1, and a value of 0 is also left out and
		// reads back as 1.
		int samples = 1;
		
		if(str != null)
			samples = ParserUtils.parseInt(str);
		
		return new RenderTarget(storageType, format, dataType, internalFormat, samples);
	}
	
	@Override
	public final Object getField(Object instance, String name) {
		// All state travels in the attributes, so there is nothing to read or set by name.
		return null;
	}
	@Override
	public final boolean setField(Object instance, String name, Object value) throws Exception {
		return false;
	}
	@Override
	public final Map getAttributes(Object instance) {

		RenderTarget target = (RenderTarget) instance;
		RenderTarget.Type storageType = target.getType();
		GLEnums.Format format = target.getFormat();
		GLEnums.InternalFormat internalFormat = target.getInternalFormat();
		GLEnums.DataType dataType = target.getDataType();
		int samples = target.getSamples();
		
		Map attributes = new HashMap();
		
		if(storageType != RenderTarget.Type.RenderBuffer)
			attributes.put(PipelineRW.TextureAttrib.storage.name(), storageType.name());
		
		attributes.put(PipelineRW.TextureAttrib.format.name(), format.name());
		
		if(internalFormat != null)
			attributes.put(PipelineRW.TextureAttrib.internalFormat.name(), internalFormat.name());
		
		attributes.put(PipelineRW.TextureAttrib.data.name(), dataType.name());
		
		if(samples > 1)
			attributes.put(PipelineRW.TextureAttrib.samples.name(), ParserUtils.writeInt(samples));

		return attributes;
	}
	@Override
	public final int getNumFields() {
		return 0;
	}
	/**
	 * The field count is 0, so every index is out of range and throws.
	 */
	@Override
	public final Class<?> getFieldType(int index) {
		throw new IllegalStateException();
	}
	@Override
	public final String getFieldName(int index) {
		throw new IllegalStateException();
	}
	@Override
	public final String getSerializeType() {
		// Yields "RenderTarget", the simple name of the serialized class.
		return getSerializeClass().getSimpleName();
	}
	@Override
	public final Class<RenderTarget> getSerializeClass() {
		return RenderTarget.class;
	}
	@Override
	public final boolean isDefaultValue(String name, Object value) {
		return false;
	}
	
	/**
	 * Deactivating a field is refused; activating is a no-op, matching isFieldActive, which always
	 * returns true.
	 */
	@Override
	public final void setFieldActive(String name, boolean active) {
		if(active)
			return;
		
		throw new UnsupportedOperationException();
	}
	@Override
	public final boolean isFieldActive(String name) {
		return true;
	}
}
