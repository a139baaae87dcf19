// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.engine.options.resolutionpolicy;

public interface IResolutionPolicy {
}
