/*
 * Places one Animation on a Timeline using a time offset, an optional keyframed speed curve, an
 * optional weight curve and a loop flag with a pause. toAnimationTime integrates the speed curve
 * forward and toTimelineTime inverts it. getTime folds the result into the animation's range and
 * returns -1 when the track is inactive; getSpeed and getWeight turn that -1 into 0. keyRange and
 * percent are scratch objects shared by every keyframe lookup, so each call overwrites them.
 */
package com.ixledex.animation;

import com.ixledex.math.MathFunc;
import com.ixledex.math.Percent;

public class AnimationTrack {
  private float loopPause, timeOffset;
  private final KeyRange<Percent> keyRange = new KeyRange<Percent>();
  private KeyFrame<Percent> speedKeyFrame, weightKeyFrame;
  private boolean loop;
  private final Percent percent = new Percent();
  
  public AnimationTrack() {
    speedKeyFrame = weightKeyFrame = null;
    timeOffset = 0.0f;
    loop = false;
  }
  
  public final float getLoopPause() {
    return loopPause;
  }
  
  public final float getSpeed(Timeline timeline, double animTime) {
    final double time = timeline.getTimeD();
    
    return animTime == -1.0 ? 0.0f : getSpeedAt(time);
  }
  
  public final KeyFrame<Percent> getSpeed() {
    return speedKeyFrame;
  }
  
  /**
   * No curve, or an empty one, means normal speed.
   */
  public final float getSpeedAt(double time) {
    if (speedKeyFrame == null || speedKeyFrame.isEmpty())
      return 1.0f;
    speedKeyFrame.getKeyRange(keyRange, (float) time);
    keyRange.getValue(percent);
    return percent.get();
  }
  
  public final float getStartTime(Animation animation) {
    return timeOffset + animation.start;
  }
  
  /**
   * Returns -1 before the animation starts and, without looping, after its end, although a time
   * within 0.000001 past end still returns end. With looping, times past end + loopDuration wrap
   * over a period of loopPause plus getLengthInLoop. For start 0, end 10, loop 4, loopDuration 2,
   * loopPause 1 and animTime 15: lend is 12, a is 13, and (15 - 13) % 9 + 4 = 6. A negative
   * loopPause counts as 0.
   */
  public final double getTime(Timeline timeline, Animation animation) {
    double time = timeline.getTimeD();
    final double animTime = toAnimationTime(animation, time);
    if (animTime < animation.start)
      time = -1.0f;
    else if (animTime <= animation.end)
      time = animTime;
    else if (loop) {
      final float lend = animation.end + animation.loopDuration;
      final float deltaPause = MathFunc.max(loopPause, 0.0f);
      if (animTime > lend) {
        final float lstart = animation.getLoopTime();
        final double a = lend + deltaPause;
        time = (animTime - a) % (deltaPause + animation.getLengthInLoop()) + lstart;
        
        if (time > lend || time < lstart)
          time = lstart;
      } else
        time = animTime;
    } else if (animTime < animation.end + 0.000001)
      time = animation.end;
    else
      time = -1.0f;
    return time;
  }
  
  public final float getTimeOffset() {
    return timeOffset;
  }
  
  /**
   * Unlike getWeightAt, an empty but non-null curve here still goes through getKeyRange.
   */
  public final float getWeight(Timeline timeline, double animTime) {
    final double time = timeline.getTimeD();
    
    if (animTime == -1.0f)
      return 0.0f;
    if (weightKeyFrame == null)
      return 1.0f;
    weightKeyFrame.getKeyRange(keyRange, (float) time);
    keyRange.getValue(percent);
    return percent.get();
  }
  
  public final KeyFrame<Percent> getWeight() {
    return weightKeyFrame;
  }
  
  public final float getWeightAt(double time) {
    if (weightKeyFrame == null || weightKeyFrame.isEmpty())
      return 1.0f;
    weightKeyFrame.getKeyRange(keyRange, (float) time);
    keyRange.getValue(percent);
    return percent.get();
  }
  
