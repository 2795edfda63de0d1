/*
 * Stores vertex deltas for each named morph target, plus per-target caches of bounding-volume
 * deltas for each volume type. read loads the deltas and any volumes stored in the stream, and
 * getVolume computes missing ones from the base volume and the target's vertices. blend produces
 * deformed vertices by copying the source and adding each target's delta scaled by the weights
 * held in GeometryData, while getHwTargets fills a fixed number of slots from the pending names
 * and weights. multiply transforms the deltas and clears every volume cache.
 */
package com.ixledex.model;

import com.ixledex.io.ByteInputStream;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.visibility.Box;
import com.ixledex.visibility.Capsule;
import com.ixledex.visibility.Cylinder;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.Sphere;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.render.VolumeBuilder;

public final class MorphTargets
{
  /**
   * Number of slots getHwTargets fills; hwTargets, hwTargetWeights and the pending name and weight
   * arrays must each have at least this many entries.
   */
  public static final int NUM_HW_TARGETS = 4; 
  final HashMap<String, Percent> percents = new HashMap<>();
  final HashMap<String, VertexData> vertexDatas = new HashMap<>();
  final HashMap<String, Box> boxes = new HashMap<>();
  final HashMap<String, Sphere> spheres = new HashMap<>();
  final HashMap<String, Cylinder> cylinders = new HashMap<>();
  final HashMap<String, Capsule> capsules = new HashMap<>();
  
  boolean[] enabled;
  
  static final MorphTargets read(ByteInputStream stream, String[] morphTargetNames) throws IOException
  {
    int version = stream.readByte();
    MorphTargets morphTargets = new MorphTargets();    
    int numTarget = stream.readInt();
    
    for(int i = 0; i < numTarget; ++i)
    {
      String targetName = Model.readString(stream, morphTargetNames, version > 0);
      // Per-target version byte; the cylinder and capsule flags follow only when it is above zero.
      int collVersion = stream.readByte();
      
      // Read the vertex data delta
      VertexData vertexDataDelta = VertexData.read(stream, morphTargetNames);
      morphTargets.vertexDatas.put(targetName, vertexDataDelta);    
      
      // Read the bounding volume deltas
      if(Model.readBoolean(stream))
      {
        Box box = Model.readBox(stream);
        morphTargets.boxes.put(targetName, box);
      }
      if(Model.readBoolean(stream))
      {
        Sphere sphere = Model.readSphere(stream);
        morphTargets.spheres.put(targetName, sphere);
      }
      if(collVersion > 0)
      {
        if(Model.readBoolean(stream))
        {
          Cylinder cylinder = Model.readCylinder(stream);
          morphTargets.cylinders.put(targetName, cylinder);
        }
        if(Model.readBoolean(stream))
        {
          Capsule capsule = Model.readCapsule(stream);
          morphTargets.capsules.put(targetName, capsule);
        }
      }
    }
    return morphTargets;
  }
  
  /**
   * Returns null when the name has no vertex delta; otherwise returns the cached volume, or
   * computes it from the base volume and the target's vertices and caches it.
   */
  final IVolume<?> getVolume(VolumeType vType, GeometryData geometryData, String  targetName)
  {
    boolean isBox = vType == VolumeType.BOX, isSphere = vType == VolumeType.SPHERE;
    boolean isCylinder = vType == VolumeType.CYLINDER;
    boolean isCapsule = vType == VolumeType.CAPSULE;
    VertexData baseVertices = geometryData.getVertices();
    VertexData targetVertices = vertexDatas.get(targetName);
    IVolume vol;
    if(targetVertices == null)
      vol = null;
    else
    {
      if(isBox)
      {
        vol = boxes.get(targetName);
        if(vol != null) return vol;
      }
      else if(isSphere)
      {
        vol = spheres.get(targetName);
        if(vol != null) return vol;
      }
      else if(isCylinder)
      {
        vol = cylinders.get(targetName);
        if(vol != null) return vol;
      }
      else if(isCapsule)
      {
        vol = capsules.get(targetName);
        if(vol != null) return vol;
      }
      
      IVolume baseVol = geometryData.getBaseVolume(vType);
      IVolume fullVol = VolumeBuilder.computeVolume(vType, geometryData, baseVertices, targetVertices);
      // The clone, not fullVol, receives the subtract result, so it has the concrete volume type
      // needed by the casts below; an unrecognised type is computed but not cached.
      vol = fullVol.clone();
      vol.subtract(fullVol, baseVol);
      
      if(isBox) boxes.put(targetName, (Box)vol);
      else if(isSphere) spheres.put(targetName, (Sphere)vol);
      else if(isCylinder) cylinders.put(targetName, (Cylinder)vol);
      else if(isCapsule) capsules.put(targetName, (Capsule)vol);
    }
    return vol;
  }  
  
