/*
 * Keeps one light's parameters, with its colors multiplied by the current material colors, and
 * uploads them to shader uniforms only when they change. syncLocation resolves one location per
 * field from the parent uniform's name and marks every field dirty. set(GLc, LightModel),
 * setDefault and set(LightMaterial) change the stored values. The setters raise a field's dirty
 * flag only on a real change. send then pushes each dirty field whose location is at least 0 and
 * clears all flags. Locations therefore have to be synced against the linked program before send
 * can reach any uniform that reset left at -1.
 */
package com.ixledex.shader;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.LightModel;
import com.ixledex.util.IValueCopy;

public final class LightMaterial implements ShaderStructValue, IValueCopy<LightMaterial> {
    /**
     * Shared by every instance as a temporary for material colors read from the cache; each read
     * is used by the next setter call before the following read overwrites it.
     */
    private static final Vec3 scratchColor = new Vec3();
    private int ambientLocation, diffuseLocation, specularLocation, shininessLocation, positionLocation, spotDirectionLocation, spotExponentLocation, spotCutoffLocation, spotCosCutoffLocation, attenuationLocation;
    /**
     * One flag per uploaded group of values; spotCutoffDirty also drives the exponent and cosine
     * uploads in send, so the cosine has no flag of its own.
     */
    private boolean ambientDirty, diffuseDirty, specularDirty, shininessDirty, positionDirty, spotDirectionDirty, spotExponentDirty,
            spotCutoffDirty, attenuationDirty;

    private static final String uniformFieldName(ShaderUniform<?> parent, String fieldName) {
        // Builds the GLSL uniform name, e.g. parent "light0" and field "ambient" give
        // "light0_ambient".
        return parent.getName() + "_" + fieldName;
    }

    private final void setSpotCutoff(float value) {
        // Cutoffs outside 0 to 90 degrees are replaced by 180, the value send treats as no
        // spotlight: 45 stays 45, 120 or -5 becomes 180, and 180 itself is kept.
        if ((value < 0 || value > 90) && value != 180) value = 180;
        if (spotCutoff != value) {
            spotCutoff = value;
            spotCutoffDirty = true;
        }
    }

    private final void setAttenuation(float constant, float linear, float quadratic) {
        // Floats are compared exactly, so passing the stored values again leaves the flag alone
        // and send skips the upload.
        if (attenuation[0] != constant || attenuation[1] != linear || attenuation[2] != quadratic) {
            attenuation[0] = constant;
            attenuation[1] = linear;
            attenuation[2] = quadratic;
            attenuationDirty = true;
        }
    }

    private final void setPosition(float x, float y, float z, float w) {
        if (position[0] != x || position[1] != y || position[2] != z || position[3] != w) {
            position[0] = x;
            position[1] = y;
            position[2] = z;
            position[3] = w;
            positionDirty = true;
        }
    }

    // Set the dirty flag of all parameters
    private final void setDirty(boolean value) {
        ambientDirty = value;
        diffuseDirty = value;
        specularDirty = value;
        shininessDirty = value;
        positionDirty = value;
        spotDirectionDirty = value;
        spotExponentDirty = value;
        spotCutoffDirty = value;
        attenuationDirty = value;
    }

    private final void setSpotExponent(float exponent) {
        // Clamped to 0..128 before the comparison, e.g. 200 becomes 128 and -3 becomes 0, so a
        // clamped value equal to the stored one marks nothing.
        float fixedVal = MathFunc.clamp(exponent, 0, 128);
        if (spotExponent != fixedVal) {
            spotExponent = fixedVal;
            spotExponentDirty = true;
        }
    }

    private final void setAmbient(float red, float green, float blue) {
        if (ambient[0] != red || ambient[1] != green || ambient[2] != blue) {
            ambient[0] = red;
            ambient[1] = green;
            ambient[2] = blue;
            ambientDirty = true;
        }
    }

    private final void setShininess(float value) {
        float fixedVal = MathFunc.clamp(value, 0, 128);
        // The flag is or-ed rather than assigned, so an earlier unsent change stays dirty even
        // when this call passes the same value.
        shininessDirty |= shininess != fixedVal;
        shininess = fixedVal;
    }

    private final void setDiffuse(float red, float green, float blue) {
        if (diffuse[0] != red || diffuse[1] != green || diffuse[2] != blue) {
            diffuse[0] = red;
            diffuse[1] = green;
            diffuse[2] = blue;
            diffuseDirty = true;
        }
    }

