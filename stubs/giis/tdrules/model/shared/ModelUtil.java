// Stand-in for the maker's model utilities (giis.tdrules.model.shared): null-safe lists.
package giis.tdrules.model.shared;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the model objects.
 */
public class ModelUtil {
	private ModelUtil() {
		throw new IllegalAccessError("Utility class");
	}

	/** Returns the list, or an empty list when it is null */
	public static <T> List<T> safe(List<T> list) {
		return list == null ? new ArrayList<>() : list;
	}
}
