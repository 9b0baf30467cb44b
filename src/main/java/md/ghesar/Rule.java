/*
 * Names an item key, chosen when every listed condition passes.
 */
package md.ghesar;

import java.util.List;

record Rule(String item, List<Condition> conditions) {

}
