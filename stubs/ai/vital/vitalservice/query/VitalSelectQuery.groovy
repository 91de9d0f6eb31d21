/*
 * Stand-in for the query service's VitalSelectQuery: selects the objects whose filterProperty
 * contains filterText (ignoring case; all objects when filterProperty is null), sorted by
 * sortProperties, the page that offset and limit give; projectionOnly asks for the count alone.
 */
package ai.vital.vitalservice.query

class VitalSelectQuery {

	String filterProperty

	String filterText

	boolean projectionOnly

	List<VitalSortProperty> sortProperties = []

	Integer offset

	Integer limit

}
