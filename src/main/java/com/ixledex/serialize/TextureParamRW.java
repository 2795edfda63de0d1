/*
 * Reads and writes texture sampling settings as a flat list of tags, each carrying its value in a
 * single value attribute. On the read side, getTag maps each tag name to a TextureParamTag
 * constant. parseTag then converts the value string with the matching ParserUtils parser and
 * stores it into the one TextureParam built in the constructor, which get() returns. On the write
 * side, writeTextureParam compares each field with a freshly built TextureParam and emits a tag
 * only where the value differs, unless writeDefaults forces the tag out. Filter, wrap, target,
 * compression and swizzling codes travel as hex; the other ints travel as decimal.
 */
package com.ixledex.serialize;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.texture.TextureParam;

import java.io.IOException;

public final class TextureParamRW implements ITagParser<TextureParamRW.TextureParamTag, Serializer.Attrib> {

	/**
	 * Filled in place by parseTag and starting from the values new TextureParam() sets, so any tag
	 * absent from the input keeps that constructed value.
	 */
	private final TextureParam textureParam;
	
	
	public TextureParamRW() {
		
		textureParam = new TextureParam();
	}

	/*------------- ITagParser interface -------------*/

	@Override
	public final TextureParamTag getTag(String xmlName) {
		// Returns null for names that are not exactly a TextureParamTag constant name; the match
		// is case-sensitive.
		return TextureParamTag.findTag(xmlName);
	}
	
	@Override
	public final void parseTag(TextureParamTag tag, TagAttributes<TextureParamTag, Serializer.Attrib> attributes) {
		// Each case reads only the value attribute, so a repeated tag of the same kind simply
		// calls the setter again and the last one wins.
		switch(tag) {
		case mipmap:
			textureParam.setMipmap( ParserUtils.parseBool(attributes.getAttribValue(Serializer.Attrib.value)));
			break;
		case anisotropicDegree:
			textureParam.setAnisotropicDegree( ParserUtils.parseFloat(attributes.getAttribValue(Serializer.Attrib.value)));
			break;
		case minFilter:
			// Hex parsing here mirrors writeHexInt in writeTextureParam, so the wrap, target and
			// compression cases below must stay hex for written files to read back.
			textureParam.setMinFilter( ParserUtils.parseHexInt(attributes.getAttribValue(Serializer.Attrib.value)));
			break;
		case magFilter:
			textureParam.setMagFilter( ParserUtils.parseHexInt(attributes.getAttribValue(Serializer.Attrib.value)));
			break;
		case wrapS:
			textureParam.setWrapS( ParserUtils.parseHexInt(attributes.getAttribValue(Serializer.Attrib.value)));
			break;
		case wrapT:
			textureParam.setWrapT( ParserUtils.parseHexInt(attributes.getAttribValue(Serializer.Attrib.value)));
			break;
		case wrapR:
			textureParam.setWrapR( ParserUtils.parseHexInt(attributes.getAttribValue(Serializer.Attrib.value)));
			break;
		case target:
			textureParam.setTarget( ParserUtils.parseHexInt(attributes.getAttribValue(Serializer.Attrib.value)));
			break;
		case numChannelBits:
			// numChannelBits and alphaTestThreshold use decimal parseInt, matching writeInt on the
			// write side.
			textureParam.setNumChannelBits( ParserUtils.parseInt(attributes.getAttribValue(Serializer.Attrib.value)));
			break;
		case alphaTestThreshold:
			textureParam.setAlphaTestThreshold( ParserUtils.parseInt(attributes.getAttribValue(Serializer.Attrib.value)));
			break;
		case compression:
			textureParam.setCompression( ParserUtils.parseHexInt(attributes.getAttribValue(Serializer.Attrib.value)));
			break;
		case swizzling:
			// The swizzling tag sets the compression swizzling; the writer only emits it right
			// after a compression tag, but reading accepts it in any position.
			textureParam.setCompressionSwizzling( ParserUtils.parseHexInt(attributes.getAttribValue(Serializer.Attrib.value)));
			break;
		case lodBias:
			textureParam.setLodBias( ParserUtils.parseFloat(attributes.getAttribValue(Serializer.Attrib.value)));
			break;
		}
	}
	
	@Override
	public final void parseTagContains(TextureParamTag tag, TagContains<TextureParamTag, Serializer.Attrib> containStr) {
		// parse nothing
	}
	
	@Override
	public final void parseTagEnd(TextureParamTag tag, TagAttributes<TextureParamTag, Serializer.Attrib> attributes) {
		// parse nothing
	}
	
	@Override
	public final void parseEnd() {
		// nothing to do
	}

