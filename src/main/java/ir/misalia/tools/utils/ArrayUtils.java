package ir.misalia.tools.utils;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ArrayUtils {

    /** The items of an array of objects or of primitives, as "[a, b]". */
    public static String toString(Object array) {
        if (array instanceof Object[])
            return Arrays.deepToString((Object[]) array);
        StringBuilder result = new StringBuilder("[");
        for (int i = 0, n = Array.getLength(array); i < n; i++) {
            if (i > 0)
                result.append(", ");
            result.append(Array.get(array, i));
        }
        return result.append(']').toString();
    }
}
