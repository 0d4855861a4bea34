/*
 * Defines one string constant naming the app-specific C2D_MESSAGE permission.
 */
package com.EvtaNex.PPD_g;

public final class Manifest {
    
    public static final class permission {
        
        public static final String C2D_MESSAGE = "com.EvtaNex.PPD_g.permission.C2D_MESSAGE";
    }
}
