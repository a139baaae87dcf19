/*
 * Orders LabeledSprite objects by x position, smallest first, so sorting a list with it arranges
 * the sprites from left to right.
 */
package it.melmerel.stickmangolostcolors.common;

import java.util.Comparator;
import java.util.List;

public class SpriteXComparator implements Comparator {

    final List<LabeledSprite> sprites;

    public SpriteXComparator(List<LabeledSprite> sprites) {
        this.sprites = sprites;
    }

    public int compareByX(LabeledSprite object1, LabeledSprite object2) {
       return Float.compare(object1.getX(), object2.getX());
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByX((LabeledSprite) lhs, (LabeledSprite) rhs);
    }
}
