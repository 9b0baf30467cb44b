/*
 * Pairs a field name with the value a rule tests it against.
 */
package md.ghesar;

record Condition(String field, String value) {
}
