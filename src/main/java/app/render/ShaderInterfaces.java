/*
 * Keeps the uniforms, varyings and attributes of a shader as three lists that start empty and are
 * filled by callers. Lookups scan in list order and return the first entry whose name matches, or
 * null. addVarying keeps varying names unique, and sortAll orders all three lists in place.
 */
package app.render;

import com.ixledex.material.graph.compiler.Attribute;
import com.ixledex.material.graph.compiler.Uniform;
import com.ixledex.material.graph.compiler.Varying;
import com.ixledex.util.Array;

import java.util.Collections;

public final class ShaderInterfaces
{
	public final Array<Uniform> uniforms;

	public final Array<Varying> varyings;

	public final Array<Attribute> attributes;

	public ShaderInterfaces()
	{
		super();

		uniforms = new Array<Uniform>(0);
		varyings = new Array<Varying>(0);
		attributes = new Array<Attribute>(0);
	}

	public Attribute findAttribute(String name)
	{
		Attribute attribute = null;

		for (Attribute a : this.attributes)
		{
			if (a.name.equals(name))
			{
				attribute = a;
				break;
			}
		}

		return attribute;
	}

	public Uniform findUniform(String name)
	{
		Uniform uniform = null;

		for (Uniform a : this.uniforms)
		{
			if (a.name.equals(name))
			{
				uniform = a;
				break;
			}
		}

		return uniform;
	}

	public void sortAll()
	{
		Collections.sort(uniforms);
		Collections.sort(varyings);
		Collections.sort(attributes);
	}

	public void replaceVarying(String name, Varying newVarying)
	{
		for (int i = 0; i < varyings.size(); ++i)
		{
			if (varyings.get(i).name.equals(name))
			{
				// Swaps in place so the list order is kept; only the first match is replaced, and
				// nothing happens when no name matches.
				varyings.set(i, newVarying);
				break;
			}
		}
	}

	public boolean addVarying(Varying varying)
	{
		boolean success = false;

		// Returns false for a null varying or a name already present, so varying names stay
		// unique.
		if (varying != null && !hasVarying(varying.name))
		{
			success = varyings.add(varying);
		}

		return success;
	}

	public boolean hasVarying(String name)
	{
		boolean result = false;

		for (Varying v : varyings)
		{
			if (v.name.equals(name))
			{
				result = true;
				break;
			}
		}

		return result;
	}
}