  public final boolean isLoop() {
    return loop;
  }
  
  public final void setLoop(boolean loop) {
    this.loop = loop;
  }
  
  public final void setLoopPause(float loopPause) {
    this.loopPause = loopPause;
  }
  
  /**
   * A speed of exactly 1 stores no curve, so getSpeedAt returns 1 and toAnimationTime uses plain
   * subtraction; any other value becomes a single key at time 0.
   */
  public final void setSpeed(float speed) {
    KeyFrame<Percent> speeds;
    if (speed == 1.0f)
      speeds = null;
    else {
      speeds = new KeyFrame<Percent>(1);
      speeds.insert(0.0f, new Percent(speed));
    }
    speedKeyFrame = speeds;
  }
  
  public final void setSpeed(KeyFrame<Percent> speed) {
    speedKeyFrame = speed;
  }
  
  public final void setTimeOffset(float timeOffset) {
    this.timeOffset = timeOffset;
  }
  
  /**
   * As with setSpeed(float): 1 clears the curve, and any other value becomes a single key at time
   * 0.
   */
  public final void setWeight(float weight) {
    KeyFrame<Percent> weights;
    if (weight == 1.0f)
      weights = null;
    else {
      weights = new KeyFrame<Percent>(1);
      weights.insert(0.0f, new Percent(weight));
    }
    weightKeyFrame = weights;
  }
  
  public final void setWeight(KeyFrame<Percent> weight) {
    weightKeyFrame = weight;
  }
  
  /**
   * Converts time from timeline to time in given animation.
   * 
   * @param animation
   *          the animation
   * @param time
   *          the time in timeline
   * @return time in animation
   */
  public final double toAnimationTime(Animation animation, double time) {
    double animTime;
    double startTime = getStartTime(animation);
    final double deltaTime = time - startTime;
    // Without a curve, or before the start time, the result is the plain offset: animation start
    // 2, speed 2, offset 0 and time 5 give (5 - 2) * 2 + 2 = 8. A time before the start yields a
    // value below animation.start, which getTime treats as inactive.
    if (deltaTime > 0.0) {
      if (speedKeyFrame != null) {
        int s = speedKeyFrame.getKeyIndexBefore((float) startTime);
        int e = speedKeyFrame.getKeyIndexAfter((float) time);
        float s0 = speedKeyFrame.getTimeAt(s);
        float speed0 = speedKeyFrame.getValueAt(s).get();
        double stepTime;
        // Between the start time and the first key, that key's speed applies unchanged.
        if (startTime < s0) {
          stepTime = s0 - startTime;
          startTime += stepTime;
          animTime = 0.0 + speed0 * stepTime;
        } else
          animTime = 0.0;
        float s1, speed1;
        // integrate the linearly interpolated speed between the keys
        while (s < e) {
          s1 = speedKeyFrame.getTimeAt(s + 1);
          speed1 = speedKeyFrame.getValueAt(s + 1).get();
          
          final double a = Math.max(s0, startTime);
          final double b = Math.min(s1, time);
          stepTime = b - a;
          // Multiplies each step's length by the speed at the midpoint of [a, b] on the line
          // between the two keys, which is exact for linear speed. Keys (0, 1) and (4, 3) with a =
          // 0 and b = 4 give ((0 + 4 - 0) * 2 / 8 + 1) * 4 = 8.
          animTime += ((a + b - 2.0f * s0) * (speed1 - speed0) / (2.0f * (s1 - s0)) + speed0) * stepTime;
          startTime += stepTime;
          
          s0 = s1;
          speed0 = speed1;
          ++s;
        }
        // After the last key, the final speed is held constant.
        animTime = (time - startTime) * speed0 + animTime;
      } else
        animTime = deltaTime + 0.0;
    } else
      animTime = deltaTime + 0.0;
    return animTime * (double) animation.speed + (double) animation.start;
  }
  
