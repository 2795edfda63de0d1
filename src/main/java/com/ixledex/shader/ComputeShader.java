package com.ixledex.shader;

import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;

public class ComputeShader
	extends AbstractShader {
	
	/**
	 * code
	 */
	private String code;
	
	/**
	 * group x
	 */
	private int groupX;

	/**
	 * group y
	 */
	private int groupY;

	/**
	 * group z
	 */
	private int groupZ;

	public ComputeShader(String name, String code) {
		super(name);
		this.code = code;
		// Defaults to a single 1×1×1 work group.
		setWorkGroup(1, 1, 1);
	}
	
	/**
	 * @return the code
	 */
	public final String getCode() {
		return code;
	}
	
	/**
	 * @return the numGroupX
	 */
	public int getNumGroupX() {
		return groupX;
	}

	/**
	 * @return the numGroupY
	 */
	public int getNumGroupY() {
		return groupY;
	}
	
	/**
	 * @return the numGroupZ
	 */
	public int getNumGroupZ() {
		return groupZ;
	}

	/**
	 * loads this shader code.
	 * @return true, if code compiles and passes a glValidateProgram.
	 */
	public boolean load(IGL gl) {
		boolean result = false;
		if (gl.isSupported(GLApiExt.shaderCompute)) {
			// Any earlier program is deleted first, so a failed load leaves the shader unloaded.
			unload(gl);
			if (code != null) {
				// 37305 = GL_COMPUTE_SHADER
				int shaderId = createAndLoadShader(gl, 37305, code);
				if (shaderId != 0) {
					createAndLinkProgram(gl, new int[] { shaderId });
					if (getProgram() != 0) {
						// The program must be bound while samplers get their units, because
						// glUniform targets the bound program.
						bind(gl);
						boolean samplersQualified = initStateAndSamplers(gl);
						unbind(gl);
						validateProgram(gl);
						if (getProgram() != 0) {
							bind(gl);
							// If the first pass found no uniform with a valid location, the query
							// is repeated after validation.
							if (!samplersQualified)
								initStateAndSamplers(gl);
							sendUniforms(gl);
							unbind(gl);
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * runs compute shader.
	 */
	public final void run(IGL gl) {
		// This does not bind the program; the caller must have bound it.
		gl.glDispatchCompute(groupX, groupY, groupZ);
	}
	
	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}
	
	/**
	 * setWorkGroup
	 */
	public final void setWorkGroup(int groupX, int groupY, int groupZ) {
		this.groupX = groupX;
		this.groupY = groupY;
		this.groupZ = groupZ;
	}
}
