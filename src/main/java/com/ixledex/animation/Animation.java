/*
 * Stores a named time range of an animation with its loop point, loop duration and playback speed,
 * plus the names of the skeleton and morph motions it drives. It converts between times and a
 * 0-to-1 progression. read and write exchange it with a stream, storing each name as an index into
 * a shared string table.
 */
package com.ixledex.animation;

import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.MathFunc;
import com.ixledex.model.Model;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashSet;

public class Animation implements Cloneable {
  public float start, end, loop, loopDuration, speed;
  public String name, skeletonMotion;
  public final HashSet<String> morphMotions;
  
  public Animation() {
    start = end = loop = loopDuration = 0.0f;
    speed = 1.0f;
    skeletonMotion = null;
    morphMotions = new HashSet<String>();
  }
  
  /**
   * The version byte sets the layout: version 0 ends after the five floats, version 1 and up adds
   * the skeleton and morph motion names, and from version 2 on Model.readString is told to decode
   * names differently.
   */
  public static final Animation read(ByteInputStream vin, String strings[])
      throws IOException {
    int version = vin.readByte();
    boolean v2 = version >= 2;
    Animation a = new Animation();
    a.name = Model.readString(vin, strings, v2);
    a.start = vin.readFloat();
    a.end = vin.readFloat();
    a.loop = vin.readFloat();
    a.loopDuration = vin.readFloat();
    a.speed = vin.readFloat();
    if (version > 0) {
      a.skeletonMotion = Model.readString(vin, strings, v2);
      final int numberOfMorphMotions = vin.readInt();
      String mname;
      for (int i = 0; i < numberOfMorphMotions; ++i) {
        mname = Model.readString(vin, strings, v2);
        a.morphMotions.add(mname);
      }
    }
    return a;
  }
  
  /**
   * morphMotions is final, so the copy fills the new instance's own set instead of sharing this
   * one's.
   */
  @Override
  public final Animation clone() {
    Animation a = new Animation();
    a.name = name;
    a.start = start;
    a.end = end;
    a.loop = loop;
    a.loopDuration = loopDuration;
    a.speed = speed;
    a.skeletonMotion = skeletonMotion;
    a.morphMotions.addAll(morphMotions);
    return a;
  }
  
  public final float getLength() {
    return end - start;
  }
  
  /**
   * With start 0, end 10, loop 4 and loopDuration 2, getLoopTime is 4 and this returns 10 - 4 + 2
   * = 8.
   */
  public final float getLengthInLoop() {
    return end - getLoopTime() + loopDuration;
  }
  
  public final float getLoopTime() {
    // A loop point outside [start, end) falls back to start.
    return loop >= start && loop < end ? loop : start;
  }
  
  /**
   * With start 2 and end 6, time 4 gives 0.5; times before 2 clamp to 0 and times after 6 clamp to
   * 1.
   */
  public final float getProgression(float time) {
    return MathFunc.clamp((time - start) / (end - start), 0f, 1f);
  }
  
  public final float getTime(float progression) {
    return MathFunc.clamp(progression, 0.0f, 1.0f) * (end - start) + start;
  }
  
  public final boolean isLoop() {
    return loop < end;
  }
  
  @Override
  public final String toString() {
    return name == null ? "" : name;
  }
  
  public final void write(ByteOutputStream vout, Array<String> strings)
      throws IOException {
    // Always writes version 2 with names as strings.indexOf positions, so read needs the same
    // string table in the same order.
    vout.writeByte((byte) 2);
    vout.writeInt(strings.indexOf(name));
    vout.writeFloat(start);
    vout.writeFloat(end);
    vout.writeFloat(loop);
    vout.writeFloat(loopDuration);
    vout.writeFloat(speed);
    vout.writeInt(strings.indexOf(skeletonMotion));
    vout.writeInt(morphMotions.size());
    for (String mname : morphMotions)
      vout.writeInt(strings.indexOf(mname));
  }
}
