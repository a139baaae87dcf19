/*
 * Sprite that also carries a text label, set at construction and replaceable later;
 * SpriteXComparator sorts these sprites by x, the label travelling with each one.
 */
package it.melmerel.stickmangolostcolors.common;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class LabeledSprite extends Sprite{
    private String label;

    public LabeledSprite(float pX, float pY, ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, String label) {
        super(pX, pY, pTextureRegion, pVertexBufferObjectManager);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
