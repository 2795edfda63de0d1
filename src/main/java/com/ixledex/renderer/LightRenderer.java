/*
 * Draws a debug view of lights through the Renderer. Positional lights become nested spheres, spot
 * lights become cones and directional lights become an arrow. renderLight first loads the light
 * into the shared LightModel, then sizes each shape from the attenuation levels in
 * attenuationDistances and tints it by its diffuse color. The two render methods switch to this
 * class's RenderState around the drawing and then restore the default state. Shape batches come
 * from the set LightRenderData, or from a non-persistent default whose batches are built and freed
 * on every draw.
 */
package com.ixledex.renderer;

import com.ixledex.IxleDex;
import com.ixledex.light.ILight;
import com.ixledex.math.Color3;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LightModel;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.visibility.Sphere;

public final class LightRenderer {
    private LightRenderData renderData;
    private final RenderState renderState = new RenderState();

    /**
     * Attenuation levels, from faint to strong, at which a shape is drawn. Each level yields one
     * sphere or cone, sized to the distance where the light falls to that level.
     */
    private float[] attenuationDistances;
    /**
     * Size used in place of an infinite attenuation distance. Half of it is also the scale of the
     * directional arrow.
     */
    private float sizeAtInfinite;

    private final LightModel lightModel = new LightModel();
    private final Transform scratchTransform = new Transform();

    private final Vec4 scratchPosition = new Vec4();
    private final Vec3 scratchVector = new Vec3();
    private final Vec3 scratchScale = new Vec3();
    private final Vec3 scratchDirection = new Vec3();
    private final Color3 scratchColor = new Color3();
    private final Quat scratchRotation = new Quat();

    /**
     * Used when setRenderData was given nothing. Because it is not persistent, its batches are
     * rebuilt and freed on each draw.
     */
    private final LightRenderData defaultRenderData;

    public LightRenderer() {
        defaultRenderData = new LightRenderData();
        defaultRenderData.persistent = false;

        attenuationDistances = new float[] { 0.1f, 0.5f, 0.9f };
        sizeAtInfinite = 1;
    }

    public final float getSizeAtInfinite() {
        return sizeAtInfinite;
    }

    public final void render(Renderer renderer, ILight light) {
        renderer.setRenderState(renderState);
        renderLight(renderer, light);
        renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
    }

    public final <L extends ILight> void render(Renderer renderer, Iterable<L> lights) {
        renderer.setRenderState(renderState);

        for (L light : lights)
            renderLight(renderer, light);

        renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
    }

    public final void setRenderData(LightRenderData renderData) {
        this.renderData = renderData;
    }

    public final void setSizeAtInfinite(float size) {
        sizeAtInfinite = size;
    }

    /**
     * Asks the light's attenuation function for the distance at which the light falls to the given
     * level. An infinite result, for a light that never drops that low, is replaced by
     * sizeAtInfinite.
     */
    private float attenuatedDistance(LightModel lm, float attenuation) {
        float dist = lm.attenuationFunction.getDistanceAtAttenuation(attenuation, lm.attenuation);

        return Float.isInfinite(dist) ? sizeAtInfinite : dist;
    }

    private void renderLight(Renderer renderer, ILight light) {
        // Null or inactive lights are skipped. So is any light that setLightProperties rejects,
        // because the other values in lightModel would then not describe it.
        if (light == null || !light.isLightActive() || !lightModel.setLightProperties(light, false))
            return;

        final LightModel ld = lightModel;
        final LightRenderData rd = renderData != null ? renderData : defaultRenderData;

        switch (light.getLightType()) {
        case Positional:
            Vec4 pos = scratchPosition.set(ld.positionOrDirection);
            Color3 diff = scratchColor.set(ld.diffuse);
            Batch sphere;
            float prevSize = -1;

            // A persistent render data keeps its cached batch between calls. Otherwise a fresh
            // batch is built, and releaseBatch frees it after the loop.
            if (!rd.persistent || rd.sphereBatch == null)
                rd.sphereBatch = LightRenderData.createSphere(rd.allocBatch());

            sphere = rd.sphereBatch;

            for (float attenuation : attenuationDistances) {
                float size = attenuatedDistance(ld, attenuation);
                // Alpha is the attenuation actually reached at the clamped size, not the level
                // asked for. It is the factor that darkens the sphere's color.
                float alpha = ld.attenuationFunction.getAttenuationAt(size, ld.attenuation);

                // Stop once the size no longer changes
                if (size == prevSize)
                    break;

                scratchTransform.setIdentity();
                scratchTransform.setPosition(scratchVector.set(pos));
                scratchTransform.setScale(scratchVector.set(size, size, size));
                renderState.color.set(diff.r * alpha, diff.g * alpha, diff.b * alpha, 1);

                LightRenderData.drawBatch(renderer, sphere, scratchTransform);

                prevSize = size;
            }

            rd.releaseBatch(sphere);
            break;

        case Spot:
            pos = scratchPosition.set(ld.positionOrDirection);
            diff = scratchColor.set(ld.diffuse);

            Batch cylinder;
            prevSize = -1;
            float prevAngle = -1;

            if (!rd.persistent || rd.spotBatch == null)
                rd.spotBatch = LightRenderData.createCylinder(rd.allocBatch());

            cylinder = rd.spotBatch;

            for (float attenuation : attenuationDistances) {
                float height = attenuatedDistance(ld, attenuation);
                float angle = ld.spotCutoff;

                // Narrows the cone to the half angle where cos(angle)^spotExponent equals the
                // level, capped at the cutoff. With level 0.5 and exponent 2,
                // 0.5^(1/2) = 0.707 and acos gives 45 degrees, so the angle is 45.
                if (ld.spotExponent != 0)
                    angle = MathFunc.min(angle, MathFunc.toDegrees(MathFunc.acos(MathFunc.pow(2.7182817f, MathFunc.log(attenuation) / ld.spotExponent))));

                // Stop once neither the size nor the angle changes
                if (height == prevSize && angle == prevAngle)
                    break;

                // Calculate the radius of the cylinder at the top
                float radius = height * MathFunc.tan(MathFunc.toRadians(angle));
                scratchTransform.setIdentity();
                scratchTransform.setPosition(scratchVector.set(pos));
                // Turns the unit cone's Y axis onto the spot direction.
                scratchTransform.setRotation(scratchRotation.setVectorRotation(Vec3.AXIS_Y, scratchDirection.set(ld.spotDirection)));
                scratchTransform.setScale(scratchVector.set(radius, height, radius));
                // Unlike spheres, a cone is tinted by the requested level itself.
                renderState.color.set(diff.r * attenuation, diff.g * attenuation, diff.b * attenuation, 1);

                LightRenderData.drawBatch(renderer, cylinder, scratchTransform);

                prevSize = height;
                prevAngle = angle;
            }

            rd.releaseBatch(cylinder);
            break;

        case Directional:
            Vec3 dir = scratchVector.set(ld.positionOrDirection);
            dir.normalize();
            // The arrow fills half of sizeAtInfinite. Its geometry runs from -1 to +1 along Y, so
            // the drawn length equals sizeAtInfinite.
            float len = sizeAtInfinite / 2;
            diff = scratchColor.set(ld.diffuse);

            scratchTransform.setIdentity();
            scratchTransform.setScale(scratchScale.set(len, len, len));
            // Maps local -Y onto the light's direction, so the arrow's -Y end lies toward where
            // the light travels.
            scratchTransform.setRotation(scratchRotation.setVectorRotation(scratchScale.set(0, -1, 0), dir));
            renderState.color.set(diff.r, diff.g, diff.b, 1);

            if (!rd.persistent || rd.directionalBatch == null)
                rd.directionalBatch = LightRenderData.createDirectionArrow(rd.allocBatch());

            Batch arrow = rd.directionalBatch;

            LightRenderData.drawBatch(renderer, arrow, scratchTransform);

            rd.releaseBatch(arrow);
            break;
        }
    }

