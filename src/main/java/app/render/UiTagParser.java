/*
 * Builds a widget tree from parsed UI tag callbacks. Each widget, popup, menupopup or tooltip
 * start tag creates a widget and pushes it on widgetStack, the first one becoming root; the widget
 * comes by reflection from classId or by reading the document named in xml. Its end tag pops it
 * and attaches it to the new top as a child, popup, menu popup or tooltip. Layout tags create a
 * layout for the top widget, field tags set properties through setters, same-named methods or
 * public fields after string conversion by convertValue, and method tags call named methods.
 * Reflection lookups are memoized in static maps shared by all instances.
 */
package app.render;

import com.ixledex.font.Anchor;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.math.Point;
import com.ixledex.math.Size;
import com.ixledex.math.Vec2i;
import com.ixledex.math.Vec4i;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.serialize.UiIO;
import com.ixledex.serialize.UiIO.UiAttrib;
import com.ixledex.serialize.UiIO.UiKeyword;
import com.ixledex.serialize.UiIO.UiTag;
import com.ixledex.texture.Texture;
import com.ixledex.ui.Sprite;
import com.ixledex.ui.Theme;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.ILayout;
import com.ixledex.ui.widget.Insets;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public final class UiTagParser implements ITagParser
{
	/**
	 * Set to the first widget opened while the stack is empty; holds the finished tree after
	 * parsing.
	 */
	public  Widget    root;
	private final UI  ui;
	/**
	 * Most recently created layout; field and method tags under a layout tag act on it.
	 */
	private ILayout   layout;

	/**
	 * Widgets whose start tag has been seen but not yet their end tag, innermost on top.
	 */
	private final Array<Widget> widgetStack = new Array<Widget>();
	
	
	
	public UiTagParser(AssetManager assets)
	{
		// Each parser owns a UI with a fresh Theme; it is handed to constructors and to
		// convertValue for sprite lookups.
		this.ui = new UI(new Theme(), assets);
	}


	@SuppressWarnings("unchecked")
	protected static final Object createInstance(String className, UI ui, String value)
	{
		try
		{
			Class<?> clazz = ParserUtils.forName(className);
			// A null value selects the no-arg constructor; otherwise the value string becomes the
			// sole argument, or the one following the UI.
			if (value == null)
			{
				return clazz.newInstance();
			}

			Constructor<Object>[] constructors = (Constructor<Object>[]) clazz.getConstructors();
			
			// try to find a constructor with a single parameter
			Constructor<Object> validConstructor = null;
			// The first one-parameter constructor in getConstructors order is used, whatever its
			// parameter type.
			for (Constructor<Object> constructor : constructors)
			{
				Class<?>[] paramTypes = getConstructorParamTypes(constructor);
				if (paramTypes.length == 1)
				{
					validConstructor = constructor;
					break;
				}
			}
			
			// try to find a constructor with (UI, value)
			boolean withUI = false;
			if (validConstructor == null)
			{
				for (Constructor<Object> constructor : constructors)
				{
					Class<?>[] paramTypes = getConstructorParamTypes(constructor);
					if (paramTypes.length == 2 && paramTypes[0].isAssignableFrom(UI.class))
					{
						validConstructor = constructor;
						withUI = true;
						break;
					}
				}
			}
			Class<?>[] paramTypes = getConstructorParamTypes(validConstructor);
			
			// The string is converted to the type of the parameter that receives it, index 1 after
			// UI; name is null here, so Size and Insets values are never scaled.
			Object param = convertValue(value, paramTypes[withUI ? 1 : 0], ui, null);
			return withUI ? validConstructor.newInstance(ui, param) : validConstructor.newInstance(param);
		}
		catch (Throwable t)
		{
			Log.printStack(t);
			throw new RuntimeException(t);
		}
	}


	private static final Object convertValue(String value, Class<?> paramType, UI ui, String name)
	{
		// The literal string "null" yields null for any parameter type.
		Object param = value;
		if ("null".equals(value))
		{
			param = null;
			value = null;
		}
		else if (paramType == String.class)
		{
			param = value;
		}
		else if (paramType == boolean.class || paramType == Boolean.class)
		{
			param = ParserUtils.parseBool(value);
		}
		else if (paramType == short.class || paramType == Short.class)
		{
			param = (short) ParserUtils.parseInt(value);
		}
		else if (paramType == int.class || paramType == Integer.class)
		{
			param = ParserUtils.parseInt(value);
		}
		else if (paramType == float.class || paramType == Float.class)
		{
			param = ParserUtils.parseFloat(value);
		}
		else if (paramType == Point.class)
		{
			Vec2i vec2i = ParserUtils.parseVec2i(value);
			param = new Point(vec2i.x, vec2i.y);
		}
		else if (paramType == Size.class)
		{
			Vec2i vec2i = ParserUtils.parseVec2i(value);
			// Only size, minSize, maxSize and insets are scaled, and only their positive
			// components: "0,32" for size keeps x at 0 and passes y through UI.scale.
			if (isSizeAttribute(name))
			{
				if (vec2i.x > 0)
				{
					vec2i.x = UI.scale(vec2i.x);
				}
				if (vec2i.y > 0)
				{
					vec2i.y = UI.scale(vec2i.y);
				}
			}
			param = new Size(vec2i.x, vec2i.y);
		}
		else if (paramType == Color4.class)
		{
			UiKeyword keyword = UiKeyword.findTag(value);
			switch (keyword)
			{
				case transparent:
					// Keyword colours are cloned, so a widget can change its colour without
					// altering the shared constant; any other text goes to parseColor4.
					param = Color4.transparent.clone();
				break;

				case green:
					param = Color4.green.clone();
				break;

				case red:
					param = Color4.red.clone();
				break;

				case blue:
					param = Color4.blue.clone();
				break;

				case magenta:
					param = Color4.magenta.clone();
				break;

				case cyan:
					param = Color4.cyan.clone();
				break;

				case yellow:
					param = Color4.yellow.clone();
				break;

				case black:
					param = Color4.black.clone();
				break;

				case white:
					param = Color4.white.clone();
				break;

				default:
					param = ParserUtils.parseColor4(value);
				break;
			}
		}
		else if (paramType == Anchor.class)
		{
			param = Anchor.valueOf(value);
		}
		else if (paramType == Sprite.class)
		{
			Texture texture = ui.getAssets().textures.get(value);
			param = new Sprite(texture);
		}
		else if (paramType == Orientation.class)
		{
			param = Orientation.valueOf(value);
		}
		else if (paramType == Insets.class)
		{
			Vec4i xy = ParserUtils.parseVec4i(value);
			if (isSizeAttribute(name))
			{
				param = new Insets(UI.scale(xy.x), UI.scale(xy.y), UI.scale(xy.z), UI.scale(xy.w));
			}
			else
			{
				param = new Insets(xy.x, xy.y, xy.z, xy.w);
			}
		}
		else if (paramType == Stream.class)
		{
			param = new Stream(value);
		}
		else
		{
			// Unsupported types throw; setAttribute catches this and tries a public field instead.
			throw new RuntimeException("Class not recognized: "+paramType);
		}
		return param;
	}

	
	/// translate old package names to new ones
	protected static final String mapLegacyClassName(String name)
	{
		// "jouvieje." is 9 characters, so "jouvieje.ui.X" becomes "com.ixledex.ui.X".
		if (name != null && name.startsWith("jouvieje."))
		{
			name = "com.ixledex."+name.substring(9);
		}
		return name;
	}
	

	/**
	 * Public methods per class, including inherited ones; the two maps below hold parameter types
	 * per method and per constructor. All three are static, so every parser instance shares them
	 * until clearCaches.
	 */
	private static final HashMap<Class<?>, Method[]>        methodCache        = new HashMap<Class<?>, Method[]>();
	private static final HashMap<Method, Class<?>[]>       methodParamCache   = new HashMap<Method, Class<?>[]>();
	private static final HashMap<Constructor<?>, Class<?>[]> constructorParamCache = new HashMap<Constructor<?>, Class<?>[]>();
	
	
	public static final void clearCaches()
	{
		methodCache.clear();
		methodParamCache.clear();
		constructorParamCache.clear();
	}
	
	
	/**
	 * Unlike setAttribute, this takes a value that is already an object and passes it unconverted.
	 */
	protected static final boolean setProperty(Object object, String name, Object value)
	{
		boolean success = true;

		try
		{
			// An empty name makes charAt throw, which ends in the field fallback and then false.
			String setterName = "set"+Character.toUpperCase(name.charAt(0))+name.substring(1); // xyz -> setXyz
			
			Method methodPrefixSet = null;
			Method[] methods = getCachedMethods(object.getClass());
			for (Method method : methods)
			{
				if (method.getName().equals(setterName))
				{
					Class<?>[] params = getMethodParamTypes(method);
					
					// A null value matches any one-parameter setter; otherwise the parameter must
					// accept the value's runtime class, which a primitive parameter never does for
					// a boxed value.
					if (params.length == 1 && (value == null || params[0].isAssignableFrom(value.getClass())))
					{
						methodPrefixSet = method;
						break;
					}
				}
			}

			// If no setter matched, this call throws on the null method and control moves to the
			// public field fallback.
			methodPrefixSet.invoke(object, value);
		}
		catch (Throwable t)
		{
			// no usable setter, set the public field directly
			try
			{
				Field field = object.getClass().getField(name);
				field.set(object, value);
			}
			catch (Throwable t2)
			{
				Log.printStack(t);
				Log.printStack(t2);
				success = false;
			}
		}
		return success;
	}

	private static final boolean isSizeAttribute(String name)
	{
		return "size".equals(name) || "minSize".equals(name) || "maxSize".equals(name) || "insets".equals(name);

	}
	
	
	protected static final boolean setAttribute(Object obj, String name, String value, UI ui)
	{
		boolean success = true;
		try
		{
			boolean noParam = (value == null);

			String setterName = "set"+Character.toUpperCase(name.charAt(0))+name.substring(1); // xyz -> setXyz

			// prefer setXyz, else fall back to a method named xyz
			Method setNameMethod = null;
			Method setMethod = null;
			Method[] methods = getCachedMethods(obj.getClass());
			// A setXyz of the right arity ends the search at once, while a method named exactly
			// xyz is only remembered as a fallback; e.g. name visible with no value tries
			// setVisible() first, then visible().
			for (Method method : methods)
			{
				if (method.getName().equals(setterName))
				{
					if (matchesArity(method, noParam))
					{
						setNameMethod = method;
						break;
					}
				}
				else if (setMethod == null && method.getName().contentEquals(name) && matchesArity(method, noParam))
				{
					setMethod = method;
				}
			}

			if (setNameMethod == null)
			{
				setNameMethod = setMethod;
			}

			if (noParam)
			{
				setNameMethod.invoke(obj);
			}
			else
			{
				// With overloads, the first setter of matching arity in getMethods order decides
				// which format the value string must be in.
				Class<?> paramType = getMethodParamTypes(setNameMethod)[0];
				Object param = convertValue(value, paramType, ui, name);

				setNameMethod.invoke(obj, param);
			}
		}
		catch (Throwable t)
		{
			try
			{
				// Fallback: a public field of that name, with the value converted to the field's
				// type.
				Field field = obj.getClass().getField(name);

				Object param = convertValue(value, field.getType(), ui, name);
				field.set(obj, param);
			}
			catch (Throwable t2)
			{
				Log.printStack(t);
				Log.printStack(t2);
				success = false;
			}
		}
		return success;
	}

	private static boolean matchesArity(Method method, boolean noParam)
	{
		Class<?>[] paramTypes = getMethodParamTypes(method);

		return (paramTypes.length == 1 && !noParam)
			|| (paramTypes.length == 0 && noParam);
	}


	private static final Class<?>[] getConstructorParamTypes(Constructor<?> constructor)
	{
		Class<?>[] clazz = constructorParamCache.get(constructor);
		if (clazz == null)
		{
			clazz = constructor.getParameterTypes();
			constructorParamCache.put(constructor, clazz);
		}
		return clazz;
	}


	private static final Class<?>[] getMethodParamTypes(Method method)
	{
		Class<?>[] clazz = methodParamCache.get(method);
		if (clazz == null)
		{
			clazz = method.getParameterTypes();
			methodParamCache.put(method, clazz);
		}
		return clazz;
	}
	
	
	private synchronized static final Method[] getCachedMethods(Class<?> clazz)
	{
		Method[] methods = methodCache.get(clazz);
		if (methods == null)
		{
			methods = clazz.getMethods();
			methodCache.put(clazz, methods);
		}
		return methods;
	}

	
	/**
	 * A leading dot makes the name relative to the widget package, so ".Button" becomes
	 * "com.ixledex.ui.widget.Button". An empty name throws.
	 */
	private static final String qualifyClassName(String name)
	{
		if (name != null && name.charAt(0) == '.')
		{
			name = "com.ixledex.ui.widget"+name;
		}
		return name;
	}
	
	
	/**
	 * Calls the method named exactly name: a zero-parameter one for a null value, otherwise a
	 * one-parameter one whose type accepts the value's runtime class. Method tags pass the raw
	 * attribute string, so only String-compatible parameters match there. Returns false after
	 * logging when none fits or the call throws.
	 */
	private static final boolean invokeMethod(Object object, String name, Object value)
	{
		boolean success = true;
		
		try
		{
			Method method = null;
			boolean emptyParam = value == null;
			Method[] methods = getCachedMethods(object.getClass());
			for (Method m : methods)
			{
				if (m.getName().equals(name))
				{
					Class<?>[] params = getMethodParamTypes(m);
					int length = params.length;
					if (emptyParam && length == 0 || !emptyParam && length == 1 && params[0].isAssignableFrom(value.getClass()))
					{
						method = m;
						break;
					}
				}
			}
			
			if (emptyParam)
			{
				method.invoke(object);
			}
			else
			{
				method.invoke(object, value);
			}
		}
		catch (Throwable t)
		{
			Log.printStack(t);
			success = false;
		}
		
		return success;
	}
	
	
	// Interface ITagParser



	@Override
	public final Class[] getAttributeClasses()
	{
		return new Class[] { UiAttrib.class };
	}


	@Override
	public final Enum getTag(String name)
	{
		return UiTag.findTag(name);
	}

	@Override
	public final void parseEnd()
	{
	}

	@Override
	public final void parseTag(Enum e, TagAttributes attrs)
	{
		UiTag tag = (UiTag) e;
		switch (tag)
		{
			case widget:
			case popup:
			case menupopup:
			case tooltip:
			{
				String xml = attrs.getAttribValue(UiAttrib.xml);
				// Qualification runs first, so ".Button" gets the widget package before the
				// jouvieje. prefix is rewritten.
				String classId = mapLegacyClassName(qualifyClassName(attrs.getAttribValue(UiAttrib.classId)));
				String name = attrs.getAttribValue(UiAttrib.name);

				// create new widget and save in stack
				Widget widget = null;
				// classId wins when both classId and xml are given; having neither is an error.
				if (classId != null)
				{
					widget = (Widget) createInstance(classId, ui, null);
				}
				else if (xml != null)
				{
					try
					{
						// The xml value names a separate UI document, read with this parser's
						// assets.
						widget = UiIO.read(new Stream(xml), ui.getAssets());
					}
					catch (IOException x)
					{
						throw new RuntimeException(x);
					}
				}
				else
				{
					throw new RuntimeException("missing xml or classId attribute");
				}

				// assign widget name
				if (name != null)
				{
					widget.setName(name);
				}

				// store root widget
				if (widgetStack.isEmpty())
				{
					if (tag != UiTag.widget)
					{
						throw new RuntimeException("Root must be a widget");
					}
					root = widget;
				}

				// store new widget in stack
				widgetStack.push(widget);
			}
			break;
			
			case layout:
			{
				// A layout tag needs an open widget; setLayout is found by invokeMethod, so its
				// parameter must accept the layout's runtime class, and a failure is only logged.
				Widget widget = widgetStack.peek();
				String classId = mapLegacyClassName(qualifyClassName(attrs.getAttribValue(UiAttrib.classId)));
				ILayout layout = (ILayout) createInstance(classId, ui, null);
				invokeMethod(widget, "setLayout", layout);
				// Remembered so later field and method tags under this layout reach it; layouts
				// are not stacked.
				this.layout = layout;
			}
			break;

			case field:
			{
				String name = attrs.getAttribValue(UiAttrib.name);
				String value = attrs.getAttribValue(UiAttrib.value);

				// The tag at position 1 picks the target: the top widget, the last layout, or the
				// top widget's constraint; any other tag there is ignored.
				UiTag parentTag = (UiTag) attrs.getTagAt(1);
				switch (parentTag)
				{
					case widget:
					case popup:
					case menupopup:
					case tooltip:
						Widget widget = widgetStack.peek();
						setAttribute(widget, name, value, ui);
					break;

					case layout:
						setAttribute(layout, name, value, ui);
					break;
					
					case constraint:
						setAttribute(widgetStack.peek().getConstraint(), name, value, ui);
					break;
				}
			}
			break;

			case method:
			{
				String name = attrs.getAttribValue(UiAttrib.name);
				String value = attrs.getAttribValue(UiAttrib.value);

				UiTag parentTag = (UiTag) attrs.getTagAt(1);
				switch (parentTag)
				{
					case widget:
					case popup:
					case menupopup:
					case tooltip:
						Widget widget = widgetStack.peek();
						// The value is passed as a raw String, or with no argument when absent.
						invokeMethod(widget, name, value);
					break;

					case layout:
						invokeMethod(layout, name, value);
					break;
					
					case constraint:
						invokeMethod(widgetStack.peek().getConstraint(), name, value);
					break;
				}
			}
			break;
		}
	}

	@Override
	public final void parseTagContains(Enum e, TagContains contains)
	{
	}

	@Override
	public final void parseTagEnd(Enum e, TagAttributes attrs)
	{
		UiTag tag = (UiTag) e;
		// Only widget-like tags need end handling; layout, field and method tags leave nothing on
		// the stack.
		switch (tag)
		{
			case widget:
			case popup:
			case menupopup:
			case tooltip:
			{
				// pop last widget from stack
				Widget widget = widgetStack.pop();
				// When the popped widget is the root, nothing lies beneath it, so it is attached
				// nowhere and stays reachable through root.
				if (!widgetStack.isEmpty())
				{
					Widget parentWidget = widgetStack.peek();
	
					switch (tag)
					{
						case widget:
							// Children are added through a one-parameter add that accepts the
							// widget's class; if none exists the failure is only logged.
							invokeMethod(parentWidget, "add", widget);
						break;
	
						case popup:
							parentWidget.setPopup(widget);
						break;
	
						case menupopup:
							parentWidget.setMenuPopup((MenuPopup) widget);
						break;
	
						case tooltip:
							parentWidget.setTooltip(widget);
						break;
					}
				}
			}
			break;
		}
	}
}
