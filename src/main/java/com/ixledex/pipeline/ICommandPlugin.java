package com.ixledex.pipeline;

/**
 * A command a pipeline runs by name (Command.Type.Plugin). The pipeline registers it when it is
 * added and executes it each time a stage reaches its command.
 */
public interface ICommandPlugin {
	public void execute(PipelinePluginApi api);

	public void register(PipelinePluginApi api);

	public void unregister(PipelinePluginApi api);
}
