package com.lanvadex.breeze.account;

/** Constants of the account migration to the 2023 licence plans. */
public final class MigrationConstants
{
    /** The step number (field account-migration-current-step) a finished migration ends on. */
    public static final long SKU23_MIGRATION_NUM_STEPS = 4;

    private MigrationConstants() { }
}
