/*
 * Stand-in for the query service's URIProperty: a property value that is a URI.
 */
package ai.vital.vitalsigns.model.property

class URIProperty implements IProperty {

	private final String uri

	private URIProperty(String uri) {
		this.uri = uri
	}

	static URIProperty withString(String uri) {
		return new URIProperty(uri)
	}

	String get() {
		return uri
	}

	String toString() {
		return uri
	}

}
