/*
 * Holds three public location strings; only the name has a getter.
 */
package com.lorlavo.crystobol.utils;

public class LocationNames {
    public String locationId;
    public String locationName;
    public String locationCode;


    public String getLocationName() {
        return locationName;
    }
}
