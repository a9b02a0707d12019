/*
 * Turns resource names into integer resource IDs at run time, so code can look up layouts, views,
 * strings and other resources by name instead of through compile-time R constants. Each typed
 * helper passes its resource type to one private lookup that asks the application's Resources,
 * while a separate reflective path reads index values from the app's generated styleable class.
 * Both paths read the application context from TMSDKContext, so they need the SDK to be
 * initialised first.
 */
package com.raltara.ui;

import android.content.res.Resources;
import android.text.TextUtils;

import java.lang.reflect.Field;

import tmsdk.commonWifi.TMSDKContext;

import calvilia.WifiLog;

public class ResManager {
    /**
     * Package used for every lookup; it stays empty until the first getResourceId call fills it
     * with the application's package name, and later calls reuse it.
     */
    private static String resPackage = "";

    public static int layout(String src) {
        return getResourceId("layout", src);
    }

    public static int id(String src) {
        return getResourceId("id", src);
    }

    public static int drawable(String src) {
        return getResourceId("drawable", src);
    }

    public static int style(String src) {
        return getResourceId("style", src);
    }

    public static int string(String src) {
        return getResourceId("string", src);
    }

    public static int color(String src) {
        return getResourceId("color", src);
    }

    public static int dimen(String src) {
        return getResourceId("dimen", src);
    }

    public static int raw(String src) {
        return getResourceId("raw", src);
    }

    public static int anim(String src) {
        return getResourceId("anim", src);
    }

    public static int styleable(String src) {
        return getResourceId("declare-styleable", src);
    }

    public static int xml(String src) {
        return getResourceId("xml", src);
    }

    public static int attr(String src) {
        return getResourceId("attr", src);
    }

    public static int[] styleableArray(String src) {
        WifiLog.debug("styleable: " + attr("tmsdkWifiSignalConnectingWidth"));
        return null;
    }

    /**
     * Reads a styleable index by reflection: it loads the app's R class, finds its nested class
     * named styleable and returns the static int field named clsName_attrName, so ("Foo", "bar")
     * reads Foo_bar. The result is -1 when the class or field is missing or any Throwable is
     * thrown.
     */
    public static int getStyleableFieldId(String clsName, String attrName) {
        int result = -1;

        String packageName = TMSDKContext.getApplicaionContext().getPackageName() + ".R";
        String field = clsName + "_" + attrName;

        try {
            Class[] classes = Class.forName(packageName).getClasses();
            for (Class cls : classes) {
                if (cls.getSimpleName().equals("styleable")) {
                    for (Field f : cls.getFields()) {
                        if (f.getName().equals(field)) {
                            result = f.getInt(null);
                            break;
                        }
                    }
                    break;
                }
            }
        } catch (Throwable ee) {
            ee.printStackTrace();
        }
        return result;
    }

    private static int getResourceId(String type, String src) {
        Resources rs = TMSDKContext.getApplicaionContext().getResources();

        if (TextUtils.isEmpty(resPackage)) {
            resPackage = TMSDKContext.getApplicaionContext().getPackageName();
        }
        // getIdentifier returns 0 when no resource of that name and type exists, so a misspelled
        // name gives 0 here rather than an exception.
        return rs.getIdentifier(src, type, resPackage);
    }
}
