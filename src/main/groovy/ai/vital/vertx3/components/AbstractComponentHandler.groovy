/*
 * The parent of the table handlers: whoever creates a handler sets the target service that its
 * queries go to, and calls doHandle with the request's params and the closure that gets the answer.
 */
package ai.vital.vertx3.components

import ai.vital.domain.Account
import ai.vital.domain.Login
import ai.vital.service.vertx3.async.VitalServiceAsyncClient

abstract class AbstractComponentHandler {

	VitalServiceAsyncClient targetService

	abstract void doHandle(Account account, Login login, Map<String, Object> params, Closure closure)

}
