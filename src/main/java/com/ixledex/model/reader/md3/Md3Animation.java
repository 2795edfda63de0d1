package com.ixledex.model.reader.md3;

import com.ixledex.animation.Animation;
import com.ixledex.model.Model;
import com.ixledex.util.Trees;

/**
 * The animations of an MD3 character, in the order of the lines of its animation.cfg.
 * <p/>
 * {@link app.render.Md3Reader#readAnimationConfig} names each animation after its line, so the constants
 * select them by name on the "lower" (legs) and "upper" (torso) parts.
 */
public enum Md3Animation
{
	BOTH_DEATH1,
	BOTH_DEAD1,
	BOTH_DEATH2,
	BOTH_DEAD2,
	BOTH_DEATH3,
	BOTH_DEAD3,

	TORSO_GESTURE,
	TORSO_ATTACK,
	TORSO_ATTACK2,
	TORSO_DROP,
	TORSO_RAISE,
	TORSO_STAND,
	TORSO_STAND2,

	LEGS_WALKCR,
	LEGS_WALK,
	LEGS_RUN,
	LEGS_BACK,
	LEGS_SWIM,
	LEGS_JUMP,
	LEGS_LAND,
	LEGS_JUMPB,
	LEGS_LANDB,
	LEGS_IDLE,
	LEGS_IDLECR,
	LEGS_TURN;

	/**
	 * Plays the given animation on the legs ("lower" part) of an MD3 character.
	 * Nothing changes when the part or the animation is missing.
	 */
	public static final void setLegsAnimation(Model model, Md3Animation animation)
	{
		setAnimation(model, "lower", animation);
	}

	/**
	 * Plays the given animation on the torso ("upper" part) of an MD3 character.
	 * Nothing changes when the part or the animation is missing.
	 */
	public static final void setTorsoAnimation(Model model, Md3Animation animation)
	{
		setAnimation(model, "upper", animation);
	}

	private static void setAnimation(Model model, String partName, Md3Animation animation)
	{
		final Model part = Trees.find(model, m -> partName.equals(m.name));
		if (part == null) return;
		final Animation found = part.getAnimation(animation.name());
		if (found != null) part.getAnimationContext().setAnimation(found);
	}
}
