/*
 * Groups RenderTargets into one GL framebuffer object, with at most one target per attachment
 * point. Targets are registered with addRenderTarget or attach, and GL work is deferred to init.
 * init creates the framebuffer object if needed, sizes and attaches every target, sets the
 * draw-buffer list when MRT is supported, and checks completeness. start binds it for rendering
 * only after a successful init, and end rebinds the default framebuffer. The flags
 * attachmentsDirty and dirty force init to redo work or recheck status after any change, and start
 * throws until that has happened.
 */
package com.ixledex.renderer.deferred;

import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.GLEnums.Attachment;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.IDestroyable;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class Framebuffer implements IDestroyable
{
	private static final int FRAMEBUFFER = 36160;
	private static final int FRAMEBUFFER_COMPLETE = 36053;
	private static final int COLOR_ATTACHMENT0 = 36064;
	
	/**
	 * An EnumMap iterates in the Attachment enum's declaration order, so init always attaches
	 * targets in that order.
	 */
	private EnumMap<Attachment, RenderTarget> renderTargets;
	private int framebufferId;
	/**
	 * Stays -1 until init gets past its argument and MRT checks with a size.
	 */
	private int width = -1, height = -1;
	
	private boolean complete;
	/**
	 * Set when the completeness status may be stale, either after a detach or while init is
	 * running, so a failed init leaves isValid false.
	 */
	private boolean dirty;
	/**
	 * True between start and end, so dettach knows whether it must bind the framebuffer itself.
	 */
	private boolean bound;
	
	/**
	 * GL enum values for glDrawBuffers; null means init picks a default list.
	 */
	private int[] mrtAttachments;
	private boolean attachmentsDirty;
	
	public Framebuffer()
	{
		renderTargets = new EnumMap<>(Attachment.class);
	}
	
	/**
	 * Queries the currently bound framebuffer, so callers must bind framebufferId first; it clears
	 * dirty whether or not the result is complete.
	 */
	private final void checkStatus(IGL igl)
	{
		int status = igl.glCheckFramebufferStatus(FRAMEBUFFER);
		complete = status == FRAMEBUFFER_COMPLETE;
		dirty = false;
	}
	
	/**
	 * Only records the pairing, with no GL calls; the target is attached on the next init.
	 */
	public final void addRenderTarget(RenderTarget renderTarget, Attachment attachment)
	{
		if(renderTargets.containsKey(attachment))
			throw new IllegalStateException();
		renderTargets.put(attachment, renderTarget);
		attachmentsDirty = true;
	}
	
	/**
	 * Unlike addRenderTarget this replaces an existing target, detaching it from GL first. The
	 * returned old target is no longer in the map, so destroy here will not free it.
	 */
	public final RenderTarget attach(IGL igl, RenderTarget renderTarget, Attachment attachment)
	{
		RenderTarget old = dettach(igl, attachment);
		renderTargets.put(attachment, renderTarget);
		attachmentsDirty = true;
		return old;
	}
	
	@Override
	public final void destroy(IGL igl)
	{
		if(framebufferId != 0)
		{
			igl.glDeleteFramebuffer(framebufferId);
			framebufferId = 0;
		}
		// Targets still in the map are destroyed with the framebuffer, so this object owns them.
		for(Iterator<RenderTarget> it = renderTargets.values().iterator(); it.hasNext();)
		{
			RenderTarget next = it.next();
			next.destroy(igl);
		}
	}
	
	/**
	 * Removes the target and, if the GL object exists, clears that attachment point and marks the
	 * status for a recheck on the next init.
	 */
	public final RenderTarget dettach(IGL igl, Attachment attachment)
	{
		RenderTarget old = renderTargets.remove(attachment);
		if(old != null && framebufferId != 0)
		{
			// bind temporarily unless the framebuffer is already bound
			boolean rebind = !bound;
			if(rebind)
				igl.glBindFramebuffer(FRAMEBUFFER, framebufferId);
			old.dettach(igl, attachment);
			if(rebind)
				igl.glBindFramebuffer(FRAMEBUFFER, 0);
			dirty = true;
		}
		return old;
	}
	
	public final void end(IGL igl)
	{
		bound = false;
		igl.glBindFramebuffer(FRAMEBUFFER, 0);
	}
	
	public final Set<Attachment> getAttachments()
	{
		return Collections.unmodifiableSet(renderTargets.keySet());
	}
	
	public final int getHeight()
	{
		return height;
	}
	
	public final int getMemoryUsage()
	{
		int totalUsage = 0;
		for(Iterator<RenderTarget> it = renderTargets.values().iterator(); it.hasNext();)
		{
			RenderTarget renderTarget = it.next();
			totalUsage += renderTarget.getMemoryUsage();
		}
		return totalUsage;
	}
	
	public final RenderTarget getRenderTarget(Attachment attachment)
	{
		return renderTargets.get(attachment);
	}
	
	public final int getWidth()
	{
		return width;
	}
	
	public final boolean init(IGL igl, int width, int height)
	{
		// Zero is accepted, so only negative sizes fail here.
		if(width < 0 || height < 0)
		{
			complete = false;
			return false;
		}
		// Fast path for same size and unchanged attachments: no reallocation, only a status
		// recheck if something was detached since the last check.
		if(!attachmentsDirty && framebufferId != 0 && this.width == width && this.height == height)
		{
			if(dirty)
			{
				igl.glBindFramebuffer(FRAMEBUFFER, framebufferId);
				checkStatus(igl);
				igl.glBindFramebuffer(FRAMEBUFFER, 0);
			}
			return complete;
		}
		boolean hasMRT = igl.isSupported(GLApiExt.mrt);
		// Without MRT, a list of more than one draw buffer cannot be applied, so this fails before
		// any GL object is created.
		if(!hasMRT && mrtAttachments != null && mrtAttachments.length > 1)
			return false;
		dirty = true;
		if(framebufferId == 0)
		{
			framebufferId = igl.glGenFramebuffer();
			if(framebufferId == 0)
				return false;
		}
		this.width = width;
		this.height = height;
		igl.glBindFramebuffer(FRAMEBUFFER, framebufferId);
		for(Iterator<Map.Entry<Attachment, RenderTarget>> it = renderTargets.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<Attachment, RenderTarget> next = it.next();
			Attachment attachment = next.getKey();
			RenderTarget renderTarget = next.getValue();
			// Detaching before init keeps the framebuffer from referencing storage that init may
			// respecify; RenderTarget.init returns early when its size already matches.
			renderTarget.dettach(igl, attachment);
			if(!renderTarget.init(igl, width, height))
			{
				igl.glBindFramebuffer(FRAMEBUFFER, 0);
				return false;
			}
			renderTarget.attach(igl, attachment);
		}
		if(hasMRT)
		{
			int[] buffers;
			if(mrtAttachments != null)
				buffers = mrtAttachments;
			else buffers = getRenderTarget(Attachment.Color0) != null? new int[]{ COLOR_ATTACHMENT0 } : new int[0];
			igl.glDrawBuffers(BufferPool.wrap(buffers));
		}
		checkStatus(igl);
		igl.glBindFramebuffer(FRAMEBUFFER, 0);
		// Reached only on success, so any failed init leaves attachmentsDirty set and forces a
		// full redo.
		attachmentsDirty = false;
		return complete;
	}
	
	public final boolean isValid(IGL igl)
	{
		return complete && !attachmentsDirty && !dirty;
	}
	
	/**
	 * Replaces the whole list; it takes effect on the next init, which also applies the MRT
	 * support check to it.
	 */
	public final void setMRTAttachments(Attachment[] attachments)
	{
		mrtAttachments = new int[attachments.length];
		for(int i=0;i<attachments.length;i++)
			mrtAttachments[i] = attachments[i].getGLEnum();
		attachmentsDirty = true;
	}
	
	public final void start(IGL igl)
	{
		// Throws unless init has run since the last change and found the framebuffer complete.
		if(!isValid(igl))
			throw new IllegalStateException();
		igl.glBindFramebuffer(FRAMEBUFFER, framebufferId);
		bound = true;
	}
}
