/*
 * Gathers position, rotation and scale samples keyed by time and merges them into one KeyFrame of
 * Transforms. Callers fill the three public maps, then call buildKeyFrame. If every filled map has
 * a single key at one shared time, it takes a shortcut. Otherwise it samples each channel at the
 * sorted union of all times through interpolateAt, which blends the two neighbouring samples of a
 * channel.
 */
package com.ixledex.model.reader;

import com.ixledex.animation.KeyFrame;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.util.IData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public final class KeyFramer {
	public final HashMap<Float, Vec3> posMap;
	public final HashMap<Float, Quat> rotMap;
	public final HashMap<Float, Vec3> sclMap;

	/**
	 * Exact matches return the stored object itself; times before the first key or after the last
	 * one clamp to that key; an empty map ends in get(null) and yields null, so that channel is
	 * left unset.
	 */
	private static IData interpolateAt(Map<Float, ? extends IData> map, float time) {
		if (map == null) {
            return null;
        }

		IData data = map.get(time);
		if (data != null) {
            return data;
        }

		Float prevTime = null;
		Float nextTime = null;
		// Keys are sorted through a TreeSet because HashMap order is arbitrary; prevTime ends as
		// the last key below time and nextTime as the first key above it.
		Iterator<Float> it = new TreeSet<>(map.keySet()).iterator();
		while (it.hasNext()) {
			Float next = it.next();
			if (next > time) {
				nextTime = next;
				break;
			}

			prevTime = next;
		}

		if (prevTime == null) {
            return map.get(nextTime);
        }
		if (nextTime == null) {
            return map.get(prevTime);
        }

		IData prevData = map.get(prevTime);
		IData nextData = map.get(nextTime);
		// Fraction of the way from prevTime to nextTime: keys 0 and 2 with time 0.5 give r = 0.25.
		float r = (time - prevTime) / (nextTime - prevTime);

		data = prevData.clone().interpolate(prevData, nextData, r);
		return data;
	}

	public final KeyFrame<Transform> buildKeyFrame() {
		int keyframeCount = 0;
		float k = -1;

		// Stays true while every map holds at most one key, all at the same time
		boolean canBuild = true;
		if (!posMap.isEmpty()) {
			canBuild = (posMap.keySet().size() > 1 ? false : true) & canBuild;

			if (canBuild) {
                k = posMap.keySet().iterator().next();
            }

			// keyframeCount tracks the largest key count among the maps and is only read on the
			// shortcut path.
			keyframeCount = MathFunc.max(keyframeCount, posMap.keySet().size());
		}

		if (!rotMap.isEmpty()) {
			canBuild = (rotMap.keySet().size() > 1 ? false : true) & canBuild;

			if (canBuild) {
				if (k == -1) {
                    k = rotMap.keySet().iterator().next();
                } else {
                    canBuild = (k == rotMap.keySet().iterator().next()) & canBuild;
                }
			}

			keyframeCount = MathFunc.max(keyframeCount, rotMap.keySet().size());
		}

		if (!sclMap.isEmpty()) {
			canBuild = (sclMap.keySet().size() > 1 ? false : true) & canBuild;

			if (canBuild) {
				if (k == -1) {
                    k = sclMap.keySet().iterator().next();
                } else {
                    canBuild = (k == sclMap.keySet().iterator().next()) & canBuild;
                }
			}

			keyframeCount = MathFunc.max(keyframeCount, sclMap.keySet().size());
		}

		// With mismatched times or several keys, each time from any map gets one Transform:
		// positions at 0 and 1 plus a rotation at 0.5 give three keys, with the position at 0.5
		// blended halfway and the rotation clamped at 0 and 1.
		if (!canBuild) {
			Map<Float, Vec3> localPosMap = posMap;
			Map<Float, Quat> localRotMap = rotMap;
			Map<Float, Vec3> localSclMap = sclMap;

			TreeSet<Float> allTimes = new TreeSet<>();
			if (!localPosMap.isEmpty()) {
                allTimes.addAll(localPosMap.keySet());
            }

			if (!localRotMap.isEmpty()) {
                allTimes.addAll(localRotMap.keySet());
            }

			if (!localSclMap.isEmpty()) {
                allTimes.addAll(localSclMap.keySet());
            }

			KeyFrame<Transform> keyFrame = new KeyFrame<>(allTimes.size());

			for (Float time : allTimes) {
				Transform trans = new Transform();
				Quat quat = (Quat) interpolateAt(localRotMap, time);
				if (quat != null) {
                    trans.setRotation(quat);
                }
				Vec3 vec = (Vec3) interpolateAt(localPosMap, time);
				if (vec != null) {
                    trans.setPosition(vec);
                }
				Vec3 vec2 = (Vec3) interpolateAt(localSclMap, time);
				if (vec2 != null) {
                    trans.setScale(vec2);
                }
				keyFrame.insert(time.floatValue(), trans);
			}

			return keyFrame;
		}

		// Reached only when no map holds several keys; if all maps are empty the count stays 0 and
		// null is returned.
		if (keyframeCount != 1) {
            return null;
        }
		Transform trans = new Transform();
		if (!posMap.isEmpty()) {
            trans.setPosition((Vec3) posMap.values().iterator().next());
        }

		if (!rotMap.isEmpty()) {
            trans.setRotation((Quat) rotMap.values().iterator().next());
        }

		if (!sclMap.isEmpty()) {
            trans.setScale((Vec3) sclMap.values().iterator().next());
        }

		// The single key is placed at time 0, not at the time it was stored under.
		KeyFrame<Transform> keyFrame = new KeyFrame<>(1);
		keyFrame.insert(0.0f, trans);

		return keyFrame;
	}

	public KeyFramer() {
		posMap = new HashMap<>();
		rotMap = new HashMap<>();
		sclMap = new HashMap<>();
	}

}
