/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package fr.caltanix.pwit;

public final class Manifest {
	   
    public static final class permission {
        public static final String C2D_MESSAGE = "fr.caltanix.pwit.permission.C2D_MESSAGE";
    }
}
