// Stand-in for the Flic button library (io.flic.lib), which works through the Flic app and its
// Bluetooth button: thrown when the Flic app is not installed.
package io.flic.lib;

public class FlicAppNotInstalledException extends Exception {
}
