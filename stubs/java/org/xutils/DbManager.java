// Stand-in for xUtils3's DbManager (org.xutils, served by no registry): the called members of the
// entity database; see org.xutils.db.DbManagerImpl for the work.
package org.xutils;

import org.xutils.db.Selector;
import org.xutils.ex.DbException;

public interface DbManager {

    void save(Object entity) throws DbException;

    void update(Object entity, String... columnNames) throws DbException;

    /** Deletes one entity, or each entity of a List, by its id. */
    void delete(Object entity) throws DbException;

    <T> Selector<T> selector(Class<T> entityType) throws DbException;

    class DaoConfig {
        private String dbName = "xUtils.db";
        private int dbVersion = 1;

        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public DaoConfig setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
            return this;
        }

        public String getDbName() {
            return dbName;
        }

        public int getDbVersion() {
            return dbVersion;
        }
    }
}
