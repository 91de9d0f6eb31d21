/*
 * Stand-in for the query service's VitalSortProperty: sorts by one property, descending when reverse.
 */
package ai.vital.vitalservice.query

class VitalSortProperty {

	String propertyName

	boolean reverse

	static VitalSortProperty getByPropertyName(String propertyName, boolean reverse) {
		return new VitalSortProperty(propertyName: propertyName, reverse: reverse)
	}

}
