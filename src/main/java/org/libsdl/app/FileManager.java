/*
 * Backs up and reports storage for the app side; it answers every request as handled, and its two
 * helpers are called directly.
 */
package org.libsdl.app;

import android.app.backup.BackupManager;

public class FileManager extends CommunicationResponder {

    private BackupManager mBackupManager;

    @Override
    public boolean handleMessageFromApp(int requestType, String message) {
        return true;
    }

    public void initBackupManager() {
        mBackupManager = new BackupManager(getActivity());
        mBackupManager.dataChanged();
    }

    /** Free space of the app's files folder, in whole MB. */
    public static String getAvailableDiskSpaceInMB() {
        long bytes = SlateMathV2Activity.getActivity().getFilesDir().getUsableSpace();
        // Integer division drops the remainder: 1610612736 usable bytes gives "1536".
        return String.valueOf(bytes / (1024 * 1024));
    }
}
