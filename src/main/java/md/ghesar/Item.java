/*
 * Setup file metadata that a matching rule copies into SetupVersion's static fields.
 */
package md.ghesar;

record Item(String filename, long size, String b3sum, String version, long timestamp) {
}
