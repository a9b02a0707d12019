// Stand-in for xUtils3's entry class org.xutils.x (served by no registry): keeps the application
// and hands out one DbManager per database name, working over android.database.sqlite.
package org.xutils;

import android.app.Application;

import org.xutils.db.DbManagerImpl;

public final class x {

    private static Application app;

    public static Application app() {
        return app;
    }

    public static DbManager getDb(DbManager.DaoConfig config) {
        return DbManagerImpl.getInstance(app, config);
    }

    public static class Ext {
        public static void init(Application application) {
            app = application;
        }

        /**
         * Ignored here, unlike xUtils3, which stores the flag.
         */
        public static void setDebug(boolean debug) {
        }
    }
}
