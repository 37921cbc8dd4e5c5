/*
 * Enforces the SMS length limit as the user types and keeps the counter under the message field
 * current, using the fragment's messageEdit and characterCountView and the limit that
 * getCharacterNum sets.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.alrono.cn.wiso.R;

class SmsTextWatcher implements TextWatcher{

    final SmsContactFragment fragment;
    SmsTextWatcher(SmsContactFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // This call also refreshes characterLimit for the current encoding, so the comparison
        // below uses the right limit.
        int length = fragment.getCharacterNum(fragment.messageEdit.getText().toString());
        if (length>SmsContactFragment.characterLimit) {
            // For a single typed character this removes the character just before the cursor. If
            // the limit were 70 and a 71st character were entered, it would be deleted and the
            // counter would read 70/70 in red.
            s.delete(fragment.messageEdit.getSelectionStart() - 1, fragment.messageEdit.getSelectionEnd());
            int tempSel = fragment.messageEdit.getText().toString().length();
            // setText runs this watcher again before the red colour below is applied, and the
            // cursor is then placed at the end of the shortened text.
            fragment.messageEdit.setText(s);
            fragment.messageEdit.setSelection(tempSel);
            fragment.characterCountView.setTextColor(Color.RED);
            fragment.characterCountView.setText(fragment.getCharacterNum(fragment.messageEdit.getText().toString()) + "/" + SmsContactFragment.characterLimit);
            //For Message length reach limitation
            Toast.makeText(fragment.getActivity(), fragment.getActivity().getResources().getString(R.string.str_emergency_text_limit_toast), Toast.LENGTH_SHORT).show();
        } else {
            fragment.characterCountView.setTextColor(fragment.getResources().getColor(R.color.common_text_gray));
            fragment.characterCountView.setText(length + "/" + SmsContactFragment.characterLimit);
        }
    }
}
