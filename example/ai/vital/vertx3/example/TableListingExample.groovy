/*
 * A short example that does a caller's part: it fills the in-memory query service from
 * example/data.json, runs each listing named on the command line through a subclass of a base
 * handler, and prints what the closure receives. Each listing is "select" or "graph", followed by
 * its params as name=value, e.g.
 *   select offset=0 limit=2 filter=ann sortProperty=name sortDirection=asc graph offset=1 limit=2 collapse=person
 * A graph listing with collapse=<binding name> merges the rows that share that binding's URI.
 */
package ai.vital.vertx3.example

import ai.vital.domain.Account
import ai.vital.domain.Login
import ai.vital.service.vertx3.async.VitalServiceAsyncClient
import ai.vital.vertx3.components.AbstractComponentHandler
import ai.vital.vertx3.components.BaseGraphQueryDrivenTableHandler
import ai.vital.vertx3.components.BaseSelectQueryDrivenTableHandler
import ai.vital.vitalservice.query.ResultList
import ai.vital.vitalservice.query.VitalGraphQuery
import ai.vital.vitalservice.query.VitalSelectQuery
import ai.vital.vitalsigns.model.GraphMatch
import ai.vital.vitalsigns.model.GraphObject
import groovy.json.JsonSlurper

class TableListingExample {

	static class PersonSelectHandler extends BaseSelectQueryDrivenTableHandler {

		String getFunctionName() {
			return 'persons'
		}

		VitalSelectQuery createSelectQuery(Account account, Login login, Map<String, Object> params, boolean projectionOnly, String filter) {
			return new VitalSelectQuery(filterProperty: filter ? 'name' : null, filterText: filter)
		}

		String getDefaultSortPropertyURI() {
			return 'name'
		}

		void postProcessResults(ResultList rl, Map<String, Object> params, Closure closure) {
			closure(rl)
		}

	}

	static class PersonBookGraphHandler extends BaseGraphQueryDrivenTableHandler {

		String collapseColumn

		String collapseOnColumn() {
			return collapseColumn
		}

		VitalGraphQuery createQuery(String filter, Integer sortColumn, String sortDirection, Map<String, Object> params) {
			return new VitalGraphQuery()
		}

		void postProcessResults(ResultList resultList, Closure closure, Closure callback) {
			callback()
		}

		void onResultsReady(ResultList resultList, Object data, Closure callback) {
			callback()
		}

		String getFunctionName() {
			return 'personBooks'
		}

	}

	static GraphObject object(Map<String, Object> values) {
		GraphObject o = new GraphObject()
		values.each { String name, Object value -> o.setProperty(name, value) }
		return o
	}

	static void main(String[] args) {
		Map data = (Map) new JsonSlurper().parse(new File('example/data.json'))
		VitalServiceAsyncClient service = new VitalServiceAsyncClient()
		Map<String, GraphObject> byURI = [:]
		for(Map json : data.objects + data.books) {
			GraphObject o = object(json)
			byURI.put(o.URI, o)
		}
		data.objects.each { Map json -> service.objects.add(byURI.get(json.URI)) }
		data.rows.each { Map<String, String> row -> service.rows.add(row.collectEntries { bn, uri -> [bn, byURI.get(uri)] }) }

		List<Map<String, Object>> listings = []
		for(String arg : args) {
			if(arg == 'select' || arg == 'graph') {
				listings.add([listing: arg])
			} else {
				String[] nameValue = arg.split('=', 2)
				listings.last().put(nameValue[0], nameValue[1].isInteger() ? nameValue[1].toInteger() : nameValue[1])
			}
		}

		for(Map<String, Object> params : listings) {
			AbstractComponentHandler handler = params.listing == 'select' ? new PersonSelectHandler() : new PersonBookGraphHandler(collapseColumn: params.collapse)
			handler.targetService = service
			println params
			handler.doHandle(new Account(), new Login(), params) { ResultList rl ->
				String status = rl.status.errorCode ? "${rl.status.errorCode}: ${rl.status.message}" : 'ok'
				println "  status: ${status}, totalResults: ${rl.totalResults}, successes: ${rl.status.successes}"
				for(GraphObject row : rl) {
					println '  ' + (row instanceof GraphMatch ? rl.bindingNames.collect { String bn -> row.getProperty(row.getProperty(bn)?.toString()) }.join('  ') : row.toJSON())
				}
			}
		}
	}

}
