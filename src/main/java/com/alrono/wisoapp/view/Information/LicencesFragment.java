/*
 * Shows the open-source licences screen with its title taken from the "title" argument.
 * getArguments() must not be null, so the caller has to use setArguments before the fragment is
 * shown.
 */
package com.alrono.wisoapp.view.Information;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;

public class LicencesFragment
        extends Fragment
{
    private AQuery query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_licences, container, false);
        query = new AQuery(getActivity(), view);

        query.id(R.id.text_title)
                .text(getArguments().getString("title"));

        return view;
    }
}
