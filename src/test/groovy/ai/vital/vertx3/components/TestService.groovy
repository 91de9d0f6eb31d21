/*
 * The tests' query service: the in-memory client from stubs/, which records each query and answers
 * the queries that failOn picks with an error. list runs a listing as a caller does.
 */
package ai.vital.vertx3.components

import ai.vital.domain.Account
import ai.vital.domain.Login
import ai.vital.service.vertx3.async.VitalServiceAsyncClient
import ai.vital.service.vertx3.binary.ResponseMessage
import ai.vital.vitalservice.query.ResultList

class TestService extends VitalServiceAsyncClient {

	List queries = []

	Closure failOn = { false }

	void query(Object query, Closure closure) {
		queries.add(query)
		if(failOn(query)) {
			closure.call(new ResponseMessage(exceptionType: 'error_backend', exceptionMessage: 'backend down'))
		} else {
			super.query(query, closure)
		}
	}

	/** Runs the listing; returns what the closure got, or null when it got nothing. */
	ResultList list(AbstractComponentHandler handler, Map<String, Object> params) {
		handler.targetService = this
		ResultList answer = null
		handler.doHandle(new Account(), new Login(), params) { ResultList rl -> answer = rl }
		return answer
	}

}
