// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.engine.handler.timer;

public interface ITimerCallback {
    void onTimePassed(TimerHandler pTimerHandler);
}
