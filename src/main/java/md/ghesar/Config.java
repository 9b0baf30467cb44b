/*
 * Deserialized TOML root: items keyed by name, and rules tried in list order.
 */
package md.ghesar;

import java.util.List;
import java.util.Map;

record Config(Map<String, Item> item, List<Rule> rule) {

}
