/*
 * Handles OK on the launch help dialog. It starts a LaunchTask on the owning fragment and stores
 * the checkbox state under "donotshowagain_help", which launchInBackground reads to skip the
 * dialog on later launches.
 */
package net.landevan.wizardpager;

import android.content.DialogInterface;
import android.widget.CheckBox;

class HelpDialogListener implements DialogInterface.OnClickListener {
    private final boolean showLock;
    private final CheckBox checkBox;
    final private WizardSetupFragment owner;

    HelpDialogListener(WizardSetupFragment owner, boolean showLock, CheckBox checkbox) {
        this.owner = owner;
        this.showLock = showLock;
        this.checkBox = checkbox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // owner.new is needed because LaunchTask is an inner class bound to the fragment instance.
        WizardSetupFragment.LaunchTask launchTask = owner.new LaunchTask(showLock, true);
        launchTask.execute();
        boolean value = checkBox.isChecked();
        owner.savePreference(
                "donotshowagain_help", value);
    }
}
