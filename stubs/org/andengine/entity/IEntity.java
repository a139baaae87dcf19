// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity;

import org.andengine.entity.scene.ITouchArea;

public interface IEntity extends ITouchArea {
    float getX();

    float getY();

    void setPosition(float pX, float pY);

    float getWidth();

    float getHeight();

    float getScaleX();

    float getScaleY();

    void setScale(float pScale);

    float getRotation();

    void setRotation(float pRotation);

    void setVisible(boolean pVisible);

    void setCullingEnabled(boolean pCullingEnabled);

    float[] getSceneCenterCoordinates();

    void attachChild(IEntity pEntity);

    void detachChildren();

    int getChildCount();

    IEntity getChildByIndex(int pIndex);

    boolean detachSelf();
}