    private final void setSpecular(float red, float green, float blue) {
        if (specular[0] != red || specular[1] != green || specular[2] != blue) {
            specular[0] = red;
            specular[1] = green;
            specular[2] = blue;
            specularDirty = true;
        }
    }

    private final void setSpotDirection(float x, float y, float z) {
        if (spotDirection[0] != x || spotDirection[1] != y || spotDirection[2] != z) {
            spotDirection[0] = x;
            spotDirection[1] = y;
            spotDirection[2] = z;
            spotDirectionDirty = true;
        }
    }

    @Override
    public final LightMaterial clone() {
        // Copies through set, which marks every field dirty on the copy, so its first send uploads
        // everything.
        LightMaterial material = new LightMaterial();
        material.set(this);
        return material;
    }

    @Override
    public final void reset() {
        // send skips the locations set to -1 here until syncLocation fills them again.
        ambientLocation = -1;
        diffuseLocation = -1;
        specularLocation = -1;
        shininessLocation = -1;
        positionLocation = -1;
        spotDirectionLocation = -1;
        spotExponentLocation = -1;
        spotCutoffLocation = -1;
        attenuationLocation = -1;
    }

    @Override
    public final void send(IGL gl) {
        // Each upload needs both a pending change and a resolved location; a change made while the
        // location is -1 is discarded when setDirty(false) runs at the end.
        if (ambientDirty && ambientLocation >= 0)
            gl.glUniform(ambientLocation, ambient[0], ambient[1], ambient[2]);
        if (diffuseDirty && diffuseLocation >= 0)
            gl.glUniform(diffuseLocation, diffuse[0], diffuse[1], diffuse[2]);
        if (specularDirty && specularLocation >= 0)
            gl.glUniform(specularLocation, specular[0], specular[1], specular[2]);
        if (shininessDirty && shininessLocation >= 0)
            gl.glUniform(shininessLocation, shininess);
        if (positionDirty && positionLocation >= 0)
            gl.glUniform(positionLocation, position[0], position[1], position[2], position[3]);
        if (spotDirectionDirty && spotDirectionLocation >= 0) {
            // The stored direction stays unnormalized and a pooled Vec3 holds the unit copy, e.g.
            // (0, 0, -2) is sent as (0, 0, -1); the Vec3 goes back to the allocator after the
            // upload.
            final Vec3 dir = MemoryAllocator.allocVec3();
            dir.set(spotDirection[0], spotDirection[1], spotDirection[2]);
            dir.normalize();

            gl.glUniform(spotDirectionLocation, dir.x, dir.y, dir.z);

            MemoryAllocator.free(dir);
        }
        // The exponent depends on the cutoff, so a change to either resends it; with the 180
        // no-spot cutoff the exponent is sent as 1 instead of the stored value.
        if ((spotCutoffDirty || spotExponentDirty) && spotExponentLocation >= 0)
            gl.glUniform(spotExponentLocation, spotCutoff != 180 ? spotExponent : 1f);
        // Sent as 1 for a spotlight cutoff in 0..90 and as 0 for 180.
        if (spotCutoffDirty && spotCutoffLocation >= 0)
            gl.glUniform(spotCutoffLocation, spotCutoff != 180 ? 1f : 0f);
        // Cosine of the cutoff angle: 180 gives -1, 90 gives 0 and 60 gives 0.5.
        if (spotCutoffDirty && spotCosCutoffLocation >= 0)
            gl.glUniform(spotCosCutoffLocation, MathFunc.cos(MathFunc.toRadians(spotCutoff)));
        if (attenuationDirty && attenuationLocation >= 0)
            gl.glUniform(attenuationLocation, attenuation[0], attenuation[1], attenuation[2]);
        // All flags are cleared here, so an unchanged state makes no GL calls on the next send.
        setDirty(false);
    }

