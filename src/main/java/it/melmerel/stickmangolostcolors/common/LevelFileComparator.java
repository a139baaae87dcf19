/*
 * Orders File objects by the integer in each name from character index 6 up to the first dot, so
 * numbered names sort numerically rather than alphabetically.
 */
package it.melmerel.stickmangolostcolors.common;

import java.io.File;
import java.util.Comparator;

public class LevelFileComparator implements Comparator {

    final File[] files;

    public LevelFileComparator(File[] files) {
        this.files = files;
    }

    public int compareByNumber(File object1, File object2) {
        int pos1 = object1.getName().indexOf(".");
        int pos2 = object2.getName().indexOf(".");
        // For "abcdef9.x" and "abcdef10.x" this compares 9 with 10, so the first sorts earlier; a
        // name without a dot or without digits there throws.
        return Integer.valueOf(Integer.parseInt(object1.getName().substring(6, pos1))).compareTo(Integer.parseInt(object2.getName().substring(6, pos2)));
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByNumber((File) lhs, (File) rhs);
    }
}
