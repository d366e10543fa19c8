// Stand-in for the Flic button library (io.flic.lib): a grabbed button and the events it is to
// broadcast.
package io.flic.lib;

public class FlicButton {
    private final String buttonId;
    private int broadcastFlags;

    public FlicButton(String buttonId) {
        this.buttonId = buttonId;
    }

    public void registerListenForBroadcast(int flags) {
        broadcastFlags = flags;
    }
}
