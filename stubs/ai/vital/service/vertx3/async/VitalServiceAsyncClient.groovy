/*
 * Stand-in for the query service's VitalServiceAsyncClient: an in-memory query service. It holds
 * objects, which select queries read, and graph rows, each a map of binding name to bound object,
 * which graph queries read. query answers the closure at once, on the caller's thread.
 */
package ai.vital.service.vertx3.async

import ai.vital.service.vertx3.binary.ResponseMessage
import ai.vital.vitalservice.query.ResultList
import ai.vital.vitalservice.query.VitalGraphQuery
import ai.vital.vitalservice.query.VitalSelectQuery
import ai.vital.vitalservice.query.VitalSortProperty
import ai.vital.vitalsigns.model.GraphMatch
import ai.vital.vitalsigns.model.GraphObject
import ai.vital.vitalsigns.model.property.URIProperty

class VitalServiceAsyncClient {

	List<GraphObject> objects = []

	List<Map<String, GraphObject>> rows = []

	void query(Object query, Closure closure) {
		ResultList rl = query instanceof VitalSelectQuery ? select((VitalSelectQuery) query) : graph((VitalGraphQuery) query)
		closure.call(new ResponseMessage(response: rl))
	}

	private ResultList select(VitalSelectQuery sq) {
		List<GraphObject> matched = objects.findAll { GraphObject o ->
			sq.filterProperty == null || o.getProperty(sq.filterProperty)?.toString()?.toLowerCase()?.contains(sq.filterText.toLowerCase())
		}
		matched.sort { GraphObject a, GraphObject b ->
			for(VitalSortProperty sp : sq.sortProperties) {
				int c = a.getProperty(sp.propertyName) <=> b.getProperty(sp.propertyName)
				if(c != 0) {
					return sp.reverse ? -c : c
				}
			}
			return 0
		}
		ResultList rl = new ResultList(offset: sq.offset, limit: sq.limit, totalResults: matched.size())
		if(!sq.projectionOnly) {
			rl.results = page(matched, sq.offset, sq.limit)
		}
		return rl
	}

	private ResultList graph(VitalGraphQuery gq) {
		ResultList rl = new ResultList(offset: gq.offset, limit: gq.limit)
		rl.bindingNames = rows.collectMany { it.keySet() }.unique()
		for(Map<String, GraphObject> row : page(rows, gq.offset, gq.limit)) {
			GraphMatch gm = (GraphMatch) new GraphMatch().generateURI(null)
			row.each { String bindingName, GraphObject bound ->
				GraphObject copy = bound.getClass().newInstance()
				copy.setProperty('URI', bound.URI)
				bound.getValues().each { String name, Object value -> copy.setProperty(name, value) }
				gm.setProperty(bindingName, URIProperty.withString(bound.URI))
				gm.setProperty(bound.URI, copy)
			}
			rl.addResult(gm)
		}
		return rl
	}

	private static List page(List list, Integer offset, Integer limit) {
		List rest = list.drop(offset ?: 0)
		return limit != null ? rest.take(limit) : rest
	}

}
