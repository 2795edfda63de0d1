package com.ixledex.ui;

import com.ixledex.IxleDex;
import com.ixledex.camera.Viewport;
import com.ixledex.font.Anchor;
import com.ixledex.font.FontPacket;
import com.ixledex.font.IFont;
import com.ixledex.math.Area;
import com.ixledex.math.Color4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.ViewHelper;
import com.ixledex.renderer.Batch;
import com.ixledex.renderer.BatchProfile;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.util.Arrays;

/**
 * Draws the widgets of a UI in the pixels of its viewport (origin at the bottom left): colored
 * rectangles, sprites (stretched, or scale-9 when they have borders) and text. Quads are gathered
 * in drawing order and drawn with the renderer's batch whenever the texture changes, text is
 * drawn, the scissor changes, or {@link #flush()} is called, so later quads are always drawn over
 * earlier ones.
 */
public final class SpriteRenderer {

	public final BatchProfile profile = new BatchProfile();

	private final UI ui;
	private IGLApi api;
	private IGL gl;
	private final Viewport viewport = new Viewport();

	/** Current clip in viewport pixels; the whole viewport when no scissor is set. */
	private final Area scissor = new Area();
	private final Array<Area> scissorStack = new Array<Area>();
	private int scissorDepth;

	private float opacity = 1;
	private float[] opacityStack = new float[8];
	private int opacityDepth;

	private boolean depthTestWas, cullFaceWas, blendWas;

	/** Pending quads: 4 vertices each, positions xyz, uv and rgba. */
	private int numQuads;
	private boolean textured;
	private TextureID texture;
	private float[] positions = new float[64 * 12];
	private float[] uvs = new float[64 * 8];
	private byte[] colors = new byte[64 * 16];

	private final FontPacket packet = new FontPacket(null, null, new Vec3());
	private final float[] textColor = new float[4];

	public SpriteRenderer(UI ui) {
		this.ui = ui;
	}

	/** Starts drawing into the viewport. Must be paired with {@link #end()}. */
	public final void start(IGLApi api, Viewport viewport) {
		this.api = api;
		this.gl = api.getGL();
		this.viewport.set(viewport);
		scissor.set(0, 0, viewport.width, viewport.height);
		scissorDepth = 0;
		opacity = 1;
		opacityDepth = 0;
		numQuads = 0;

		// 2929 = GL_DEPTH_TEST, 2884 = GL_CULL_FACE, 3042 = GL_BLEND
		depthTestWas = gl.glIsEnabled(2929);
		cullFaceWas = gl.glIsEnabled(2884);
		blendWas = gl.glIsEnabled(3042);
		gl.glDisable(2929);
		gl.glDisable(2884);
		gl.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
		ViewHelper.beginOrtho(api, viewport);
	}

	/** Draws the pending quads. */
	public final void flush() {
		final int numQuads = this.numQuads;
		if (numQuads == 0) return;
		this.numQuads = 0;

		final IGL gl = this.gl;
		final Batch batch = IxleDex.get().getRenderer().getBatch();
		batch.reserve(numQuads << 2, numQuads * 6, 4); // 4 = GL_TRIANGLES
		batch.alloc(textured, false, true);
		batch.putVertex(numQuads << 2, positions, uvs, null, colors);
		for (int i = 0; i < numQuads; i++) {
			final int index = i << 2;
			batch.putQuadAsTriangles(index, index + 1, index + 2, index + 3);
		}
		batch.rewind();

		// Text rendering turns blending off when done, so it is set again for every draw.
		gl.glEnable(3042); // GL_BLEND
		gl.glBlendFunc(770, 771); // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
		final boolean fixedPipeline = textured && gl.isSupported(GLApiExt.fixedPipeline);
		if (textured) {
			texture.bind(gl);
			if (fixedPipeline) gl.glEnable(3553); // GL_TEXTURE_2D
		}
		batch.render(gl, textured, false);
		if (fixedPipeline) gl.glDisable(3553);
		profile.newBatch(batch.getNumIndices(), batch.getNumVertices(), true);
		batch.free();
	}

