/*
 * Registers shaders, loads them on demand and counts how many still wait for a load. use(Shader)
 * adds a shader and raises pendingCount when it is new and not loaded. A load attempt skips loaded
 * and failed shaders, lowers the count and records failures. Failed shaders stay excluded until
 * resetFailures adds them back to the count. Unloading a loaded shader raises the count again, and
 * onContextLost forgets every shader and failure.
 */
package com.ixledex.shader;

import com.ixledex.io.log.Log;
import com.ixledex.opengl.IGL;
import com.ixledex.util.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class ShaderList implements Iterable<Shader> {
    private final Set<Shader> shaders = Sets.concurrent();
    /**
     * Shaders whose load returned false; load(IGL, Shader) skips them.
     */
    private final Set<Shader> failedShaders = Collections.synchronizedSet(new HashSet<Shader>());
    private final AtomicInteger pendingCount = new AtomicInteger();
    private boolean deleteCodeOnLoadSuccess = true;

    private final void decrementPending() {
        // Kept from going below zero, e.g. 0 drops to -1 and is set back to 0, so an extra
        // decrement leaves the count at 0.
        pendingCount.decrementAndGet();
        if (pendingCount.get() < 0) pendingCount.set(0);
    }

    private final void unloadShader(IGL gl, Shader shader) {
        if (shader.isLoaded()) {
            shader.unload(gl);
            // A shader that has been unloaded needs loading again, so it counts as pending.
            pendingCount.incrementAndGet();

            Log.printf("Unload shader: %s\n", shader.getName());
        }
    }

    /** Unloads all shaders and clears the list.
     * @return Number of shaders that were still referenced. */
    @Deprecated
    public final int destroyAll(IGL gl) {
        int count = 0;

        // Referenced shaders are counted and logged but are unloaded and dropped like the rest.
        for (Shader shader : this.shaders) {
            unloadShader(gl, shader);

            int refCount = shader.getRefCount();
            if (refCount > 0) {
                count++;

                Log.printf("%s destroy with refCount: %d\n", shader.getName(), refCount);
            }
        }
        onContextLost();

        return count;
    }

    /** Unloads shaders without reference and removes them. */
    public final int destroyUnreferenced(IGL gl) {
        int count = 0;

        for (Shader shader : this.shaders) {
            if (shader.getRefCount() <= 0) {
                // Pending bookkeeping: a loaded shader gains one in unloadShader and loses it
                // below; an unloaded pending shader loses its own count; a failed shader was
                // already out of the count, so only its failure entry is removed.
                this.shaders.remove(shader);
                unloadShader(gl, shader);

                if (!this.failedShaders.remove(shader)) decrementPending();
                count++;
            }
        }
        return count;
    }

    public final Shader get(String name) {
        for (Shader shader : this.shaders) {
            if (name.equals(shader.getName())) return shader;
        }
        return null;
    }

    public final boolean hasPendingLoading() {
        return pendingCount.get() > 0;
    }

    public final boolean hasUnreferencedShaders() {
        for (Shader shader : this.shaders) {
            if (shader.getRefCount() <= 0) return true;
        }
        return false;
    }

    public final boolean isDeleteCodeOnLoadSuccess() {
        return this.deleteCodeOnLoadSuccess;
    }

    @Override
    public final Iterator<Shader> iterator() {
        return this.shaders.iterator();
    }

    public final int load(IGL gl) {
        return load(gl, -1);
    }

    /** @return Number of shaders (maxCount <= 0: all) loaded successfully. */
    public final int load(IGL gl, int maxCount) {
        final int size = size();
        int count = 0;

        for (Shader shader : this.shaders) {
            final boolean isSuccess = load(gl, shader);

            if (!isSuccess) continue;
            count++;

            // A maxCount of 0 or less means no limit.
            if (maxCount > 0 && count >= maxCount) break;
        }
        // No success and an unchanged set size means every remaining attempt was skipped or
        // failed, so the count is cleared and hasPendingLoading returns false.
        if ((count == 0) && (size == size())) pendingCount.set(0);
        return count;
    }

    public final boolean load(IGL gl, Shader shader) {
        if (shader.isLoaded() || this.failedShaders.contains(shader)) return false;
        boolean rc = shader.load(gl);
        // Every real attempt lowers the count, whether it succeeds or not.
        decrementPending();

        if (rc) {
            Log.printf("Shader loaded: %s\n", shader.getName());

            // Once the sources are dropped, loading this shader again gets null from
            // createShaderObjects and returns false.
            if (this.deleteCodeOnLoadSuccess) {
                shader.setVertexCode(null);
                shader.setFragmentCode(null);
            }
        }
        else {
            Log.printf("Shader fail to load: %s\n", shader.getName());
            this.failedShaders.add(shader);
        }
        return rc;
    }

    public final void onContextLost() {
        this.shaders.clear();
        this.failedShaders.clear();
        pendingCount.set(0);
    }

    public final void resetFailures() {
        int size = this.failedShaders.size();
        pendingCount.addAndGet(size);
        this.failedShaders.clear();
    }

    public final void setDeleteCodeOnLoadSuccess(boolean value) {
        this.deleteCodeOnLoadSuccess = value;
    }

    public final int size() {
        return this.shaders.size();
    }

    /** Special: it will automatically add shader to this list. */
    public final Shader use(Shader shader) {
        shader.use();

        // Only a new shader that is not yet loaded raises the count; adding the same shader twice
        // changes nothing.
        if (this.shaders.add(shader) && !shader.isLoaded()) {
            pendingCount.incrementAndGet();
        }
        return shader;
    }

    /**
     * Looks only among registered shaders; an unknown name returns null and adds nothing.
     */
    public final Shader use(String name) {
        Shader shader = get(name);
        if (shader != null) shader.use();
        return shader;
    }
}
