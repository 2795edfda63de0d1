/*
 * Wraps one vertex array object and mirrors the pointers set on it, so unchanged pointers need no
 * GL calls. A draw runs bind, which marks every recorded entry unused; then bindBuffer and the
 * enable methods, which mark matching entries used or issue new pointers; then bindEnd, which
 * disables whatever was not touched; unbind finishes. The array buffer is only recorded by
 * bindBuffer and is bound when a pointer is actually issued. A VAO whose name is 0 is never bound
 * with glBindVertexArray.
 */
package com.ixledex.renderer;

import com.ixledex.math.MathFunc;
import com.ixledex.opengl.IGL;
import com.ixledex.util.Array;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class HwVao {
	
	private HwVao(IGL gl, int name) {
		this.gl = gl;
		this.name = name;
		// Only a generated name makes the object cachable, so one from empty always rebinds the
		// element buffer and clears every entry in unbind.
		this.cachable = name > 0;
		this.clientStates = new Attrib[5];
		this.attribs = new Array<HwVao.Attrib>(); }
	
	private static void disableAttrib(IGL gl, Attrib attrib) {
		gl.glDisableVertexAttribArray(attrib.index);
		if (attrib.divisor != 0) gl.glVertexAttribDivisor(attrib.index, 0); }
	private static void disableClientStateOf(IGL gl, Attrib clientState) {
		gl.glDisableClientState(clientState.index); }
	
	private final Array<Attrib> attribs;
	private final Attrib[] clientStates;
	protected final IGL gl;
	private int name;
	private boolean cachable;
	private int arrayBuffer, elementBuffer;

	/**
	 * Returns null instead of an object when the driver gives no positive name.
	 */
	public static HwVao alloc(IGL gl) {
		final int name = gl.glGenVertexArray();
		if (name <= 0) return null;
		return new HwVao(gl, name); }
	public static HwVao empty(IGL gl) { return new HwVao(gl, 0); }
	public final void bind(IGL gl) {
		if (isValid()) gl.glBindVertexArray(this.name);
		for (Attrib clientState : this.clientStates) {
			if (clientState == null) continue;
			clientState.inUse = false; }
		for (Attrib vertexAttrib : this.attribs) {
			if (vertexAttrib == null) continue;
			vertexAttrib.inUse = false; } }
	public final void bindBuffer(IGL gl, int target, int b) {
		switch (target) {
		case 34962: // GL_ARRAY_BUFFER, bound later when a pointer is set
			this.arrayBuffer = b; break;
		case IGL.GL_ELEMENT_ARRAY_BUFFER:
			// The VAO keeps the element buffer binding, so a cached VAO skips the call when the
			// same buffer is requested again.
			if (this.cachable == false || this.elementBuffer != b) {
				this.elementBuffer = b;
				gl.glBindBuffer(target, b); }
			break;
		default: throw new IllegalStateException(); } }
	public final void bindEnd(IGL gl) {
		for (int i=0; i < 5; i++) {
			final Attrib clientState = this.clientStates[i];
			if (clientState != null && clientState.inUse == false) { disableClientStateOf(gl, clientState); this.clientStates[i] = null; } }
		for (int i=0, n=this.attribs.size(); i < n; i++) {
			final Attrib vertexAttrib = this.attribs.get(i);
			if (vertexAttrib != null && vertexAttrib.inUse == false) { disableAttrib(gl, vertexAttrib); this.attribs.set(i, null); } } }
	protected final void destroy(IGL gl) {
		if (this.name != 0) { gl.glDeleteVertexArray(this.name); this.name = 0; } }
	public final void enableClientState(IGL gl, int client, int size, int type, int stride, int offset) {
		// The slot is the client constant minus GL_VERTEX_ARRAY; for example, color gives 2 and
		// texture coordinates give 4, hence the five slots.
		final int i = client-32884;
		Attrib attrib = this.clientStates[i];
		// The entry is reused only when every pointer parameter and the recorded array buffer are
		// unchanged; otherwise a new entry replaces the slot and the pointer is issued again.
		if (attrib != null && attrib.matches(client, size, type, stride, false, offset, this.arrayBuffer, 0)) attrib.inUse=true;
		else {
			attrib = this.clientStates[i] = new Attrib().setOffset(client, size, type, stride, false, offset, this.arrayBuffer, 0);
			gl.glBindBuffer(34962, this.arrayBuffer);
			gl.glEnableClientState(client);
			switch (client) {
			case 32886: // GL_COLOR_ARRAY
				gl.glColorPointer(size, type, stride, offset); break;
			case 32885: // GL_NORMAL_ARRAY
				gl.glNormalPointer(type, stride, offset); break;
			case 32888: // GL_TEXTURE_COORD_ARRAY
				gl.glTexCoordPointer(size, type, stride, offset); break;
			case 32884: // GL_VERTEX_ARRAY
				gl.glVertexPointer(size, type, stride, offset); break;
			default: throw new IllegalStateException(); } } }
	/**
	 * Client-memory pointers are never compared, so this overload always issues the pointer. The
	 * buffer must be a ByteBuffer for colors and a FloatBuffer otherwise, or the cast throws.
	 */
	public final void enableClientState(IGL gl, int client, int size, int type, int stride, Buffer buffer) {
		this.clientStates[client-32884] = new Attrib().setBuffer(client, size, type, stride, false, buffer, 0);
		gl.glEnableClientState(client);
		switch (client) {
		case 32886:
			gl.glColorPointer(size, type, stride, (ByteBuffer) buffer); break;
		case 32885:
			gl.glNormalPointer(type, stride, (FloatBuffer) buffer); break;
		case 32888:
			gl.glTexCoordPointer(size, type, stride, (FloatBuffer) buffer); break;
		case 32884:
			gl.glVertexPointer(size, type, stride, (FloatBuffer) buffer); break;
		default: throw new IllegalStateException(); } }
	public final void enableVertexAttribArray(IGL gl, int index, int size, int type, boolean normalized, int stride, long offset, int divisor) {
		if (index < 0) return;
		// Grows the list so the index fits; for example, index 3 with two entries makes it four
		// long. The loops that walk the list skip null entries.
		this.attribs.setSize(MathFunc.max(index+1, this.attribs.size()));
		Attrib attrib = this.attribs.get(index);
		if (attrib != null) {
			if (attrib.matches(index, size, type, stride, normalized, offset, this.arrayBuffer, divisor)) { attrib.inUse = true; return; }
			else if (attrib.divisor != 0) gl.glVertexAttribDivisor(attrib.index, 0); }
		attrib = new Attrib().setOffset(index, size, type, stride, normalized, offset, this.arrayBuffer, divisor);
		this.attribs.set(attrib.index, attrib);
		gl.glBindBuffer(34962, this.arrayBuffer);
		gl.glEnableVertexAttribArray(index);
		gl.glVertexAttribPointer(index, size, type, normalized, stride, offset);
		if (divisor != 0) gl.glVertexAttribDivisor(index, divisor); }
	public final void enableVertexAttribArray(IGL gl, int index, int size, boolean normalized, int stride, Buffer buffer, int divisor) {
		if (index < 0) return;
		this.attribs.setSize(MathFunc.max(index+1, this.attribs.size()));
		final boolean isFloat = buffer instanceof FloatBuffer;
		// The type follows the buffer class: a FloatBuffer is sent as floats, and anything else is
		// sent as unsigned bytes through a ByteBuffer cast.
		final int type = isFloat ? IGL.GL_FLOAT : 5121; // GL_UNSIGNED_BYTE
		this.attribs.get(index);
		final Attrib attrib = new Attrib().setBuffer(index, size, type, stride, normalized, buffer, divisor);
		this.attribs.set(attrib.index, attrib);
		gl.glEnableVertexAttribArray(index);
		if (isFloat) gl.glVertexAttribPointer(index, size, type, normalized, stride, (FloatBuffer) buffer);
		else gl.glVertexAttribPointer(index, size, type, normalized, stride, (ByteBuffer) buffer);
		if (divisor != 0) gl.glVertexAttribDivisor(index, divisor); }
	public final boolean isValid() { return this.name > 0; }
	public final void nonCachabled() { this.cachable = false; }
	public final void unbind(IGL gl) {
		// A cachable VAO keeps its enables and element binding inside itself, so only a
		// non-cachable one must disable each entry and unbind both buffers by hand.
		if (this.cachable == false) {
			for (int i=0; i < 5; i++) {
				final Attrib clientState = this.clientStates[i];
				if (clientState != null) { disableClientStateOf(gl, clientState); this.clientStates[i] = null; } }
			for (int i=0, n=this.attribs.size(); i < n; i++) {
				final Attrib vertexAttrib = this.attribs.get(i);
				if (vertexAttrib != null) { disableAttrib(gl, vertexAttrib); this.attribs.set(i, null); } }
			if (this.arrayBuffer != 0) { this.arrayBuffer = 0; gl.glBindBuffer(34962, 0); }
			if (this.elementBuffer != 0) { this.elementBuffer = 0; gl.glBindBuffer(IGL.GL_ELEMENT_ARRAY_BUFFER, 0); } }
		if (isValid()) gl.glBindVertexArray(0); }
	
	/**
	 * One recorded pointer: data holds a Long offset into bufferId when offsetMode is set, and
	 * otherwise holds the client Buffer.
	 */
	static final class Attrib {
	
		public Attrib() { }
		
		private boolean offsetMode, normalized;
		private int bufferId, size, type, stride;
		int index, divisor;
		private Object data;
		boolean inUse;
		
		public final Attrib setBuffer(int index, int size, int type, int stride, boolean normalized, Buffer buffer, int divisor) {
			this.index = index;
			this.size = size;
			this.type = type;
			this.stride = stride;
			this.normalized = normalized;
			this.data = buffer;
			this.offsetMode = false;
			this.bufferId = 0;
			this.divisor = divisor;
			this.inUse = true; return this; }
		public final Attrib setOffset(int index, int size, int type, int stride, boolean normalized, long offset, int bufferId, int divisor) {
			this.index = index;
			this.size = size;
			this.type = type;
			this.stride = stride;
			this.normalized = normalized;
			this.data = Long.valueOf(offset);
			this.offsetMode = true;
			this.bufferId = bufferId;
			this.divisor = divisor;
			this.inUse = true; return this; }
		/**
		 * offsetMode is checked before the Long cast, so a buffer-mode entry never matches and
		 * short-circuit evaluation keeps the cast from failing.
		 */
		public final boolean matches(int index, int size, int type, int stride, boolean normalized, long offset, int bufferId, int divisor) {
			return
				this.index == index &&
				this.size == size &&
				this.type == type &&
				this.stride == stride &&
				this.normalized == normalized &&
				this.offsetMode == true &&
				this.bufferId == bufferId &&
				this.divisor == divisor &&
				((Long) this.data).longValue() == offset; }
	}
}
