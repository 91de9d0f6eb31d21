/*
 * Answers a handler's closure with an error ResultList, whose status carries the error code and
 * message.
 */
package ai.vital.vertx3.utils

import ai.vital.service.vertx3.binary.ResponseMessage
import ai.vital.vitalservice.query.ResultList

class VertxUtils {

	static void errorRL(Closure closure, String errorCode, String message) {
		ResultList rl = new ResultList()
		rl.status.errorCode = errorCode
		rl.status.message = message
		closure.call(rl)
	}

	/**
	 * Returns true, once the closure has its error ResultList, when the service's response carries
	 * an error; else false.
	 */
	static boolean handleErrorResultList(Closure closure, ResponseMessage rm) {
		if(!rm.exceptionType) {
			return false
		}
		errorRL(closure, rm.exceptionType, rm.exceptionMessage)
		return true
	}

}
