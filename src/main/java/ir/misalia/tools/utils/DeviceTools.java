package ir.misalia.tools.utils;

import android.os.Build;

import java.lang.reflect.Field;

public class DeviceTools {

    /** The code name of the running Android release (the Build.VERSION_CODES name of SDK_INT). */
    public static String androidName() {
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                if (field.getInt(null) == Build.VERSION.SDK_INT)
                    return field.getName();
            } catch (Exception e) {
                // not an int constant
            }
        }
        return "UNKNOWN";
    }

    /** Maker and model of the device, the model alone when it already names the maker. */
    public static String getName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
            return model;
        return manufacturer + " " + model;
    }
}
