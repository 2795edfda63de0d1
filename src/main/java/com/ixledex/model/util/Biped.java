/*
 * Mirrors biped animation keys, either across a caller's plane or by swapping only the arm or leg
 * pairs. Joint names are grouped into head, torso, arm and leg sets, and left/right name pairs are
 * held in symmetries. Each mirror call first gathers the pairs touching the relevant sets. It then
 * converts the motion to absolute form, mirrors or swaps the key frames in place, and converts it
 * back to relative form. motionToModel separately wraps a Motion in a playable Model.
 */
package com.ixledex.model.util;

import com.ixledex.animation.KeyData;
import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.KeyRange;
import com.ixledex.math.Plane;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.model.Skeleton;
import com.ixledex.model.asset.AssetManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

public final class Biped {

   /**
    * A named group of joints; mirrorPart reflects each joint in it in place, and collectSymmetries
    * uses it to pick which left/right pairs to swap.
    */
   public static final class BipedPart {

      public final HashSet<String> jointNames = new HashSet<String>();
   }

   /**
    * A left/right joint-name pair whose key frames are exchanged when mirroring; equality compares
    * both names, so identical pairs collapse in a HashSet.
    */
   public static final class BipedSymmetry {

      public final String jointNameL;
      public final String jointNameR;

      public BipedSymmetry(String jointNameL, String jointNameR) {
         this.jointNameL = jointNameL;
         this.jointNameR = jointNameR;
      }

      @Override
      public final boolean equals(Object o) {
         boolean b = this == o;
         if (! b && o != null && getClass() == o.getClass()) {
            BipedSymmetry symmetry = (BipedSymmetry)o;
            b = Objects.equals(symmetry.jointNameL, this.jointNameL) && Objects.equals(symmetry.jointNameR, this.jointNameR);
         }
         return b;
      }

      @Override
      public final int hashCode() {
         final long prime = 31;
         long result = 1;
         result = prime * result + jointNameL.hashCode();
         result = prime * result + jointNameR.hashCode();
         // Combines both name hashes in a long, then folds the upper 32 bits into the lower before
         // narrowing to int.
         return (int)(result ^ (result >> 32));
      }
   }

   public final String armConnection;
   public final String legConnection;
   public final BipedPart head;
   public final BipedPart torso;
   public final BipedPart armR;
   public final BipedPart armL;
   public final BipedPart legR;
   public final BipedPart legL;
   public final HashSet<BipedSymmetry> symmetries;
   /**
    * Fixed x axis; mirrorKeyFrame builds every plane from it, so arm and leg swaps always reflect
    * across a plane perpendicular to x.
    */
   private final Vec3 normal;

   public Biped(String armConnection, String legConnection) {
      this.armConnection = armConnection;
      this.legConnection = legConnection;
      this.head = new BipedPart();
      this.torso = new BipedPart();
      this.armR = new BipedPart();
      this.armL = new BipedPart();
      this.legR = new BipedPart();
      this.legL = new BipedPart();
      this.symmetries = new HashSet<Biped.BipedSymmetry>();
      this.normal = new Vec3(1, 0, 0);
   }

   /**
    * Reflects each key of src in place and returns src itself. Each key's plane has the x normal
    * and passes through the position that tgt (the connection joint's keys) gives at that key's
    * time. For example, if the connection sits at x = 2 when a key is at x = 3, the key moves to x
    * = 1.
    */
   private final KeyFrame<Transform> mirrorKeyFrame(KeyFrame<Transform> src, KeyFrame<Transform> tgt) {
      final KeyRange<Transform> kr = new KeyRange<Transform>();
      final Transform transform = new Transform();
      final Vec3 position = new Vec3();
      final Plane plane = new Plane();
      for (int i = 0; i < src.size(); i++) {
         final KeyData<Transform> keyData = src.getIndex(i);
         tgt.getKeyRange(kr, keyData.time);
         kr.getValue(transform);
         transform.getPosition(position);
         plane.setFromNormal(normal, position);
         mirrorTransform(keyData.value, plane);
         // Writes the mutated key back at the same index, so src keeps its length and key times.
         src.setIndex(i, keyData);
      }
      return src;
   }

   /**
    * Mirrors every key across one fixed plane and returns the same KeyFrame object, which the swap
    * code relies on when it reassigns key lists.
    */
   private static KeyFrame<Transform> mirrorKeys(KeyFrame<Transform> keys, Plane plane) {
      for (int i = 0; i < keys.size(); i++) {
         final Transform transform = keys.getValueAt(i);
         mirrorTransform(transform, plane);
         keys.setValueAt(i, transform);
      }
      return keys;
   }

   /**
    * Linear search returning the first pair naming jointName on either side, or null if no pair
    * mentions it.
    */
   private final BipedSymmetry findSymmetry(String jointName) {
      for (Iterator<BipedSymmetry> i = symmetries.iterator(); i.hasNext();) {
         final BipedSymmetry symmetry = i.next();
         if (symmetry.jointNameL.equals(jointName) || symmetry.jointNameR.equals(jointName)) {
            return symmetry;
         }
      }
      return null;
   }

   /**
    * Gathers the pairs touching any joint in either part; a pair found through both its left and
    * right joint is stored once. Joints without a pair are skipped.
    */
   private final HashSet<BipedSymmetry> collectSymmetries(BipedPart partA, BipedPart partB) {
      final HashSet<BipedSymmetry> symmetries = new HashSet<Biped.BipedSymmetry>();
      BipedSymmetry symmetry;

      for (Iterator<String> i = partA.jointNames.iterator(); i.hasNext();) {
         symmetry = findSymmetry(i.next());
         if (symmetry != null) {
            symmetries.add(symmetry);
         }
      }
      for (Iterator<String> i = partB.jointNames.iterator(); i.hasNext();) {
         symmetry = findSymmetry(i.next());
         if (symmetry != null) {
            symmetries.add(symmetry);
         }
      }
      return symmetries;
   }

