/*
 * Stores rules and log entries in a SQLite file at schema version 3, with a records table (id,
 * package name, regex, delay) and a logs table (id, time, package name, title, message). One
 * writable connection is opened when the object is built, and every method shares it. The insert,
 * update and delete methods catch and drop exceptions. getRules and getLogs return an empty list
 * on failure, and nextRuleId returns 1, so callers never see a database error from these calls.
 * Rules come back as AppRule objects with an empty label, logs as LogEntry objects.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class RuleDatabase extends SQLiteOpenHelper {
    private boolean closed = false;
    /**
     * Field initializers run after the super constructor, so this call already knows the file name
     * and version and may run onCreate or onUpgrade before the constructor body.
     */
    private SQLiteDatabase db = getWritableDatabase();

    public RuleDatabase(Context context) {
        super(context, "storage.db", null, 3);
        closed = false;
    }

    private void execQuietly(SQLiteDatabase db, String script) {
        try {
            db.execSQL(script);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lets saveRule choose between update and insert; true when any row has the id.
     */
    private boolean hasRecord(int id) {
        Cursor c = db.rawQuery("select * from records where _id = " + id, null);
        boolean result = c.getCount() > 0;
        c.close();
        return result;
    }

    public void deleteRule(int id) {
        try {
            db.execSQL("delete from records where _id=" + id);
        } catch (Exception e) {
        }
    }

    public void insertLog(long time, String packageName, String title, String content) {
        try {
            // Single quotes in each text are doubled so they stay inside their SQL string literal,
            // e.g. it's becomes it''s.
            db.execSQL("insert into logs(time, packageName, title, message) values("
                    + time + ", '" + packageName.replace("'", "''")
                    + "', '" + title.replace("'", "''")
                    + "', '" + content.replace("'", "''") + "')");
        } catch (Exception e) {
        }
    }

    public void saveRule(AppRule record) {
        try {
            // An existing id is updated in place; otherwise the row is inserted with that explicit
            // id, so the caller picks ids, for example through nextRuleId.
            if (hasRecord(record.getId()))
                db.execSQL("update records set packageName = ?, regex = ?, delay = ? where _id = ?",
                        new Object[]{record.getPackageName(),
                                record.getRegex(),
                                record.getDelay(),
                                record.getId()});
            else {
                db.execSQL("insert into records(_id, packageName, regex, delay) values(?, ?, ?, ?)",
                        new Object[]{
                                record.getId(),
                                record.getPackageName(),
                                record.getRegex(),
                                record.getDelay()
                        });
            }
        } catch (Exception e) {
        }
    }

    public void deleteLogs(List<LogEntry> logs) {
        try {
            // Returning here keeps an empty list from producing the text "in)" after the trim
            // below.
            if ((logs == null) || (logs.size() == 0)) {
                return;
            }

            String sql = "delete from logs where _id in(";

            for (LogEntry log : logs) {
                sql += log.getId() + ", ";
            }

            // Each id was appended with ", ", so the last two characters are cut before closing,
            // e.g. ids 3 and 7 give "delete from logs where _id in(3, 7)".
            sql = sql.substring(0, sql.length() - 2) + ")";

            db.execSQL(sql);
        } catch (Exception e) {
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public List<AppRule> getRules() {
        Cursor c = null;
        List<AppRule> records;
        try {
            c = db.rawQuery("select _id, packageName, regex, delay from records order by _id asc", null);

            if ((c == null) || (c.getCount() == 0))
                return new ArrayList<AppRule>();

            records = new ArrayList<>();

            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                // Rows whose package name and regex are both empty are skipped. The label is
                // always empty, so AppRule.getName returns the package name.
                if (!TextUtil.isEmpty(c.getString(1)) || !TextUtil.isEmpty(c.getString(2))) {
                    records.add(new AppRule(c.getInt(0), "", c.getString(1), c.getString(2), c.getInt(3)));
                }
            }
            return records;
        } catch (Exception e) {
            return new ArrayList<AppRule>();
        } finally {
            if (c != null)
                try {
                    c.close();
                } catch (Exception e) {
                }
        }
    }

    public void deleteAll() {
        try {
            // A where clause of 1 matches every row. Removing the records entry from
            // sqlite_sequence then lets autoincrement start again from 1.
            db.delete("records", "1", null);
            db.execSQL("delete from sqlite_sequence where name='records'");
        } catch (Exception e) {
        }
    }

    public void close() {
        closed = true;
        super.close();
    }

    public void clearLogs() {
        try {
            db.delete("logs", "1", null);
            db.execSQL("delete from sqlite_sequence where name='logs'");
        } catch (Exception e) {
        }
    }

    public List<LogEntry> getLogs() {
        Cursor c = null;
        List<LogEntry> logs;
        try {
            c = db.rawQuery("select _id, packageName, title, message, time from logs order by time asc", null);

            if ((c == null) || (c.getCount() == 0)) {
                return new ArrayList<LogEntry>();
            }

            logs = new ArrayList<>();

            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                // Logs come out oldest first; a row is kept when its package name or title is
                // non-empty.
                if (!TextUtil.isEmpty(c.getString(1)) || !TextUtil.isEmpty(c.getString(2))) {
                    logs.add(new LogEntry(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4)));
                }
            }
            return logs;
        } catch (Exception e) {
            return new ArrayList<LogEntry>();
        } finally {
            if (c != null)
                try {
                    c.close();
                } catch (Exception ignored) {
                }
        }
    }

    public int nextRuleId() {
        Cursor c = null;
        int id = 1;
        try {
            // max is an aggregate, so the query yields one row and the loop body runs once,
            // returning the highest id plus one, e.g. 7 gives 8. If the query throws, 1 is
            // returned.
            c = db.rawQuery("select max(_id) as id from records order by _id asc", null);

            if ((c == null) || (c.getCount() == 0)) {
                return id;
            }

            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                id = c.getInt(0) + 1;
                return id;
            }

            return id;
        } catch (Exception e) {
            return id;
        } finally {
            if (c != null)
                try {
                    c.close();
                } catch (Exception e) {
                }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new file gets the version 3 layout at once, so onUpgrade only runs for files created
        // at versions 1 or 2.
        db.execSQL("create table records (_id integer primary key autoincrement, packageName text, regex text, delay integer default 0);");
        db.execSQL("create table logs (_id integer primary key autoincrement, time integer, packageName text, title text, message text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A file below version 2 gets the logs table, and one below version 3 gets the delay
        // column; a version 1 file gets both, in that order. The ALTER goes through execQuietly,
        // so an error there is printed and the open continues.
        if (oldVersion < 2) {
            db.execSQL("create table logs (_id integer primary key autoincrement, time integer, packageName text, title text, message text);");
        }

        if (oldVersion < 3) {
            execQuietly(db, "ALTER TABLE records ADD COLUMN delay integer default 0");
        }
    }
}
