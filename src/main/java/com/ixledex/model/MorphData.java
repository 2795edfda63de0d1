/*
 * Holds a morph's keyframed vertex data together with per-frame caches of bounding volumes (boxes,
 * spheres, cylinders, capsules) indexed by frame number. read fills the frames and any stored
 * volumes from a stream, and the cylinder and capsule sections are present only when the version
 * byte is above zero. getVolume returns a cached volume or builds one from that frame's vertices
 * and stores it, and precomputeBoundingVolumes runs it over every frame for the selected types.
 * addFrame and multiply clear all four caches because cached volumes would no longer match the
 * vertices.
 */
package com.ixledex.model;

import com.ixledex.animation.Animation;
import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ByteInputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;
import com.ixledex.util.Iterables;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.Set;

import app.render.KeyDataToVertexConverter;
import app.render.VolumeBuilder;

public final class MorphData implements Cloneable
{
  /**
   * Key times paired with per-frame vertex data; the frame numbers used by the volume caches and
   * getFrameVertexData are positions in this sequence.
   */
  final KeyFrame<VertexData> frames = new KeyFrame<>(1);
  /**
   * A slot past the end or holding null counts as missing, and getVolume computes and stores it.
   */
  final Array<Box> boxes = new Array<Box>(1);
  final Array<Sphere> spheres = new Array<Sphere>(1);
  final Array<Cylinder> cylinders = new Array<Cylinder>(1);
  final Array<Capsule> capsules = new Array<Capsule>(1);
  
  static final MorphData read(ByteInputStream stream, String[] morphTargetNames) throws IOException
  {
    // Stream order must stay: version, frame count and frames, box count and boxes, sphere count
    // and spheres, then cylinders and capsules only for newer versions.
    int version = stream.readByte();
    MorphData data = new MorphData();  
    int frameCount = stream.readInt();
    for(int i = 0; i < frameCount; ++i)
    {
      float keyTime = stream.readFloat();
      VertexData vertexData = VertexData.read(stream, morphTargetNames);
      data.frames.insertOrdered(keyTime, vertexData, i);
    }
    
    // Read the boxes
    int boxCount = stream.readInt();
    if(boxCount > 0)
    {
      data.boxes.setSize(boxCount);
      for(int i = 0; i < boxCount; ++i)
        data.boxes.set(i, Model.readBox(stream));
    }
    
    // Read the spheres
    int sphereCount = stream.readInt();
    if(sphereCount > 0)
    {
      data.spheres.setSize(sphereCount);
      for(int i = 0; i < sphereCount; ++i)
        data.spheres.set(i, Model.readSphere(stream));
    }    
    
    // Version 0 streams end after the spheres, so their cylinder and capsule caches stay empty
    // until getVolume fills them.
    if(version > 0)
    {
      // Read the cylinders
      int cylinderCount = stream.readInt();
      if(cylinderCount > 0)
      {
        data.cylinders.setSize(cylinderCount);
        for(int i = 0; i < cylinderCount; ++i)
          data.cylinders.set(i, Model.readCylinder(stream));
      }
      
      // Read the capsules
      int capsuleCount = stream.readInt();
      if(capsuleCount > 0)
      {
        data.capsules.setSize(capsuleCount);
        for(int i = 0; i < capsuleCount; ++i)
          data.capsules.set(i, Model.readCapsule(stream));
      }
    }
    return data;
  }
  
