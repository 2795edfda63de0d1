/*
 * Converts one spline to and from tags: a type, a weight, and per control point a time, a tangent
 * and a transform. writeSpline emits them in that order, and parsing fills a Spline created by the
 * constructor as tags arrive. Each control_point tag adds a new ControlPoint, its tangent child
 * sets that point's tangent, and nested transform tags go to a TransformRW whose result is copied
 * into the point when the control_point tag ends.
 */
package com.ixledex.serialize;

import com.ixledex.animation.KeyData;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.math.Transform;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;

import java.io.IOException;

public final class SplineRW implements ITagParser<SplineRW.Tag, Serializer.Attrib> {
	public enum Tag {
		type, weight, control_point, tangent;

		public static Tag findTag(String name) {
			Tag result = null;
			try {
				result = Tag.valueOf(name);
			} catch (Throwable t) {
				// ignore
			}
			return result;
		}
	}

	/**
	 * The control point's time is written in the id attribute; the parser also accepts a time
	 * attribute. Floats and vectors are formatted with ParserUtils, matching the parse functions
	 * used when reading.
	 */
	public static final void writeSpline(ITagWriter writer, Spline spline) throws IOException {
		writer.writeTag(Tag.type);
		writer.writeTagAttribute(Serializer.Attrib.value, spline.getType().name());
		writer.endTag();

		writer.writeTag(Tag.weight);
		writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeFloat(spline.getWeight()));
		writer.endTag();

		for (KeyData<ControlPoint> controlPointKey : spline.getControlPoints()) {
			writer.writeTag(Tag.control_point);
			writer.writeTagAttribute(Serializer.Attrib.id, ParserUtils.writeFloat(controlPointKey.time));

			writer.writeTag(Tag.tangent);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeVec3(controlPointKey.value.getTangent()));
			writer.endTag();

			TransformRW.writeTransform(writer, controlPointKey.value.getTransform());

			writer.endTag();
		}
	}

	private final Spline spline;
	/**
	 * The last opened control point; tangent tags and the control_point end tag apply to it.
	 */
	private ControlPoint currentControlPoint;

	public SplineRW() {
		spline = new Spline();
	}

	public final Spline get() {
		return spline;
	}

	@Override
	public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
		Class[] attributeClasses = new Class[] { Serializer.Attrib.class };
		return attributeClasses;
	}

	@Override
	public final Tag getTag(String name) {
		return Tag.findTag(name);
	}

	@Override
	public final void parseEnd() {
	}

	@Override
	public final void parseTag(Tag tag, TagAttributes<Tag, Serializer.Attrib> attributes) {
		switch (tag) {

		case type:
			spline.setType(Spline.SplineType.valueOf(attributes.getAttribValue(Serializer.Attrib.value)));
			break;

		case weight:
			spline.setWeight(ParserUtils.parseFloat(attributes.getAttribValue(Serializer.Attrib.value)));
			break;

		case control_point:
			// Time comes from the id attribute, falling back to the time attribute when id is
			// missing; for example id="0.5" adds a point at time 0.5.
			String idAttrib = attributes.getAttribValue(Serializer.Attrib.id);
			final float time;
			if (idAttrib == null) {
				idAttrib = attributes.getAttribValue(Serializer.Attrib.time);
			}
			time = ParserUtils.parseFloat(idAttrib);
			// The point is added at once with null contents; its tangent and transform are filled
			// by later tags.
			currentControlPoint = new ControlPoint(null, null);
			spline.add(currentControlPoint, time);

			attributes.setSubTagParser(new TransformRW());
			break;

		case tangent:
			currentControlPoint.setTangent(ParserUtils.parseVec3(attributes.getAttribValue(Serializer.Attrib.value)));
			break;
		}
	}

	@Override
	public final void parseTagContains(Tag tag, TagContains<Tag, Serializer.Attrib> contains) {
	}

	@Override
	public final void parseTagEnd(Tag tag, TagAttributes<Tag, Serializer.Attrib> attributes) {
		switch (tag) {
		case control_point: {
			TransformRW trw = (TransformRW) attributes.getSubTagParser();
			Transform transform = trw.get();
			// With no transform read, a newly constructed Transform is copied in instead.
			if (transform == null) {
				transform = new Transform();
			}
			currentControlPoint.getTransform().set(transform);

			break;
		}
		}
	}

}