	/** Draws what is pending and restores the state found at {@link #start(IGLApi, Viewport)}. */
	public final void end() {
		flush();
		while (scissorDepth > 0) scissorEnd();
		ViewHelper.endOrtho(api);
		if (!blendWas) gl.glDisable(3042);
		if (depthTestWas) gl.glEnable(2929);
		if (cullFaceWas) gl.glEnable(2884);
		texture = null;
		api = null;
		gl = null;
	}

	/** @return true if the widget's viewport meets the current clip */
	public final boolean isVisible(Widget widget) {
		return scissor.intersectWith(widget.getViewport());
	}

	/** The widget about to be drawn overlaps others: what is pending is drawn first. */
	public final void onOverlap() {
		flush();
	}

	/** Multiplies the opacity of everything drawn until {@link #endOpacity()}. */
	public final void beginOpacity(float opacity) {
		if (opacityDepth == opacityStack.length) {
			final float[] stack = new float[opacityDepth << 1];
			System.arraycopy(opacityStack, 0, stack, 0, opacityDepth);
			opacityStack = stack;
		}
		opacityStack[opacityDepth++] = this.opacity;
		this.opacity *= opacity;
	}

	public final void endOpacity() {
		opacity = opacityStack[--opacityDepth];
	}

	/** Clips what is drawn until {@link #scissorEnd()} to the area, inside the current clip. */
	public final void scissorBegin(Viewport area) {
		flush();
		if (scissorDepth == scissorStack.size()) scissorStack.add(new Area());
		scissorStack.get(scissorDepth++).set(scissor);
		scissor.intersection(area);
		applyScissor();
	}

	public final void scissorEnd() {
		flush();
		scissor.set(scissorStack.get(--scissorDepth));
		applyScissor();
	}

	/**
	 * Cuts the area down to the current clip.
	 * 
	 * @return true if some of it is still visible
	 */
	public final boolean scissorArea(Area area) {
		return area.intersection(scissor);
	}

	/** Draws a rectangle of the color, its alpha multiplied by alpha. */
	public final void renderRect(int x, int y, int width, int height, float[] rgba, float alpha) {
		addQuad(null, x, y, x + width, y + height, 0, 0, 0, 0, rgba[0], rgba[1], rgba[2], rgba[3] * alpha);
	}

	/**
	 * Draws the sprite over the rectangle. A sprite with scale-9 borders keeps its borders at their
	 * size and stretches the rest.
	 */
	public final void renderSprite(int x, int y, int width, int height, Sprite sprite, float alpha) {
		final TextureID texture = sprite.getTextureID();
		if (texture == null) {
			// A theme sprite only names its texture: it is read on first use and drawn once loaded.
			final AssetManager assets = ui.getAssets();
			if (!assets.textures.isPendingLoading(sprite.texture)) assets.readTextureAsync(sprite.texture, null);
			return;
		}

		final float a = sprite.alpha * alpha;
		final float u0 = sprite.uStart, u3 = sprite.uEnd;
		final float v0 = sprite.vStart, v3 = sprite.vEnd;
		if (!sprite.hasScale9Border()) {
			addQuad(texture, x, y, x + width, y + height, u0, v0, u3, v3, 1, 1, 1, a);
			return;
		}
		final float u1 = sprite.getScale9UStart(), u2 = sprite.getScale9UEnd();
		final float v1 = sprite.getScale9VStart(), v2 = sprite.getScale9VEnd();
		final int x1 = x + sprite.getScale9Left(), x2 = x + width - sprite.getScale9Right(), x3 = x + width;
		final int y1 = y + sprite.getScale9Bottom(), y2 = y + height - sprite.getScale9Top(), y3 = y + height;

		addQuad(texture, x, y, x1, y1, u0, v0, u1, v1, 1, 1, 1, a);
		addQuad(texture, x1, y, x2, y1, u1, v0, u2, v1, 1, 1, 1, a);
		addQuad(texture, x2, y, x3, y1, u2, v0, u3, v1, 1, 1, 1, a);

		addQuad(texture, x, y1, x1, y2, u0, v1, u1, v2, 1, 1, 1, a);
		addQuad(texture, x1, y1, x2, y2, u1, v1, u2, v2, 1, 1, 1, a);
		addQuad(texture, x2, y1, x3, y2, u2, v1, u3, v2, 1, 1, 1, a);

		addQuad(texture, x, y2, x1, y3, u0, v2, u1, v3, 1, 1, 1, a);
		addQuad(texture, x1, y2, x2, y3, u1, v2, u2, v3, 1, 1, 1, a);
		addQuad(texture, x2, y2, x3, y3, u2, v2, u3, v3, 1, 1, 1, a);
	}

