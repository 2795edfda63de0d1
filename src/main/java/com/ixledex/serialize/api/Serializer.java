/*
 * Reads and writes object graphs as nested tags: every value becomes attributes (type, value,
 * name) on a tag, and child values become nested "field" tags. Writing goes through write, which
 * handles built-in value kinds inline, emits lists, maps and arrays as a count or key class plus
 * indexed child fields, and hands other objects to a registered ISerializer or a bean-based
 * default. Parsing is driven tag by tag: parseField resolves the type, builds the value, stores it
 * into the parent through the current IFieldAccess, and pushes both the value and a new
 * IFieldAccess onto the Context stacks. The caller must call Context.pop when each tag closes, so
 * the stacks track the open tags.
 */
package com.ixledex.serialize.api;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.log.Log;
import com.ixledex.math.Color3;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec3Array;
import com.ixledex.math.Vec3i;
import com.ixledex.math.Vec4;
import com.ixledex.util.IConverter;
import com.ixledex.util.Iterables;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Serializer {
	/**
	 * Attribute names used on tags; parsing reads name, value and type, and writing emits them by
	 * their enum names.
	 */
	public enum Attrib {type, name, value, index, id, @Deprecated time};
	
	/**
	 * When true, classes without a registered serializer fall back to BeanExtractor, and
	 * parseValue may look up a field's declared type from the parent's serializer.
	 */
	private boolean allowDefaultSerializer = true;
	
	/**
	 * Serializers shared by every context, keyed by the class they handle; consulted after the
	 * context's own serializers.
	 */
	private final HashMap<Class<?>, ISerializer<?>> serializers = new HashMap<Class<?>, ISerializer<?>>();
	
	/**
	 * Per-document parse and write state, so one Serializer can be used for several documents with
	 * separate stacks and registrations.
	 */
	public static class Context {
		/**
		 * Stack of values for the currently open tags; the top is the parent of the next field
		 * parsed.
		 */
		private final com.ixledex.util.Array<Object> objects = new com.ixledex.util.Array<Object>();
		/**
		 * Stack parallel to objects: the field access a nested tag uses to store into the value
		 * pushed at the same depth, or null for leaf values.
		 */
		private final com.ixledex.util.Array<IFieldAccess> fieldAccesses = new com.ixledex.util.Array<IFieldAccess>();
		private final HashMap<Class<?>, ISerializer<?>> serializers = new HashMap<Class<?>, ISerializer<?>>();
		/**
		 * Tried by findClass before class loading; the first non-null answer wins, in HashSet
		 * iteration order.
		 */
		private final HashSet<IConverter<Class<?>, String>> classMappers = new HashSet<IConverter<Class<?>,String>>();
		
		private Context() {}
		
		public Object peekObject() {
			return objects.peek();
		}
		
		/**
		 * Both stacks must grow and shrink together, one entry each per parsed tag; a size
		 * mismatch means a push was missed.
		 */
		public void pop() {
			if(objects.size() != fieldAccesses.size())
				throw new IllegalStateException();
			objects.pop();
			fieldAccesses.pop();
		}
		
		public void pushField(IFieldAccess fieldAccess) {
			fieldAccesses.push(fieldAccess);
		}
		
		public void pushObject(Object object) {
			objects.push(object);
		}
		
		public void registerClassMapper(IConverter<Class<?>, String> classMapper) {
			classMappers.add(classMapper);
		}
		
		public void registerSerializable(ISerializer<?> serializable) {
			serializers.put(serializable.getSerializeClass(), serializable);
		}
	}
	
	public final Context createContext() {
		return new Context();
	}
	
	/**
	 * Names written as the type attribute for built-in kinds; parseValue maps them back with
	 * valueOf. String has no case in the parse switch, so its raw text is kept as the value.
	 */
	enum ValueType {Boolean, Booleans, Int, Ints, Float, Floats, Vec2, Vec3i, Vec3, Vec3Array, Vec4, Color3, String;}
	
	public Serializer() {
		// KeyFrame support is built in so animation keys can be read and written without extra
		// registration.
		registerSerializable(new KeyFrameSerializer());		
	}
	
	/**
	 * Context registrations take precedence, so a document can override a shared serializer for
	 * the same class.
	 */
	public final ISerializer<?> getSerializable(Context context, Class<?> cls) {
		ISerializer<?> result = findSerializer(context.serializers, cls);
		
		if(result == null) {
			result = findSerializer(serializers, cls);
		} 
		
		return result;
	}
	
	/**
	 * An exact class match is taken first; otherwise the first serializer whose class is a
	 * supertype of cls, in HashMap iteration order, so with several matching supertypes the pick
	 * is not fixed.
	 */
	private static ISerializer<?> findSerializer(HashMap<Class<?>, ISerializer<?>> serializers, Class<?> cls) {
		ISerializer<?> result = serializers.get(cls);
		
		if(result == null) {
			for(ISerializer<?> serializer : serializers.values()) {
				if(serializer.getSerializeClass().isAssignableFrom(cls)) {
					result = serializer;
					break;
				}
			}
		}
		
		return result;
	}
	
	public boolean isAllowDefaultSerializer() {
		return allowDefaultSerializer;
	}
	
	public final Object parseField(Context context, Class<?> valueTypeCls, String valueType, String value, ITagParser.TagAttributes<?, Enum<?>> attributes) throws Throwable {
		// Parses a standalone value of a known class: with no parent or name, the result is not
		// stored anywhere, only returned and its field access pushed.
		return parseValue(context, null, null, valueTypeCls, valueType, value, attributes);
	}
	
	public final Object parseField(Context context, Object parent, String name, String valueType, String value, ITagParser.TagAttributes<?, Enum<?>> attributes) throws Throwable {
		// Renames incoming field names, e.g. a map entry "oldName" to "newName" makes the value
		// land in field newName; names absent from the map pass through.
		if(fieldNameMap != null) {
			String fieldName = fieldNameMap.get(name);
			
			if(fieldName != null)
				name = fieldName;
		}
		
		return parseValue(context, parent, name, null, valueType, value, attributes);
	}
	
	/**
	 * Entry point for an opening field tag: the value is stored into the object on top of the
	 * stack, then pushed as the new top. Example: name="count" type="Int" value="5" resolves
	 * ValueType.Int and stores ParserUtils.parseInt("5").
	 */
	public final void parseField(Context context, ITagParser.TagAttributes<?, Enum<?>> attributes) {
		Object peekValue = context.objects.peek();
		
		String fieldName, fieldValue, fieldValueType;
		
		fieldName = attributes.getAttribValue(Attrib.name);
		if(fieldName == null)
			throw new RuntimeException("name attribute missing");
		
		fieldValue = attributes.getAttribValue(Attrib.value);
		fieldValueType = attributes.getAttribValue(Attrib.type);
		
		if(fieldValueType != null)
			fieldValueType = classNameForCompatibility(fieldValueType);
		
		// A value alone is enough when the type can be derived from the parent; a type alone is
		// enough for containers and objects.
		if(fieldValue == null && fieldValueType == null)
			throw new RuntimeException("value or type attribute missing");
		
		Object frmValue;
		try {
			frmValue = parseField(context, peekValue, fieldName, fieldValueType, fieldValue, attributes);
		} catch (Throwable e) {
			Log.printStack(e);
			frmValue = null;
			// parseValue pushes its field access only on success, so the null is pushed here to
			// keep both stacks the same size for pop.
			context.fieldAccesses.push(null);
		}
		
		context.objects.push(frmValue);
	}
	
	/**
	 * Resolution order: class mappers, then class loading with the legacy package rename, then,
	 * only if loading throws, a serializer whose type name equals typeName. Returns null if
	 * nothing matches.
	 */
	private final Class<?> findClass(Context context, String typeName) {		
		Class<?> result = null;
		
		for(IConverter<Class<?>, String> classMapper : context.classMappers) {
			result = classMapper.convert(typeName);
			
			if(result != null)
				break;
		}
		
		if(result == null) {		
			try {
				result = ParserUtils.forName(classNameForCompatibility(typeName));
			} catch (Exception e) {
				for(ISerializer<?> serializer : Iterables.concat(context.serializers.values(), serializers.values())) {
					if(serializer.getSerializeType().equals(typeName)) {
						result = serializer.getSerializeClass();
						break;
					}
				}
			}
		}
				
		return result;
	}
	
	/**
	 * Type resolution order: named ValueType, then class from the type name, then "Map", then the
	 * parent's array component type or declared field type. The value is then parsed, stored into
	 * the parent through the current field access, and a field access for its own children is
	 * pushed.
	 */
	private final Object parseValue(Context context, Object peekValue, String name, Class<?> valueTypeCls, String valueType, String value, ITagParser.TagAttributes<?, Enum<?>> attributes) throws Throwable {
		Object frmValue = value;
		
		ValueType frmValueType = null;
		
		IFieldAccess fieldAccess = null;
		
		// The field access of the enclosing tag, used both to find the declared field type and to
		// store the parsed value.
		if(!context.fieldAccesses.isEmpty())
			fieldAccess = context.fieldAccesses.peek();
		
		ContainerFieldAccess newFieldAccess = null;
		
		// The literal "null" that write emits for null values; no type is resolved and no child
		// field access is created.
		if("null".equals(value)) {
			frmValue = null;
			value = null;
		} else {	
			if(valueType != null) {
				// Array type names are written without the L and semicolon, e.g.
				// "[com.ixledex.math.Vec3" becomes "[Lcom.ixledex.math.Vec3;" so class loading
				// accepts it.
				if(valueType.startsWith("[")) {
					if(!valueType.startsWith("[L")) {
						valueType = "[L" + valueType.substring(1);
					}
					
					if(!valueType.endsWith(";")) {
						valueType = valueType + ";";
					}
				}
				
				try {
					// Names that are not ValueType constants throw here, which is expected;
					// frmValueType stays null and a class is looked up instead.
					frmValueType = ValueType.valueOf(valueType);
				} catch(Exception e) {}
				
				if(frmValueType == null)
					valueTypeCls = findClass(context, valueType);
				
				if(frmValueType == null && valueTypeCls == null) {
					if(valueType.equals("Map"))
						valueTypeCls = Map.class;					
				}
			}
			
			// Without a type attribute the type comes from the parent: an array parent gives its
			// component type, any other parent gives the declared type of the matching field in
			// its serializer.
			if(valueTypeCls == null && peekValue != null) {
				Class<?> frmClass = peekValue.getClass();
				
				if(frmClass.isArray()) {
					valueTypeCls = frmClass.getComponentType();
				} else {
					if(allowDefaultSerializer && fieldAccess != null) {
						ContainerFieldAccess containerFieldAccess = (ContainerFieldAccess)fieldAccess;
						
						// The parent's field access was created with its serializer as typeInfo;
						// the field index is found by comparing names.
						ISerializer<?> serializer = (ISerializer<?>)containerFieldAccess.typeInfo;
						
						int fieldIndex = -1;
						
						for(int i=0, n=serializer.getNumFields(); i<n; i++) {
							if(name.equals(serializer.getFieldName(i))) {
								fieldIndex = i;
								break;
							}
						}
						
						valueTypeCls = serializer.getFieldType(fieldIndex);
					}
				}
			}
			
			if(frmValueType != null) {
				switch(frmValueType) {
					case Boolean:
						frmValue = ParserUtils.parseBool(value);
						break;
					case Booleans:
						frmValue = ParserUtils.parseBools(value);
						break;
					case Int:
						frmValue = ParserUtils.parseInt(value);
						break;
					case Ints:
						frmValue = ParserUtils.parseInts(value);
						break;
					case Float:
						frmValue = ParserUtils.parseFloat(value);
						break;
					case Floats:
						frmValue = ParserUtils.parseFloats(value);
						break;
					case Vec2:
						frmValue = ParserUtils.parseVec2(value);
						break;
					case Vec3i:
						frmValue = ParserUtils.parseVec3i(value);
						break;
					case Vec3:
						frmValue = ParserUtils.parseVec3(value);
						break;
					case Vec3Array:
						frmValue = new Vec3Array(ParserUtils.parseFloats(value)); 
						break;
					case Vec4:
						frmValue = ParserUtils.parseVec4(value);
						break;
					case Color3:
						frmValue = ParserUtils.parseColor3(value);
						break;
				}
			} else {
				// By this point the value needs either a ValueType or a class; neither means the
				// type could not be determined.
				if(valueTypeCls == null)
					throw new IllegalStateException();
				
				if(valueTypeCls == String.class) {
					// the value is already the string itself
				} else if(valueTypeCls == boolean.class || valueTypeCls == Boolean.class) {
					frmValue = ParserUtils.parseBool(value);
				} else if(valueTypeCls == boolean[].class) {
					frmValue = ParserUtils.parseBools(value);
				} else if(valueTypeCls == int.class || valueTypeCls == Integer.class) {
					frmValue = ParserUtils.parseInt(value);
				} else if(valueTypeCls == int[].class) {
					frmValue = ParserUtils.parseInts(value);
				} else if(valueTypeCls == float.class || valueTypeCls == Float.class) {
					frmValue = ParserUtils.parseFloat(value);
				} else if(valueTypeCls == float[].class) {
					frmValue = ParserUtils.parseFloats(value);
				} else if(valueTypeCls == Vec2.class) {
					frmValue = ParserUtils.parseVec2(value);
				} else if(valueTypeCls == Vec3.class) {
					frmValue = ParserUtils.parseVec3(value);
				} else if(valueTypeCls == Vec3i.class) {
					frmValue = ParserUtils.parseVec3i(value);
				} else if(valueTypeCls == Vec3Array.class) {
					frmValue = new Vec3Array(ParserUtils.parseFloats(value));
				} else if(valueTypeCls == Vec4.class) {
					frmValue = ParserUtils.parseVec4(value);
				} else {				
					// Containers may already exist in the parent: then that instance is filled in
					// place and fieldAccess is cleared so the parent field is not reassigned.
					boolean isList = List.class.isAssignableFrom(valueTypeCls);
					boolean isMap = Map.class.isAssignableFrom(valueTypeCls);
					
					if(isList || isMap) {
						Object container = null;
						
						if(fieldAccess != null) {
							container = fieldAccess.getField(name);
							if(container != null) {
								fieldAccess = null;
							}
						}
						
						if(container == null) {
							container = valueTypeCls.newInstance();
							// For lists the value attribute is the element count, and the list is
							// filled with that many nulls so child fields can set by index, e.g.
							// value="3" gives [null, null, null].
							if(isList && value != null) {
								for(int i=0, n=ParserUtils.parseInt(value); i<n; i++)
									((List<Object>)container).add(null);
							}
						}
						
						Class<?> keyType = null;
						
						// For maps the value attribute names the key class (an enum), which
						// ContainerFieldAccess uses to turn child names into keys; without it keys
						// stay strings.
						if(isMap && value != null) {
							keyType = findClass(context, value);							
						}
						
						newFieldAccess = new ContainerFieldAccess(container, keyType, isMap ? 2 : isList ? 1 : null);
						
						frmValue = container;
					} else if(valueTypeCls.isEnum()) {
						frmValue = Enum.valueOf((Class<? extends Enum>)valueTypeCls, value);
					} else if(valueTypeCls.isArray()) {
						Class<?> elementType = valueTypeCls.getComponentType();
						
						// Enum arrays are parsed from the value text in one step; other arrays
						// take their length from the value and are filled by child field tags.
						if(Enum[].class.isAssignableFrom(valueTypeCls)) {
							frmValue = ParserUtils.parseEnums(elementType, value);
						} else {							
							int size = ParserUtils.parseInt(value);
							
							frmValue = Array.newInstance(elementType, size);
							
							newFieldAccess = new ContainerFieldAccess(frmValue, elementType, 0);
						}						
					} else {
						ISerializer<?> serializable = getSerializable(context, valueTypeCls);
						
						if(serializable != null) {
							// The serializer's alloc receives the tag's remaining attributes with
							// name and type removed and value replaced by the current value, or
							// removed if it is null.
							HashMap<String, String> attributeMap = new HashMap<String, String>();
							attributes.getAttributes(attributeMap);
							
							if(value != null)
								attributeMap.put(Attrib.value.name(), value);
							else
								attributeMap.remove(Attrib.value.name());
							
							attributeMap.remove(Attrib.name.name());
							attributeMap.remove(Attrib.type.name());
							
							frmValue = serializable.alloc(attributeMap, fieldAccess, name);
						} else {
							if(allowDefaultSerializer) {
								// Default path: BeanExtractor supplies field metadata and the
								// object is created through its no-argument constructor.
								serializable = BeanExtractor.serializerOf(valueTypeCls);
								
								frmValue = valueTypeCls.newInstance();
						 	} else
						 		throw new UnsupportedOperationException("Class not registered: " + valueTypeCls);
						}	
						
						newFieldAccess = new ContainerFieldAccess(frmValue, serializable, 3);
					}
				}
			}				
		}
		
		// Stores the result into the parent; skipped for a top-level value and for a container
		// reused in place.
		if(fieldAccess != null)
			fieldAccess.setField(name, frmValue);
		
		// Always pushed, even when null for a leaf value, so the stack depth matches the tag
		// depth.
		context.fieldAccesses.push(newFieldAccess);
		
		return frmValue;
	}
	
	public final void registerSerializable(ISerializer<?> serializable) {
		serializers.put(serializable.getSerializeClass(), serializable);
	}
	
	/**
	 * How a nested tag stores into and reads from its parent, by field name.
	 */
	public static interface IFieldAccess {
		void setField(String name, Object value);
		Object getField(String name);
	}
	
	/**
	 * Field access into a container; mode 0 = array, 1 = list, 2 = map, 3 = object handled by an ISerializer.
	 */
	static final class ContainerFieldAccess implements IFieldAccess {
		/**
		 * typeInfo is the element class for arrays, the key enum class or null for maps, and the
		 * ISerializer for objects.
		 */
		private final Object object, typeInfo;
		
		private final int mode;
		
		ContainerFieldAccess(Object object, Object typeInfo, int mode) {
			this.object = object;
			this.mode = mode;
			this.typeInfo = typeInfo;
		}
		
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public final void setField(String name, Object value) {
			switch(mode) {
				case 0:
					// For arrays and lists the field name is the element index written as text,
					// e.g. "2" sets element 2.
					Array.set(object, ParserUtils.parseInt(name), value);
					break;
				case 1:
					((List<Object>)object).set(ParserUtils.parseInt(name), value);
					break;
				case 2:	
					Class cls = (Class)typeInfo;
					// With a key class the name is converted by Enum.valueOf, so a name not among
					// its constants throws; otherwise the name string itself is the key.
					Object key = cls != null ? Enum.valueOf(cls, name) : name;
					((Map<Object, Object>)object).put(key, value);
					break;
				case 3:
					ISerializer<Object> serializable = (ISerializer<Object>)typeInfo;
					
					try {
						serializable.setField(object, name, value);
					} catch (Exception e) {
						// Fields the serializer refuses with an UnsupportedOperationException
						// cause are ignored without logging; other errors are logged and parsing
						// continues.
						if(!(e.getCause() instanceof UnsupportedOperationException)) {
							Log.printStack(e);
						}
					}
					break;
			}				
		}
		
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public final Object getField(String name) {
			// A null name would have no index or key to resolve, so it is rejected up front.
			if(name == null)
				throw new IllegalArgumentException();
			
			Object result = null;
			
			switch(mode) {
				case 0:
					result = Array.get(object, ParserUtils.parseInt(name));
					break;
				case 1:
					result = ((List<Object>)object).get(ParserUtils.parseInt(name));
					break;
				case 2:	
					Class cls = (Class)typeInfo;
					Object key = cls != null ? Enum.valueOf(cls, name) : name;
					result = ((Map<Object, Object>)object).get(key);
					break;
				case 3:
					result = ((ISerializer<Object>)typeInfo).getField(object, name);
					break;
			}
			
			return result;
		}
	}
	
	/**
	 * Maps legacy package names, e.g. "oldengine.math.Vec3" becomes "com.ixledex.math.Vec3"; null
	 * and other names are returned unchanged.
	 */
	public static final String classNameForCompatibility(String name) {
		if(name != null && name.startsWith("oldengine.")) {
			return "com.ixledex." + name.substring("oldengine.".length());
		} else {
			return name;
		}
	}
	
	/**
	 * Optional incoming-name to field-name map used by parseField; null disables renaming.
	 */
	private HashMap<String, String> fieldNameMap;
	
	public void setFieldNameMap(HashMap<String, String> fieldNameMap) {
		this.fieldNameMap = fieldNameMap;
	}
	
	public void setAllowDefaultSerializer(boolean allowDefaultSerializer) {
		this.allowDefaultSerializer = allowDefaultSerializer;
	}
	
	/**
	 * Writes an object's type attribute plus its fields.
	 */
	public final <T> void serialize(Context context, ITagWriter writer, ISerializer<T> serializable, T object) throws IOException {
		serialize(context, writer, serializable, object, true);
	}
	
	@SuppressWarnings("unchecked")
	public final <T> void serialize(Context context, ITagWriter writer, ISerializer<T> serializable, T object, boolean writeType) throws IOException {
		if(writeType) {
			writer.writeTagAttribute(Attrib.type, serializable.getSerializeType());
		}
		
		Map<String, String> attributes = serializable.getAttributes(object);
		
		if(attributes != null) {
			for(Map.Entry<String, String> attrib : attributes.entrySet()) {
				writer.writeTagAttribute(attrib.getKey(), attrib.getValue());
			}
		}
		
		for(int i=0, n=serializable.getNumFields(); i<n; i++) {
			String fieldName = serializable.getFieldName(i);
			
			Object fieldValue = serializable.getField(object, fieldName);
			
			if(fieldValue != null) {
				if(!serializable.isDefaultValue(fieldName, fieldValue)) {
					writer.writeTag("field");
					
					writer.writeTagAttribute(Attrib.name, fieldName);
					
					write(context, writer, fieldValue);
					
					writer.endTag();
				}
			}
		}
	}
	
	public final void write(Context context, ITagWriter writer, Object object) throws IOException {
		write(context, writer, object, true);
	}
	
	public final void write(Context context, ITagWriter writer, Object object, boolean writeType) throws IOException {
		write(context, writer, Attrib.value, object, writeType);
	}
	
	/**
	 * The type attribute always goes to Attrib.type, so writing a type is only allowed when the
	 * value itself goes to Attrib.value.
	 */
	public final void write(Context context, ITagWriter writer, Enum<?> attrib, Object object, boolean writeType) throws IOException {
		if(writeType) {
			if(attrib != Attrib.value)
				throw new IllegalArgumentException();
		}
		
		if(object == null) {
			// Written as the text "null", which parseValue turns back into a null value.
			writer.writeTagAttribute(attrib, "null");			
			return;
		}
				
		Class<? extends Object> cls = object.getClass();
		
		if(object instanceof String) {
			if(writeType) {
				writer.writeTagAttribute(Attrib.type, ValueType.String.name());
			}	
			writer.writeTagAttribute(attrib, (String)object);
		} else if(object instanceof Boolean) {
			if(writeType) {
				writer.writeTagAttribute(Attrib.type, ValueType.Boolean.name());
			}
			writer.writeTagAttribute(attrib, ParserUtils.writeBool((Boolean)object));
		} else if(object instanceof boolean[]) {
			if(writeType) {
				writer.writeTagAttribute(Attrib.type, ValueType.Booleans.name());
			}
			writer.writeTagAttribute(attrib, ParserUtils.writeBools((boolean[])object));					
		} else if(object instanceof Integer) {
			if(writeType) {
				writer.writeTagAttribute(Attrib.type, ValueType.Int.name());
			}
			writer.writeTagAttribute(attrib, ParserUtils.writeInt((Integer)object));
		} else if(object instanceof int[]) {
			if(writeType) {
				writer.writeTagAttribute(Attrib.type, ValueType.Ints.name());
			}
			writer.writeTagAttribute(attrib, ParserUtils.writeInts((int[])object));					
		} else if(object instanceof Float) {
			if(writeType) {
				writer.writeTagAttribute(Attrib.type, ValueType.Float.name());
			}
			writer.writeTagAttribute(attrib, ParserUtils.writeFloat((Float)object));
		} else if(object instanceof float[]) {
			if(writeType) {
				writer.writeTagAttribute(Attrib.type, ValueType.Floats.name());
			}
			writer.writeTagAttribute(attrib, ParserUtils.writeFloats((float[])object));					
		} else if(object instanceof Vec2) {
			if(writeType) {
				writer.writeTagAttribute(Attrib.type, ValueType.Vec2.name());
			}
			writer.writeTagAttribute(attrib, ParserUtils.writeVec2((Vec2)object));					
		} else if(object instanceof Vec3i) {
			if(writeType) {
				writer.writeTagAttribute(Attrib.type, ValueType.Vec3i.name());
			}
			writer.writeTagAttribute(attrib, ParserUtils.writeVec3i((Vec3i)object));					
		} else if(object instanceof Vec3) {
			if(writeType) {
				writer.writeTagAttribute(Attrib.type, ValueType.Vec3.name());
			}
			writer.writeTagAttribute(attrib, ParserUtils.writeVec3((Vec3)object));					
		} else if(object instanceof Vec3Array) {
			if(writeType) {
				writer.writeTagAttribute(Attrib.type, ValueType.Vec3Array.name());
			}
			writer.writeTagAttribute(attrib, ParserUtils.writeFloats(((Vec3Array)object).raw()));
		} else if(object instanceof Vec4) {
			if(writeType) {
				writer.writeTagAttribute(Attrib.type, ValueType.Vec4.name());
			}
			writer.writeTagAttribute(attrib, ParserUtils.writeVec4((Vec4)object));					
		} else if(object instanceof Color3) {
			if(writeType) {
				writer.writeTagAttribute(Attrib.type, ValueType.Color3.name());
			}
			writer.writeTagAttribute(attrib, ParserUtils.writeColor3((Color3)object));					
		} else if(object instanceof List<?>) {
			// Lists need nested field tags, which only the value form supports.
			if(attrib != Attrib.value)
				throw new IllegalArgumentException();
			
			List<?> list = (List<?>)object;
			int n = list.size();
			if(writeType) {
				// Lists record their runtime class name so parseValue can instantiate the same
				// class, and their size as the value so it can pre-fill slots.
				writer.writeTagAttribute(Attrib.type, cls.getName());
			}	
			writer.writeTagAttribute(attrib, ParserUtils.writeInt(n));
			
			for(int i=0; i<n; i++) {
				Object elem = list.get(i);
				
				// Null elements get no tag; on parse they stay as the null slots created from the
				// size.
				if(elem != null) {
					writer.writeTag("field");
					
					writer.writeTagAttribute(Attrib.name, ParserUtils.writeInt(i));
					
					write(context, writer, elem);
					
					writer.endTag();
				}
			}
		} else if(object instanceof Map<?, ?>) {
			if(attrib != Attrib.value)
				throw new IllegalArgumentException();
			
			Map<?, ?> map = (Map<?, ?>)object;
			// An empty map writes only its type, since there are no keys to classify and no value
			// attribute is needed.
			if(map.isEmpty() && writeType) {
				writer.writeTagAttribute(Attrib.type, cls.getName());
			}
			if(!map.isEmpty()) {
				
				int numStringKeys = 0;
				int numEnumKeys = 0;
				
				boolean error = false;
								
				Class<? extends Enum<?>> enumKeyCls = null;
				
				// Keys must be all Strings or all one enum class; the loop stops as soon as a mix
				// or any other key type is seen.
				for(Object key : map.keySet()) {
					if(key instanceof String) {
						numStringKeys += 1;
						
						if(numEnumKeys > 0)
							break;
					} else {
						Class<? extends Object> keyCls = key.getClass();
						if(keyCls.isEnum()) {
							if(enumKeyCls == null || enumKeyCls == keyCls) {
								numEnumKeys += 1;
								enumKeyCls = (Class<? extends Enum<?>>)keyCls;
								
								if(numStringKeys > 0)
									break;
							} else {
								error = true;
								break;
							}
						} else {
							error = true;
							break;
						}
					}
				}
				
				if(error || (numStringKeys > 0 && numEnumKeys > 0))
					throw new UnsupportedOperationException("Serializer only supports Map with key type String or Enum");
				
				// Copying into a TreeMap sorts the keys, so the output order does not depend on
				// the map's iteration order.
				TreeMap<Object, Object> treeMap = new TreeMap<Object, Object>((Map<Object, Object>)map);
								
				if(writeType) {
					writer.writeTagAttribute(Attrib.type, cls.getName());
				}
				if(enumKeyCls != null) {
					// The enum key class goes in the value attribute, where parseValue reads it
					// with findClass to rebuild enum keys.
					writer.writeTagAttribute(attrib, enumKeyCls.getName());
				}
				for(Map.Entry<?, ?> entry : treeMap.entrySet()) {
					Object key = entry.getKey();
									
					Object elem = entry.getValue();
					
					writer.writeTag("field");
					
					writer.writeTagAttribute(Attrib.name, key.toString());
					
					write(context, writer, elem);
					
					writer.endTag();
				}
			}
		} else if(cls.isEnum()) {				
			if(writeType) {
				writer.writeTagAttribute(Attrib.type, cls.getName());
			}			
			writer.writeTagAttribute(attrib, ((Enum<?>)object).name());
		} else if(cls.isArray()) {
			// Strips the L prefix and semicolon, e.g. "[Lcom.ixledex.math.Vec3;" becomes
			// "[com.ixledex.math.Vec3"; parseValue restores both.
			String clsName = cls.getName();
			if(clsName.startsWith("[L")) {
				clsName = "[" + clsName.substring(2);
			}
			if(clsName.endsWith(";")) {
				clsName = clsName.substring(0, clsName.length()-1);	
			}
			
			if(Enum[].class.isAssignableFrom(cls)) {					
				if(writeType) {
					writer.writeTagAttribute(Attrib.type, clsName);
				}
				writer.writeTagAttribute(attrib, ParserUtils.writeEnums((Enum<?>[])object));
			} else {
				if(attrib != Attrib.value)
					throw new IllegalArgumentException();
				
				// Non-enum arrays write their length as the value and each non-null element as a
				// field tag named by index.
				int n = Array.getLength(object);
				if(writeType) {
					writer.writeTagAttribute(Attrib.type, clsName);
				}	
				writer.writeTagAttribute(attrib, ParserUtils.writeInt(n));
								
				for(int i=0; i<n; i++) {
					Object elem = Array.get(object, i);
					
					if(elem != null) {
						writer.writeTag("field");
						
						writer.writeTagAttribute(Attrib.name, ParserUtils.writeInt(i));
						
						write(context, writer, elem);
						
						writer.endTag();
					}
				}
			}
		} else {				
			if(attrib != Attrib.value)
				throw new IllegalArgumentException();
			
			@SuppressWarnings("rawtypes")
			ISerializer serializable = getSerializable(context, cls);
			
			if(serializable == null && allowDefaultSerializer) {
				serializable = BeanExtractor.serializerOf(cls);					
			}
			
			if(serializable != null)
				serialize(context, writer, serializable, object, writeType);
			else
		 		throw new UnsupportedOperationException("Class not registered: " + cls);
		}
	}
	
	/**
	 * Stores a KeyFrame of Percent values as two float arrays: times, then values.
	 */
	static final class KeyFrameSerializer implements ISerializer<KeyFrame<Percent>> {
		
		@Override
		public final int getNumFields() {
			return 2;
		}

		@Override
		public final String getFieldName(int index) {
			switch(index) {
				case 0:
					return "times";
				case 1:
					return "values";
				default:
					throw new IllegalStateException();
			}
		}

		@Override
		public final Class<?> getFieldType(int index) {
			switch(index) {
				case 0:
					return float[].class;
				case 1:
					return float[].class;
				default:
					throw new IllegalStateException();
			}
		}
		
		@Override
		public final boolean isFieldActive(String name) {
			return true;
		}
		
		@Override
		public final void setFieldActive(String name, boolean active) {
			if(!active)
				throw new UnsupportedOperationException();			
		}

		@Override
		public final Class<KeyFrame> getSerializeClass() {
			// Registered under KeyFrame, so findSerializer also matches it for subclasses of
			// KeyFrame.
			return KeyFrame.class;
		}

		@Override
		public final KeyFrame<Percent> alloc(Map<String, String> attributes, IFieldAccess access, String name) throws Exception {
			return new KeyFrame<Percent>(); 
		}
		
		@Override
		public final String getSerializeType() {
			// The type name is the class name, which findClass can load directly or match against
			// this serializer.
			return getSerializeClass().getName();
		}

		@Override
		public final boolean setField(KeyFrame<Percent> keyFrame, String name, Object value) throws Exception {
						
			switch(name) {
				case "times": {
					float[] times = (float[])value;
					
					for(int i=0, n=times.length; i<n; i++) {
						// Each time creates a key frame with a default Percent; the matching value
						// is filled in by the values field.
						keyFrame.insertOrdered(times[i], new Percent(), i);
					}
					
					return true;
				}
				case "values": {
					float[] values = (float[])value;
					
					// values are only applied once the times have created matching key frames
					if(keyFrame.size() == values.length) {
						for(int i=0, n=values.length; i<n; i++) {
							keyFrame.setValueAt(i, new Percent(values[i]));
						}
					}
					
					return true;
				}
				default:
					return false;					
			}}

		@Override
		public final Object getField(KeyFrame<Percent> keyFrame, String name) {			
			
			switch(name) {
				case "times": {					
					int n=keyFrame.size();
					
					float[] times = new float[n];
										
					for(int i=0; i<n; i++)
						times[i] = keyFrame.getTimeAt(i);
					
					return times;
				}
				case "values": {
					int n=keyFrame.size();
					
					float[] values = new float[n];
					
					for(int i=0; i<n; i++)
						values[i] = keyFrame.getValueAt(i).get();
					
					return values;
				}		
			}
			
			return null;
		}

		@Override
		public final boolean isDefaultValue(String name, Object value) {
			switch(name) {
				case "times":
				case "values":
					float[] values = (float[])value;
					
					// An empty or null array counts as default, so serialize writes no tag for it;
					// non-empty arrays fall through to default and return false.
					if(values == null || values.length == 0)
						return true;
				default:
					return false;
			}
		}

		@Override
		public final Map<String, String> getAttributes(KeyFrame<Percent> keyFrame) {
			// Key frames carry no tag attributes beyond type; all data is in the two fields.
			return null;
		}
	}
}
