/*
 * Stand-in for the query service's VitalApp: a plain class.
 */
package ai.vital.vitalsigns.model

class VitalApp {
}
