/*
 * Shows a titled web page. onCreateView sets the title text from the "title" argument and has the
 * embedded WebView load the "uri" argument. The fragment must therefore be created with an
 * arguments bundle holding both keys before its view is built.
 */
package com.alrono.wisoapp.view.Information;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;

public class WisoWebFragment extends Fragment {

    private AQuery query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_wiso_web, container, false);
        query = new AQuery(getActivity(),v);
        query.id(R.id.text_title).text(getArguments().getString("title"));

        final WebView webView = (WebView) v.findViewById(R.id.wiso_web_view);
        webView.loadUrl(getArguments().getString("uri"));

        return v;
    }
}
