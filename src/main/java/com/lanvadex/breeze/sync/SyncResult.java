package com.lanvadex.breeze.sync;

/** Where a sync wrote its log and its warnings, and how many principals it created or changed. */
public class SyncResult {
    private final String logPath, warningLogPath;
    private final int warnings, created, updated;

    public SyncResult(String logPath, String warningLogPath, int warnings, int created, int updated) {
        this.logPath = logPath;
        this.warningLogPath = warningLogPath;
        this.warnings = warnings;
        this.created = created;
        this.updated = updated;
    }

    public String getLogPath() { return logPath; }
    public String getWarningLogPath() { return warningLogPath; }
    public boolean hasWarnings() { return warnings > 0; }
    public int getCreated() { return created; }
    public int getUpdated() { return updated; }
}
