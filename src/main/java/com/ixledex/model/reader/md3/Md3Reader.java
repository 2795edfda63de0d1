/*
 * Reads MD3 models, either from the given stream alone or, in character mode, as lower, upper and
 * head parts. In character mode the parts are loaded from sibling files whose names derive from
 * the input name, quality and skin settings. The parts share one tag map filled while reading,
 * which attachTag later uses to chain the parts, with an optional weapon on the upper part. The
 * lower part is the only one added directly to the given model. An optional quarter turn about X
 * and post-processing end every read.
 */
package com.ixledex.model.reader.md3;

import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.Model;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * MD3 reader.
 * <p/>
 * A character model has 3 different .md3 files (lower, upper, head)
 * instead of 1 monolithic file.<br/>
 * The parts are linked to each other through tags.
 */
public final class Md3Reader implements IModelReader {
	public Md3Reader() {
	}
	
	@Override
	public final boolean isSupported(final ModelReaderSettings settings) {
		return "md3".equalsIgnoreCase(settings.getFormatExtension());
	}
	
	@Override
	public final void read(final Model model, final ModelReaderSettings settings) throws IOException {
		final Stream stream = settings.stream;
		
		model.name = settings.getId();
		settings.registerPath(model.assets, stream.getLocation());
		
		model.setCullBackFace(true, true);
		
		app.render.Md3Reader md3Reader = new app.render.Md3Reader(settings);
		if (settings.character) {
			final String path = Stream.appendsSeparator(md3Reader.settings.stream.getLocation());
			String modelName = md3Reader.settings.stream.getName();
			String qualityName = md3Reader.settings.qualityName;
			String skinName = md3Reader.settings.skinName;
			{
				// process extensions
				String ext = new Stream(modelName).getExtension();
				// A name without extension defaults to md3; otherwise the extension is stripped so
				// part names can be inserted before it.
				if (ext.equals("")) {
					ext = "md3";
				} else {
					modelName = modelName.substring(0, modelName.lastIndexOf("."));
				}
				
				// A null skin name falls back to the skin extension and stays null until it is
				// blanked below.
				String skinExt = skinName == null ? "" : new Stream(skinName).getExtension();
				if (skinExt.equals("")) {
					skinExt = "skin";
				} else {
					skinName = skinName.substring(0, skinName.lastIndexOf("."));
				}
				
				// process names
				if (!modelName.equals("")) {
					modelName += "_";
				}
				if (qualityName == null) {
					qualityName = "";
				} else if (!qualityName.equals("")) {
					qualityName = "_" + qualityName;
				}
				if (skinName == null) {
					skinName = "";
				} else if (!skinName.equals("")) {
					skinName = "_" + skinName;
				}
				
				// model paths
				String modelPathLower = modelName + "lower" + qualityName + "." + ext;
				String modelPathUpper = modelName + "upper" + qualityName + "." + ext;
				String modelPathHead = modelName + "head" + qualityName + "." + ext;
				// skin paths
				String skinPathLower = path + modelName + "lower" + skinName + "." + skinExt;
				String skinPathUpper = path + modelName + "upper" + skinName + "." + skinExt;
				String skinPathHead = path + modelName + "head" + skinName + "." + skinExt;
				// parts
				Model modelHead = new Model(model.assets);
				modelHead.name = "head";
				Model modelUpper = new Model(model.assets);
				modelUpper.name = "upper";
				Model modelLower = new Model(model.assets);
				modelLower.name = "lower";
				// tags
				HashMap tags = new HashMap<>();
				// head
				md3Reader.readModel(modelHead, new Stream(path, modelPathHead), tags);
				// body
				md3Reader.readModel(modelUpper, new Stream(path, modelPathUpper), tags);
				// legs
				md3Reader.readModel(modelLower, new Stream(path, modelPathLower), tags);
				{
					// All three parts are read into the shared tag map before any skin is applied
					// or any part is attached.
					md3Reader.applySkinFile(modelLower, skinPathLower, qualityName);
					md3Reader.applySkinFile(modelUpper, skinPathUpper, qualityName);
					md3Reader.applySkinFile(modelHead, skinPathHead, qualityName);
					
					if (md3Reader.settings.animated) {
						// The config lives beside the parts as the model prefix plus animation.cfg
						// and is read into the upper and lower parts; its stream is closed even if
						// parsing fails.
						Stream animationCfg = new Stream(path + modelName + "animation.cfg");
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader(animationCfg.open()));
							md3Reader.settings.fireStreamAccess_(animationCfg);
							app.render.Md3Reader.readAnimationConfig(reader, modelUpper, modelLower);
						} finally {
							animationCfg.close();
						}
					}
					
					// Head hangs on upper via tag_head and upper on lower via tag_torso, so only
					// the lower part is added to the model.
					md3Reader.attachTag(modelLower, modelUpper, "tag_torso", tags);
					md3Reader.attachTag(modelUpper, modelHead, "tag_head", tags);
					
					// add 1st level
					model.addChild(modelLower);
					
					Model modelWeapon = null;
					if (md3Reader.settings.weaponStream != null) {
						// weapon
						modelWeapon = new Model(model.assets);
						modelWeapon.name = "weapon";
						try {
							md3Reader.settings.registerPath(model.assets, md3Reader.settings.weaponStream.getLocation());
							final Stream weaponStream = md3Reader.settings.weaponStream;
							md3Reader.readModel(modelWeapon, weaponStream, tags);
							// The weapon's shader file is found at the weapon path with its
							// extension replaced by shader.
							String skinPath = weaponStream.withExtension("shader").getPath();
							md3Reader.loadSkin(modelWeapon, skinPath);
							md3Reader.attachTag(modelUpper, modelWeapon, "tag_weapon", tags);
						} catch (Throwable e) {
							Log.printStack(e);
							// не показываем оружие, если проблемы с загрузкой
							modelWeapon = null;
						}
					}
					
					if (md3Reader.settings.animated) {
						// Default legs and torso clips are set on the root once the hierarchy
						// exists; a weapon that failed to load is not flagged.
						Md3Animation.setLegsAnimation(model, Md3Animation.LEGS_IDLE);
						Md3Animation.setTorsoAnimation(model, Md3Animation.TORSO_STAND);
						
						modelHead.md3 = true;
						modelUpper.md3 = true;
						modelLower.md3 = true;
						
						if (modelWeapon != null) {
							modelWeapon.md3 = true;
						}
					}
				}
			}
		} else {
			// Outside character mode the stream is read straight into the given model with no tag
			// map.
			md3Reader.readModel(model, stream, null);
		}
		
		if (settings.options.isReaderMd3SwapPosition()) {
			Transform transform = new Transform();
			// The value -1.5707964 is -π/2 in float, a quarter turn about X applied to the whole
			// model when the swap-position option is set.
			transform.setRotation(new Quat().setAxisAngle(Vec3.AXIS_X, -1.5707964F));
			model.transform(transform);
		}
		
		settings.postProcess(model);
	}
}
