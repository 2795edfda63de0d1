/*
 * Keeps shader uniforms in insertion order with at most one per name, found by linear search.
 * addUniform and setOrAddUniform add entries. syncValues copies values from another state into the
 * entries here that have the same name.
 */
package com.ixledex.shader;

import com.ixledex.util.Array;
import com.ixledex.util.IValueCopy;

/** Ordered list of shader uniforms, unique by name. */
public final class ShaderState {
    private final Array<ShaderUniform<?>> uniforms;

    /**
     * If a uniform with that name exists, it is returned and the argument is neither added nor
     * reset. resetLocation runs only on a newly added uniform.
     */
    public final <T extends IValueCopy<T>> ShaderUniform<T> addUniform(ShaderUniform<T> uniform) {
        @SuppressWarnings("unchecked")
        ShaderUniform<T> existing = (ShaderUniform<T>)getUniform(uniform.getName());

        if (existing != null) return existing;
        else {
            this.uniforms.add(uniform);
            uniform.resetLocation();
            return uniform;
        }
    }

    public final int getNumUniforms() {
        return this.uniforms.size();
    }

    @SuppressWarnings("unchecked")
    public final <T extends IValueCopy<T>> ShaderUniform<T> getUniform(int index) {
        return (ShaderUniform<T>)this.uniforms.get(index);
    }

    @SuppressWarnings("unchecked")
    public final <T extends IValueCopy<T>> ShaderUniform<T> getUniform(String name) {
        // Returns the first match; addUniform keeps names unique, so there is no second one.
        for (int i = 0; i < this.uniforms.size(); i++) {
            ShaderUniform<T> uniform = (ShaderUniform<T>)this.uniforms.get(i);
            if (name.equals(uniform.getName())) return uniform;
        }
        return null;
    }

    protected final int indexOf(ShaderUniform<?> uniform) {
        return this.uniforms.indexOf(uniform);
    }

    protected final boolean removeUniform(ShaderUniform<?> uniform) {
        return this.uniforms.remove(uniform);
    }

    @SuppressWarnings("unchecked")
    public final <T extends IValueCopy<T>> ShaderUniform<T> setOrAddUniform(String name, T value) {
        ShaderUniform<T> uf = (ShaderUniform<T>)getUniform(name);
        if (uf == null) {
            // A new uniform takes its type from this first value; an existing uniform is reused as
            // it is and only its value changes.
            uf = new ShaderUniform<T>(name, ShaderUniform.detectType(value));
            addUniform(uf);
        }
        uf.setValue(value);
        return uf;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public final void syncValues(ShaderState uniformList) {
        for (int i = 0; i < uniformList.uniforms.size(); i++) {
            ShaderUniform<?> src = uniformList.uniforms.get(i);
            ShaderUniform dst = getUniform(src.getName());

            try {
                dst.setValue(src.getValue());
            }
            catch (Throwable t) {}
        }
    }

    public ShaderState () {
        this.uniforms = new Array<ShaderUniform<?>>();
    }
}
