/*
 * Stand-in for the query service's Account: a plain class that the handlers pass on.
 */
package ai.vital.domain

class Account {
}
