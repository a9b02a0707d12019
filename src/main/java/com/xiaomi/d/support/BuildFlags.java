/*
 * Reads boolean flags from the platform's miui.os.Build class by reflection, returning the
 * caller's default when the class or the named public field cannot be reached; each public check
 * goes through readBuildFlag.
 */
package com.xiaomi.d.support;

import java.lang.reflect.Field;

public class BuildFlags {

    public static boolean isAlphaBuild(boolean defaultValue) {
        return readBuildFlag("IS_ALPHA_BUILD", defaultValue);
    }

    public static boolean isStableBuild(boolean defaultValue) {
        return readBuildFlag("IS_STABLE_VERSION", defaultValue);
    }

    private static boolean isDevelopmentBuild(boolean defaultValue) {
        return readBuildFlag("IS_DEVELOPMENT_VERSION", defaultValue);
    }

    public static boolean isDevelopmentNotAlpha(boolean defaultValue) {
        boolean isNightly = isDevelopmentBuild(defaultValue);
        boolean isAlpha = isAlphaBuild(defaultValue);

        // Both reads share one default, so when the Build class is missing a default of true gives
        // true && !true, which is false.
        return isNightly && !isAlpha;
    }

    private static boolean readBuildFlag(String flag, boolean defaultValue) {

        try {
            Class<?> buildCls = Class.forName("miui.os.Build");
            Field field = buildCls.getField(flag);

            return (Boolean) field.get(null);
        } catch (ClassNotFoundException ignore) {
        } catch (IllegalAccessException ignore) {
        } catch (NoSuchFieldException ignore) {
        }

        return defaultValue;
    }
}
