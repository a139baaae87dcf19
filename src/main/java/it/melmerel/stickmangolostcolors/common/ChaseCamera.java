/*
 * Bound camera whose chase update puts the camera centre 300 units below the chased entity's
 * centre on y, leaving x unchanged, so the entity shows above the middle of the view.
 */
package it.melmerel.stickmangolostcolors.common;

import org.andengine.engine.camera.BoundCamera;
import org.andengine.entity.IEntity;

/**
 * Custom BoundCamera that keeps the chased entity in view, slightly above the center.
 */
public class ChaseCamera extends BoundCamera {
    private IEntity chaseEntity;

    public ChaseCamera(float pX, float pY, float pWidth, float pHeight) {
        super(pX, pY, pWidth, pHeight);
    }

    @Override
    public void setChaseEntity(IEntity pChaseEntity) {
        // Kept here because updateChaseEntity reads this field; passing null stops all further
        // chase moves.
        chaseEntity = pChaseEntity;

        super.setChaseEntity(pChaseEntity);
    }

    @Override
    public void updateChaseEntity() {
        if (this.chaseEntity != null) {

            final float[] sceneCoords = this.chaseEntity.getSceneCenterCoordinates();

            // For an entity centred at (1000, 800) the camera centre becomes (1000, 500).
            setCenter(sceneCoords[0] + 0f, sceneCoords[1] - 300);
        }

    }
}
