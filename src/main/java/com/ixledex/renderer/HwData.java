/*
 * Per-mesh GPU handles: a lazily allocated VAO, vertex and index buffers and skinning data, plus
 * update counters where -1 means nothing has been recorded. destroy releases everything through
 * the GL, while onContextLost only drops the references and resets the counters without any GL
 * call.
 */
package com.ixledex.renderer;

import app.render.FloatBuffer2;
import app.render.IndexBuffer;
import app.render.MeshBuffer;
import app.render.VertexAttributeBuffer;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;

public final class HwData implements IDestroyable {

	private HwVao     vao;
	public  IndexBuffer    indexBuffer;
	public  VertexAttributeBuffer    vertexBuffer;
	public  MeshBuffer    skinBuffers;
	public  FloatBuffer2         skinPalette;
	
	public long lastVtxUpdate  = -1;
	public long lastAnimUpdate = -1;
	@Override
	public final void destroy(IGL gl) {
		if (vao != null) { vao.destroy(gl); vao = null; }
		if (vertexBuffer != null) { vertexBuffer.destroy(gl); vertexBuffer = null; }
		if (indexBuffer != null) { indexBuffer.destroy(gl); indexBuffer = null; }
		destroySkinMatricesAndData(gl);
		lastVtxUpdate =-1;
		lastAnimUpdate=-1; }
	public final void destroySkinMatricesAndData(IGL gl) {
		if (skinBuffers != null) skinBuffers.destroy(gl);
		skinBuffers = null;
		if (skinPalette != null) skinPalette.reset();
		skinPalette = null; }
	public final HwVao getOrAllocVao(IGL gl) {
		if (vao == null) vao = HwVao.alloc(gl);
		// Returns null when allocation failed or when the VAO was made for a different GL object
		// than the one passed.
		if (vao == null || vao.gl != gl) return null;
		else return vao; }
	protected final void onContextLost() {
		vao = null;
		vertexBuffer = null;
		indexBuffer = null;
		skinBuffers = null;
		skinPalette = null;
		lastVtxUpdate =-1;
		lastAnimUpdate=-1; }

	public final void updateAnim() {
		// Counting starts at 0 from -1. On overflow the counter restarts at 0 rather than going
		// negative, which keeps -1 as the never-updated value.
		++this.lastAnimUpdate; if (this.lastAnimUpdate < 0) this.lastAnimUpdate = 0; }
	public final void updateVtx() {
		++this.lastVtxUpdate; if (this.lastVtxUpdate < 0) this.lastVtxUpdate = 0; }
}
