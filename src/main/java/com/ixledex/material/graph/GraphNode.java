package com.ixledex.material.graph;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.ShaderScope;

/**
 * A node in the graph.
 * 
 */
public abstract class GraphNode
{
	/**
	 * Represents an input of a {@link GraphNode}.
	 * 
	 */
	public class GraphInput
	{
		private GraphNode connection;
		/**
		 * The enclosing node is kept so connect can refuse wiring a node into its own input.
		 */
		private GraphNode owner = GraphNode.this;
		private String name;

		public GraphInput(String name)
		{
			this.name = name;
		}

		public final void connect(GraphNode node)
		{
			// Only a direct self-loop is rejected; a cycle through other nodes is not detected
			// here.
			if (node == this.owner)
				throw new IllegalArgumentException();

			this.connection = node;
		}

		public final GraphNode getConnection()
		{
			return connection;
		}

		public final String getName()
		{
			return name;
		}

		public final void setName(String name)
		{
			this.name = name;
		}
	}

	private String name;
	/**
	 * Stays null until setInputs is called, so getInput and getNumInputs throw
	 * NullPointerException before that.
	 */
	private GraphInput[] inputs;
	private String outputName;

	public GraphNode(String outputName)
	{
		this.outputName = outputName;
	}

	public final void connect(int inputID, GraphNode node)
	{
		getInput(inputID).connect(node);
	}

	/**
	 * The deepest scope at which this node can be safely computed.
	 * 
	 * @return The deepest scope at this node can be safely computed.
	 */
	public abstract ShaderScope getBestScope();

	/**
	 * Get a {@link Block} that represents this {@link GraphNode}.
	 * 
	 * @param compiler
	 *            The {@link Compiler} that is compiling this graph.
	 * @param scope
	 *            The {@link ShaderScope} in which this code should be called. A
	 *            node with {@link #getResultScope()} == {@link ShaderScope#Both}
	 *            can be run differently depending on the scope.
	 * @return A {@link Block} that represents this node.
	 */
	public abstract Block getBlock(Compiler compiler, ShaderScope scope);

	/**
	 * inputID is a plain array index; values outside 0..getNumInputs()-1 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public final GraphInput getInput(int inputID)
	{
		return inputs[inputID];
	}

	public final String getName()
	{
		return name;
	}

	public final int getNumInputs()
	{
		return inputs.length;
	}

	public final String getOutputName()
	{
		return outputName;
	}

	/**
	 * Get the {@link ShaderScope} of the result of this node.
	 * <ul>
	 * <li>{@link ShaderScope#Vertex} - This node will always be run in a vertex
	 * shader scope.</li>
	 * <li>{@link ShaderScope#Fragment} - This node will always be run in a
	 * fragment shader scope.</li>
	 * <li>{@link ShaderScope#Both} - This node can be run either in a
	 * {@link ShaderScope#Vertex} scope or in a {@link ShaderScope#Fragment}
	 * scope, depending on how it is connected to its children.</li>
	 * </ul>
	 * 
	 * @return The {@link ShaderScope} of the result of this node.
	 */
	public abstract ShaderScope getResultScope();

	public final void setInputs(GraphInput... inputs)
	{
		// The caller's array is stored as is, so later changes to it show through this node.
		this.inputs = inputs;
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	public void setOutputName(String outputName)
	{
		this.outputName = outputName;
	}

	@Override
	public final String toString()
	{
		// Falls back to the class's simple name when no name has been set.
		return (name == null ? getClass().getSimpleName() : name);
	}
}
