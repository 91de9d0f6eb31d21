/*
 * Stand-in for the query service's Login: a plain class that the handlers pass on.
 */
package ai.vital.domain

class Login {
}
