package fr.caltanix.pwit;

public final class BuildConfig {
    public final static boolean DEBUG = true;
    
}
