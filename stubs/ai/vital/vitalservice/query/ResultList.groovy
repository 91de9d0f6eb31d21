/*
 * Stand-in for the query service's ResultList: a page of results with its paging, totals, binding
 * names (of a graph query) and status.
 */
package ai.vital.vitalservice.query

import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalsigns.model.GraphObject

class ResultList implements Iterable<GraphObject> {

	Integer offset

	Integer limit

	Integer totalResults

	List<GraphObject> results = []

	List<String> bindingNames = []

	VitalStatus status = new VitalStatus()

	void addResult(GraphObject result) {
		results.add(result)
	}

	Iterator<GraphObject> iterator() {
		return results.iterator()
	}

}
