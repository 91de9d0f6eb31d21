/*
 * Runs the example's graph handler, through a subclass that can make createQuery throw, against a
 * fresh TestService of seven person-and-book rows, and checks what the closure gets. Each test
 * builds its own service because several assertions count the queries it recorded.
 */
package ai.vital.vertx3.components

import ai.vital.vertx3.example.TableListingExample
import ai.vital.vitalservice.query.ResultList
import ai.vital.vitalservice.query.VitalGraphQuery
import ai.vital.vitalsigns.model.GraphMatch
import ai.vital.vitalsigns.model.property.URIProperty
import groovy.json.JsonSlurper
import org.junit.Test

import static org.junit.Assert.*

class GraphListingTest {

	/** The example's graph handler, whose createQuery throws when a failure is given. */
	static class PersonBookHandler extends TableListingExample.PersonBookGraphHandler {

		/**
		 * Null or empty keeps the example's createQuery; any other text becomes the message of the
		 * exception thrown.
		 */
		String failure

		VitalGraphQuery createQuery(String filter, Integer sortColumn, String sortDirection, Map<String, Object> params) {
			if(failure) {
				throw new IllegalStateException(failure)
			}
			return super.createQuery(filter, sortColumn, sortDirection, params)
		}

	}

	/** Seven rows of persons p1, p1, p2, p3, p3, p3, p4, each with its own book b0 to b6. */
	static TestService service() {
		TestService service = new TestService()
		// The index doubles as the book number, so rows 3 to 5 are p3's three books, the largest
		// group that collapsing merges.
		['p1', 'p1', 'p2', 'p3', 'p3', 'p3', 'p4'].eachWithIndex { String person, int i ->
			service.rows.add([person: TableListingExample.object(URI: person, name: person.toUpperCase()),
				title_col1: TableListingExample.object(URI: "b${i}".toString(), title: "b${i}".toString())])
		}
		return service
	}

	/** The object that a row binds under a binding name, read from its JSON. */
	static Map bound(GraphMatch row, String bindingName) {
		// The binding name holds only a URIProperty; the bound object is a separate property of
		// the row, named by that URI.
		String uri = ((URIProperty) row.getProperty(bindingName)).get()
		return (Map) new JsonSlurper().parseText(row.getProperty(uri).toString())
	}

	static List<String> persons(ResultList rl) {
		return rl.results.collect { bound((GraphMatch) it, 'person').name }
	}

	@Test
	void paramChecksAnswerTheirOwnCodes() {
		TestService service = service()
		[[[limit: 2], 'error_no_offset_param'],
		 [[offset: -1, limit: 2], 'error_invalid_offset_param'],
		 [[offset: 0], 'error_no_limit_param'],
		 [[offset: 0, limit: 0], 'error_invalid_limit_param'],
		 [[offset: 0, limit: 2, sortColumn: -1], 'error_invalid_sort_column_param']].each { Map params, String code ->
			assertEquals(code, service.list(new PersonBookHandler(), params).status.errorCode)
		}
		// No query was recorded, so every one of these params was rejected before the service was
		// asked.
		assertEquals([], service.queries)
	}

	@Test
	void pageWithoutCollapsingSignalsTheNextPage() {
		TestService service = service()
		ResultList rl = service.list(new PersonBookHandler(), [offset: 0, limit: 2])
		assertEquals(['P1', 'P1'], persons(rl))
		assertEquals(['b0', 'b1'], rl.results.collect { bound((GraphMatch) it, 'title_col1').title })
		// With rows left after the page, both totals are offset plus twice the limit, 0 + 2 * 2 =
		// 4, not the two rows shown.
		assertEquals([4, 4], [rl.totalResults, rl.status.successes])

		rl = service.list(new PersonBookHandler(), [offset: 6, limit: 2])
		assertEquals(['P4'], persons(rl))
		// At the end only P4 remains, and the totals become offset plus the rows returned, 6 + 1 =
		// 7.
		assertEquals([7, 7], [rl.totalResults, rl.status.successes])
	}

	@Test
	void collapsedPageMergesRowsAndJoinsValues() {
		TestService service = service()
		ResultList rl = service.list(new PersonBookHandler(collapseColumn: 'person'), [offset: 0, limit: 2])
		assertEquals(['P1', 'P2'], persons(rl))
		assertEquals('b0, b1', bound((GraphMatch) rl.results[0], 'title_col1').title)
		assertEquals([4, 4], [rl.totalResults, rl.status.successes])
		assertEquals(2, service.queries.size())

		// with an offset the page is cut out of the merged rows, and p4 still marks a next page
		rl = service.list(new PersonBookHandler(collapseColumn: 'person'), [offset: 1, limit: 2])
		assertEquals(['P2', 'P3'], persons(rl))
		assertEquals('b3, b4, b5', bound((GraphMatch) rl.results[1], 'title_col1').title)
		assertEquals([5, 5], [rl.totalResults, rl.status.successes])
		// The four persons merge into four rows, so offset 4 lies past them all and the page is
		// empty.
		assertEquals([], service.list(new PersonBookHandler(collapseColumn: 'person'), [offset: 4, limit: 2]).results)

		// A collapse column that names no binding ends in error_internal rather than an
		// uncollapsed page.
		assertEquals('error_internal', service.list(new PersonBookHandler(collapseColumn: 'author'), [offset: 0, limit: 2]).status.errorCode)
	}

	@Test
	void shortFilterAndFailingQueryAnswerWithoutQuerying() {
		TestService service = service()
		// ' ab ' gives an empty page with a zero total, and the queries check below shows no query
		// was sent for it.
		ResultList rl = service.list(new PersonBookHandler(), [offset: 0, limit: 2, filter: ' ab '])
		assertEquals([], rl.results)
		assertEquals(0, rl.totalResults)

		rl = service.list(new PersonBookHandler(failure: 'no such column'), [offset: 0, limit: 2])
		// The exception from createQuery reaches the closure as error_other, carrying the
		// exception's own message.
		assertEquals(['error_other', 'no such column'], [rl.status.errorCode, rl.status.message])
		assertEquals([], service.queries)
	}

	@Test
	void serviceErrorReachesTheClosure() {
		TestService service = service()
		// Every query now fails, so the closure gets TestService's backend code and message
		// instead of rows.
		service.failOn = { true }
		ResultList rl = service.list(new PersonBookHandler(), [offset: 0, limit: 2])
		assertEquals(['error_backend', 'backend down'], [rl.status.errorCode, rl.status.message])
	}

}
