/*
 * Handles the buttons of the delete-confirmation dialog from showDeleteConfirm. Only the positive
 * button acts: it removes the receiver in the stored slot, then calls onReceiverRemoved to move
 * later slots down and redraw the views.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener
{
    final int position;
    final ContactPickerFragment owner;

    DeleteConfirmListener(ContactPickerFragment contactPickerFragment, int position)
    {
        this.owner = contactPickerFragment;
        this.position = position;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                owner.removeReceiver(position);
                owner.onReceiverRemoved(position);
                break;
            default:
                break;
        }
    }
}
