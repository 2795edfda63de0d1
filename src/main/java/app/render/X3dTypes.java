/*
 * Declares the tag and attribute names the X3D parser recognizes, and the plain holders it fills
 * while parsing. GroupNode forms the scene tree through children, and it carries shapes, keys and
 * sensors. ShapeData holds flat point arrays and triangle index arrays. Both create their material
 * or transform lazily through their ensure methods, so null means the source gave none.
 */
package app.render;

import com.ixledex.material.MaterialStandard;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;

public final class X3dTypes {
	enum Tag {
		X3D, Scene, Group, Transform, OrientationInterpolator, TimeSensor, PositionInterpolator, Shape, Appearance, ImageTexture, Material, IndexedFaceSet, Coordinate, TextureCoordinate;

		/**
		 * Matching is case-sensitive against the constant names. Any name that matches none,
		 * including null, returns null instead of throwing.
		 */
		static Tag find(String name) {
			Tag value = null;
			try {
				value = Tag.valueOf(name);
			} catch (Throwable e) {
			}
			return value;
		}
	}

	/**
	 * Key and TimeSensor carry no fields; a node only collects instances of them.
	 */
	static final class Key {
	}

	static final class TimeSensor {
	}

	enum Attribute2 {
		DEF, USE, center, translation, rotation, scale, scaleOrientation, key, keyValue, coordIndex, texCoordIndex, normalPerVertex, point, url, repeatS, repeatT, ambientIntensity, diffuseColor, emissiveColor, shininess, specularColor, transparency, cycleInterval, loop
	}

	static final class ShapeData {
		MaterialStandard material;
		/**
		 * Defaults to true, so a shape without the attribute gets per-vertex or smooth lighting
		 * under Default.
		 */
		boolean normalPerVertex = true;
		/**
		 * After parsing, coordIndex holds vertex indices in groups of three, one group per
		 * triangle.
		 */
		int[] coordIndex = null;
		int[] texCoordIndex = null;
		float[] points = null;
		float[] texCoords = null;

		final void ensureMaterial() {
			if (material == null)
				material = new MaterialStandard();
		}
	}

	public static final class GroupNode {
		Transform transform;
		String name;
		final Array<Key> keys = new Array<Key>();
		final Array<TimeSensor> sensors = new Array<TimeSensor>();
		public final Array<ShapeData> shapes = new Array<ShapeData>();
		final Array<GroupNode> children = new Array<GroupNode>();

		final void ensureTransform() {
			if (transform == null)
				transform = new Transform();
		}
	}
}
