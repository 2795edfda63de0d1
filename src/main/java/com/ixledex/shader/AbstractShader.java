package com.ixledex.shader;

import com.ixledex.io.log.Log;
import com.ixledex.math.Int;
import com.ixledex.memory.BufferPool;
import com.ixledex.memory.MemoryAllocator;
import com.ixledex.opengl.GLApiExt;
import com.ixledex.opengl.IGL;
import com.ixledex.util.Array;
import com.ixledex.util.IValueCopy;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for shader implementations.
 */
public abstract class AbstractShader 
	implements Comparable<AbstractShader> {
	/**
	 * name
	 */
	private final String name;

	/**
	 * 参考数量
	 */
	private final AtomicInteger refCount;

	/**
	 * 程序
	 */
	private int program;

	/**
	 * 加载错误
	 */
	private String loadError;
	
	/**
	 * State
	 */
	private final ShaderState state;

	/**
	 * uniform positions
	 */
	private final int uniformLocations[];
	
	public AbstractShader(String name) {
		this.name = name;
		this.refCount = new AtomicInteger();
		this.program = 0;
		this.loadError = null;
		this.state = new ShaderState();
		// Entries are indices into state's uniform list, one per built-in, not GL locations; -1
		// means the built-in is absent.
		this.uniformLocations = new int[ShaderUniform.BuiltIn.values().length];
		Arrays.fill(uniformLocations, -1);
	}

	/**
	 * 记录着色器的log
	 */
	private final void logShaderInfo(IGL gl, int shaderId) {
		setLoadError(gl.glGetShaderInfoLog(shaderId));
	}

	/**
	 * 设置加载错误
	 */
	private final void setLoadError(String message) {
		this.loadError = message;
		// An empty log or the "No errors.\n" text counts as no error. Any other message is kept
		// and logged.
		if (loadError != null && (loadError.length() == 0 || loadError.equals("No errors.\n")))
			loadError = null;
		if (loadError != null)
			Log.println(loadError);
	}
	
	private final boolean removeUniform(ShaderUniform<?> uniform) {
		boolean removed = false;
		for (int i = 0; i < state.getNumUniforms(); ++i) {
			if (state.getUniform(i) == uniform) {
				state.removeUniform(uniform);
				// shift built-in uniform indices past the removed one
				for (int loc = 0; loc < uniformLocations.length; ++loc) {
					// Keeps built-in indices aligned after removal. Removing index 2 sets an entry
					// of 2 to -1 and turns 3 into 2.
					if (uniformLocations[loc] == i)
						uniformLocations[loc] = -1;
					else if (uniformLocations[loc] > i)
						uniformLocations[loc]--;
				}
				return true;
			}
		}
		return removed;
	}

	private final void logProgramInfo(IGL gl, int program) {
		setLoadError(gl.glGetProgramInfoLog(program));
	}

	public final void bind(IGL gl) {
		gl.glUseProgram(program);
	}

	@Override
	public final int compareTo(AbstractShader other) {
		return name.compareTo(other.getName());
	}

	/**
	 * creates program from shaders and links them.
	 */
	protected final void createAndLinkProgram(IGL gl, int[] shaders) {
		int program = gl.glCreateProgram();
		if (program == 0) {
			// The shaders are deleted even when no program could be created, so they are not left
			// behind.
			for (int shader : shaders)
				gl.glDeleteShader(shader);
			return;
		}
		for (int shader : shaders) {
			gl.glAttachShader(program, shader);
			// Deleting right after attaching is deferred by GL while the shader stays attached.
			// The shader goes away with the program.
			gl.glDeleteShader(shader);
		}
		gl.glLinkProgram(program);
		final IntBuffer intBuffer = BufferPool.useIntBuffer(4);
		gl.glGetProgram(program, IGL.GL_LINK_STATUS, intBuffer);
		if (intBuffer.get(0) == 0) {
			Log.println("Fail to link program");
			logProgramInfo(gl, program);
			gl.glDeleteProgram(program);
			program = 0;
		}
		// After a link failure the field is 0, so isLoaded reports false.
		this.program = program;
	}

	/**
	 * creates a single shader.
	 * @return the shader id, 0 on failure.
	 */
	protected final int createAndLoadShader(IGL gl, int shaderType, String code) {
		int shader = 0;
		IntBuffer intBuffer = BufferPool.useIntBuffer(4);
		shader = gl.glCreateShader(shaderType);
		if (shader != 0) {
			gl.glShaderSource(shader, code);
			gl.glCompileShader(shader);
			gl.glGetShader(shader, IGL.GL_COMPILE_STATUS, intBuffer);
			if (intBuffer.get(0) == 0) {
				Log.println("Shader code compilation failed:");
				logShaderInfo(gl, shader);
				gl.glDeleteShader(shader);
				shader = 0;
			} else {
				// The log is read on success too, so a non-null loadError after a successful
				// compile holds warnings.
				logShaderInfo(gl, shader);
				if (loadError != null)
					Log.println("Shader code compiles with warnings");
			}
		}
		return shader;
	}

	/**
	 * @return the last load error/message, if any; it is cleared afterwards.
	 */
	public final String getLoadError() {
		String result = loadError;
		// Reading the message clears it, so each message is returned once.
		loadError = null;
		return result;
	}

	/**
	 * @return name of this shader (shaders are sorted by name).
	 */
	public final String getName() {
		return name;
	}
	
	public final int getProgram() {
		return program;
	}

	/**
	 * @return the current reference count.
	 */
	public final int getRefCount() {
		return refCount.get();
	}
	
	/**
	 * @return the state
	 */
	public ShaderState getState() {
		return state;
	}

	/**
	 * gets the uniform for the specified built-in type.
	 * @return null, if not found.
	 */
	@SuppressWarnings("unchecked")
	public final <T extends IValueCopy< T>> ShaderUniform<T> getUniform(ShaderUniform.BuiltIn biType) {
		int location = uniformLocations[biType.ordinal()];
		if (location != -1)
			return (ShaderUniform<T>)state.getUniform(location);
		return null;
	}

	/**
	 * @return the uniform location for the specified type
	 */
	public final int getUniformLocation(ShaderUniform.BuiltIn biType) {
		int index = uniformLocations[biType.ordinal()];
		if (index != -1)
			return state.getUniform(index).location;
		return -1;
	}

	/**
	 * initializes state and samplers 
	 * gets uniforms names from program.
	 * @return true if at least one newly added uniform has a valid location.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected final boolean initStateAndSamplers(IGL gl) {
		int program = getProgram();
		
		// Locations are reset and the built-in mapping cleared before re-querying, so nothing from
		// an earlier link survives.
		for (int i = 0; i < state.getNumUniforms(); ++i)
			state.getUniform(i).resetLocation();
		
		for (ShaderUniform.BuiltIn biType : ShaderUniform.BuiltIn.values())
			uniformLocations[biType.ordinal()] = -1;

		boolean matsQualified = false;
		
		// store maxNameLength
		IntBuffer intBuffer = BufferPool.useIntBuffer(4);
		gl.glGetProgram(program, IGL.GL_ACTIVE_UNIFORM_MAX_LENGTH, intBuffer);
		final int maxNameLength = intBuffer.get(0);

		Array<ShaderUniform<?>> plainUniforms = new Array<ShaderUniform<?>>();
		Set<Integer> samplersUnits = new HashSet<Integer>();
		
		if (maxNameLength > 0) {
			// The reported maximum length counts the terminator; one byte extra leaves room. The
			// actual length written comes back in intBuffer.
			final ByteBuffer refName = BufferPool.useByteBuffer(maxNameLength + 1);
			final IntBuffer refType = BufferPool.useIntBuffer(1);
			final IntBuffer refSize = BufferPool.useIntBuffer(1);
			
			gl.glGetProgram(program, IGL.GL_ACTIVE_UNIFORMS, intBuffer);
			final int numUniforms = intBuffer.get(0);
			
			for (int id = 0; id < numUniforms; ++id) {
				gl.glGetActiveUniform(program, id, maxNameLength + 1, intBuffer, refSize, refType, refName);
				final String name = MemoryAllocator.toString(refName, 0, intBuffer.get(0));
				final ShaderType shaderType;
				switch(refType.get(0)) {
					case IGL.GL_INT:
						shaderType = ShaderType.Int;
						break;
					case IGL.GL_FLOAT:		
						shaderType = ShaderType.Float;
						break;
					case IGL.GL_FLOAT_VEC2:
						shaderType = ShaderType.vec2;
						break;
					case IGL.GL_FLOAT_VEC3:
						shaderType = ShaderType.vec3;
						break;
					case IGL.GL_FLOAT_VEC4:
						shaderType = ShaderType.vec4;
						break;
					case IGL.GL_FLOAT_MAT3:
						shaderType = ShaderType.mat3;
						break;
					case IGL.GL_FLOAT_MAT4:
						shaderType = ShaderType.mat4;
						break;
					case IGL.GL_SAMPLER_2D:
						shaderType = ShaderType.sampler2D;
						break;
					case IGL.GL_SAMPLER_3D:
						shaderType = ShaderType.sampler3D;
						break;
					case IGL.GL_SAMPLER_CUBE:
						shaderType = ShaderType.samplerCube;
						break;
					default:
						shaderType = null;
						break;
				}
				int arrayLength = refSize.get(0);
				// Uniforms of types not listed above are ignored entirely.
				if (shaderType == null)
					continue;
				String uniformName = name;
				// GL reports an array uniform as "name[0]"; the suffix is stripped so the base
				// name is stored.
				if (uniformName.endsWith("[0]"))
					uniformName = uniformName.substring(0, uniformName.length() - 3);
				// non-array uniforms use -1 as array length
				if (arrayLength <= 1)
					arrayLength = -1;
				ShaderUniform uniform = state.getUniform(uniformName);
				boolean uniformAdded = false;
				// An existing uniform is reused only if name, type and array length all match.
				if (uniform == null || uniform.getType() != shaderType || uniform.getArrayLength() != arrayLength ) {
					// add
					uniform = new ShaderUniform(uniformName, shaderType, arrayLength);
					state.addUniform(uniform);
					uniformAdded = true;
				}
				if (uniformAdded) {
					// save uniform location
					uniform.updateLocation(gl, program);
					matsQualified |= uniform.location >= 0;
					boolean hasDefault = false;
					try {
						// valueOf throws IllegalArgumentException for names that are not
						// built-ins; those simply get no default.
						IValueCopy value = ShaderUniform.BuiltIn.valueOf(uniformName).defaultValue;
						if (value != null) {
							uniform.setValue(value);
							hasDefault = true;
						}
					} catch (IllegalArgumentException iae) {}
					
					// Samplers with a default keep its unit and reserve it. The rest wait for a
					// free unit below.
					if (shaderType.isTextureUnit()) {
						if (!hasDefault)
							plainUniforms.add(uniform);
						else
							samplersUnits.add(((Int)uniform.getValue()).get());
					}
				}
			}
		}
		
		// assign texture units to samplers without a default value
		if (matsQualified) {
			// try to find unused samplers
			int unit = 0;
			for (ShaderUniform<?> uniform : plainUniforms) {
				// find available texture-unit
				while(samplersUnits.contains(unit))
					++unit;
				samplersUnits.add(unit);
				
				@SuppressWarnings("unchecked")
				ShaderUniform<Int> sampler = (ShaderUniform<Int>)uniform;
				sampler.setValue(new Int(unit));
				if (sampler.location >= 0)
					gl.glUniform(sampler.location, unit);
			}
		}

		// store locations
		for (int i = 0; i < state.getNumUniforms(); ++i)
			state.getUniform(i).updateLocation(gl, program);
		
		Array<String> lightMaterialPrefixes = new Array<String>();

		for (ShaderUniform.BuiltIn type : ShaderUniform.BuiltIn.values()) {
			// LightMaterial
			ShaderUniform uniform = state.getUniform(type.name());
			
			if (type.type == ShaderType.LightMaterial) {
				String name = type.name() + "_";

				if (uniform == null) {
					// A LightMaterial struct is detected only through its "<NAME>_position"
					// member.
					int position = gl.glGetUniformLocation(program, name + "position");
					if (position >= 0) {
						uniform = new ShaderUniform(type.name(), ShaderType.LightMaterial);
						state.addUniform(uniform);
					}
				}
				
				if (uniform != null) {
					lightMaterialPrefixes.add(name);
				}
			}
			
			// Built-in indices are recorded before member uniforms are removed; removeUniform then
			// shifts them to stay valid.
			if (uniform != null)
				uniformLocations[type.ordinal()] = state.indexOf(uniform);
		}
		
		// remove the member uniforms of the LightMaterial uniforms
		for (String name : lightMaterialPrefixes)
			for (int i = state.getNumUniforms() - 1; i >= 0; --i) {
				ShaderUniform<?> uniform = state.getUniform(i);
				String uniformName = uniform.getName();
				if (uniformName.startsWith(name))
					removeUniform(uniform);
			}
		
		return matsQualified;
	}
	
	/**
	 * @return true if shader is loaded
	 */
	public final boolean isLoaded() {
		return program != 0;
	}

	/**
	 * indicate that the shader is no longer loaded (e.g. after losing the opengl context).
	 */
	public final void onContextLost() {
		program = 0;
	}
	
	/**
	 * release reference to this shader.
	 * @return the new refcount, a negative value indicates unbalanced use/release calls.
	 */
	public final int release() {
		int count = refCount.decrementAndGet();
		// The count is not clamped; a negative value is only logged and returned.
		if (count < 0)
			Log.println(name + " with negative refCount: " + count);
			
		return count;
	}

	/**
	 * send dirty uniforms to gl.
	 * uniform value must be set before.
	 * expects that program is currently used.
	 */
	public final void sendUniforms(IGL gl) {
		for (int i = 0; i < state.getNumUniforms(); ++i) {
			ShaderUniform<?> uniform = state.getUniform(i);
			// The location is refreshed on every send. The program must already be in use.
			uniform.updateLocation(gl, program);
			if (uniform.dirty && uniform.value != null) {
				// dirty is cleared before sending; uniforms without a value stay dirty.
				uniform.dirty = false;
				uniform.send(gl);
			}
		}
	}

	@Override
	public final String toString() {
		return name;
	}

	public final void unbind(IGL gl) {
		gl.glUseProgram(0);
	}

	/**
	 * Unloads this Shader.
	 */
	public final void unload(IGL gl) {
		// Without shader support nothing is touched, and program keeps its value.
		if (gl.isSupported(GLApiExt.shader)) {
			gl.glUseProgram(0);
			if (program != 0) {
				gl.glDeleteProgram(program);
				program = 0;
			}
		}
	}

	/**
	 * use this shader, increment its refcount.
	 * @return the new RefCount, a negative value indicated unbalanced use/release calls.
	 */
	public final int use() {
		return refCount.incrementAndGet();
	}

	/**
	 * validates program.
	 */
	protected final void validateProgram(IGL gl) {
		gl.glValidateProgram(program);

		IntBuffer intBuffer = BufferPool.useIntBuffer(4);
		gl.glGetProgram(program, IGL.GL_VALIDATE_STATUS, intBuffer);
		if (intBuffer.get(0) == 0) {
			Log.println("Fail to validate program");
			logProgramInfo(gl, program);
			gl.glDeleteProgram(program);
			// A program that fails validation is deleted, and isLoaded then reports false.
			program = 0;
		}
	}

}
