// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.UpdateHandlerList;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.util.GLState;
import org.andengine.util.adt.color.Color;

/**
 * A node of the scene tree. x,y is the centre, in the parent's local coordinates, whose origin is
 * the parent's bottom-left corner. Scale and rotation (degrees, clockwise) act about the centre.
 */
public class Entity implements IEntity {
    private float mX;
    private float mY;
    private float mWidth;
    private float mHeight;
    private float mScaleX = 1;
    private float mScaleY = 1;
    private float mRotation;
    private float mAlpha = 1;
    private Color mColor = Color.WHITE;
    private boolean mVisible = true;
    private boolean mIgnoreUpdate;
    private int mTag;
    private int mZIndex;
    private Entity mParent;
    private final ArrayList<Entity> mChildren = new ArrayList<Entity>();
    private final UpdateHandlerList mUpdateHandlers = new UpdateHandlerList();
    private final ArrayList<IEntityModifier> mEntityModifiers = new ArrayList<IEntityModifier>();

    public Entity() {
    }

    protected Entity(float pX, float pY, float pWidth, float pHeight) {
        mX = pX;
        mY = pY;
        mWidth = pWidth;
        mHeight = pHeight;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public void setX(float pX) {
        mX = pX;
    }

    public void setPosition(float pX, float pY) {
        mX = pX;
        mY = pY;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setWidth(float pWidth) {
        mWidth = pWidth;
    }

    public void setSize(float pWidth, float pHeight) {
        mWidth = pWidth;
        mHeight = pHeight;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public void setScale(float pScale) {
        mScaleX = pScale;
        mScaleY = pScale;
    }

    public void setScale(float pScaleX, float pScaleY) {
        mScaleX = pScaleX;
        mScaleY = pScaleY;
    }

    public void setScaleX(float pScaleX) {
        mScaleX = pScaleX;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float pRotation) {
        mRotation = pRotation;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean pVisible) {
        mVisible = pVisible;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float pAlpha) {
        mAlpha = pAlpha;
    }

    public void setColor(Color pColor) {
        mColor = pColor;
    }

    public void setColor(float pRed, float pGreen, float pBlue) {
        mColor = new Color(pRed, pGreen, pBlue);
    }

    public int getTag() {
        return mTag;
    }

    public void setTag(int pTag) {
        mTag = pTag;
    }

    public void setZIndex(int pZIndex) {
        mZIndex = pZIndex;
    }

    /** Stable sort of the children by z-index (only the update order follows it here). */
    public void sortChildren() {
        Collections.sort(mChildren, new Comparator<Entity>() {
            @Override
            public int compare(Entity pA, Entity pB) {
                return Integer.compare(pA.mZIndex, pB.mZIndex);
            }
        });
    }

    /** Nothing is drawn, so there is nothing to cull. */
    public void setCullingEnabled(boolean pCullingEnabled) {
    }

    public void setIgnoreUpdate(boolean pIgnoreUpdate) {
        mIgnoreUpdate = pIgnoreUpdate;
    }

    /** Nothing is held that needs freeing. */
    public void dispose() {
    }

    public void attachChild(IEntity pEntity) {
        Entity child = (Entity) pEntity;
        if (child.mParent != null) {
            throw new IllegalStateException("pEntity already has a parent!");
        }
        mChildren.add(child);
        child.mParent = this;
    }

    public boolean detachChild(IEntity pEntity) {
        Entity child = (Entity) pEntity;
        if (child == null || child.mParent != this) {
            return false;
        }
        mChildren.remove(child);
        child.mParent = null;
        return true;
    }

    public void detachChildren() {
        for (Entity child : mChildren) {
            child.mParent = null;
        }
        mChildren.clear();
    }

    public IEntity getParent() {
        return mParent;
    }

    public int getChildCount() {
        return mChildren.size();
    }

    public IEntity getChildByIndex(int pIndex) {
        return mChildren.get(pIndex);
    }

    public boolean detachSelf() {
        return mParent != null && mParent.detachChild(this);
    }

    public void registerUpdateHandler(IUpdateHandler pUpdateHandler) {
        mUpdateHandlers.add(pUpdateHandler);
    }

    public boolean unregisterUpdateHandler(IUpdateHandler pUpdateHandler) {
        return mUpdateHandlers.remove(pUpdateHandler);
    }

    public void clearUpdateHandlers() {
        mUpdateHandlers.clear();
    }

    public void registerEntityModifier(IEntityModifier pEntityModifier) {
        mEntityModifiers.add(pEntityModifier);
    }

    public boolean unregisterEntityModifier(IEntityModifier pEntityModifier) {
        return mEntityModifiers.remove(pEntityModifier);
    }

    public void clearEntityModifiers() {
        mEntityModifiers.clear();
    }

    public float[] getSceneCenterCoordinates() {
        return convertLocalCoordinatesToSceneCoordinates(mWidth / 2, mHeight / 2);
    }

    public float[] convertLocalCoordinatesToSceneCoordinates(float pX, float pY) {
        // A new array comes back on each call. AndEngine writes the result into one shared static
        // array that the next conversion overwrites, so a result kept across calls stays valid
        // here but not with the library.
        float[] point = {pX, pY};
        for (Entity entity = this; entity != null; entity = entity.mParent) {
            entity.localToParent(point);
        }
        return point;
    }

    public float[] convertSceneCoordinatesToLocalCoordinates(float pX, float pY) {
        ArrayList<Entity> chain = new ArrayList<Entity>();
        for (Entity entity = this; entity != null; entity = entity.mParent) {
            chain.add(entity);
        }
        float[] point = {pX, pY};
        for (int i = chain.size() - 1; i >= 0; i--) {
            chain.get(i).parentToLocal(point);
        }
        return point;
    }

    public boolean contains(float pX, float pY) {
        float[] local = convertSceneCoordinatesToLocalCoordinates(pX, pY);
        return local[0] >= 0 && local[0] <= mWidth && local[1] >= 0 && local[1] <= mHeight;
    }

    /** Overlap of the two scene-space bounding boxes (a rotated entity counts by its box's bounds). */
    public boolean collidesWith(IEntity pOther) {
        float[] a = sceneBounds();
        float[] b = ((Entity) pOther).sceneBounds();
        // AndEngine's rectangular shapes test their rotated outlines against each other. Two
        // rotated entities whose boxes overlap can therefore collide here without colliding in the
        // library.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
        return false;
    }

    public final void onUpdate(float pSecondsElapsed) {
        if (!mIgnoreUpdate) {
            onManagedUpdate(pSecondsElapsed);
        }
    }

    /** Update handlers, then entity modifiers, then the children; any of them may be removed meanwhile. */
    protected void onManagedUpdate(float pSecondsElapsed) {
        mUpdateHandlers.onUpdate(pSecondsElapsed);
        if (!mEntityModifiers.isEmpty()) {
            for (IEntityModifier modifier : mEntityModifiers.toArray(new IEntityModifier[0])) {
                if (mEntityModifiers.contains(modifier)) {
                    modifier.onUpdate(pSecondsElapsed, this);
                    if (modifier.isFinished() && modifier.isAutoUnregisterWhenFinished()) {
                        mEntityModifiers.remove(modifier);
                    }
                }
            }
        }
        if (!mChildren.isEmpty()) {
            for (Entity child : mChildren.toArray(new Entity[0])) {
                if (child.mParent == this) {
                    child.onUpdate(pSecondsElapsed);
                }
            }
        }
    }

    protected void preDraw(GLState pGLState, Camera pCamera) {
    }

    private void localToParent(float[] pPoint) {
        double angle = Math.toRadians(mRotation);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float dx = (pPoint[0] - mWidth / 2) * mScaleX;
        float dy = (pPoint[1] - mHeight / 2) * mScaleY;
        pPoint[0] = mX + dx * cos + dy * sin;
        pPoint[1] = mY - dx * sin + dy * cos;
    }

    private void parentToLocal(float[] pPoint) {
        double angle = Math.toRadians(mRotation);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float dx = pPoint[0] - mX;
        float dy = pPoint[1] - mY;
        pPoint[0] = (dx * cos - dy * sin) / mScaleX + mWidth / 2;
        pPoint[1] = (dx * sin + dy * cos) / mScaleY + mHeight / 2;
    }

    /** {minX, minY, maxX, maxY} of the four corners in scene coordinates. */
    private float[] sceneBounds() {
        float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int corner = 0; corner < 4; corner++) {
            float[] p = convertLocalCoordinatesToSceneCoordinates(corner % 2 == 0 ? 0 : mWidth, corner < 2 ? 0 : mHeight);
            bounds[0] = Math.min(bounds[0], p[0]);
            bounds[1] = Math.min(bounds[1], p[1]);
            bounds[2] = Math.max(bounds[2], p[0]);
            bounds[3] = Math.max(bounds[3], p[1]);
        }
        return bounds;
    }
}
