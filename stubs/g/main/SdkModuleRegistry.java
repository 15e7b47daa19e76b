/*
 * Stand-in for the host SDK's module registry: runs each module's installer.
 */
package g.main;

import android.content.Context;

public class SdkModuleRegistry {
    public interface Installer {
        void install(Context context);
    }

    public static void register(Context context, Installer installer) {
        installer.install(context);
    }
}
