/*
 * Reads and writes a transform made of position, rotation and scale tags. Parsing creates the
 * Transform lazily on the first pos, rot or scl tag, so get() returns null when none of them was
 * seen. Rotations may arrive as a quaternion, as Euler angles or as axis-angle in radians or
 * degrees, and parseRot turns every form into a quaternion. Writing emits a transform tag holding
 * only the parts the transform has, always writes rotation as a quaternion, and writes nothing for
 * an identity transform.
 */
package com.ixledex.serialize;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.serialize.api.Serializer;

import java.io.IOException;

public class TransformRW implements ITagParser<TransformRW.Tag, Enum<?>> {

	/**
	 * Stays null until a pos, rot or scl tag arrives; the enclosing transform tag has no case in
	 * parseTag and does not create it.
	 */
	private Transform transform;
	
	/*------------- ITagParser interface -------------*/

	@Override
	public Tag getTag(String xmlName) {
		return Tag.findTag(xmlName);
	}
	
	@Override
	public void parseTag(Tag tag, TagAttributes<Tag, Enum<?>> attributes) {
		switch (tag) {
		case pos:
			ensureTransform();
			transform.setPosition( ParserUtils.parseVec3(attributes.getAttribValue(Serializer.Attrib.value)) );
			break;
		case rot:
			ensureTransform();
			// rot needs both attributes: type picks how parseRot decodes value.
			Quat quat = parseRot(attributes.getAttribValue(Serializer.Attrib.value), attributes.getAttribValue(Serializer.Attrib.type));
			transform.setRotation(quat);
			break;
		case scl:
			ensureTransform();
			transform.setScale( ParserUtils.parseVec3(attributes.getAttribValue(Serializer.Attrib.value)) );
			break;
		}
	}
	
	@Override
	public void parseTagContains(Tag tag, TagContains<Tag, Enum<?>> containStr) {
		// parsed nothing here
	}
	
	@Override
	public void parseTagEnd(Tag tag, TagAttributes<Tag, Enum<?>> attributes) {
		// parsed nothing here
	}
	
	@Override
	public void parseEnd() {}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Enum<T>> Class<T>[] getAttributeClasses() {
		return new Class[]{ Serializer.Attrib.class };
	}
	
	/*------------ Serializer interface --------------*/

	public final Transform get() {
		return transform;
	}
	
	private final void ensureTransform() {
		if (transform == null)
			transform = new Transform();
	}
	
	/**
	 * Turns one rotation string into a quaternion according to the named RotationType. valueOf
	 * throws for a null or unknown type name instead of returning null, so a bad type aborts the
	 * parse here.
	 */
	public static final Quat parseRot(String value, String strType) {
		Quat quat = null;
		RotationType type = RotationType.valueOf(strType);
		switch(type) {
		case quaternion:
			quat = ParserUtils.parseQuat(value);
			break;
		case eulerangles_radian:
		{
			Vec3 euler = ParserUtils.parseVec3(value);
			quat = new Quat().setAnglesXYZ(euler.x, euler.y, euler.z);
		}	
			break;
		case eulerangles_degree:
		{
			Vec3 euler = ParserUtils.parseVec3(value);
			// Each Euler component goes through MathFunc.toRadians first, whereas the radian case
			// above passes them straight to setAnglesXYZ.
			quat = new Quat().setAnglesXYZ(MathFunc.toRadians(euler.x), MathFunc.toRadians(euler.y), MathFunc.toRadians(euler.z));
		}
			break;
		case axisangle_radian:
		{
			// value holds four numbers: w is the angle given to setAxisAngle, and the axis is a
			// Vec3 built from the same Vec4.
			Vec4 axisangle = ParserUtils.parseVec4(value);
			quat = new Quat().setAxisAngle( new Vec3().set(axisangle), axisangle.w );
		}
			break;
		case axisangle_degree:
		{
			Vec4 axisangle = ParserUtils.parseVec4(value);
			// Only the angle w is converted; the axis components stay as parsed.
			axisangle.w = MathFunc.toRadians(axisangle.w);
			quat = new Quat().setAxisAngle( new Vec3().set(axisangle), axisangle.w );
		}
			break;
		default: Log.printf("Type not recognized: %s\n", strType);
			break;
		}
		return quat;
	}
	
	public static final void writeTransform(ITagWriter writer, Transform transform) throws IOException {
		// An identity transform writes nothing, so reading the output back leaves get() returning
		// null rather than an identity Transform.
		if (transform.isIdentity())
			return;
		// One scratch Vec3 serves both position and scale; each is fully written before the next
		// getter overwrites it.
		Vec3 v = new Vec3();
		Quat q = new Quat();
		writer.writeTag(Tag.transform);
		if (transform.hasPosition()) {
			writer.writeTag(Tag.pos);
			transform.getPosition(v);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeVec3(v));
			writer.endTag();
		}
		if (transform.hasRotation()) {
			writer.writeTag(Tag.rot);
			// The type is always quaternion, so on reading parseRot takes the quaternion branch
			// however the rotation was first given.
			writer.writeTagAttribute(Serializer.Attrib.type, RotationType.quaternion.toString());
			transform.getRotation(q);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeQuat(q));
			writer.endTag();
		}
		if (transform.hasScale()) {
			writer.writeTag(Tag.scl);
			transform.getScale(v);
			writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeVec3(v));
			writer.endTag();
		}
		writer.endTag();
	}

	enum RotationType { quaternion, eulerangles_radian, eulerangles_degree, axisangle_radian, axisangle_degree };
	
	public static enum Tag {
		transform,
		pos,
		rot,
		scl;

		/**
		 * Returns null for an unknown or null name, as the other findTag helpers do.
		 */
		public static Tag findTag(String xmlTag) {
			Tag tag = null;
			try {
				tag = Tag.valueOf(xmlTag);
			} catch(Throwable ex) {}
			return tag;
		}
	};
}
