/*
 * Draws one node per call under bit flags in the render mode, using a pass filter (all, opaque or
 * transparent) and three renderers. render first draws optional world-axis and skeleton debug
 * output. It then draws one base mode: fill, line or point through renderPasses, or a see-through
 * mode at the transparent alpha, in one variant after a depth-only prepass. Secondary and tertiary
 * overlays and an optional bounding volume follow. Every step shares the renderer's GL state
 * cache, so most steps set their own polygon mode and pass before drawing.
 */
package app.render;

import com.ixledex.math.ITransformable;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.IRenderer;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.Renderer.Pass;
import com.ixledex.renderer.Shapes;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;
import com.ixledex.visibility.Volumes;

/**
 * Renders objects according to the render mode of the renderer's options, using a primary, a secondary and a
 * tertiary renderer for the different modes and passes.
 *
 * @param <R>
 *      The type of the renderable objects.
 */
public final class RenderPassController<R> {
    /**
     * Scratch objects reused on every call, so concurrent calls on one controller would share
     * them.
     */
    private final Vec3 bounds = new Vec3();
    private final Mat4x4 matrix = new Mat4x4();
    private final Transform transform = new Transform();

    private final Renderer renderer;
    private final IRenderer<R> primaryRenderer;
    private final IRenderer<R> secondaryRenderer;
    private final IRenderer<R> tertiaryRenderer;

    public RenderPassController(Renderer renderer, IRenderer<R> primaryRenderer, IRenderer<R> secondaryRenderer,
            IRenderer<R> tertiaryRenderer) {
        this.renderer = renderer;
        this.primaryRenderer = primaryRenderer;
        this.secondaryRenderer = secondaryRenderer;
        this.tertiaryRenderer = tertiaryRenderer;
    }

    /**
     * Redraws the node as lines over the filled faces; the line polygon offset shifts their depth
     * so they do not z-fight with the faces drawn before.
     */
    private void renderLineOverlay(R node) {
        IGL gl = renderer.glStateCache.gl;
        renderer.setPass(Pass.All);
        renderer.glStateCache.applyMaterialAlpha();
        renderer.setMaterialName("noMaterial");
        renderer.glStateCache.setPolygonMode(IGL.GL_LINE);

        gl.glEnable(IGL.GL_POLYGON_OFFSET_LINE);
        gl.glPolygonOffset(Renderer.POLYGON_OFFSET_SCALE, Renderer.POLYGON_OFFSET_UNITS);

        primaryRenderer.render(node);

        // Only the offset is turned off; polygon mode stays GL_LINE until a later step sets it.
        gl.glDisable(IGL.GL_POLYGON_OFFSET_LINE);
    }

    /**
     * Draws the node in a single pass at the given opacity, adds a line overlay when bit 0x10 is
     * set, then resets opacity so later draws are unaffected.
     */
    private void renderTransparentAlpha(R node, int renderMode, float opacity) {
        renderer.setPass(Pass.All);
        renderer.setOpacity(opacity);

        primaryRenderer.render(node);

        if ((renderMode & 0x10) != 0) {
            renderLineOverlay(node);
        }

        renderer.resetOpacity();
    }

    private void renderPasses(R node, int renderMode, Pass pass) {
        if (pass == Pass.All || pass == Pass.Opaque) {
            renderer.setPass(Pass.Opaque);
            primaryRenderer.render(node);
        }
        // && binds tighter than ||, so this reads (All with at least one transparent batch) or
        // Transparent.
        if (pass == Pass.All && renderer.transparentBatchCount > 0 || pass == Pass.Transparent) {
            renderer.setPass(Pass.Transparent);
            renderer.setOpacity(-1f);

            primaryRenderer.render(node);

            renderer.resetOpacity();
        }
        // The line overlay is drawn only when both the 0x01 and the 0x10 mode bits are set.
        if ((renderMode & 0x11) == 0x11) {
            // For example, mode 0x12 (lines plus 0x10) gets no overlay here because bit 0x01 is
            // clear.
            renderLineOverlay(node);
        }
    }

