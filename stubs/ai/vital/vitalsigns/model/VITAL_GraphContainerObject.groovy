/*
 * Stand-in for the query service's VITAL_GraphContainerObject: an object that holds any property.
 */
package ai.vital.vitalsigns.model

class VITAL_GraphContainerObject extends GraphObject {
}
