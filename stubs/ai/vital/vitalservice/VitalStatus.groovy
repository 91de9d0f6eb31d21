/*
 * Stand-in for the query service's status of a ResultList: an error code and message (both null
 * when all went well) and a count of successes.
 */
package ai.vital.vitalservice

class VitalStatus {

	String errorCode

	String message

	Integer successes

}
