/*
 * Email variant of the contact picker screen. The constructor sets the display type, and
 * onCreateView fills the shared layout with the email texts and assigns query and messageEdit
 * before calling setLayout last. Picked receivers go straight to handleResult.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.framework.database.Receiver;

public class EmailContactFragment extends ContactPickerFragment {

    public EmailContactFragment(){
        displayType = PickContactDisplayType.PICK_CONTACT_DISPLAY_TYPE_EMAIL;
    }

    public static EmailContactFragment newInstance(Bundle args){
        EmailContactFragment fragment = new EmailContactFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_contact, container,false);
        query = new AQuery(getActivity(), view);
        query.id(R.id.text_topic).text(R.string.str_email);
        query.id(R.id.text_description).text(R.string.str_sz_email_description);
        messageEdit = query.id(R.id.edit_message).getEditText();
        setLayout();
        return view;
    }

    @Override
    public void onPickResult(Receiver receiver) {
        handleResult(receiver);
    }
}
