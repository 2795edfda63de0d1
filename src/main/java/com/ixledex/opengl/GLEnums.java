/*
 * Typed GL enumerations for render targets. Each constant carries the int that getGLEnum hands to
 * the IGL calls, so callers pass enum values instead of raw ints.
 */
package com.ixledex.opengl;

/**
 * GL enumerations used by render targets and framebuffers, each constant with its GL value.
 */
public final class GLEnums {

	/**
	 * There are no instances; only the nested enums are used.
	 */
	private GLEnums() {
	}

	public enum Attachment {
		/**
		 * The color attachments are consecutive: Color n has the value of Color0 plus n.
		 */
		Color0(0x8CE0),
		Color1(0x8CE1),
		Color2(0x8CE2),
		Color3(0x8CE3),
		Color4(0x8CE4),
		Color5(0x8CE5),
		Color6(0x8CE6),
		Color7(0x8CE7),
		Depth(0x8D00),
		Stencil(0x8D20);

		private final int glEnum;

		private Attachment(final int glEnum) {
			this.glEnum = glEnum;
		}

		public final int getGLEnum() {
			return this.glEnum;
		}
	}

	public enum DataType {
		/**
		 * Float has the same value as IGL.GL_FLOAT, UShort as IGL.GL_UNSIGNED_SHORT and UInt as
		 * IGL.GL_UNSIGNED_INT.
		 */
		Byte(0x1400),
		UByte(0x1401),
		UShort(0x1403),
		UInt(0x1405),
		Float(0x1406);

		private final int glEnum;

		private DataType(final int glEnum) {
			this.glEnum = glEnum;
		}

		public final int getGLEnum() {
			return this.glEnum;
		}
	}

	public enum Format {
		/**
		 * Alpha, Luminance, LuminanceAlpha, RGB and RGBA carry the same values as the like-named
		 * IGL texture format constants.
		 */
		Alpha(0x1906),
		Luminance(0x1909),
		Red(0x1903),
		LuminanceAlpha(0x190A),
		RG(0x8227),
		RGB(0x1907),
		RGBA(0x1908),
		Depth(0x1902);

		private final int glEnum;

		private Format(final int glEnum) {
			this.glEnum = glEnum;
		}

		public final int getGLEnum() {
			return this.glEnum;
		}
	}

	public enum InternalFormat {
		/**
		 * RGB16f, RGBA16f and RGBA32f match IGL.RGB16F, IGL.RGBA16F and IGL.RGBA32F.
		 */
		R16f(0x822D),
		RG16f(0x822F),
		RGB16f(0x881B),
		RGBA16f(0x881A),
		R32f(0x822E),
		RG32f(0x8230),
		RGBA32f(0x8814),
		D16(0x81A5),
		D32(0x81A7);

		private final int glEnum;

		private InternalFormat(final int glEnum) {
			this.glEnum = glEnum;
		}

		public final int getGLEnum() {
			return this.glEnum;
		}
	}
}
