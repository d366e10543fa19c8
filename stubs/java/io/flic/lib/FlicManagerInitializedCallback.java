// Stand-in for the Flic button library (io.flic.lib): hands over the manager.
package io.flic.lib;

public interface FlicManagerInitializedCallback {
    void onInitialized(FlicManager manager);
}
