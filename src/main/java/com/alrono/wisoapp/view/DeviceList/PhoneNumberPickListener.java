/*
 * Receives the choice from the dialog that lists a contact's several phone numbers. The clicked
 * index selects a number from the owner's phoneNumbers, which is combined with the stored contact
 * id and name into a Receiver passed to onPickResult.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.content.DialogInterface;

class PhoneNumberPickListener implements DialogInterface.OnClickListener
{
    final ContactPickerFragment owner;
    final String contactId;
    final String displayName;
    PhoneNumberPickListener(ContactPickerFragment contactPickerFragment, String contactId, String diaplayName)
    {
        this.owner = contactPickerFragment;
        this.contactId = contactId;
        this.displayName = diaplayName;
    }
    public void onClick(DialogInterface dialog, int which)
    {
        owner.onPickResult(owner.newNumberReceiver(contactId, displayName, owner.phoneNumbers.get(which)));
    }
}
