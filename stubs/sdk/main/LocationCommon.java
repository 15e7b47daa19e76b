/*
 * Stand-in for the host SDK's location store: the location that the SDK saved in its shared
 * preferences, or null when it saved none.
 */
package sdk.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.ttgame.sdk.module.location.model.Location;

public class LocationCommon {
    public static Location getLocationInfoFromSp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("gsdk_location", Context.MODE_PRIVATE);
        String countryCode = preferences.getString("country_code", null);
        return countryCode == null ? null : new Location(countryCode);
    }
}
