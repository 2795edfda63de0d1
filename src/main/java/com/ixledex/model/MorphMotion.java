/*
 * Describes a named morph animation that maps each morph target name to a keyframe track of
 * percent weights. read decodes the motion name and each target name through Model.readString,
 * passing whether the version byte is above zero, and a repeated target name replaces the earlier
 * track. write always emits version 1 and stores every name as an index into a shared string pool.
 * listKeyTimes gathers the key times of all tracks into one set.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.math.Percent;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MorphMotion
{
  private String name;
  /**
   * Public and mutable; empty after construction until read or callers add tracks.
   */
  public final HashMap<String, KeyFrame<Percent>> targetKeys;
  
//---------------------------------------------------------------------------
//  Constructors
//---------------------------------------------------------------------------  
  
  public MorphMotion(String name)
  {
    this.name = name;
    targetKeys = new HashMap<>();
  }
  
  static final MorphMotion read(ByteInputStream stream, String[] morphTargetName) throws IOException
  {
    int version = stream.readByte();
    String motionName = Model.readString(stream, morphTargetName, version > 0);
    MorphMotion morphMotion = new MorphMotion(motionName);
    
    int numTargetKeys = stream.readInt();    
    for(int i = 0; i < numTargetKeys; ++i)
    {
      String targetName = Model.readString(stream, morphTargetName, version > 0);
      KeyFrame<Percent> keyFrame = KeyFrame.read(stream);
      morphMotion.targetKeys.put(targetName, keyFrame);
    }
        
    return morphMotion;
  }
  
  final void write(ByteOutputStream stream, Array<String> stringPool) throws IOException
  {
    // Writing version 1 sends read down its version > 0 path for the names, which are written
    // below as pool indices.
    stream.writeByte((byte)1);
    // The pool must already hold this name and every target key; Motion.write collects them all
    // before calling this method.
    stream.writeInt(stringPool.indexOf(name));
    
    stream.writeInt(targetKeys.size());
    // HashMap order is unspecified, but each track is written next to its own name index, so the
    // order does not affect reading.
    for(Map.Entry<String, KeyFrame<Percent>> entry : targetKeys.entrySet())
    {
      final String key = entry.getKey();
      final KeyFrame<Percent> value = entry.getValue();
      
      stream.writeInt(stringPool.indexOf(key));
      KeyFrame.write(stream, value, Percent.class);
    }
  }
  
  public final String getName()
  {
    return name;
  } 
  
  public final void listKeyTimes(Set<Float> keyTimes, Animation animation)
  {
    for(KeyFrame<Percent> targetKey : targetKeys.values())
      targetKey.listKeyTimes(keyTimes, animation);
  }
  
  public final void setName(String name)
  {
    this.name = name;
  }
  
  @Override
  public final String toString()
  {
    return getName();
  }
}
