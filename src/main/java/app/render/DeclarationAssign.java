/*
 * Emits one indented shader statement that declares the compiler variable bound to the node's
 * first input and initializes it with the stored expression.
 */
package app.render;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;

final class DeclarationAssign implements LazyCode {
	private final String value;
	private VaryingPassNode source;
	
	DeclarationAssign(VaryingPassNode source, String value) {
		this.source = source;
		this.value = value;
	}
	
	@Override
	public final String getCode(Compiler compiler, Block block, ShaderScope requestScope) {
		Variable sourceVar = compiler.getInputVariable(source, 0, false);
		// The value string is spliced in verbatim, so it must already be valid shader code of the
		// variable's type.
		return "\t" + sourceVar.declaration() + " = " + value + ";\n";
	}

}
