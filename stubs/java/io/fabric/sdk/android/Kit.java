// Stand-in for Fabric (io.fabric.sdk.android): a reporting kit; does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
