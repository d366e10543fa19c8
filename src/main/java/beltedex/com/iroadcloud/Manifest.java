/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code references.
 */
package beltedex.com.iroadcloud;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "beltedex.com.iroadcloud.permission.C2D_MESSAGE" ;
    }
}
