/*
 * Stand-in for the query service's IProperty: a property value of a GraphObject.
 */
package ai.vital.vitalsigns.model.property

interface IProperty {
}
