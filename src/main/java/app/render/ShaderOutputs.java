package app.render;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.util.Array;

/**
 * What a compilation of a material graph collects: the defines, the ordered blocks of each
 * shader stage and the declarations (uniforms, attributes, varyings) of each stage.
 */
public final class ShaderOutputs
{
	public final Array<String> defines = new Array<String>(0);

	public final Array<Block> vertexBlocks = new Array<Block>();

	public final Array<Block> fragmentBlocks = new Array<Block>();

	public final ShaderInterfaces vertexInterface = new ShaderInterfaces();

	public final ShaderInterfaces fragmentInterface = new ShaderInterfaces();
}
