// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.engine.handler;

import java.util.ArrayList;

/**
 * The update handlers of an engine or entity, run in the order they were registered. A handler
 * that is unregistered during a pass does not run in it.
 */
public class UpdateHandlerList extends ArrayList<IUpdateHandler> {
    public void onUpdate(float pSecondsElapsed) {
        if (isEmpty()) {
            return;
        }
        for (IUpdateHandler handler : toArray(new IUpdateHandler[0])) {
            if (contains(handler)) {
                handler.onUpdate(pSecondsElapsed);
            }
        }
    }
}
