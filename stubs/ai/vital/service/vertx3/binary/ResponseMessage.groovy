/*
 * Stand-in for the query service's ResponseMessage: the response of a query, or an error type and
 * message.
 */
package ai.vital.service.vertx3.binary

class ResponseMessage {

	Object response

	String exceptionType

	String exceptionMessage

}
