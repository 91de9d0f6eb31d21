/*
 * Runs the example's select handler, sorting by age by default and gated by allowed, against
 * TestService objects whose age is their list index, and checks paging, filtering, the gate and
 * error paths.
 */
package ai.vital.vertx3.components

import ai.vital.domain.Account
import ai.vital.domain.Login
import ai.vital.vertx3.example.TableListingExample
import ai.vital.vitalservice.query.ResultList
import org.junit.Test

import static org.junit.Assert.*

class SelectListingTest {

	/** The example's select handler, sorting by age by default, and gated by allowed. */
	static class PersonHandler extends TableListingExample.PersonSelectHandler {

		boolean allowed = true

		String getDefaultSortPropertyURI() {
			return 'age'
		}

		void checkConditions(Account account, Login login, Map<String, Object> params, Closure closure, Closure successClosure) {
			if(allowed) {
				// When allowed is false neither closure is called, so TestService.list returns
				// null.
				successClosure()
			}
		}

	}

	static TestService service(List<String> names) {
		TestService service = new TestService()
		// Ages run 0, 1, 2 and on, so the default sort follows list position.
		names.eachWithIndex { String name, int age -> service.objects.add(TableListingExample.object(name: name, age: age)) }
		return service
	}

	static List<String> names(ResultList rl) {
		return rl.results.collect { it.getProperty('name').toString() }
	}

	static final List<String> PERSONS = ['Ann', 'Joanna', 'Bob', 'Hannah', 'Carl']

	@Test
	void pageIsSortedAndPaged() {
		TestService service = service(('a'..'l').toList())

		ResultList rl = service.list(new PersonHandler(), [offset: 2, limit: 3, sortProperty: 'name', sortDirection: 'asc'])
		assertEquals(['c', 'd', 'e'], names(rl))
		// successes counts all twelve matches, not the three on the page.
		assertEquals(12, rl.status.successes)

		// neither sort param: the default property, descending; no offset and limit: the first ten
		assertEquals(('l'..'c').toList(), names(service.list(new PersonHandler(), [:])))
	}

	@Test
	void filterCountsAllMatchesFirst() {
		TestService service = service(PERSONS)
		ResultList rl = service.list(new PersonHandler(), [offset: 0, limit: 2, filter: ' ann ', sortProperty: 'name', sortDirection: 'asc'])
		// Trimmed to 'ann', the filter matches Ann, Joanna and Hannah ignoring case; by name the
		// first two are Ann and Hannah.
		assertEquals(['Ann', 'Hannah'], names(rl))
		assertEquals(3, rl.status.successes)
		// A count-only query runs first, then the page query.
		assertEquals([true, false], service.queries*.projectionOnly)
	}

	@Test
	void shortFilterGivesEmptyPageAndBlankFilterNone() {
		TestService service = service(PERSONS)
		ResultList rl = service.list(new PersonHandler(), [offset: 0, limit: 2, filter: ' an '])
		assertEquals([], rl.results)
		assertEquals(0, rl.totalResults)
		// The count query ran and found three, but no page query followed.
		assertEquals(3, rl.status.successes)
		assertEquals(1, service.queries.size())

		rl = service.list(new PersonHandler(), [offset: 0, limit: 2, filter: '  '])
		// A blank filter means none: all five match, and age descending puts Carl (4) and Hannah
		// (3) first.
		assertEquals(['Carl', 'Hannah'], names(rl))
		assertEquals(5, rl.status.successes)
	}

	@Test
	void checkConditionsGatesTheListing() {
		TestService service = service(PERSONS)
		assertNull(service.list(new PersonHandler(allowed: false), [filter: 'ann']))
		assertEquals([], service.queries)
		assertEquals(3, service.list(new PersonHandler(), [filter: 'ann']).results.size())
	}

	@Test
	void serviceErrorReachesTheClosure() {
		TestService service = service(PERSONS)
		// The first closure fails the count query, the second the page query.
		[{ it.projectionOnly }, { !it.projectionOnly }].each { Closure failOn ->
			service.failOn = failOn
			ResultList rl = service.list(new PersonHandler(), [filter: 'ann'])
			assertEquals('error_backend', rl.status.errorCode)
			assertEquals('backend down', rl.status.message)
		}
	}

}
