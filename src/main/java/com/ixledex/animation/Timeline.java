/*
 * Tracks a playback time in seconds against an optional duration, where a negative duration such
 * as the default -1 means no end. update advances the time by elapsed milliseconds and reports
 * whether time or duration changed since the previous update. It uses a dirty flag that starts
 * true, is raised by the setters and set, and is cleared by update.
 */
package com.ixledex.animation;

public class Timeline
{
    protected double time = 0.0;

    private double duration = -1.0;

    private boolean changed = true;

    @Override
    public final Timeline clone()
    {
        final Timeline t = new Timeline();
        t.set(this);
        return t;
    }

    public final double getDuration()
    {
        return duration;
    }

    public final float getProgression()
    {
        // A zero or negative duration gives 0; otherwise the result is capped at 1.
        if (duration <= 0.0f)
        {
            return 0.0f;
        }
        else
        {
            final float p = (float) (time / duration);
            return p > 1.0f ? 1.0f : p;
        }
    }

    public final float getTime()
    {
        return (float) time;
    }

    public final double getTimeD()
    {
        return time;
    }

    public final boolean isAtEnd()
    {
        return (duration > 0.0) && (time >= duration);
    }

    public void set(Timeline t)
    {
        this.time = t.time;
        this.duration = t.duration;
        changed = true;
    }

    public final void setDuration(double duration)
    {
        if (this.duration != duration)
        {
            this.duration = duration;
            changed = true;
        }
    }

    public final void setProgression(float progression)
    {
        setTime(duration <= 0.0f ? 0.0f : duration * progression);
    }

    public final void setTime(double time)
    {
        if (this.time != time)
        {
            this.time = time;
            changed = true;
        }
    }

    public final boolean update(long elapsedTime)
    {
        // Elapsed is in milliseconds: 250 at time 1.0 gives 1.25 s, clamped to a non-negative
        // duration, so a duration of 1.1 gives 1.1.
        double t = time + (elapsedTime / 1000.0);
        setTime(((duration >= 0.0) && (t > duration)) ? duration : t);

        final boolean c = changed;
        changed = false;
        return c;
    }
}