	/**
	 * Draws the text with its anchor at (x, y), clipped to clip when not null, in the color (white
	 * when null) with its alpha multiplied by alpha.
	 */
	public final void renderText(IFont font, int fontSize, boolean fixedLine, boolean spaceAtStart, String text,
			Anchor anchor, int x, int y, Area clip, float[] color, float alpha) {
		if (text == null) return;
		flush();

		final float[] textColor = this.textColor;
		if (color != null) {
			System.arraycopy(color, 0, textColor, 0, 4);
		} else {
			textColor[0] = textColor[1] = textColor[2] = textColor[3] = 1;
		}
		textColor[3] *= alpha * opacity;

		final FontPacket packet = this.packet;
		packet.set(text, anchor, packet.getPos(), clip, fontSize, textColor, fixedLine, spaceAtStart);
		packet.getPos().set(x, y, 0);
		// true: drawn with alpha blending
		font.render(gl, packet, true);
		packet.set(null, null, packet.getPos(), null, 0, null, false, false);
	}

	private final void applyScissor() {
		if (scissorDepth == 0) {
			gl.glDisable(3089); // GL_SCISSOR_TEST
		} else {
			gl.glEnable(3089);
			gl.glScissor(viewport.x + scissor.x, viewport.y + scissor.y, MathFunc.max(scissor.width, 0),
					MathFunc.max(scissor.height, 0));
		}
	}

	private final void addQuad(TextureID texture, float x1, float y1, float x2, float y2, float u1, float v1, float u2,
			float v2, float r, float g, float b, float a) {
		final boolean textured = texture != null;
		if (numQuads > 0 && (textured != this.textured || texture != this.texture)) flush();
		this.textured = textured;
		this.texture = texture;

		if ((numQuads + 1) * 12 > positions.length) {
			positions = Arrays.copyOf(positions, positions.length << 1);
			uvs = Arrays.copyOf(uvs, uvs.length << 1);
			colors = Arrays.copyOf(colors, colors.length << 1);
		}

		// top left, bottom left, bottom right, top right
		final float[] p = positions;
		int i = numQuads * 12;
		p[i++] = x1; p[i++] = y2; p[i++] = 0;
		p[i++] = x1; p[i++] = y1; p[i++] = 0;
		p[i++] = x2; p[i++] = y1; p[i++] = 0;
		p[i++] = x2; p[i++] = y2; p[i] = 0;

		final float[] t = uvs;
		i = numQuads * 8;
		t[i++] = u1; t[i++] = v2;
		t[i++] = u1; t[i++] = v1;
		t[i++] = u2; t[i++] = v1;
		t[i++] = u2; t[i] = v2;

		final float alpha = a * opacity;
		final byte cr = Color4.floatToByte(r), cg = Color4.floatToByte(g), cb = Color4.floatToByte(b),
				ca = Color4.floatToByte(alpha);
		final byte[] c = colors;
		i = numQuads * 16;
		for (int k = 0; k < 4; k++) {
			c[i++] = cr; c[i++] = cg; c[i++] = cb; c[i++] = ca;
		}
		numQuads++;
	}
}
