// Stand-in for xUtils3's database implementation (org.xutils, served by no registry): maps
// @Table/@Column entities onto an android.database.sqlite database, creating each table on first
// use; values always go in as parameters.
package org.xutils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.xutils.DbManager;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DbManagerImpl implements DbManager {

    private static final Map<String, DbManagerImpl> INSTANCES = new HashMap<>();

    final SQLiteDatabase db;
    private final Set<Class<?>> created = new HashSet<>();

    private DbManagerImpl(Context context, DaoConfig config) {
        db = context.openOrCreateDatabase(config.getDbName(), Context.MODE_PRIVATE, null);
        // The version is stored only for a new database and never compared again; xUtils3 instead,
        // on a differing version, runs the config's upgrade listener (or, without one, drops the
        // tables), then stores the new version.
        if (db.getVersion() == 0) {
            db.setVersion(config.getDbVersion());
        }
    }

    public static synchronized DbManagerImpl getInstance(Context context, DaoConfig config) {
        String key = context.getDatabasePath(config.getDbName()).getPath();
        DbManagerImpl manager = INSTANCES.get(key);
        if (manager == null || !manager.db.isOpen()) {
            manager = new DbManagerImpl(context, config);
            INSTANCES.put(key, manager);
        }
        return manager;
    }

    /** Table name of an entity class. */
    static String table(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    /** Column name → field, in declaration order. */
    static Map<String, Field> columns(Class<?> type) {
        Map<String, Field> columns = new LinkedHashMap<>();
        for (Field field : type.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                field.setAccessible(true);
                columns.put(column.name(), field);
            }
        }
        return columns;
    }

    static String idColumn(Class<?> type) {
        for (Map.Entry<String, Field> e : columns(type).entrySet()) {
            if (e.getValue().getAnnotation(Column.class).isId()) {
                return e.getKey();
            }
        }
        throw new IllegalArgumentException(type + " has no id column");
    }

    synchronized void ensureTable(Class<?> type) {
        if (!created.add(type)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table(type)).append("\" (");
        String sep = "";
        for (Map.Entry<String, Field> e : columns(type).entrySet()) {
            Class<?> t = e.getValue().getType();
            sql.append(sep).append('"').append(e.getKey()).append("\" ");
            if (e.getValue().getAnnotation(Column.class).isId()) {
                sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
            } else {
                sql.append(t == String.class ? "TEXT" : t == float.class || t == double.class
                        || t == Float.class || t == Double.class ? "REAL" : "INTEGER");
            }
            sep = ", ";
        }
        db.execSQL(sql.append(')').toString());
    }

    /** A value as SQLite stores it: booleans as 1/0. */
    static Object toDb(Object value) {
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
    }

    private static void put(ContentValues values, String column, Object value) {
        value = toDb(value);
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Number) {
            if (value instanceof Double || value instanceof Float) {
                values.put(column, ((Number) value).doubleValue());
            } else {
                values.put(column, ((Number) value).longValue());
            }
        } else {
            values.put(column, value.toString());
        }
    }

    private static ContentValues values(Object entity, List<String> names) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        String id = idColumn(entity.getClass());
        for (Map.Entry<String, Field> e : columns(entity.getClass()).entrySet()) {
            if (!e.getKey().equals(id) && (names == null || names.contains(e.getKey()))) {
                put(values, e.getKey(), e.getValue().get(entity));
            }
        }
        return values;
    }

    private static String idArg(Object entity) throws IllegalAccessException {
        return String.valueOf(columns(entity.getClass()).get(idColumn(entity.getClass())).get(entity));
    }

    @Override
    public synchronized void save(Object entity) throws DbException {
        try {
            Class<?> type = entity.getClass();
            ensureTable(type);
            // xUtils3's save does not write the new key back (saveBindingId does), but this one
            // sets the id field to the row id. A List is not expanded here and fails, while
            // xUtils3 saves each element.
            long rowId = db.insertOrThrow('"' + table(type) + '"', null, values(entity, null));
            Field id = columns(type).get(idColumn(type));
            if (id.getType() == long.class || id.getType() == Long.class) {
                id.set(entity, rowId);
            } else {
                id.set(entity, (int) rowId);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public synchronized void update(Object entity, String... columnNames) throws DbException {
        try {
            // A List is not expanded here and fails, unlike xUtils3, which updates each element.
            Class<?> type = entity.getClass();
            ensureTable(type);
            List<String> names = columnNames == null || columnNames.length == 0 ? null : java.util.Arrays.asList(columnNames);
            db.update('"' + table(type) + '"', values(entity, names),
                    '"' + idColumn(type) + "\" = ?", new String[]{idArg(entity)});
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public synchronized void delete(Object entity) throws DbException {
        if (entity instanceof List) {
            for (Object item : (List<?>) entity) {
                delete(item);
            }
            return;
        }
        try {
            Class<?> type = entity.getClass();
            ensureTable(type);
            db.delete('"' + table(type) + '"', '"' + idColumn(type) + "\" = ?", new String[]{idArg(entity)});
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @Override
    public <T> Selector<T> selector(Class<T> entityType) throws DbException {
        try {
            // The table is created here, so findAll on a type never saved gives an empty list,
            // where xUtils3 returns null.
            ensureTable(entityType);
        } catch (Exception e) {
            throw new DbException(e);
        }
        return new Selector<>(this, entityType);
    }

    /** Runs a query and reads each row back into a new entity. */
    synchronized <T> List<T> query(Class<T> type, String where, String[] args, String orderBy, String limit)
            throws DbException {
        List<T> result = new ArrayList<>();
        try (Cursor c = db.query('"' + table(type) + '"', null, where, args, null, null, orderBy, limit)) {
            Map<String, Field> columns = columns(type);
            while (c.moveToNext()) {
                T entity = type.getDeclaredConstructor().newInstance();
                for (Map.Entry<String, Field> e : columns.entrySet()) {
                    int i = c.getColumnIndex(e.getKey());
                    if (i < 0 || c.isNull(i)) {
                        continue;
                    }
                    Field f = e.getValue();
                    Class<?> t = f.getType();
                    // Fields of other types keep their default value, whereas xUtils3 also
                    // converts Date, byte[], short, byte and char.
                    if (t == String.class) {
                        f.set(entity, c.getString(i));
                    } else if (t == int.class || t == Integer.class) {
                        f.set(entity, c.getInt(i));
                    } else if (t == long.class || t == Long.class) {
                        f.set(entity, c.getLong(i));
                    } else if (t == boolean.class || t == Boolean.class) {
                        f.set(entity, c.getInt(i) != 0);
                    } else if (t == double.class || t == Double.class) {
                        f.set(entity, c.getDouble(i));
                    } else if (t == float.class || t == Float.class) {
                        f.set(entity, c.getFloat(i));
                    }
                }
                result.add(entity);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
        return result;
    }
}
