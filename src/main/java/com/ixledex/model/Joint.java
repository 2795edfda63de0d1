/*
 * A named skeleton joint storing its parent index and key-frame transforms. read builds one from
 * the stream in this order: a compression byte, the name, the parent index, then the keys.
 * compareTo orders joints by parent index, and multiplyKeys changes only root joints.
 */
package com.ixledex.model;

import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyFrameTransform;
import com.ixledex.io.ByteInputStream;
import com.ixledex.math.Transform;

import java.io.IOException;

public final class Joint implements Cloneable, Comparable<Joint> {

    public String name;

    /** The parent index. */
    public int parent;

    /** The key frame transformation. */
    public KeyFrame<Transform> keys;

    public Joint(final String name) {
        this.name = name;

        parent = -1;
        keys = new KeyFrame<>(1);
    }

    static final Joint read(final ByteInputStream dataIn, final String[] strings) throws IOException {
        // A positive byte means the name is read in compressed form by Model.readString.
        final boolean compress = dataIn.readByte() > 0;

        final String name = Model.readString(dataIn, strings, compress);
        final int parent = dataIn.readInt();

        final KeyFrame keys = KeyFrame.read(dataIn);

        final Joint joint = new Joint(name);
        joint.parent = parent;
        joint.keys = keys;
        return joint;
    }

    /**
     * Only a root joint, one whose parent is negative, has parentTransform applied to its keys;
     * other joints are left unchanged.
     */
    final void multiplyKeys(final Transform parentTransform) {
        if (parent < 0) {
            KeyFrameTransform.multiply(keys, parentTransform, false);
        }
    }

    @Override
    public final Joint clone() {
        final Joint joint = new Joint(name);
        joint.parent = parent;
        // The keys go into a new KeyFrameTransform of the same size and are filled with set, so
        // the clone does not share the source's key container, even when the source holds a plain
        // KeyFrame.
        joint.keys = new KeyFrameTransform(keys.size());
        joint.keys.set(keys);
        return joint;
    }

    @Override
    public final int compareTo(final Joint j) {
        // Parent indices are subtracted, so roots at -1 sort first; for example, parents -1 and 2
        // give -3.
        return parent - j.parent;
    }

    public final String getName() {
        return name;
    }

    /**
     * Gets the parent joint index, negative for a root joint.
     */
    public final int getParent() {
        return parent;
    }

    public final void setParent(final int parent) {
        this.parent = parent;
    }

    @Override
    public final String toString() {
        return name;
    }
}
