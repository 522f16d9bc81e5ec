/*
 * Decodes a MessagePack payload whose top level is a map with string keys, then converts single
 * values into plain Java objects. createMessagePackMap yields a map of raw Value objects.
 * getObject looks up a key and unwraps its Value by type, and returns nested maps as further Value
 * maps that can be passed back through getObject.
 */
package com.velralio.mobilesdk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.MessagePack;
import org.msgpack.MessageTypeException;
import org.msgpack.template.Template;
import org.msgpack.template.Templates;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueType;
import org.msgpack.unpacker.Unpacker;

class MessagePackUtil {
	
	static Map<String, Value> createMessagePackMap(byte[] data) {
		
		ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		MessagePack messagePack = new MessagePack();
		Unpacker unpacker = messagePack.createUnpacker(inputStream);
		Template<Map<String, Value>> mapTemplate = Templates.tMap(Templates.TString, Templates.TValue);
		
		Map<String, Value> map = null;
		try {
			// A payload that is not a string-keyed map, or is truncated, leaves map null.
			map = unpacker.read(mapTemplate);
		} catch (MessageTypeException | IOException e) {
		}
		
		return map;
	}
	
	@SuppressWarnings("unchecked")
	static <T> T getObject(Map<String, Value> messagePackMap, String key) {
		Object object;
		if (messagePackMap == null || key == null) {
			object = null;
		} else {
			Value value = messagePackMap.get(key);
			object = getObject(value);
		}
		return (T) object;
	}
	
	@SuppressWarnings("unchecked")
	static <T> T getObject(Value value) {
		Object o = null;
		if (value != null) {
			try {
				ValueType valueType = value.getType();
				// NIL and any type not listed below leave o null.
				if (valueType != ValueType.NIL) {
					if (valueType == ValueType.BOOLEAN) {
						o = value.asBooleanValue().getBoolean();
					} else if (valueType == ValueType.INTEGER) {
						// Integers are always returned as Long.
						o = value.asIntegerValue().getLong();
					} else if (valueType == ValueType.FLOAT) {
						// Floats come back as Float, so a double-precision value is narrowed.
						o = value.asFloatValue().getFloat();
					} else if (valueType == ValueType.ARRAY) {
						// Arrays stay as Value[] elements for the caller to unwrap one by one.
						o = value.asArrayValue().getElementArray();
					} else if (valueType == ValueType.MAP) {
						o = createMap(value.asMapValue());
					} else if (valueType == ValueType.RAW) {
						o = value.asRawValue().getString();
					}
				}
			} catch (MessageTypeException e) {
			}
		}
		return (T) o;
	}
	
	private static Map<String, Value> createMap(MapValue mapValue) {
		Map<String, Value> map = null;
		if (mapValue != null) {
			Value[] values = mapValue.getKeyValueArray();
			// An empty map gives null, not an empty HashMap.
			if (values.length != 0) {
				map = new HashMap<String, Value>();
				for (int i = 0; i < values.length; ++i) {
					// Keys and values alternate, so each odd index pairs with the key before it:
					// [k0, v0, k1, v1] gives {k0: v0, k1: v1}. A non-raw key throws
					// MessageTypeException, which getObject catches, turning the whole map into
					// null.
					if ((i % 2) == 1) {
						map.put(values[i - 1].asRawValue().getString(), values[i]);
					}
				}
			}
		}
		return map;
	}
}
