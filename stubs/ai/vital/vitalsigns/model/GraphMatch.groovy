/*
 * Stand-in for the query service's GraphMatch: one graph query row, holding a URIProperty under
 * each binding name and the bound object under its URI.
 */
package ai.vital.vitalsigns.model

class GraphMatch extends GraphObject {
}