  /**
   * Returns the cached volume of the requested type for the frame, or computes one from that
   * frame's vertex data and caches it before returning.
   */
  final IVolume<?> getVolume(GeometryData geometryData, VolumeType vType, int frame)
  {
    boolean isBox = vType == VolumeType.BOX, isSphere = vType == VolumeType.SPHERE;
    boolean isCylinder = vType == VolumeType.CYLINDER;
    boolean isCapsule = vType == VolumeType.CAPSULE;
    
    Array<?> list;
    if(isBox) list = boxes;
    else if(isSphere) list = spheres;
    else if(isCylinder) list = cylinders;
    else if(isCapsule) list = capsules;
    else list = null;
    
    IVolume<?> vol = null;
    if(list != null && list.size() > frame)
      vol = (IVolume<?>)list.get(frame);
    
    if(vol == null)
    {
      VertexData frameData = getFrameVertexData(frame);
      vol = VolumeBuilder.computeVolume(vType, geometryData, frameData, null);
      
      // The list grows to cover every existing frame, not just the requested one: with 3 frames
      // and frame 1 missing it becomes size 3, and with frame 5 requested it becomes size 6 so
      // slot 5 exists.
      int numFrames = MathFunc.max(frame + 1, getNumFrames());
      if(isBox)
      {
        if(boxes.size() <= frame) boxes.setSize(numFrames); 
        boxes.set(frame, (Box)vol);
      } 
      else if(isSphere)
      {
        if(spheres.size() <= frame) spheres.setSize(numFrames);
        spheres.set(frame, (Sphere)vol);
      }
      else if(isCylinder)
      {
        if(cylinders.size() <= frame) cylinders.setSize(numFrames);
        cylinders.set(frame, (Cylinder)vol);
      }
      else if(isCapsule)
      {
        if(capsules.size() <= frame) capsules.setSize(numFrames);
        capsules.set(frame, (Capsule)vol);
      }
    }
    return vol;
  }    
  
  /**
   * Inserting by key time can change which vertex data a frame index refers to, so all cached
   * volumes are dropped rather than left at a possibly wrong index.
   */
  public final void addFrame(float keyTime, VertexData data)
  {
    frames.insert(keyTime, data);
    boxes.clear();
    spheres.clear();
    cylinders.clear();
    capsules.clear();
  }   
  
  /**
   * Only the frames are copied; the copy's volume caches start empty and are rebuilt on demand.
   */
  @Override
  protected final MorphData clone()
  {
    MorphData morphData = new MorphData();
    morphData.frames.set(frames.clone());
    
    return morphData;
  }  
  
  public final VertexData getFrameVertexData(int frame)
  {
    return frames.getValueAt(frame);
  }
  
  public final Iterable<VertexData> getFrameVertexDatas()
  {
    return Iterables.map(frames, new KeyDataToVertexConverter());
  } 
  
  public final KeyFrame<VertexData> getFrames()
  {
    return frames;
  }  
  
  public final int getNumFrames()
  {
    return frames.size();
  }
  
  public final void listKeyTimes(Set<Float> keyTimes, Animation animation)
  {
    frames.listKeyTimes(keyTimes, animation);
  }
  
  /**
   * Transforms every frame's vertices and reports whether any frame changed; the non-short-circuit
   * |= makes sure each frame is transformed even after one returns true.
   */
  public final boolean multiply(Mat4x4 tm)
  {
    boolean transformed = false;
    for(VertexData data : getFrameVertexDatas())
      transformed |= data.multiply(tm);

    // Cached volumes were computed from the old positions, so they are cleared and rebuilt on next
    // request.
    boxes.clear();
    spheres.clear();
    cylinders.clear();
    capsules.clear();
    
    return transformed;
  }
  
  /**
   * The local flags shadow the cache fields of the same names; each selected type is filled for
   * every frame so later getVolume calls hit the cache.
   */
  public final void precomputeBoundingVolumes(int vOptions, GeometryData geometryData)
  {
    boolean boxes = VolumeOptions.isOfType(vOptions, VolumeType.BOX);
    boolean spheres = VolumeOptions.isOfType(vOptions, VolumeType.SPHERE);
    boolean cylinders = VolumeOptions.isOfType(vOptions, VolumeType.CYLINDER);
    boolean capsules = VolumeOptions.isOfType(vOptions, VolumeType.CAPSULE);
    
    int frameCount = getNumFrames();
    for(int i = 0; i < frameCount; ++i)
    {
      if(boxes)
        getVolume(geometryData, VolumeType.BOX, i);
      if(spheres)
        getVolume(geometryData, VolumeType.SPHERE, i);
      if(cylinders)
        getVolume(geometryData, VolumeType.CYLINDER, i);
      if(capsules)
        getVolume(geometryData, VolumeType.CAPSULE, i);
    }
  }
}
