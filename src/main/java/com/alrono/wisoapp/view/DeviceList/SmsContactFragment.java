/*
 * SMS variant of the contact picker screen, which adds a live character counter under the message
 * field. getCharacterNum measures text and, as a side effect, sets the static characterLimit to
 * the limit for that text's encoding. SmsTextWatcher calls it on each edit and then reads the
 * shared limit, which keeps its last value across instances.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.os.Bundle;
import android.telephony.SmsMessage;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.framework.database.Receiver;

public class SmsContactFragment extends ContactPickerFragment{

    TextView characterCountView;
    /**
     * Set only by getCharacterNum; it holds 0 until non-empty text has been measured.
     */
    static int characterLimit;
    public SmsContactFragment(){
        displayType = PickContactDisplayType.PICK_CONTACT_DISPLAY_TYPE_SMS;
    }

    public static SmsContactFragment newInstance(Bundle args){
        SmsContactFragment fragment = new SmsContactFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Empty or null text returns 0 without touching the limit. The count returned is
     * String.length(), in UTF-16 units, for either encoding; only the limit changes. Text such as
     * "hello" encodes in 7 bits and gets the 7-bit limit, while text that needs another encoding
     * gets the other one.
     */
    public int getCharacterNum(String s){
        int length = 0;
        if (null == s || "".equals(s)){
            return length;
        }
        // Index 3 of calculateLength is the code unit size.
        boolean unicode = SmsMessage.calculateLength(s, false)[3] != SmsMessage.ENCODING_7BIT;
        if(unicode)
            characterLimit = getActivity().getResources().getInteger(R.integer.emergency_sms_text_limit);
        else
            characterLimit = getActivity().getResources().getInteger(R.integer.emergency_sms_text_7_bit_limit);
        return s.length();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_contact, container,false);
        query = new AQuery(getActivity(), view);
        query.id(R.id.text_topic).text(R.string.str_sms);
        query.id(R.id.text_description).text(R.string.str_sz_sms_description);
        characterCountView = query.id(R.id.text_content_count).visibility(View.VISIBLE).getTextView();
        messageEdit = query.id(R.id.edit_message).getEditText();
        messageEdit.addTextChangedListener(new SmsTextWatcher(SmsContactFragment.this));
        setLayout();
        return view;
    }

    @Override
    public void onPickResult(Receiver receiver) {
        handleResult(receiver);
    }
}
