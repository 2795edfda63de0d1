package com.ixledex.animation;

import com.ixledex.util.IData;

/**
 * One key of a {@link KeyFrame}: a time and the value at that time.
 */
public final class KeyData<T extends IData<T>> implements Cloneable
{
    public final float time;

    public final T value;

    public KeyData(float time, T value)
    {
        this.time = time;
        this.value = value;
    }

    /**
     * The value is cloned too, so the copy can be changed without touching this key.
     */
    @Override
    public final KeyData<T> clone()
    {
        return new KeyData<T>(time, value.clone());
    }
}
