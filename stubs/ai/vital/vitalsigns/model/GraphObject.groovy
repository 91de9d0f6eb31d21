/*
 * Stand-in for the query service's GraphObject: an object with a URI and named properties. A plain
 * value is held as a Value, whose toString() is the value; a GraphObject or an IProperty is held as
 * it is; setting null removes the property.
 */
package ai.vital.vitalsigns.model

import ai.vital.vitalsigns.model.property.IProperty
import groovy.json.JsonOutput

class GraphObject {

	String URI

	Map<String, Object> values = [:]

	Object getProperty(String name) {
		return name == 'URI' ? URI : values.get(name)
	}

	void setProperty(String name, Object value) {
		if(name == 'URI') {
			URI = (String) value
		} else if(value == null) {
			values.remove(name)
		} else {
			values.put(name, (value instanceof GraphObject || value instanceof IProperty) ? value : new Value(value))
		}
	}

	GraphObject generateURI(VitalApp app) {
		URI = 'urn:' + UUID.randomUUID()
		return this
	}

	String toJSON() {
		Map<String, Object> json = [URI: URI]
		values.each { String name, Object value ->
			json.put(name, value instanceof Value ? ((Value) value).value : value.toString())
		}
		return JsonOutput.toJson(json)
	}

	/** A plain property value; values of one kind compare by their natural order. */
	static class Value implements IProperty, Comparable<Value> {

		final Object value

		Value(Object value) {
			this.value = value
		}

		int compareTo(Value other) {
			return value <=> other.value
		}

		String toString() {
			return String.valueOf(value)
		}

	}

}
