/*
 * Holds one map-related permission name as a string constant under a nested permission class.
 */
package com.dalviza.meteoapp;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.dalviza.meteoapp.maps.permission.MAPS_RECEIVE";
    }
}
