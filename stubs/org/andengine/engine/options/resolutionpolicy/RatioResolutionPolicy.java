// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.engine.options.resolutionpolicy;

/** Nothing is rendered, so the ratio only documents the intended screen shape. */
public class RatioResolutionPolicy implements IResolutionPolicy {
    public RatioResolutionPolicy(float pWidthRatio, float pHeightRatio) {
    }
}
