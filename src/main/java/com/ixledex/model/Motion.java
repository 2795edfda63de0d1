/*
 * Bundles an animation with an optional joint motion and any morph motions, and moves them to and
 * from a stream that shares one string pool. In the stream layout, version 2 and later begin with
 * the pool, versions above 0 carry a joint-motion presence flag and a morph-motion list, and
 * version 0 carries a joint motion with no morph motions. load merges the content into a model
 * only when the model has no animation of the same name. write always emits version 2 and builds
 * the pool from every name the nested writers look up.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.io.ByteInputStream;
import com.ixledex.io.ByteOutputStream;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.HashSet;

public final class Motion
{
  public final Animation animation;
  public final JointMotion jointMotion;
  public final MorphMotion[] morphMotions;
  
  public Motion(Animation animation, JointMotion motion)
  { this(animation, motion, null); }
  
  public Motion(Animation animation, JointMotion motion, MorphMotion[] morphMotions)
  {
    // A null argument becomes an empty array, so loops over morphMotions need no null check.
    this.morphMotions = morphMotions != null ? morphMotions : new MorphMotion[0];    
    this.animation = animation;
    this.jointMotion = motion;
  }  
  
  public static final Motion read(ByteInputStream stream) throws IOException
  {
    int version = stream.readByte();
    Animation animation;    
    
    String[] stringPool;
    if(version >= 2)
    {
      int stringPoolSize = stream.readInt();
      stringPool = new String[stringPoolSize];
      
      for(int i = 0; i < stringPoolSize; ++i)
        stringPool[i] = Model.readString(stream, null, false);
    }
    else
      stringPool = new String[0];
    
    animation = Animation.read(stream, stringPool);
    
    JointMotion jointMotion = null;
    MorphMotion[] morphMotions = new MorphMotion[0];
    
    if(version > 0)
    {      
      if(Model.readBoolean(stream))
        jointMotion = JointMotion.read(stream, stringPool);
      int morphMotionCount = stream.readInt();
      morphMotions = new MorphMotion[morphMotionCount];
      for(int i = 0; i < morphMotionCount; ++i)
        morphMotions[i] = MorphMotion.read(stream, stringPool); 
    }
    else if(version == 0)
    {
      jointMotion = JointMotion.read(stream, stringPool);
    }
    
    return new Motion(animation, jointMotion, morphMotions);
  }
  
  public final void load(Model model)
  {
    // Skipping an animation name the model already has keeps repeated loads of the same motion
    // from merging it twice; morph motions are added even when there is no skeleton.
    if(model.getAnimation(animation.name) == null)
    {
      if(model.skeleton != null && jointMotion != null)
        model.skeleton.merge(model, this);
      
      for(MorphMotion morphMotion : morphMotions)
        model.addMorphMotion(morphMotion);
    }
  }
  
  public final void write(ByteOutputStream stream) throws IOException
  {
    final byte version = 2;
    stream.writeByte(version);
    
    // Collect all the unique strings
    HashSet<String> uniqueStringSet = new HashSet<>();
    // Gathers every string the nested writers look up with indexOf: animation, skeleton-motion,
    // morph-motion, joint and morph target names. The set removes duplicates so each string gets
    // one pool index.
    uniqueStringSet.add(animation.name);
    uniqueStringSet.add(animation.skeletonMotion);
    for(String motionName : animation.morphMotions)
      uniqueStringSet.add(motionName);
    if(jointMotion != null)
    {
      uniqueStringSet.add(jointMotion.name);
      for(Joint joint : jointMotion.joints)
        uniqueStringSet.add(joint.name); 
    }
    for(MorphMotion morphTarget : morphMotions)
    {
      uniqueStringSet.add(morphTarget.getName());
      uniqueStringSet.addAll(morphTarget.targetKeys.keySet());
    }
    // Null is removed, for example when there is no skeleton motion, so no null is written into
    // the pool.
    uniqueStringSet.remove(null);
    String[] uniqueStrings = new String[uniqueStringSet.size()];
    uniqueStringSet.toArray(uniqueStrings);
    // Pool order follows HashSet iteration and is arbitrary, but readers use the indices stored in
    // the stream, so any order works.
    Array<String> stringPool = Array.of(uniqueStrings);
    
    int stringPoolSize = stringPool.size();
    stream.writeInt(stringPoolSize);
    for(int i = 0; i < stringPoolSize; ++i)
      Model.writeString(stream, stringPool.get(i));
    
    animation.write(stream, stringPool);
    // This presence flag matches the one read on the version > 0 path of read.
    Model.writeBoolean(stream, jointMotion != null);
    if(jointMotion != null)
      jointMotion.write(stream, stringPool);
    
    int morphTargetCount = morphMotions.length;
    stream.writeInt(morphTargetCount);
    for(int i = 0; i < morphTargetCount; ++i)
      morphMotions[i].write(stream, stringPool);
  }
}
