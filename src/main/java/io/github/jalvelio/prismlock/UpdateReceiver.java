/*
 * Receives the PackageInstaller status broadcasts for sessions committed by UpdateInstaller and
 * turns them into feedback for the user. A pending-user-action status carries a confirmation
 * intent, which is handed to MainActivity; a toast appears only when that handoff returns false.
 * Success and every other status end in a toast.
 */
package io.github.jalvelio.prismlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public final class UpdateReceiver extends BroadcastReceiver {
    static final String ACTION_STATUS = "dev.example.prismlock.action.INSTALL_STATUS";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores any broadcast that lacks this action.
        if (intent == null || !ACTION_STATUS.equals(intent.getAction())) return;
        // A missing status extra is treated as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // This is the system's confirmation screen, which must be shown before the install
                // can continue.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null && !MainActivity.deliverInstallConfirmation(confirm)) {
                    Toast.makeText(context, "Return to PrismLock to confirm the update.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case PackageInstaller.STATUS_SUCCESS:
                Toast.makeText(context, "PrismLock updated. Reopen the app or reboot to "
                        + "load the new module code.", Toast.LENGTH_LONG).show();
                break;
            // Covers failures, aborts and any other status, and appends the system message when
            // there is one.
            default:
                Toast.makeText(context, "Install did not finish"
                        + (message == null || message.isEmpty() ? "." : ": " + message),
                        Toast.LENGTH_LONG).show();
                break;
        }
    }
}
