/*
 * Maps Employees to and from the EMPLOYEES table for greenDAO. The static methods create and drop
 * the table, bindValues fills insert and update statements, and readKey and readEntity rebuild
 * entities from cursor rows. One column order runs through Properties, the CREATE TABLE text,
 * bindValues and readEntity's offsets. Changing it in one place means changing all of them and
 * raising DaoMaster.SCHEMA_VERSION.
 */
package com.pelnotor.webhr.kiosk.timeclock.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "EMPLOYEES".
 */
public class EmployeesDao extends AbstractDao<Employees, Long> {

    public static final String TABLENAME = "EMPLOYEES";

    /**
     * Properties of entity Employees.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 4 are the column positions used by bindValues and readEntity; "_id" is the
         * primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EmployeeId = new Property(1, String.class, "employeeId", false, "EMPLOYEE_ID");
        public final static Property EmployeeName = new Property(2, String.class, "employeeName", false, "EMPLOYEE_NAME");
        public final static Property EmployeeFingerPrint = new Property(3, String.class, "employeeFingerPrint", false, "EMPLOYEE_FINGER_PRINT");
        public final static Property SyncFingerprint = new Property(4, String.class, "syncFingerprint", false, "SYNC_FINGERPRINT");
    }

    public EmployeesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists an existing table is left as it is; without it, creating over one
        // fails.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With INTEGER PRIMARY KEY AUTOINCREMENT, SQLite assigns increasing ids and does not reuse
        // those of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"EMPLOYEES\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"EMPLOYEE_ID\" TEXT," + // 1: employeeId
                "\"EMPLOYEE_NAME\" TEXT," + // 2: employeeName
                "\"EMPLOYEE_FINGER_PRINT\" TEXT," + // 3: employeeFingerPrint
                "\"SYNC_FINGERPRINT\" TEXT);"); // 4: syncFingerprint
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EMPLOYEES\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Employees entity) {
        // Clearing first makes an unbound null value store NULL and not a value left from the
        // previous entity.
        stmt.clearBindings();
        Object[] values = {entity.getId(), entity.getEmployeeId(), entity.getEmployeeName(),
                entity.getEmployeeFingerPrint(), entity.getSyncFingerprint()};
        // SQL parameters count from 1, so values[i] goes to index i+1. An entity with a null id
        // and employeeId "7" binds nothing at 1, so SQLite assigns the key, and binds "7" at 2.
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Long) {
                stmt.bindLong(i + 1, (Long) values[i]);
            } else if (values[i] != null) {
                stmt.bindString(i + 1, (String) values[i]);
            }
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Employees entity) {
        // Wraps the platform statement so both overloads share the same binding.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at the row's first column after offset, which lets rows joined after other
        // columns be read.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Employees readEntity(Cursor cursor, int offset) {
        Employees entity = new Employees();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Employees entity, int offset) {
        // Each column is null-checked so a NULL stays null rather than becoming 0 or an empty
        // string.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEmployeeId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEmployeeName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEmployeeFingerPrint(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSyncFingerprint(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(Employees entity, long rowId) {
        // Writes the new row id into the entity, so hasKey becomes true after an insert.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Employees entity) {
        // A null entity gives a null key; hasKey, by contrast, needs a non-null entity.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Employees entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // true allows greenDAO's update calls on Employees rows.
        return true;
    }
}