    /**
     * Steps run in a fixed order, and the pass argument filters them; debug output and most
     * overlays run only in passes that include opaque.
     */
    public final void render(R node, Pass pass) {
        IGL gl = renderer.glStateCache.gl;
        GLStateCache glState = renderer.glStateCache;
        RenderOptions options = renderer.renderOptions;
        int renderMode = options.getRenderMode();

        boolean drawAll = (pass == Pass.All);
        boolean drawOpaque = (drawAll || (pass == Pass.Opaque));
        boolean drawTransparent = (drawAll || (pass == Pass.Transparent));

        // The axis length is the largest extent of the node's axis-aligned box.
        if (drawOpaque && renderer.renderOptions.isDrawWorldAxis() && node instanceof IBoundable) {
            IBoundable boundable = (IBoundable) node;
            Box box = Volumes.asBox(boundable.getVolume(VolumeOptions.axisAlignedVisible(VolumeType.BOX)));
            if (box != null) {
                box.getSize(bounds);
                float length = MathFunc.max(MathFunc.max(bounds.x, bounds.y), bounds.z);

                glState.disableLighting();
                glState.disableBlend();

                // The width scales with the box: a largest extent of 50 gives line width 2, and
                // width is reset to 1 afterwards.
                gl.glLineWidth(length / 25f);
                Shapes.renderOnce(gl, Shapes.createAxis(null, length), null);
                gl.glLineWidth(1);

                renderer.batchProfile.newBatch(6, 6);
                glState.resetColor();
            }
        }

        // Bits 0x2000, 0x4000 and 0x8000 select skeleton debug output and are passed on together;
        // the exact class check excludes Model subclasses.
        int debugModes = renderMode & 0xe000;
        if (drawOpaque && debugModes != 0 && node.getClass() == Model.class) {
            renderer.debugDrawer.drawSkeleton((Model) node, debugModes);
        }
        // Bits 1, 2 and 4 pick the base mode. Line (2) wins over point (4), and bit 1 alone gives
        // fill, so mode 6 draws lines.
        if ((renderMode & 7) != 0) {
            if ((renderMode & 2) != 0) {
                glState.setPolygonMode(IGL.GL_LINE);
            }
            else if ((renderMode & 4) != 0) {
                glState.setPolygonMode(IGL.GL_POINT);
            }
            else {
                glState.setPolygonMode(IGL.GL_FILL);
            }
            renderPasses(node, renderMode, pass);
        }
        else if ((renderMode & 8) != 0) {
            // Bit 8 is checked only when bits 1, 2 and 4 are clear. Opacity of 1 or more draws
            // normally, opacity between 0 and 1 draws only when the pass includes transparent, and
            // 0 or less draws nothing.
            float opacity = options.getTransparentAlpha();
            if (opacity >= 1) {
                glState.setPolygonMode(IGL.GL_FILL);
                renderPasses(node, renderMode, pass);
            }
            else if (drawTransparent && opacity > 0) {
                glState.setPolygonMode(IGL.GL_FILL);
                renderTransparentAlpha(node, renderMode, opacity);
            }
        }
        else if ((renderMode & 0x10000) != 0) {
            // Bit 0x10000 follows the same opacity rules as bit 8 but adds a depth prepass.
            float opacity = options.getTransparentAlpha();
            if (opacity >= 1) {
                glState.setPolygonMode(IGL.GL_FILL);
                renderPasses(node, renderMode, pass);
            }
            else if (drawTransparent && opacity > 0) {
                glState.setPolygonMode(IGL.GL_FILL);

                // Depth-only pass before the transparent one.
                // Writes depth with color writes off, so that with depth testing the transparent
                // draw keeps only the nearest surfaces of the node instead of blending hidden
                // ones.
                renderer.setPass(Pass.All);
                gl.glColorMask(false, false, false, false);
                primaryRenderer.render(node);
                gl.glColorMask(true, true, true, true);

                renderTransparentAlpha(node, renderMode, opacity);
            }
        }

        // Bit 0x400 adds a secondary-renderer draw alongside the base mode. Unlike bit 8, the
        // full-opacity case also needs a pass that includes opaque.
        if ((renderMode & 0x400) != 0) {
            float opacity = options.getTransparentAlpha();
            if (drawOpaque && opacity >= 1) {
                glState.setPolygonMode(IGL.GL_FILL);
                renderer.setPass(Pass.All);
                // Unbinds the first texture before the secondary draw, so that unit no longer
                // carries the texture left by earlier draws.
                glState.unbindFirstTexture();
                secondaryRenderer.render(node);
            }
            else if (drawTransparent && opacity > 0) {
                glState.setPolygonMode(IGL.GL_FILL);
                renderer.setPass(Pass.All);
                glState.unbindFirstTexture();

                renderer.setOpacity(opacity);
                secondaryRenderer.render(node);
                renderer.resetOpacity();
            }
        }

        // Bit 0x100 draws filled and bit 0x200 as lines, both through the secondary renderer. Bit
        // 0x1000 draws through the tertiary renderer in whatever polygon mode is current.
        if (drawOpaque) {
            if ((renderMode & 0x100) != 0) {
                glState.setPolygonMode(IGL.GL_FILL);
                renderer.setPass(Pass.All);
                glState.unbindFirstTexture();
                secondaryRenderer.render(node);
            }
            if ((renderMode & 0x200) != 0) {
                glState.setPolygonMode(IGL.GL_LINE);
                renderer.setPass(Pass.All);
                glState.unbindFirstTexture();
                secondaryRenderer.render(node);
            }

            if ((renderMode & 0x1000) != 0) {
                renderer.setPass(Pass.All);
                glState.unbindFirstTexture();
                tertiaryRenderer.render(node);
            }

            if (options.isDrawBoundingVolume() && node instanceof IBoundable) {
                MatrixStack modelview = gl.getGLc().getModelview();

                if (node instanceof ITransformable) {
                    ((ITransformable) node).getTransform(transform);
                }
                else {
                    // Nodes without a transform get identity, so their volume is drawn in the
                    // current modelview space.
                    transform.setIdentity();
                }

                // Only non-identity transforms are pushed, and each push is matched by the pop
                // after drawing.
                boolean pushed = !transform.isIdentity();
                if (pushed) {
                    modelview.push();
                    modelview.multiply3x4(transform.getMatrix(matrix));
                }

                renderer.debugDrawer.drawBoundable((IBoundable) node);

                if (pushed) {
                    modelview.pop();
                }
            }
        }
    }
}
