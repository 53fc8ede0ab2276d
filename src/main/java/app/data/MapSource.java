/*
 * Implementers hand back their contents as a raw Map, so callers get untyped keys and values and
 * must cast them.
 */
package app.data;

import java.util.Map;

public interface MapSource {

	Map toMap();
}