	@SuppressWarnings("unchecked")
	@Override
	public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
		// Declares Serializer.Attrib as the attribute enum for this parser, the enum whose value
		// key parseTag reads.
		return new Class[]{ Serializer.Attrib.class };
	}
	
	/*------------ Serializer interface --------------*/

	public final TextureParam get() {
		// Returns the same instance parseTag fills, so calls made after further parsing see those
		// later changes.
		return textureParam;
	}
	
	/**
	 * Each tag is opened, given one value attribute, and closed before the next one, giving the
	 * flat layout parseTag reads. skipTarget drops the target tag even when writeDefaults is true.
	 * For example, with writeDefaults false and only lodBias changed from its constructed value,
	 * the output is just one lodBias tag holding that float.
	 */
	public static final void writeTextureParam(ITagWriter writer, TextureParam textureParam, boolean writeDefaults, boolean skipTarget) throws IOException {
		// Reference values for the "differs from default" tests below; it is allocated anew on
		// each call.
		TextureParam defaultParam = new TextureParam();
		if (writeDefaults || textureParam.isMipmap()!=defaultParam.isMipmap())
		{
			writer.writeTag(TextureParamTag.mipmap);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeBool(textureParam.isMipmap()));
			writer.endTag();
		}
		// Floats are compared with exact !=, so any difference from the constructed value, however
		// small, causes the tag to be written.
		if (writeDefaults || textureParam.getAnisotropicDegree()!=defaultParam.getAnisotropicDegree())
		{
			writer.writeTag(TextureParamTag.anisotropicDegree);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeFloat(textureParam.getAnisotropicDegree()));
			writer.endTag();
		}
		if (writeDefaults || textureParam.getMinFilter()!=defaultParam.getMinFilter())
		{
			writer.writeTag(TextureParamTag.minFilter);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeHexInt(textureParam.getMinFilter()));
			writer.endTag();
		}
		if (writeDefaults || textureParam.getMagFilter()!=defaultParam.getMagFilter())
		{
			writer.writeTag(TextureParamTag.magFilter);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeHexInt(textureParam.getMagFilter()));
			writer.endTag();
		}
		if (writeDefaults || textureParam.getWrapS()!=defaultParam.getWrapS())
		{
			writer.writeTag(TextureParamTag.wrapS);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeHexInt(textureParam.getWrapS()));
			writer.endTag();
		}
		if (writeDefaults || textureParam.getWrapT()!=defaultParam.getWrapT())
		{
			writer.writeTag(TextureParamTag.wrapT);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeHexInt(textureParam.getWrapT()));
			writer.endTag();
		}
		if (writeDefaults || textureParam.getWrapR()!=defaultParam.getWrapR())
		{
			writer.writeTag(TextureParamTag.wrapR);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeHexInt(textureParam.getWrapR()));
			writer.endTag();
		}
		// skipTarget is tested first, so with it true the target tag is never written, whatever
		// writeDefaults says.
		if (!skipTarget && (writeDefaults || textureParam.getTarget()!=defaultParam.getTarget()))
		{
			writer.writeTag(TextureParamTag.target);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeHexInt(textureParam.getTarget()));
			writer.endTag();
		}
		if (writeDefaults || textureParam.getNumChannelBits()!=defaultParam.getNumChannelBits())
		{
			writer.writeTag(TextureParamTag.numChannelBits);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeInt(textureParam.getNumChannelBits()));
			writer.endTag();
		}
		if (writeDefaults || textureParam.getAlphaTestThreshold()!=defaultParam.getAlphaTestThreshold())
		{
			writer.writeTag(TextureParamTag.alphaTestThreshold);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeInt(textureParam.getAlphaTestThreshold()));
			writer.endTag();
		}
		if (writeDefaults || textureParam.getCompression()!=defaultParam.getCompression())
		{
			writer.writeTag(TextureParamTag.compression);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeHexInt(textureParam.getCompression()));
			writer.endTag();
			// Swizzling is only considered inside the compression branch. If compression equals
			// its constructed value and writeDefaults is false, the swizzling value is not written
			// whatever it holds.
			if (writeDefaults || textureParam.getCompressionSwizzling()!=defaultParam.getCompressionSwizzling())
			{
				writer.writeTag(TextureParamTag.swizzling);
				writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeHexInt(textureParam.getCompressionSwizzling()));
				writer.endTag();
			}
		}
		if (writeDefaults || textureParam.getLodBias()!=defaultParam.getLodBias())
		{
			writer.writeTag(TextureParamTag.lodBias);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeFloat(textureParam.getLodBias()));
			writer.endTag();
		}
	}

	static enum TextureParamTag {
		mipmap,
		anisotropicDegree,
		minFilter,
		magFilter,
		wrapS,
		wrapT,
		wrapR,
		target,
		numChannelBits,
		alphaTestThreshold,
		compression,
		swizzling,
		lodBias;
		
		/**
		 * Returns null instead of throwing. Catching Throwable also absorbs the
		 * NullPointerException that valueOf throws for a null name.
		 */
		public static TextureParamTag findTag(String xmlTag) {
			TextureParamTag tag = null;
			try {
				tag = TextureParamTag.valueOf(xmlTag);
			} catch(Throwable ex) {}
			return tag;
		}
	};
}