    @Override
    public final LightMaterial set(LightMaterial other) {
        // Copies the arrays directly, bypassing the setters' clamping and change checks, which is
        // why every field is marked dirty afterwards.
        System.arraycopy(other.ambient, 0, ambient, 0, 3);
        System.arraycopy(other.diffuse, 0, diffuse, 0, 3);
        System.arraycopy(other.specular, 0, specular, 0, 3);
        shininess = other.shininess;

        System.arraycopy(other.position, 0, position, 0, 4);
        System.arraycopy(other.spotDirection, 0, spotDirection, 0, 3);
        spotExponent = other.spotExponent;
        spotCutoff = other.spotCutoff;
        System.arraycopy(other.attenuation, 0, attenuation, 0, 3);
        setDirty(true);
        return null;
    }

    /**
     * Each color channel is material times light, e.g. material diffuse red 0.8 with light diffuse
     * red 0.5 gives 0.4; shininess comes from the material alone.
     */
    public final void set(GLc cache, LightModel light) {
        cache.getMaterialAmbient(scratchColor);
        setAmbient(scratchColor.x * light.ambient[0], scratchColor.y * light.ambient[1], scratchColor.z * light.ambient[2]);

        cache.getMaterialDiffuse(scratchColor);
        setDiffuse(scratchColor.x * light.diffuse[0], scratchColor.y * light.diffuse[1], scratchColor.z * light.diffuse[2]);

        cache.getMaterialSpecular(scratchColor);
        setSpecular(scratchColor.x * light.specular[0], scratchColor.y * light.specular[1], scratchColor.z * light.specular[2]);

        setShininess(cache.getMaterialShininess());

        setPosition(light.positionOrDirection[0], light.positionOrDirection[1], light.positionOrDirection[2], light.positionOrDirection[3]);
        setSpotCutoff(light.spotCutoff);
        setSpotDirection(light.spotDirection[0], light.spotDirection[1], light.spotDirection[2]);
        setSpotExponent(light.spotExponent);
        setAttenuation(light.attenuation[0], light.attenuation[1], light.attenuation[2]);
    }

    public final void setDefault() {
        // Shininess 128 is the top of its clamp range, a cutoff of 180 disables the spot, and
        // attenuation (1, 0, 0) keeps only the constant term.
        setAmbient(0, 0, 0);
        setDiffuse(0, 0, 0);
        setSpecular(0, 0, 0);
        setShininess(128);
        setPosition(0, 0, 1, 0);
        setSpotCutoff(180);
        setSpotDirection(0, 0, -1);
        setSpotExponent(0);
        setAttenuation(1, 0, 0);
    }

    @Override
    public final void syncLocation(IGL gl, ShaderUniform<?> parent, int program) {
        // glGetUniformLocation returns -1 for a name the program does not use, and send then skips
        // that field.
        ambientLocation = gl.glGetUniformLocation(program, uniformFieldName(parent, "ambient"));
        diffuseLocation = gl.glGetUniformLocation(program, uniformFieldName(parent, "diffuse"));
        specularLocation = gl.glGetUniformLocation(program, uniformFieldName(parent, "specular"));
        shininessLocation = gl.glGetUniformLocation(program, uniformFieldName(parent, "shininess"));
        positionLocation = gl.glGetUniformLocation(program, uniformFieldName(parent, "position"));
        spotDirectionLocation = gl.glGetUniformLocation(program, uniformFieldName(parent, "spotDirection"));
        spotExponentLocation = gl.glGetUniformLocation(program, uniformFieldName(parent, "spotExponent"));
        // The cutoff flag is looked up under the field name "spot", e.g. "light0_spot".
        spotCutoffLocation = gl.glGetUniformLocation(program, uniformFieldName(parent, "spot"));
        spotCosCutoffLocation = gl.glGetUniformLocation(program, uniformFieldName(parent, "spotCosCutoff"));
        attenuationLocation = gl.glGetUniformLocation(program, uniformFieldName(parent, "attenuation"));

        // Marks everything dirty so that the next send fills the uniforms of a freshly linked
        // program.
        setDirty(true);
    }

    /**
     * Color arrays hold red, green and blue; position holds four components including w.
     */
    private final float ambient[] = new float[3], diffuse[] = new float[3], specular[] = new float[3];
    private float shininess = 128;

    private final float position[] = new float[4];
    private float spotCutoff = 180;
    private final float spotDirection[] = new float[3];
    private float spotExponent = 0;
    private final float attenuation[] = new float[3];

    /**
     * Field initializers run before this body, so setDefault compares against zeroed arrays; reset
     * then clears the locations until syncLocation runs.
     */
    public LightMaterial() {
        setDefault();
        reset();
    }
}
