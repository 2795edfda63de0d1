/*
 * Fits a skeleton's bind pose to a pose sampled from a motion, one frame per retargetFrame call,
 * and writes the fitted rotations and root offset into resultMotion. First retargetFrame copies
 * bindMotion into a working pose. Then retargetMotion builds a goal pose in which each kept joint
 * sits on the absolute transform of its name-mapped source joint. Next, kept joints are visited in
 * index order, and their kept ancestor or a sub-parent is rotated so that chain directions turn
 * toward the goal, with twist corrections from getTwistAngle or solveChainTwist. The fields
 * keptJoints, sourceTwists, targetTwists, originalMotion, bindMotion and resultMotion are read but
 * never set by the constructor.
 */
package app.render;

import com.ixledex.animation.KeyData;
import com.ixledex.math.Line;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Joint;
import com.ixledex.model.JointMotion;
import com.ixledex.model.Model;
import com.ixledex.model.Motion;
import com.ixledex.util.Array;
import com.ixledex.visibility.Sphere;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class MotionRetargeter
{
  public final Model model;
  public final Motion motion;
  public final JointMotion targetMotion;
  /**
   * Keys are joint names of the bind-pose copy; values are the joint names looked up in the motion
   * being read.
   */
  private final Map<String,String> jointNameMap;
  public final Set<String> keptJointNames;
  public final boolean useAbsoluteKeys;
  /**
   * When set, joints with no kept descendants also take over their rotation relative to
   * originalMotion after being fitted.
   */
  private final boolean restoreRotations;
  public final boolean fixAxis;

  public MotionRetargeter(Model model, Motion srcMotion, JointMotion trgMotion,
    Map<String,String> nameMap, Set<String> keptJointNames,
    boolean useAbsoluteKeys, boolean restoreRotations, boolean fixAxis)
  {
    this.model = model;
    this.motion = srcMotion;
    this.targetMotion = trgMotion;
    jointNameMap = nameMap;
    this.keptJointNames = keptJointNames;
    this.useAbsoluteKeys = useAbsoluteKeys;
    this.restoreRotations = restoreRotations;
    this.fixAxis = fixAxis;
  }

  /**
   * Each slot gets its own Transform, so callers such as getAbsoluteKeys can write into every
   * entry; n of 0 gives an empty array.
   */
  public static final Transform[] createTransforms(int n)
  {
    Transform[] meshTrns = new Transform[n];
    for (int ti = 0; ti < n; ti++) {
      meshTrns[ti] = new Transform();
    }
    return meshTrns;
  }

  /**
   * Accumulates the first keys of the chain and writes the resulting
   * position; the first joint is skipped unless calcMesh is set.
   */
  private static void computeChainPosition(Array<Joint> chain, Vec3 position,
    boolean calcMesh)
  {
    // gbTrn accumulates parent-first, so the chain must run top joint first, as collectChain
    // returns it.
    Transform gbTrn = new Transform();

    int firstJIndex = calcMesh? 0:1;
    int chainSize = chain.size();
    Transform lcTrn = new Transform();
    Vec3 lcTrnPos = new Vec3();
    Quat lcTrnRot = new Quat();
    for (int ji = firstJIndex; ji < chainSize; ji++) {
      Joint tgtJ = chain.get(ji);
      Transform trn = tgtJ.keys.getValueAt(0);
      // Reset each step so that only the key's position and rotation feed the product. Example:
      // chain [A, B, C] with calcMesh false multiplies B then C, giving C's position in A's frame.
      lcTrn.setIdentity();
      lcTrn.setPosition(trn.getPosition(lcTrnPos));
      lcTrn.setRotation(trn.getRotation(lcTrnRot));
      // Post-multiplying composes the child after its parent: gbTrn = gbTrn * lcTrn.
      gbTrn.multiply(gbTrn, lcTrn);
    }
    gbTrn.getPosition(position);
  }

  /**
   * Depth-first search that stops at the first kept joint on each branch, so only the nearest kept
   * joints are collected. Example: child A kept gives A; child B not kept, with a kept child C,
   * gives C. Indices come from motion.indexOf, so motion must share joint order with keptJoints.
   */
  private final void collectKeptJoints(Array<Joint> keptJoints,
    JointMotion motion, Joint start)
  {
    int jIndex = motion.indexOf(start);
    if (this.keptJoints[jIndex]) {
      keptJoints.add(start);
    } else {
      Array<Joint> childJoints = motion.getChilds(start);
      for (Joint chldJ: childJoints) {
        collectKeptJoints(keptJoints, motion, chldJ);
      }
    }
  }

  /**
   * Finds the nearest kept joints below fromJoint.
   */
  public final Array<Joint> collectKeptDescendants(JointMotion motion,
    Joint fromJoint)
  {
    Array<Joint> keptJoints = new Array<Joint>();
    Array<Joint> childJoints = motion.getChilds(fromJoint);
    for (Joint chldJ: childJoints) {
      collectKeptJoints(keptJoints, motion, chldJ);
    }
    return keptJoints;
  }

  /**
   * One flag per joint position; it is read by retargetMotion, retargetFrame and the chain
   * searches, and must cover every joint index they use.
   */
  public boolean[] keptJoints;

  public final Joint findKeptAncestor(JointMotion motion, Joint jnt)
  {
    // Walks parent indices upward from jnt; jnt itself is not tested. Returns null when no joint
    // reached is kept.
    Joint ancstJ = null;
    while (jnt.parent >= 0) {
      int ancstIndex = jnt.parent;
      // motion.joints is indexed by the parent index stored on each joint.
      jnt = motion.joints[ancstIndex];
      if (keptJoints[ancstIndex]) {
        ancstJ = jnt;
        break;
      }
    }
    return ancstJ;
  }

  /**
   * Returns null when the name has no entry in jointNameMap; otherwise the result is whatever
   * getJoint yields for the mapped name.
   */
  public final Joint findMappedJoint(String jntName, JointMotion targetMotion)
  {
    String otherJntName = jointNameMap.get(jntName);
    return otherJntName == null? null:
      targetMotion.getJoint(otherJntName);
  }

  /**
   * The last joint, the chain's end, is excluded from the test, so a kept end joint still leaves
   * the chain free. A chain of one or zero joints has nothing to test and gives true.
   */
  public final boolean isChainFree(JointMotion motion, Array<Joint> targetChain)
  {
    boolean result = true;

    int czm1 = targetChain.size()-1;
    for (int ji = 0; ji < czm1; ji++) {
      Joint splJ = targetChain.get(ji);
      int trgJIndex = motion.indexOf(splJ);
      if (keptJoints[trgJIndex]) {
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * Twist angle of the chain's accumulated rotation around the axis from
   * its first joint to its last one; the axis is written to axis.
   */
  public static final float getTwistAngle(Array<Joint> trgJToChain, Vec3 axis)
  {
    Quat targetMeshDRot = new Quat();
    // Writes the last joint's position in the first joint's frame into axis; this becomes the
    // decomposition axis once normalized.
    computeChainPosition(trgJToChain, axis, false);
    Quat jntRot = new Quat();
    targetMeshDRot.setIdentity();
    // Rotations of the same joints used for the position (index 1 onward) are accumulated, so the
    // rotation and the axis describe one chain.
    for (int ji = 1, chainSize = trgJToChain.size(); ji < chainSize; ji++) {
      Joint jnt = trgJToChain.get(ji);
      Transform trn = jnt.keys.getValueAt(0);
      trn.getRotation(jntRot);
      targetMeshDRot.multiply(targetMeshDRot, jntRot);
    }
    axis.normalize();
    Quat twist = new Quat();
    Quat swing = new Quat();
    targetMeshDRot.getTwistDecomposition(twist, swing, axis);
    Vec3 rotAxis = new Vec3();
    // The angle is taken from the quaternion written into swing.
    float twistAngle = swing.getAxisAngle(rotAxis);
    // The sign flips when that quaternion's rotation axis points against axis, so the result is a
    // signed angle around axis.
    return MathFunc.sign(rotAxis.dot(axis)) * twistAngle;
  }

  public static final Joint findLoneParent(JointMotion trgMotion, Joint trgJ,
    int trgJIndex, boolean[] affJoints)
  {
    // Same as parent >= 0 && (affJoints[trgJIndex] || affJoints[trgJ.parent]).
    boolean hasAffectedParent = trgJ.parent >= 0 && affJoints[trgJIndex] ||
      trgJ.parent >= 0 && !affJoints[trgJIndex] &&
        affJoints[trgJ.parent];
    Joint lonePJ = null;
    if (hasAffectedParent) {
      lonePJ = trgMotion.joints[trgJ.parent];
      // Climbs from trgJ's parent. Any joint on the way that has more than one child, or is not
      // set in affJoints, ends the search with null. Example: trgJ's parent P1 has one child and
      // is affected, and P1's parent R has parent -1, so R is returned. If the parent is already a
      // top joint, the loop is skipped and that joint is returned directly.
      while (lonePJ.parent >= 0) {
        Array<Joint> bJChilds = trgMotion.getChilds(lonePJ);
        if (bJChilds.size() > 1 ||
          !affJoints[trgMotion.indexOf(lonePJ)]) {
          lonePJ = null;
          break;
        }
        lonePJ = trgMotion.joints[lonePJ.parent];
      }
      // Only a joint whose parent is -1 is returned; that top joint itself is not checked for
      // children or affJoints.
      if (lonePJ != null && lonePJ.parent == -1) {
        ;
      } else {
        lonePJ = null;
      }
    }
    return lonePJ;
  }

  /**
   * Copies the bind pose and moves every kept joint onto the absolute
   * transform of its mapped joint in the source motion at srcTime.
   */
  public final JointMotion retargetMotion(String targetName,
    JointMotion sourceMotion, float srcTime)
  {
    // The goal pose starts from the model's bind pose, with only its first keys, so joints that
    // are not kept keep bind values.
    JointMotion targetMotion = copyWithFirstKeys(targetName,
      model.skeleton.getBindPose());
    int njo = targetMotion.joints.length;
    Transform []srcJToAbsJTrn =
      createTransforms(sourceMotion.joints.length);
    // Source transforms are sampled at srcTime in absolute form, so they can be copied directly
    // onto target joints.
    sourceMotion.getAbsoluteKeys(srcJToAbsJTrn, srcTime);
    // Target keys are made absolute before the overwrite and made parent-relative again at the
    // end, so the copied world transforms land correctly in the hierarchy.
    targetMotion.relativeToAbsolute();
    for (int jindex = 0; jindex < njo; jindex++) {
      if (this.keptJoints[jindex]) {
        Joint trgJ = targetMotion.joints[jindex];
        Joint mappedJ = findMappedJoint(trgJ.name, sourceMotion);
        int mappedJIndex = sourceMotion.indexOf(mappedJ);
        Transform mtrn = srcJToAbsJTrn[mappedJIndex];
        Transform ff = trgJ.keys.getValueAt(0);
        // Writes the mapped absolute transform into the key's own Transform, and setValueAt stores
        // it back as key 0.
        ff.set(mtrn);
        trgJ.keys.setValueAt(0, ff);
      }
    }
    targetMotion.absoluteToRelative();

    return targetMotion;
  }

  public final static JointMotion copyWithFirstKeys(String targetName,
    JointMotion motion)
  {
    int njo = motion.joints.length;
    // duplicateHierarchy keeps joint order, so the same index names the same joint in both motions
    // and in keptJoints.
    JointMotion cpy = motion.duplicateHierarchy(targetName);
    KeyData f;
    for (int jindex = 0; jindex < njo; jindex++) {
      Joint aj = motion.joints[jindex];
      Joint cj = cpy.joints[jindex];
      f = aj.keys.getIndex(0);
      // Only key 0 of each joint is copied, inserted as a clone at its original time, so edits to
      // the copy's keys go into a Transform other than the source key's.
      cj.keys.insert(f.time, ((Transform)f.value).clone());
    }
    return cpy;
  }

  public final static void conjugateRotation(Transform mTransform, Quat rot,
    Quat outCqs)
  {
    // outCqs = M^-1*rot*M
    Quat meshOri = new Quat();
    // Used to express a world-space rotation in the frame of mTransform's orientation before it is
    // post-multiplied onto a local key.
    mTransform.getRotation(meshOri);
    Quat meshOriI = meshOri.clone();
    meshOriI.invert();
    outCqs.multiply(meshOriI, rot);
    outCqs.multiply(outCqs, meshOri);
  }

  public final static void applyRootRotation(Joint jnt, Quat r)
  {
    Quat rot = new Quat();
    Transform trn = jnt.keys.getValueAt(0);
    trn.getRotation(rot);
    // rot = rot * r, so r acts in the joint's own frame before the key is stored back.
    rot.multiply(rot, r);
    trn.setRotation(rot);
    jnt.keys.setValueAt(0, trn);
  }

  /**
   * Writes to outCqs the rotation from dirFrom to dirTo, corrected by the
   * mean twist of the chain joints around dirFrom.
   */
  public final static void solveChainTwist(JointMotion targetMotion,
    int pJIndex, Array<Joint> trgJToChain,
    Transform[] trgAbsJTrn, Transform []restAbsJTrn,
    Vec3 dirFrom, Vec3 dirTo, Quat outCqs)
  {
    Vec3 pPos = new Vec3();
    Vec3 pPosR = new Vec3();
    //
    Vec3 chldPos = new Vec3();
    Vec3 chldVctr = new Vec3();
    Vec3 chldPrjOnTAx = new Vec3();
    Vec3 chldVctrPrjOnTAx = new Vec3();
    //
    Vec3 chldPosR = new Vec3();
    Vec3 chldVctrR = new Vec3();
    //
    Quat rotS = new Quat();
    //
    int chainSize = trgJToChain.size();
    // Starts from the shortest rotation taking dirFrom to dirTo; the two passes below add twist
    // around dirFrom to it.
    outCqs.setVectorRotation(dirFrom, dirTo);
    // Each pass measures the remaining twist after undoing the current outCqs, so the second pass
    // refines the first.
    int wncnt = 2;
    //
    Transform trgPJTrn = trgAbsJTrn[pJIndex];
    // Chain positions are taken relative to the parent in both the current and the rest
    // transforms.
    trgPJTrn.getPosition(pPos);
    // relative rest origins
    Transform restPJTrn = restAbsJTrn[pJIndex];
    restPJTrn.getPosition(pPosR);
    //
    for (int wi = 0; wi < wncnt; wi++) {
      Quat aSwp = new Quat();
      aSwp.set(outCqs);
      aSwp.invert();
      //
      float[] angles = new float[chainSize];
      for (int ji = 0; ji < chainSize; ji++) {
        Joint trgJ = trgJToChain.get(ji);
        int trgJIndex = targetMotion.indexOf(trgJ);
        Transform trgTrgTrn = trgAbsJTrn[trgJIndex];
        trgTrgTrn.getPosition(chldPos);
        chldVctr.subtract(chldPos, pPos);
        //
        Transform restDTrgTrn = restAbsJTrn[trgJIndex];
        restDTrgTrn.getPosition(chldPosR);
        chldVctrR.subtract(chldPosR, pPosR);
        //
        // undo the swing so that only the twist remains
        aSwp.rotate(chldVctrR, chldVctrR);
        //
        chldPrjOnTAx.project(dirFrom, chldVctr);
        chldVctrPrjOnTAx.subtract(chldVctr, chldPrjOnTAx);
        //
        chldPrjOnTAx.project(dirFrom, chldVctrR);
        Vec3 _chldVctr_ = new Vec3();
        _chldVctr_.subtract(chldVctrR, chldPrjOnTAx);
        //
        float radAngle = chldVctrPrjOnTAx.angleOriented(_chldVctr_, dirFrom);
        angles[ji] = radAngle;
      }
      //
      float []rlAngles = new float[chainSize];
      float []rlnghtAngles = new float[chainSize];
      System.arraycopy(angles, 0, rlAngles, 0, chainSize);
      // Example: angles {3.1, -3.1, -3.1} have mean -1.033, and 3.1 deviates by 4.13 > PI, so it
      // becomes 3.1 - 2PI = -3.183. The new mean is -3.128, with no deviation above PI, so outCqs
      // is turned by -3.128 around dirFrom.
      while (true) {
        // wrap angles lying more than PI away from the mean until none does
        boolean hasChanged = false;
        float angleMd = 0;
        for (int ji = 0; ji < chainSize; ji++) {
          angleMd += rlAngles[ji];
        }
        angleMd = angleMd/chainSize;
        for (int ji = 0; ji < chainSize; ji++) {
          float rlngAng = rlAngles[ji]-angleMd;
          float angVar = MathFunc.abs(rlngAng);
          rlnghtAngles[ji] = rlngAng;
          if (angVar > MathFunc.PI) {
            float angSgn = MathFunc.sign(rlAngles[ji]);
            rlAngles[ji] = rlAngles[ji]-angSgn*2.0F*MathFunc.PI;
            hasChanged = true;
          }
        }
        if (hasChanged) {
          continue;
        }
        if (angleMd != 0) {
          rotS.setAxisAngle(dirFrom, angleMd);
          // Post-multiplying applies the mean twist around dirFrom after the rotation found so
          // far.
          outCqs.multiply(outCqs, rotS);
        }
        break;
      }
    }
  }

  /**
   * Computes the current and rest axis of a joint; returns true when they
   * are plane normals of the chain (more than one joint).
   */
  public final static boolean computeAxisVectors(JointMotion targetMotion,
    int trgJIndex, int pJIndex, Array<Joint> trgJToChain,
    Transform[] trgAbsJTrn, Transform []restAbsJTrn,
    Vec3 trgVctr, Vec3 trgRestVctr)
  {
    boolean isTwist = false;
    //
    if (trgJToChain.size() > 1) {
      isTwist = true;
      Vec3 pos = new Vec3();
      Vec3 chldVctr = new Vec3();
      Vec3 pPos = new Vec3();
      Vec3 tgtCVctr = new Vec3();
      Vec3 chldVctrR = new Vec3();
      Vec3 pPosR = new Vec3();
      Vec3 triCntrs = new Vec3();
      Vec3 _vctrC_ = new Vec3();
      //
      int chainSize = trgJToChain.size();
      trgVctr.setZero();
      trgRestVctr.setZero();
      // plane normal (Newell's method) of 3 points: the chain's first three, or its two and the parent
      int cLmt = 3;
      // Points are visited as pairs (0,1), (1,2), (2,0). With two chain joints, point 2 is the
      // parent; with more than three joints, only the first three are used.
      for (int ji = 0; ji < cLmt; ji++) {
        int tgJiJIndex;
        if (chainSize == 2 && ji == 2) {
          tgJiJIndex = pJIndex;
        } else {
          Joint tgJi =  trgJToChain.get(ji);
          tgJiJIndex = targetMotion.indexOf(tgJi);
        }
        Transform trgTrgTrn = trgAbsJTrn[tgJiJIndex];
        trgTrgTrn.getPosition(chldVctr);
        // relative rest origins
        Transform restDTrgTrn = restAbsJTrn[tgJiJIndex];
        restDTrgTrn.getPosition(chldVctrR);
        //
        int nxJi = (ji+1)%cLmt;
        int tgNxJiJIndex;
        if (chainSize == 2 && nxJi == 2) {
          tgNxJiJIndex = pJIndex;
        } else {
          Joint tgJnxi =  trgJToChain.get(nxJi);
          tgNxJiJIndex = targetMotion.indexOf(tgJnxi);
        }
        Transform trgTrgNxTrn = trgAbsJTrn[tgNxJiJIndex];
        trgTrgNxTrn.getPosition(pPos);
        // relative rest vectors
        Transform dTrgTrgNxTrn = restAbsJTrn[tgNxJiJIndex];
        dTrgTrgNxTrn.getPosition(pPosR);
        // Newell terms: each edge adds (yi - yj)(zi + zj) and so on, giving twice the triangle's
        // area normal; collinear points sum to zero.
        trgVctr.x += (chldVctr.y-pPos.y)*(chldVctr.z+pPos.z);
        trgVctr.y += (chldVctr.z-pPos.z)*(chldVctr.x+pPos.x);
        trgVctr.z += (chldVctr.x-pPos.x)*(chldVctr.y+pPos.y);
        //
        trgRestVctr.x += (chldVctrR.y-pPosR.y)*(chldVctrR.z+pPosR.z);
        trgRestVctr.y += (chldVctrR.z-pPosR.z)*(chldVctrR.x+pPosR.x);
        trgRestVctr.z += (chldVctrR.x-pPosR.x)*(chldVctrR.y+pPosR.y);
      }
      trgVctr.normalize();
      trgRestVctr.normalize();
    } else {
      Vec3 cpos = new Vec3();
      Vec3 ppos = new Vec3();
      //
      Vec3 cposR = new Vec3();
      Vec3 pposR = new Vec3();
      //
      Transform trgTrn = trgAbsJTrn[trgJIndex];
      Transform trgPTrn = trgAbsJTrn[pJIndex];
      trgVctr.subtract(trgTrn.getPosition(cpos),
        trgPTrn.getPosition(ppos));
      trgVctr.normalize();
      //
      Transform dTrgTrn = restAbsJTrn[trgJIndex];
      Transform dTrgPTrn = restAbsJTrn[pJIndex];
      trgRestVctr.subtract(dTrgTrn.getPosition(cposR),
        dTrgPTrn.getPosition(pposR));
      trgRestVctr.normalize();
    }
    return isTwist;
  }

  public final static boolean markChainJoints(JointMotion targetMotion,
    int trgJIndex,
    Joint trgJ, Joint pJ,
    Vec3 trgVctr, Vec3 trgRestVctr,
    boolean[] foundTrgJoints, boolean[] affectedJoints)
  {
    boolean isMarked = false;
    //
    // a zero-length axis gives no rotation: mark the chain as handled
    if (trgVctr.distance(Vec3.ZERO) < 0.00001f ||
      trgRestVctr.distance(Vec3.ZERO) < 0.00001f) {
      Array<Joint> trgJToChain = collectChain(targetMotion, pJ, trgJ);
      // Dropping the first entry leaves pJ itself unmarked; trgJ and the joints between them are
      // marked.
      trgJToChain.remove(0);
      for (Joint chldJ: trgJToChain) {
        int cjIndex = targetMotion.indexOf(chldJ);
        affectedJoints[cjIndex] = true;
      }
      foundTrgJoints[trgJIndex] = true;
      isMarked = true;
    }
    //
    return isMarked;
  }

  /**
   * Chain from pJ (or the root if pJ is null) down to lastJ.
   */
  public final static Array<Joint> collectChain(JointMotion targetMotion,
    Joint pJ, Joint lastJ)
  {
    // pJ must be reached by following parent from lastJ. The result runs top joint first and includes
    // both ends.
    Array<Joint> trgJToChain = new Array<Joint>();
    Joint li = lastJ;
    boolean phasis = false;
    do {
      trgJToChain.add(li);
      // Example: with root R -> A -> B, collectChain(m, null, B) gives [R, A, B] and
      // collectChain(m, A, B) gives [A, B].
      phasis = pJ != null && li.name == pJ.name ||
        pJ == null && li.parent == -1;
      if (!phasis) {
        li = targetMotion.joints[li.parent];
      }
    } while (!(phasis));
    Collections.reverse(trgJToChain);
    return trgJToChain;
  }

  /**
   * Twist baselines per joint: sourceTwists is read at the rotated joint's index and targetTwists
   * at the kept parent's index in the twist correction of retargetFrame.
   */
  public float[] sourceTwists;
  public float[] targetTwists;
  /**
   * Read only for end joints when restoreRotations is set; its key-0 rotation is the reference for
   * the goal rotation.
   */
  public JointMotion originalMotion;

  /**
   * Copied as the working pose on every retargetFrame call, and used as the reference position for
   * top joints in the output.
   */
  public JointMotion bindMotion;
  public JointMotion sourceBindMotion;
  /**
   * Receives the output; each call writes key trgFrmi of every joint.
   */
  public JointMotion resultMotion;
  /**
   * Scales the offset of the parent == -1 joints from the bind pose; with the default -1 the offset
   * is reversed.
   */
  public float translationScale = -1.0F;

  /**
   * trgFrmi selects the key written in resultMotion, and srcFrmi is the time sampled from
   * motion.jointMotion. Only resultMotion's keys at trgFrmi are changed; the working and goal
   * poses are fresh copies made on each call.
   */
  public final void retargetFrame(int trgFrmi, float srcFrmi)
  {
    // Here sourceMotion is the working pose that is edited in place, and targetMotion is the goal
    // it is steered toward.
    JointMotion sourceMotion = copyWithFirstKeys("",bindMotion);
    JointMotion targetMotion = retargetMotion("", motion.jointMotion, srcFrmi);
    //
    int jointCount = targetMotion.joints.length;
    int njo = sourceMotion.joints.length;
    //
    Transform []trgAbsJTrn = createTransforms(njo);
    Transform []restAbsJTrn = createTransforms(njo);
    // restAbsJTrn holds the goal pose in absolute form; the "rest" vectors below are goal
    // directions, while trgAbsJTrn holds the working pose.
    targetMotion.getAbsoluteKeys(restAbsJTrn, 0);
    //
    boolean[] rotatedJoints = new boolean[njo];
    boolean[] affectedJoints = new boolean[njo];
    boolean[] movedJoints = new boolean[njo];
    //
    Vec3 chldVctr = new Vec3();
    Vec3 rootSrcV = new Vec3();
    Vec3 rootTrgV = new Vec3();
    Vec3 srcTwistAxis = new Vec3();
    Vec3 trgTwistAxis = new Vec3();
    Vec3 trgVctr = new Vec3();
    Vec3 trgRestVctr = new Vec3();
    Quat cqs = new Quat();
    Quat origRot = new Quat();
    Quat trgRot = new Quat();
    Quat jntRot = new Quat();
    Quat chainRot = new Quat();
    Quat twistRot = new Quat();
    for (int trgJIndex = 0; trgJIndex < njo; trgJIndex++) {
      if (movedJoints[trgJIndex]) {
        continue;
      }
      if (!keptJoints[trgJIndex]) {
        continue;
      }
      Joint trgJ = sourceMotion.joints[trgJIndex];
      Joint mJ = targetMotion.joints[trgJIndex];
      Joint mpJ;
      Joint pJ;
      int pJIndex;
      int spJIndex;
      Joint spJ;
      // For a joint with a parent, pJ is its nearest kept ancestor. spJ is the first joint on the
      // path from pJ (excluding trgJ) that has exactly one kept descendant. Example: if pJ has two
      // kept descendants and the next joint X leads only to trgJ, spJ is X.
      if (trgJ.parent >= 0) {
        pJ = findKeptAncestor(sourceMotion, trgJ);
        pJIndex = sourceMotion.indexOf(pJ);
        mpJ = pJIndex >= 0 ? targetMotion.joints[pJIndex] : null;
        spJIndex = -1;
        spJ = null;
        if (pJ != null) {
          // first joint of the chain with a single kept descendant
          Array<Joint> pJToChain = collectChain(sourceMotion, pJ, trgJ);
          int czm1 = pJToChain.size()-1;
          for (int ji = 0; ji < czm1; ji++) {
            Joint chldJ = pJToChain.get(ji);
            if (collectKeptDescendants(sourceMotion, chldJ).size() == 1) {
              spJIndex = sourceMotion.indexOf(chldJ);
              spJ = chldJ;
              break;
            }
          }
        }
      } else {
        pJ = null;
        pJIndex = -1;
        spJIndex = -1;
        mpJ = null;
        spJ = null;
      }
      if (pJ == null) {
        // move the root so that the chain end meets its target position
        Array<Joint> mJToChain = collectChain(sourceMotion, null, trgJ);
        if (isChainFree(sourceMotion, mJToChain)) {
          for (int ji = 1; ji < mJToChain.size()-1; ji++) {
            Joint chldJ = mJToChain.get(ji);
            int tarJIndex = sourceMotion.indexOf(chldJ);
            affectedJoints[tarJIndex] = true;
          }
          //
          if (keptJoints[trgJIndex]) {
            Array<Joint> syJToChain = collectChain(targetMotion, null, mJ);
            // calcMesh true includes the top joint, so both results are in motion space. Example:
            // current end (0,1,0) and goal end (0,1.2,0) move the top joint by (0,0.2,0).
            computeChainPosition(mJToChain, rootSrcV, true);
            computeChainPosition(syJToChain, rootTrgV, true);
            rootTrgV.subtract(rootSrcV);
            Joint rtJ = mJToChain.get(0);
            Transform rJTrn = rtJ.keys.getValueAt(0);
            rJTrn.getPosition(chldVctr);
            chldVctr.add(rootTrgV);
            rJTrn.setPosition(chldVctr);
            rtJ.keys.setValueAt(0, rJTrn);
          }
        }
      } else {
        boolean pJRotated = rotatedJoints[pJIndex];
        // If pJ is not rotated yet, pJ is rotated; otherwise the sub-parent spJ is rotated when it
        // exists and is still unrotated. In any other case nothing happens and trgJ stays unmoved.
        if (pJRotated ? spJIndex != -1 && !rotatedJoints[spJIndex]
          : !rotatedJoints[pJIndex]) {
          int rotJIndex = pJRotated ? spJIndex : pJIndex;
          if (!pJRotated) {
            spJ = pJ;
          }
          // Absolute transforms are recomputed each time, because earlier iterations changed keys
          // of the working pose.
          sourceMotion.getAbsoluteKeys(trgAbsJTrn, 0.0F);
          Array<Joint> keptChilds = collectKeptDescendants(sourceMotion, pJ);
          boolean isTwist;
          if (pJRotated) {
            // the parent is fixed already: aim from the sub-parent to the
            // point where the rest direction meets the joint's reach
            Vec3 posA = new Vec3();
            Vec3 posB = new Vec3();
            Transform trgTrn = trgAbsJTrn[trgJIndex];
            Transform pJTrn = trgAbsJTrn[pJIndex];
            Transform spJTrn = trgAbsJTrn[spJIndex];
            Transform restTrgTrn = restAbsJTrn[trgJIndex];
            Transform restPJTrn = restAbsJTrn[pJIndex];
            Vec3 spJPos = new Vec3();
            spJTrn.getPosition(spJPos);
            Vec3 pJPos = new Vec3();
            pJTrn.getPosition(pJPos);
            Vec3 restDir = new Vec3();
            restDir.subtract(restTrgTrn.getPosition(posA),
              restPJTrn.getPosition(posB));
            trgVctr.subtract(trgTrn.getPosition(posA),
              spJTrn.getPosition(posB));
            // The joint's current reach from spJ becomes a sphere radius, and a line through pJ
            // along the goal direction is intersected with it. The hit furthest along restDir sets
            // the desired direction; with no hit the joint is skipped.
            Sphere sphere = new Sphere(spJPos, trgVctr.magnitude());
            Line line = new Line();
            line.setDirection(pJPos, restDir);
            Vec3[] hits = sphere.intersection(line);
            boolean hasHit;
            switch (hits.length) {
              case 1:
                trgRestVctr.subtract(hits[0], spJPos);
                hasHit = true;
                break;
              case 2:
                posA.subtract(hits[0], spJPos);
                posB.subtract(hits[1], spJPos);
                if (posA.dot(restDir) > posB.dot(restDir)) {
                  trgRestVctr.set(posA);
                } else {
                  trgRestVctr.set(posB);
                }
                hasHit = true;
                break;
              default:
                hasHit = false;
                break;
            }
            if (!hasHit) {
              continue;
            }
            isTwist = false;
          } else {
            isTwist = computeAxisVectors(sourceMotion, trgJIndex, pJIndex,
              keptChilds, trgAbsJTrn, restAbsJTrn, trgVctr, trgRestVctr);
          }
          // A true result means a zero-length axis was found and the chain was marked handled, so
          // no rotation is applied.
          if (!markChainJoints(sourceMotion, trgJIndex, trgJ, pJ,
            trgVctr, trgRestVctr, movedJoints, affectedJoints)) {
            KeyData keyT = spJ.keys.getIndex(0);
            ((Transform) keyT.value).getRotation(jntRot);
            if (isTwist) {
              solveChainTwist(sourceMotion, rotJIndex, keptChilds,
                trgAbsJTrn, restAbsJTrn, trgVctr, trgRestVctr, chainRot);
            } else {
              chainRot.setVectorRotation(trgVctr, trgRestVctr);
            }
            if (!chainRot.isIdentity()) {
              // chainRot is a world-space rotation, so it is conjugated into the rotated joint's
              // absolute frame before being post-multiplied onto its local key rotation.
              conjugateRotation(trgAbsJTrn[rotJIndex], chainRot, cqs);
              jntRot.multiply(jntRot, cqs);
            }
            if (!isTwist) {
              Array<Joint> srcChain = collectChain(sourceMotion, spJ, trgJ);
              Array<Joint> trgChain = collectChain(targetMotion, mpJ, mJ);
              float srcTwist = getTwistAngle(srcChain, srcTwistAxis);
              float trgTwist = getTwistAngle(trgChain, trgTwistAxis);
              float restTwist = this.sourceTwists[rotJIndex];
              // The goal twist relative to its base minus the current twist relative to its base.
              // Example: trgTwist 0.5, targetTwists 0.1, srcTwist 0.3, restTwist 0.2 give 0.4 -
              // 0.1 = 0.3 rad around srcTwistAxis.
              float twstrAng = trgTwist - targetTwists[pJIndex] -
                (srcTwist - restTwist);
              if (twstrAng != 0.0F) {
                twistRot.setAxisAngle(srcTwistAxis, twstrAng);
                jntRot.multiply(jntRot, twistRot);
              }
            }
            Joint lonePJ = findLoneParent(sourceMotion, pJ, pJIndex,
              affectedJoints);
            // When a lone top joint is found, only chainRot (without the twist correction) is
            // applied to that joint, and jntRot is not stored.
            if (lonePJ != null) {
              int lonePJIndex = sourceMotion.indexOf(lonePJ);
              conjugateRotation(trgAbsJTrn[lonePJIndex], chainRot, cqs);
              applyRootRotation(lonePJ, cqs);
              rotatedJoints[lonePJIndex] = true;
              rotatedJoints[rotJIndex] = true;
            } else {
              ((Transform) keyT.value).setRotation(jntRot);
              spJ.keys.setIndex(0, keyT);
              rotatedJoints[rotJIndex] = true;
            }
            movedJoints[trgJIndex] = true;
            // A joint with no kept descendants ends its chain; only such joints take the restore
            // step.
            boolean flat = collectKeptDescendants(
              sourceMotion, trgJ).isEmpty();
            if (restoreRotations && flat) {
              // end joints take over the rotation relative to the original
              Transform fT = originalMotion.joints[trgJIndex].keys.
                getValueAt(0);
              Transform fmT = mJ.keys.getValueAt(0);
              fT.getRotation(origRot);
              fmT.getRotation(trgRot);
              cqs.set(origRot);
              cqs.invert();
              // cqs = origRot^-1 * trgRot is the goal rotation relative to originalMotion. It is
              // moved into world space by restRot * cqs * restRot^-1, then conjugated into trgJ's
              // current frame before being post-multiplied onto trgJ.
              cqs.multiply(cqs, trgRot);
              Transform restTrn = restAbsJTrn[trgJIndex];
              Quat restRot = new Quat();
              restTrn.getRotation(restRot);
              Quat restRotInv = restRot.clone();
              restRotInv.invert();
              cqs.multiply(restRot, cqs);
              cqs.multiply(cqs, restRotInv);
              conjugateRotation(trgAbsJTrn[trgJIndex], cqs, cqs);
              applyRootRotation(trgJ, cqs);
            }
          }
        }
      }
    }
    Quat tq = new Quat();
    Vec3 framePos = new Vec3();
    Vec3 diffPos = new Vec3();
    Vec3 bindPos = new Vec3();
    // Every joint's key-0 rotation goes to resultMotion at trgFrmi; positions change only where
    // mj.parent is -1, and resultMotion must already have a key there.
    for (int j = 0; j < jointCount; j++) {
      Transform fittedTrn = sourceMotion.joints[j].keys.getValueAt(0);
      Joint mj = resultMotion.joints[j];
      Transform resultTrn = mj.keys.getValueAt(trgFrmi);
      fittedTrn.getRotation(tq);
      resultTrn.setRotation(tq);
      if (mj.parent == -1) {
        // root: add the scaled displacement from the bind pose
        Transform bindTrn = bindMotion.joints[j].keys.getValueAt(0);
        fittedTrn.getPosition(diffPos);
        bindTrn.getPosition(bindPos);
        diffPos.subtract(bindPos);
        // Example: a fitted top-joint position (0,3,0) against a bind position (0,1,0) gives
        // (0,2,0); with the default scale of -1, (0,-2,0) is added to the frame's position.
        diffPos.multiply(translationScale);
        resultTrn.getPosition(framePos);
        framePos.add(diffPos);
        resultTrn.setPosition(framePos);
      }
      mj.keys.setValueAt(trgFrmi, resultTrn);
    }
  }

  /**
   * Same test with the arguments in the other order.
   */
  public final boolean isChainFree(Array<Joint> srcJToChain, JointMotion motion)
  {
    return isChainFree(motion, srcJToChain);
  }
}