  // Resets the destination to the source data and adds the weighted morph target deltas.
  final void blend(GeometryData geometryData, VertexData srcVertexDatas, VertexData destVertexDatas, boolean updateTangents)
  {
    // Copy the base positions, normals and tangents
    destVertexDatas.positions.setElements(srcVertexDatas.positions, 0, 0);
    // Normals are copied only when both sides have them, and tangents only when updateTangents is
    // set, so otherwise the destination tangents keep whatever they held.
    if(srcVertexDatas.normals != null && destVertexDatas.normals != null)
      destVertexDatas.normals.setElements(srcVertexDatas.normals, 0, 0);
    if(updateTangents && srcVertexDatas.tangents != null && destVertexDatas.tangents != null)
      destVertexDatas.tangents.setElements(srcVertexDatas.tangents, 0, 0);
    
    // For each morph component apply the blending
    String[] names = geometryData.morphTargetNames;
    // Names and weights are paired by index, so the weights array must be at least as long as the
    // names array.
    float[] percents = geometryData.morphWeights;
    if(names != null && percents != null)
    {
      for(int i = 0, len = names.length; i < len; ++i)
      {
        String name = names[i];
        float percent = percents[i];
        VertexData targetVertexData = getTargetVertexData(name);
        // Targets with a zero weight or no vertex data are skipped. Example: source position
        // (1,0,0), delta (2,0,0) and weight 0.5 give (2,0,0).
        if(targetVertexData != null && percent != 0)
        {
          destVertexDatas.positions.addScale(targetVertexData.positions, percent);
          if(targetVertexData.normals != null && destVertexDatas.normals != null)
            destVertexDatas.normals.addScale(targetVertexData.normals, percent);
          if(updateTangents && targetVertexData.tangents != null && destVertexDatas.tangents != null)
            destVertexDatas.tangents.addScale(targetVertexData.tangents, percent);
        }
      }
    }
  }

  public final void addTarget(String name, VertexData vertexData)
  {
    vertexDatas.put(name, vertexData);
  }
  
  /**
   * Each vertex delta is cloned into the copy; the volume caches start empty and are rebuilt on
   * demand.
   */
  @Override
  protected final MorphTargets clone()
  {
    MorphTargets targets = new MorphTargets();
    for(Map.Entry<String, VertexData> entry : vertexDatas.entrySet())
    {
      VertexData copyVertexData = entry.getValue().clone();
      targets.vertexDatas.put(entry.getKey(), copyVertexData);
    }
    return targets;
  }
  
  /**
   * With no pending names every slot becomes null and the weights array is left unchanged;
   * otherwise exactly NUM_HW_TARGETS slots are copied, and a name without vertex data yields a
   * null slot.
   */
  public final void getHwTargets(GeometryData geometryData, VertexData[] hwTargets, float[] hwTargetWeights)
  {
    if(geometryData.pendingMorphNames == null)
      Arrays.fill(hwTargets, null);
    else
    {
      String[] names = geometryData.pendingMorphNames;
      float[] weights = geometryData.pendingMorphWeights;
      for(int i = 0; i < MorphTargets.NUM_HW_TARGETS; ++i)
      {
        hwTargets[i] = this.getTargetVertexData(names[i]);
        hwTargetWeights[i] = weights[i]; 
      }
    }
  }
  
  public final int getNumTargets()
  {
    return vertexDatas.size();
  }
  
  public final Set<String> getTargetNames()
  {
    return vertexDatas.keySet();
  }
  
  public final VertexData getTargetVertexData(String name)
  {
    return vertexDatas.get(name);
  }
  
  public final Iterable<VertexData> getTargetVertexDatas()
  {
    return vertexDatas.values();
  }
  
  /**
   * Transforms every delta and drops the cached volumes, which were derived from the old vertices;
   * it returns false in every case.
   */
  public final boolean multiply(Mat4x4 tm)
  {
    for(Map.Entry<String, VertexData> entry : vertexDatas.entrySet())
      entry.getValue().multiply(tm);
    
    boxes.clear();
    spheres.clear();
    cylinders.clear();
    capsules.clear();
    
    return false;
  }
  
  /**
   * The local flags shadow the cache fields; every target gets each selected volume type cached.
   */
  public final void precomputeBoundingVolumes(int vOptions, GeometryData geometryData)
  {
    boolean boxes = VolumeOptions.isOfType(vOptions, VolumeType.BOX);
    boolean spheres = VolumeOptions.isOfType(vOptions, VolumeType.SPHERE);
    boolean cylinders = VolumeOptions.isOfType(vOptions, VolumeType.CYLINDER);
    boolean capsules = VolumeOptions.isOfType(vOptions, VolumeType.CAPSULE);
    
    for(String targetName : getTargetNames())
    {
      if(boxes)
        getVolume(VolumeType.BOX, geometryData, targetName);
      if(spheres)
        getVolume(VolumeType.SPHERE, geometryData, targetName);
      if(cylinders)
        getVolume(VolumeType.CYLINDER, geometryData, targetName);
      if(capsules)
        getVolume(VolumeType.CAPSULE, geometryData, targetName);
    }
  }
}
