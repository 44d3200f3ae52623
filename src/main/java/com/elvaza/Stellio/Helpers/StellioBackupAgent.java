package com.elvaza.Stellio.Helpers;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

/**
 * Backs up the SecurePreferences file (VK session and unlock state) with Android's backup
 * service, so that it survives a reinstall.
 */
public class StellioBackupAgent extends BackupAgentHelper {
	private static final String PREFS_BACKUP_KEY = "secure_prefs";

	@Override
	public void onCreate() {
		addHelper(PREFS_BACKUP_KEY, new SharedPreferencesBackupHelper(this, SecurePreferences.FILE_NAME));
	}

	/**
	 * Tells the backup service that the backed-up data changed.
	 */
	public static void requestBackup(Context context) {
		new BackupManager(context).dataChanged();
	}
}
