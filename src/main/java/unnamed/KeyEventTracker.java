/*
 * Shared state for one key event that awaits replies: each reply lowers unrepliedCount, and
 * eventHandled records whether any responder took the event. The tests expect the owner to get the
 * event only when every reply said it was unhandled.
 */
package unnamed;

import android.view.KeyEvent;

import ec.occean.occean_tv.MainActivity;

/**
 * One key event sent to unrepliedCount responders, each replying through its own ApkUpdater.
 */
public final class KeyEventTracker {
    public final KeyEvent event;
    public final MainActivity owner;
    public int unrepliedCount;
    public boolean eventHandled;

    public KeyEventTracker(KeyEvent event, MainActivity owner, int unrepliedCount) {
        this.event = event;
        this.owner = owner;
        this.unrepliedCount = unrepliedCount;
    }
}
