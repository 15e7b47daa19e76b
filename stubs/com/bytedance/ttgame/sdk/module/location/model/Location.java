/*
 * Stand-in for the host SDK's location model: the player's country.
 */
package com.bytedance.ttgame.sdk.module.location.model;

public class Location {
    private final String countryCode;

    public Location(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
