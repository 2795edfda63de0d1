/*
 * Emits a shader line copying the node's first-input variable into a named varying, first
 * registered with that variable's type and precision.
 */
package app.render;

import com.ixledex.material.graph.compiler.Block;
import com.ixledex.material.graph.compiler.Compiler;
import com.ixledex.material.graph.compiler.LazyCode;
import com.ixledex.material.graph.compiler.ShaderScope;
import com.ixledex.material.graph.compiler.Variable;

final class VaryingAssign implements LazyCode {
	private final String target;
	private VaryingPassNode source;
	
	VaryingAssign(VaryingPassNode source, String target) {
		this.source = source;
		this.target = target;
	}
	
	@Override
	public final String getCode(Compiler compiler, Block block, ShaderScope requestScope) {
		Variable sourceVar = compiler.getInputVariable(source, 0, false);
		compiler.setVarying(target, sourceVar.type, sourceVar.precision, -1);
		// The source is read by name only, so it must already be declared earlier in the generated
		// code.
		return "\t" + target + " = " + sourceVar.name + ";\n";
	}

}
