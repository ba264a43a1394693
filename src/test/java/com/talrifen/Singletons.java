/*
 * Resets framework singletons between Robolectric tests by reflection. For each listed class,
 * every static field that is neither final nor primitive is set to null, and the engine call
 * record is cleared last.
 */
package com.talrifen;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps static fields between the tests of one sandbox: each test starts from no
 * framework singleton, as a new process would.
 */
public final class Singletons {
    /**
     * Class.forName fails for a name that cannot be loaded, so each entry must be a loadable
     * class.
     */
    private static final String[] HOLDERS = {
        "com.talrifen.Talrifen", "com.talrifen.TalrifenResourceManager", "com.talrifen.TalrifenUpdateManager",
        "com.talrifen.component.FileDownload", "com.talrifen.component.FileUpload",
        "com.talrifen.permission.TalrifenPermissionManager", "com.talrifen.plugin.TalrifenPluginManager",
        "com.talrifen.notification.TalrifenNotificationManager", "com.talrifen.notification.XPushHandler",
        "com.talrifen.event.TalrifenEventManager",
    };

    private Singletons() {}

    public static void reset() throws Exception {
        for (String name : HOLDERS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                // Final fields cannot be reset this way, and a primitive field cannot hold null,
                // so both kinds keep their values.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Native.clearCalls();
    }
}