    /**
     * Holds the cached unit shapes for the light gizmos. When persistent is false, each batch
     * lives for a single draw.
     */
    public static class LightRenderData implements IDestroyable {
        private static final Sphere unitSphere = new Sphere(Vec3.ZERO, 1);

        boolean persistent = true;
        Batch sphereBatch;
        Batch spotBatch;
        Batch directionalBatch;

        /**
         * A unit cone built around the origin, with 10 segments.
         */
        static Batch createCylinder(Batch cylinder) {
            return Shapes.createCylinder(cylinder, Vec3.ZERO, 0, 1, 1, 10, false, false, false, null);
        }

        static void drawBatch(Renderer renderer, Batch sphere, Transform scratchTransform) {
            renderer.render(sphere, scratchTransform, false, false, null, 1);
        }

        /**
         * A sphere of radius 1 at the origin, with 6 by 6 subdivisions. Scaling it by size turns
         * the radius into the attenuation distance.
         */
        static Batch createSphere(Batch sphere) {
            return Shapes.createSphere(sphere, unitSphere, 6, 6, false, false, null);
        }

        static Batch createDirectionArrow(Batch arrows) {
            // With no batch given, one is taken from the global renderer.
            if (arrows == null)
                arrows = IxleDex.get().getRenderer().getBatch();

            // Space for the line and the 4-sided cylinder is reserved first, so that alloc can
            // size the buffers before anything is written.
            Shapes.reserveLine(arrows);
            Shapes.reserveCylinder(arrows, 4, false, false);
            arrows.alloc(false, false, false);

            // The shaft runs from +Y to -Y in unit space.
            Shapes.putLine(arrows, lineStartScratch.multiply(Vec3.AXIS_Y, 1), lineEndScratch.multiply(Vec3.AXIS_Y, -1), null);
            Shapes.putCylinder(arrows, Vec3.AXIS_Y, 0.25f, 0, 0.25f, 4, false, false);

            // Rewinds after writing, so the batch is read from the start when drawn.
            arrows.rewind();

            return arrows;
        }

        /**
         * Static scratch vectors, shared by all instances, for building the shaft's end points.
         */
        private static final Vec3 lineStartScratch = new Vec3();
        private static final Vec3 lineEndScratch = new Vec3();

        final Batch allocBatch() {
            return persistent ? Batch.newPersistent() : Batch.newVolatile();
        }

        /**
         * Only volatile batches are freed here. Persistent ones are kept for reuse until destroy.
         */
        final void releaseBatch(Batch sphere) {
            if (!persistent)
                sphere.free();
        }

        /**
         * Frees only persistent batches, since volatile ones were already freed after their draw.
         * Fields are nulled so that the next render rebuilds the shapes.
         */
        @Override
        public void destroy(IGL gl) {
            if (persistent && spotBatch != null) {
                spotBatch.destroy(gl);
                spotBatch = null;
            }

            if (persistent && sphereBatch != null) {
                sphereBatch.destroy(gl);
                sphereBatch = null;
            }

            if (persistent && directionalBatch != null) {
                directionalBatch.destroy(gl);
                directionalBatch = null;
            }
        }
    }
}