  /**
   * Converts the time in given animation to the time in timeline.
   * 
   * @param animation
   *          the animation
   * @param animTime
   *          the time in animation
   * @return the time in timeline
   */
  public final double toTimelineTime(Animation animation, double animTime) {
    // Undoes the animation's start and speed first. Without a curve, animTime 8 with start 2,
    // speed 2 and start time 2 gives (8 - 2) / 2 + 2 = 5, which inverts the example in
    // toAnimationTime.
    double time = (animTime - animation.start) / (double) animation.speed;
    animTime = time;
    time = getStartTime(animation);
    if (speedKeyFrame != null) {
      double t = 0.0, a, v;
      // Walks forward segment by segment, adding each segment's animation time to t until the
      // target is reached. A zero speed ends the walk early and returns the time reached so far.
      while (t < animTime) {
        int i0 = speedKeyFrame.getKeyIndexBefore((float) time);
        int i1 = speedKeyFrame.getKeyIndexAfter((float) time);
        float t1, v1;
        float t0 = speedKeyFrame.getTimeAt(i0);
        float v0 = speedKeyFrame.getValueAt(i0).get();
        // When time sits exactly on a key, the following key becomes the segment end, capped at
        // the last index.
        if (i0 == i1 && time == t0) {
          i1 = MathFunc.min(i1 + 1, speedKeyFrame.size - 1);
        }
        if (i0 == i1 && time >= t0) {
          if (v0 != 0.0f) {
            time += (animTime - t) / v0;
            t = animTime;
          } else
            break;
        } else if (i0 == i1 && time < t0) {
          if (v0 != 0.0f) {
            a = t + v0 * (t0 - time);
            if (a > animTime) {
              time += ((animTime - t) / (a - t)) * (t0 - time);
              t = animTime;
            } else {
              t = a;
              time = t0;
            }
          } else
            break;
        } else {
          t1 = speedKeyFrame.getTimeAt(i1);
          v1 = speedKeyFrame.getValueAt(i1).get();
          
          if (v0 != 0.0f || v1 != 0.0f) {
            v = (((Math.max(t0, time) - t0) * (v1 - v0) / (t1 - t0) + v0 + v1)
                / 2.0) * (t1 - time);
            a = t + v;
            
            if (a > animTime) {
              v = animTime - t;
              
              // solve the quadratic for the time at which the target is reached
              final float sl = (v1 - v0) / (t1 - t0);
              final float b = v0 - sl * t0;
              if (sl == 0.0f)
                time += (v / (a - t)) * (t1 - time);
              else {
                final float cx = b * 2.0f / sl;
                final float dis = cx * cx - -4.0f * (float) (2.0 * v / sl + (time * time + cx * time));
                // A zero discriminant takes its single root. A positive one takes the smaller root
                // if it lies within (time, t1) and the larger root otherwise. A negative one falls
                // back to linear interpolation across the segment.
                if (dis == 0.0f)
                  time = -cx / 2.0f;
                else if (dis > 0.0f) {
                  final float sqrt = MathFunc.sqrt(dis);
                  final float s = (-cx - sqrt) / 2.0f;
                  if (s > time && s < t1)
                    time = s;
                  else
                    time = ((-cx + sqrt) / 2.0f);
                } else
                  time += (v / (a - t)) * (t1 - time);
              }
              t = animTime;
            } else {
              t = a;
              time = t1;
            }
          } else
            break;
        }
      }
    } else {
      time += animTime;
    }
    return time;
  }
  
  /**
   * Offsetting by minus the animation's start makes getStartTime 0, so timeline time 0 maps to the
   * animation's start; null resets the offset and turns looping off.
   */
  public final void useAnimation(Animation animation) {
    if (animation != null) {
      timeOffset = -animation.start;
      loop = animation.isLoop();
    } else {
      timeOffset = 0.0f;
      loop = false;
    }
  }
}
