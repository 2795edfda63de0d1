package com.ixledex.gamekit.component;

import com.ixledex.light.ILightModel;
import com.ixledex.material.SurfaceTypes;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.LightModel;
import com.ixledex.pipeline.Command;
import com.ixledex.pipeline.DelegatePipelineRenderable;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.pipeline.Stage;

/**
 * The pipeline a screen gets when none of its objects has one: clears the buffers, then draws the
 * scene with the camera view and the UI on top, both into the scene view's viewport.
 */
public final class DefaultPipelineComponent extends PipelineComponent {
	private final LightModel lightModel = new LightModel();

	public DefaultPipelineComponent() {
		super(SurfaceTypes.SURFACE_DEFAULT);
	}

	@Override public final ILightModel getLightModel() {
		return this.lightModel;
	}

	@Override protected final Pipeline loadPipeline(AssetManager assets, DelegatePipelineRenderable pl) {
		Pipeline pipeline = new Pipeline("default");
		// Framebuffer(null) is the screen.
		Stage clear = new Stage(PipelineComponent.STAGE_CLEAR);
		clear.addCommand(Command.framebuffer(null));
		clear.addCommand(Command.clear(GLEnums.Attachment.Color0, GLEnums.Attachment.Depth));
		pipeline.addStage(clear);
		Stage scene = new Stage(PipelineComponent.GEOMETRY_SCENE);
		scene.addCommand(Command.drawExt(PipelineComponent.GEOMETRYEXT_SETVIEWPORT));
		scene.addCommand(Command.view(PipelineComponent.VIEWABLE_SCENE));
		scene.addCommand(Command.draw(PipelineComponent.GEOMETRY_SCENE));
		pipeline.addStage(scene);
		Stage ui = new Stage(PipelineComponent.GEOMETRYEXT_UI);
		ui.addCommand(Command.view(PipelineComponent.VIEWABLE_SCREEN));
		ui.addCommand(Command.drawExt(PipelineComponent.GEOMETRYEXT_UI));
		pipeline.addStage(ui);
		pipeline.setRenderable(pl);
		pipeline.init(assets);
		return pipeline;
	}
}
