/*
 * Orders strings by the integer before their first dot, so "2.png" sorts before "10.png" instead
 * of after it.
 */
package it.melmerel.stickmangolostcolors.common;

import java.util.Comparator;

public class NumericPrefixComparator implements Comparator {

    final String[] names;

    public NumericPrefixComparator(String[] names) {
        this.names = names;
    }

    public int compareByNumber(String object1, String object2) {
        int pos1 = object1.indexOf(".");
        int pos2 = object2.indexOf(".");
        // A string without a dot, or with non-digits before it, makes this throw instead of
        // comparing.
        return Integer.valueOf(Integer.parseInt(object1.substring(0, pos1))).compareTo(Integer.parseInt(object2.substring(0, pos2)));
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByNumber((String) lhs, (String) rhs);
    }
}
