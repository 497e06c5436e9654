/*
 * Holds one log row as read back from storage; the constructor fixes every field except the app
 * name.
 */
package unnamed;

/**
 * One stored notification log. The app name is not stored; the log screen sets it on load.
 */
public class LogEntry {
    private int id;
    private String packageName;
    private String title;
    private String message;
    private long timestamp;
    /**
     * Null until setAppName is called, since the stored row has no such column.
     */
    private String appName;

    public LogEntry(int id, String packageName, String title, String message, long timestamp) {
        this.id = id;
        this.packageName = packageName;
        this.title = title;
        this.message = message;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
