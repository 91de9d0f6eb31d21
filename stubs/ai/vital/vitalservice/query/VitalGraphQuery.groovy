/*
 * Stand-in for the query service's VitalGraphQuery: asks for the page of graph rows that offset and
 * limit give.
 */
package ai.vital.vitalservice.query

class VitalGraphQuery {

	Integer offset

	Integer limit

}
