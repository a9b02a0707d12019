// Stand-in for xUtils3's Selector (org.xutils, served by no registry): where/and conditions with
// "=" and "<>" (a null value matches NULL), orderBy, findAll (never null) and findFirst.
package org.xutils.db;

import org.xutils.ex.DbException;

import java.util.ArrayList;
import java.util.List;

public final class Selector<T> {

    private final DbManagerImpl manager;
    private final Class<T> type;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<>();
    private String orderBy;

    Selector(DbManagerImpl manager, Class<T> type) {
        this.manager = manager;
        this.type = type;
    }

    public Selector<T> where(String columnName, String op, Object value) {
        return and(columnName, op, value);
    }

    public Selector<T> and(String columnName, String op, Object value) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('"').append(columnName).append("\" ");
        if (value == null) {
            where.append("=".equals(op) ? "IS NULL" : "IS NOT NULL");
        } else {
            // Only = and <> are accepted here, while xUtils3's Selector also takes operators such
            // as >, <, LIKE, IN and BETWEEN.
            if (!"=".equals(op) && !"<>".equals(op)) {
                throw new IllegalArgumentException("unsupported operator " + op);
            }
            where.append(op).append(" ?");
            args.add(String.valueOf(DbManagerImpl.toDb(value)));
        }
        return this;
    }

    public Selector<T> orderBy(String columnName, boolean desc) {
        orderBy = '"' + columnName + "\" " + (desc ? "DESC" : "ASC");
        return this;
    }

    public List<T> findAll() throws DbException {
        return find(null);
    }

    public T findFirst() throws DbException {
        List<T> rows = find("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<T> find(String limit) throws DbException {
        return manager.query(type, where.length() == 0 ? null : where.toString(),
                args.toArray(new String[0]), orderBy, limit);
    }
}