   private static void mirrorTransform(Transform transform, Plane plane) {
      final Vec3 position = new Vec3();
      transform.getPosition(position);
      plane.mirrorPoint(position, position);
      transform.setPosition(position);
      final Quat orientation = new Quat();
      transform.getRotation(orientation);
      plane.mirrorOrientation(orientation, orientation);
      transform.setRotation(orientation);
   }

   private static void mirrorPart(JointMotion motion, BipedPart part, Plane plane) {
      for (Iterator<String> i = part.jointNames.iterator(); i.hasNext();) {
         final Joint joint = motion.getJoint(i.next());
         mirrorKeys(joint.keys, plane);
      }
   }

   /**
    * Exchanges each pair's key lists after mirroring both across plane, so the left joint plays
    * the reflected right motion and vice versa.
    */
   private static void mirrorSymmetricKeys(JointMotion motion, HashSet<BipedSymmetry> symmetries, Plane plane) {
      for (Iterator<BipedSymmetry> b = symmetries.iterator(); b.hasNext();) {
         final BipedSymmetry symmetry = b.next();
         final Joint jointL = motion.getJoint(symmetry.jointNameL);
         final Joint jointR = motion.getJoint(symmetry.jointNameR);
         final KeyFrame<Transform> keysL = jointL.keys;
         // keysL was saved first because this assignment replaces jointL.keys; without it jointR
         // would receive its own keys back.
         jointL.keys = mirrorKeys(jointR.keys, plane);
         jointR.keys = mirrorKeys(keysL, plane);
      }
   }

   /**
    * Like mirrorSymmetricKeys, but each key is reflected across a plane through the connection
    * joint's position at that key's time. The body's own side-to-side movement therefore carries
    * over instead of flipping across a fixed plane.
    */
   private final void swapSymmetricKeys(JointMotion motion, HashSet<BipedSymmetry> symmetries, String connection) {
      final KeyFrame<Transform> connect = motion.getJoint(connection).keys;
      for (Iterator<BipedSymmetry> b = symmetries.iterator(); b.hasNext();) {
         final BipedSymmetry symmetry = b.next();
         final Joint jointL = motion.getJoint(symmetry.jointNameL);
         final Joint jointR = motion.getJoint(symmetry.jointNameR);
         final KeyFrame<Transform> keysL = jointL.keys;
         jointL.keys = mirrorKeyFrame(jointR.keys, connect);
         jointR.keys = mirrorKeyFrame(keysL, connect);
      }
   }

   /**
    * Builds a Model from a skeleton made of the motion's joints. It adds the motion, computes bind
    * pose matrices from that state, then registers the animation and makes it the current one.
    */
   public static final Model motionToModel(Motion motion) {
      final Model model = new Model(new AssetManager());
      model.skeleton = new Skeleton(motion.jointMotion);
      model.skeleton.addMotion(motion.jointMotion);
      model.skeleton.makeBindPoseMatrices();
      model.addAnimation(motion.animation);
      model.getAnimationContext().setAnimation(motion.animation);
      return model;
   }

   /**
    * Mirrors a whole motion: legs and arms swap sides, while torso and head joints are reflected
    * in place because they have no counterpart.
    */
   public final void mirror(JointMotion motion, Plane plane) {
      final HashSet<BipedSymmetry> legs = collectSymmetries(legL, legR);
      final HashSet<BipedSymmetry> arms = collectSymmetries(armL, armR);
      // The keys are mirrored in absolute form and converted back afterwards, so the caller gets
      // the motion in relative form as before.
      motion.relativeToAbsolute();
      mirrorSymmetricKeys(motion, legs, plane);
      mirrorSymmetricKeys(motion, arms, plane);
      mirrorPart(motion, torso, plane);
      mirrorPart(motion, head, plane);
      motion.absoluteToRelative();
   }

   /**
    * Applies the plane mirror to each motion held by the skeleton, in index order.
    */
   public final void mirror(Skeleton skeleton, Plane plane) {
      for (int i = 0, l = skeleton.getNumMotions(); i < l; i++) {
         mirror(skeleton.getMotion(i), plane);
      }
   }

   /**
    * Swaps only the arm pairs, reflecting around the armConnection joint; legs, torso and head
    * keep their keys.
    */
   public final void mirrorArm(JointMotion motion) {
      motion.relativeToAbsolute();
      swapSymmetricKeys(motion, collectSymmetries(armL, armR), armConnection);
      motion.absoluteToRelative();
   }

   public final void mirrorArm(Skeleton skeleton) {
      for (int i = 0, l = skeleton.getNumMotions(); i < l; i++) {
         mirrorArm(skeleton.getMotion(i));
      }
   }

   /**
    * Swaps only the leg pairs, reflecting around the legConnection joint; arms, torso and head
    * keep their keys.
    */
   public final void mirrorLeg(JointMotion motion) {
      motion.relativeToAbsolute();
      swapSymmetricKeys(motion, collectSymmetries(legL, legR), legConnection);
      motion.absoluteToRelative();
   }

   public final void mirrorLeg(Skeleton skeleton) {
      for (int i = 0, l = skeleton.getNumMotions(); i < l; i++) {
         mirrorLeg(skeleton.getMotion(i));
      }
   }
}
