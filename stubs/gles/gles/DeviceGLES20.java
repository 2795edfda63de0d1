/*
 * Stand-in for the GPU: a plain OpenGL ES 3.0 device as a Robolectric shadow of android.opengl.GLES20,
 * registered for every test in src/test/resources/robolectric.properties. It answers the version and
 * extension strings, fresh ids, glIsTexture for live textures, link and validate status (compile
 * status is Robolectric's), and the attributes and uniforms a program's shader sources declare, each
 * with its location. It draws nothing and computes no pixels; every other call keeps Robolectric's
 * answer (ShadowGLES20).
 */
package gles;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class DeviceGLES20 extends ShadowGLES20
{
	/** An active attribute or uniform: its name as GL reports it, array size, type and location. */
	private static final class Variable
	{
		String name;
		int size, type, location;
	}

	/** A linked program's active attributes and uniforms, in order of declaration. */
	private static final class Program
	{
		final List<String[]> sources = new ArrayList<String[]>();
		final List<Variable> attributes = new ArrayList<Variable>();
		final List<Variable> uniforms = new ArrayList<Variable>();
	}

	private static final Map<String, Integer> TYPES = new HashMap<String, Integer>();
	static
	{
		final Object[] types = { "float", GLES20.GL_FLOAT, "vec2", GLES20.GL_FLOAT_VEC2, "vec3", GLES20.GL_FLOAT_VEC3,
				"vec4", GLES20.GL_FLOAT_VEC4, "int", GLES20.GL_INT, "ivec2", GLES20.GL_INT_VEC2, "ivec3", GLES20.GL_INT_VEC3,
				"ivec4", GLES20.GL_INT_VEC4, "bool", GLES20.GL_BOOL, "mat2", GLES20.GL_FLOAT_MAT2, "mat3", GLES20.GL_FLOAT_MAT3,
				"mat4", GLES20.GL_FLOAT_MAT4, "sampler2D", GLES20.GL_SAMPLER_2D, "samplerCube", GLES20.GL_SAMPLER_CUBE,
				"sampler3D", GLES30.GL_SAMPLER_3D, "sampler2DShadow", GLES30.GL_SAMPLER_2D_SHADOW };
		for (int i = 0; i < types.length; i += 2)
			TYPES.put((String) types[i], (Integer) types[i + 1]);
	}

	private static final Pattern DIRECTIVE = Pattern.compile("\\s*#\\s*(\\w+)\\s*(.*)");
	private static final Pattern DEFINE = Pattern.compile("(\\w+)(\\([^)]*\\))?\\s*(.*)");
	private static final Pattern DECLARATION = Pattern.compile("(uniform|attribute|in)\\s+(\\w+)\\s+(.*)", Pattern.DOTALL);
	private static final Pattern DECLARATOR = Pattern.compile("\\s*(\\w+)\\s*(?:\\[([^\\]]*)\\])?.*", Pattern.DOTALL);
	private static final Pattern ELEMENT = Pattern.compile("(\\w+)\\[(\\d+)\\]");
	private static final Pattern WORD = Pattern.compile("\\w+");
	private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+|\\w+|&&|\\|\\||[=!<>]=|\\S)");

	private static int lastId;
	private static final Set<Integer> textures = new HashSet<Integer>();
	private static final Map<Integer, String[]> shaders = new HashMap<Integer, String[]>();
	private static final Map<Integer, Program> programs = new HashMap<Integer, Program>();

	@Implementation
	protected static String glGetString(int name)
	{
		switch (name)
		{
		// Fixed strings; GL_VENDOR, GL_RENDERER and any other name give null here, where a real
		// driver answers GL_VENDOR and GL_RENDERER with strings.
		case GLES20.GL_VERSION: return "OpenGL ES 3.0 device stand-in";
		case GLES20.GL_SHADING_LANGUAGE_VERSION: return "OpenGL ES GLSL ES 3.00";
		case GLES20.GL_EXTENSIONS: return "GL_OES_texture_float GL_OES_standard_derivatives GL_OES_compressed_ETC1_RGB8_texture GL_EXT_texture_filter_anisotropic";
		default: return null;
		}
	}

	/** Fresh ids, one count for buffers, renderbuffers and vertex arrays. */
	static synchronized void generate(int n, int[] ids, int offset)
	{
		for (int i = 0; i < n; i++)
			ids[offset + i] = ++lastId;
	}

	@Implementation
	protected static void glGenBuffers(int n, int[] buffers, int offset)
	{
		generate(n, buffers, offset);
	}

	@Implementation
	protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset)
	{
		generate(n, renderbuffers, offset);
	}

	@Implementation
	protected static synchronized void glGenTextures(int n, int[] ids, int offset)
	{
		ShadowGLES20.glGenTextures(n, ids, offset);
		for (int i = 0; i < n; i++)
			textures.add(ids[offset + i]);
	}

	@Implementation
	protected static synchronized void glDeleteTextures(int n, int[] ids, int offset)
	{
		for (int i = 0; i < n; i++)
			textures.remove(ids[offset + i]);
	}

	@Implementation
	protected static synchronized boolean glIsTexture(int texture)
	{
		return textures.contains(texture);
	}

	@Implementation
	protected static synchronized int glCreateShader(int type)
	{
		final int shader = ShadowGLES20.glCreateShader(type);
		shaders.put(shader, new String[] { type == GLES20.GL_VERTEX_SHADER ? "vertex" : "fragment", "" });
		return shader;
	}

	@Implementation
	protected static synchronized void glShaderSource(int shader, String source)
	{
		// A shader id this class did not create is ignored silently, where GL records
		// GL_INVALID_VALUE.
		if (shaders.containsKey(shader))
			shaders.get(shader)[1] = source;
	}

	/** The program takes the shader's source as it is now: deleting the shader later keeps it. */
	@Implementation
	protected static synchronized void glAttachShader(int program, int shader)
	{
		if (!programs.containsKey(program))
			programs.put(program, new Program());
		if (shaders.containsKey(shader))
			programs.get(program).sources.add(shaders.get(shader).clone());
	}

	@Implementation
	protected static synchronized void glLinkProgram(int program)
	{
		final Program linked = programs.get(program);
		if (linked == null)
			return;
		linked.attributes.clear();
		linked.uniforms.clear();
		final Map<String, Variable> uniforms = new LinkedHashMap<String, Variable>();
		for (String[] source : linked.sources)
			declare(source[1], source[0].equals("vertex"), linked.attributes, uniforms);
		// Every declared uniform counts as active here, where a real compiler drops the ones the
		// shader code does not use.
		linked.uniforms.addAll(uniforms.values());
		// Locations run from 0 in declaration order, attributes and uniforms counted apart, an
		// array uniform taking one per element; a real driver chooses its own. For example,
		// uniforms mat4 m; vec4 c[3]; float f get 0, 1 and 4.
		int location = 0;
		for (Variable attribute : linked.attributes)
			attribute.location = location++;
		location = 0;
		for (Variable uniform : linked.uniforms)
		{
			uniform.location = location;
			location += uniform.size;
		}
	}

	@Implementation
	protected static synchronized void glGetProgramiv(int program, int pname, int[] params, int offset)
	{
		final Program linked = programs.get(program);
		switch (pname)
		{
		case GLES20.GL_LINK_STATUS:
		case GLES20.GL_VALIDATE_STATUS:
			// Always 1, even for a program whose shaders would fail to link or validate on a
			// device.
			params[offset] = 1;
			break;
		case GLES20.GL_ACTIVE_ATTRIBUTES:
			params[offset] = linked == null ? 0 : linked.attributes.size();
			break;
		case GLES20.GL_ACTIVE_UNIFORMS:
			params[offset] = linked == null ? 0 : linked.uniforms.size();
			break;
		case GLES20.GL_ACTIVE_ATTRIBUTE_MAX_LENGTH:
			params[offset] = linked == null ? 0 : maxLength(linked.attributes);
			break;
		case GLES20.GL_ACTIVE_UNIFORM_MAX_LENGTH:
			params[offset] = linked == null ? 0 : maxLength(linked.uniforms);
			break;
		default:
			ShadowGLES20.glGetProgramiv(program, pname, params, offset);
		}
	}

	@Implementation
	protected static synchronized void glGetActiveAttrib(int program, int index, int bufsize, int[] length, int lengthOffset, int[] size, int sizeOffset, int[] type, int typeOffset, byte[] name, int nameOffset)
	{
		// An unknown program gives a NullPointerException and an index out of range an
		// IndexOutOfBoundsException, where GL records GL_INVALID_VALUE.
		active(programs.get(program).attributes.get(index), bufsize, length, lengthOffset, size, sizeOffset, type, typeOffset, name, nameOffset);
	}

	@Implementation
	protected static synchronized void glGetActiveUniform(int program, int index, int bufsize, int[] length, int lengthOffset, int[] size, int sizeOffset, int[] type, int typeOffset, byte[] name, int nameOffset)
	{
		active(programs.get(program).uniforms.get(index), bufsize, length, lengthOffset, size, sizeOffset, type, typeOffset, name, nameOffset);
	}

	@Implementation
	protected static synchronized int glGetAttribLocation(int program, String name)
	{
		return programs.containsKey(program) ? location(programs.get(program).attributes, name) : -1;
	}

	@Implementation
	protected static synchronized int glGetUniformLocation(int program, String name)
	{
		return programs.containsKey(program) ? location(programs.get(program).uniforms, name) : -1;
	}

	private static int maxLength(List<Variable> variables)
	{
		int max = 0;
		for (Variable variable : variables)
			max = Math.max(max, variable.name.length() + 1);
		return max;
	}

	private static void active(Variable variable, int bufsize, int[] length, int lengthOffset, int[] size, int sizeOffset, int[] type, int typeOffset, byte[] name, int nameOffset)
	{
		final byte[] bytes = variable.name.getBytes();
		// The name is copied without the null byte GL writes after it, and a bufsize of 0 makes
		// the count -1 and the copy throw.
		final int count = Math.min(bytes.length, bufsize - 1);
		System.arraycopy(bytes, 0, name, nameOffset, count);
		length[lengthOffset] = count;
		size[sizeOffset] = variable.size;
		type[typeOffset] = variable.type;
	}

	/** "name", "name[0]" or "name[i]" of an array, as GL takes them; -1 for a name not declared. */
	private static int location(List<Variable> variables, String name)
	{
		final Matcher element = ELEMENT.matcher(name);
		final String base = element.matches() ? element.group(1) : name;
		final int index = element.matches() ? Integer.parseInt(element.group(2)) : 0;
		for (Variable variable : variables)
		{
			final boolean array = variable.name.endsWith("[0]");
			final String declared = array ? variable.name.substring(0, variable.name.length() - 3) : variable.name;
			if (declared.equals(base) && index < variable.size && (array || !element.matches()))
				return variable.location + index;
		}
		return -1;
	}

	/**
	 * Runs the source's preprocessor lines, then adds what its remaining code declares: uniforms,
	 * and in the vertex stage attributes ("attribute" or "in").
	 */
	private static void declare(String source, boolean vertex, List<Variable> attributes, Map<String, Variable> uniforms)
	{
		final Map<String, String> defines = new HashMap<String, String>();
		defines.put("GL_ES", "1");
		defines.put("GL_OES_standard_derivatives", "1");
		if (!vertex)
			defines.put("GL_FRAGMENT_PRECISION_HIGH", "1");
		// per open #if: whether its current branch is kept, and whether one of its branches was
		final List<boolean[]> conditions = new ArrayList<boolean[]>();
		boolean kept = true;
		final StringBuilder code = new StringBuilder();
		final String text = source.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("//[^\n]*", "").replace("\\\n", " ");
		for (String line : text.split("\n"))
		{
			final Matcher directive = DIRECTIVE.matcher(line);
			if (!directive.matches())
			{
				if (kept)
					code.append(line).append('\n');
				continue;
			}
			final String name = directive.group(1), rest = directive.group(2).trim();
			if (name.equals("if") || name.equals("ifdef") || name.equals("ifndef"))
			{
				final boolean on = kept && (name.equals("if") ? evaluate(rest, defines) != 0 : defines.containsKey(rest) == name.equals("ifdef"));
				conditions.add(new boolean[] { kept, on });
				kept = on;
			}
			else if (name.equals("elif") || name.equals("else"))
			{
				final boolean[] condition = conditions.get(conditions.size() - 1);
				kept = condition[0] && !condition[1] && (name.equals("else") || evaluate(rest, defines) != 0);
				condition[1] |= kept;
			}
			else if (name.equals("endif"))
				kept = conditions.remove(conditions.size() - 1)[0];
			else if (kept && name.equals("define"))
			{
				final Matcher define = DEFINE.matcher(rest);
				if (define.matches())
					defines.put(define.group(1), define.group(3));
			}
			else if (kept && name.equals("undef"))
				defines.remove(rest);
		}
		for (String statement : code.toString().split("[;{}]"))
		{
			// macros in a declaration (the engine's precision names) stand for their values
			statement = WORD.matcher(statement).replaceAll(word -> Matcher.quoteReplacement(defines.getOrDefault(word.group(), word.group())));
			final Matcher declaration = DECLARATION.matcher(statement.replaceAll("layout\\s*\\([^)]*\\)|\\b(lowp|mediump|highp|flat|smooth|centroid|invariant)\\b", " ").trim());
			final boolean attribute = declaration.matches() && !declaration.group(1).equals("uniform");
			if (!declaration.matches() || attribute && !vertex)
				continue;
			for (String declarator : declaration.group(3).split(","))
			{
				final Matcher named = DECLARATOR.matcher(declarator);
				if (!named.matches())
					continue;
				final Variable variable = new Variable();
				variable.type = TYPES.containsKey(declaration.group(2)) ? TYPES.get(declaration.group(2)) : 0;
				// Only macros are evaluated: a size given by a const variable or any undefined
				// word comes out 0, where the compiler would use the constant's value.
				variable.size = named.group(2) == null ? 1 : evaluate(named.group(2), defines);
				variable.name = named.group(1) + (named.group(2) == null ? "" : "[0]");
				if (attribute)
					attributes.add(variable);
				else if (!uniforms.containsKey(variable.name))
					uniforms.put(variable.name, variable);
			}
		}
	}

	/** The value of a preprocessor expression: integers, macros, defined, ! - + * / % < > <= >= == != && ||. */
	private static int evaluate(String expression, Map<String, String> defines)
	{
		final List<String> tokens = new ArrayList<String>();
		final Matcher token = TOKEN.matcher(expression);
		while (token.lookingAt())
		{
			tokens.add(token.group(1));
			token.region(token.end(), expression.length());
		}
		final int[] at = { 0 };
		return binary(tokens, at, 0, defines);
	}

	private static final String[][] LEVELS = { { "||" }, { "&&" }, { "==", "!=" }, { "<", ">", "<=", ">=" }, { "+", "-" }, { "*", "/", "%" } };

	private static int binary(List<String> tokens, int[] at, int level, Map<String, String> defines)
	{
		if (level == LEVELS.length)
			return unary(tokens, at, defines);
		int value = binary(tokens, at, level + 1, defines);
		while (at[0] < tokens.size() && Arrays.asList(LEVELS[level]).contains(tokens.get(at[0])))
		{
			final String operator = tokens.get(at[0]++);
			final int right = binary(tokens, at, level + 1, defines);
			switch (operator)
			{
			case "||": value = value != 0 || right != 0 ? 1 : 0; break;
			case "&&": value = value != 0 && right != 0 ? 1 : 0; break;
			case "==": value = value == right ? 1 : 0; break;
			case "!=": value = value != right ? 1 : 0; break;
			case "<": value = value < right ? 1 : 0; break;
			case ">": value = value > right ? 1 : 0; break;
			case "<=": value = value <= right ? 1 : 0; break;
			case ">=": value = value >= right ? 1 : 0; break;
			case "+": value += right; break;
			case "-": value -= right; break;
			case "*": value *= right; break;
			case "/": value /= right; break;
			default: value %= right; break;
			}
		}
		return value;
	}

	private static int unary(List<String> tokens, int[] at, Map<String, String> defines)
	{
		final String token = at[0] < tokens.size() ? tokens.get(at[0]++) : "0";
		switch (token)
		{
		case "!": return unary(tokens, at, defines) == 0 ? 1 : 0;
		case "-": return -unary(tokens, at, defines);
		case "+": return unary(tokens, at, defines);
		case "(":
			final int value = binary(tokens, at, 0, defines);
			at[0]++;
			return value;
		case "defined":
			final boolean parenthesis = tokens.get(at[0]).equals("(");
			final String name = tokens.get(at[0] + (parenthesis ? 1 : 0));
			at[0] += parenthesis ? 3 : 1;
			return defines.containsKey(name) ? 1 : 0;
		default:
			if (Character.isDigit(token.charAt(0)))
				return Integer.parseInt(token);
			final String macro = defines.get(token);
			return macro == null || macro.isEmpty() ? 0 : evaluate(macro, defines);
		}
	}
}
