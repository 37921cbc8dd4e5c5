/*
 * Builds the About screen: a title, the app version and four underlined text buttons. Feedback
 * opens a chooser for an email intent. The privacy policy and the terms of service open a
 * WisoWebFragment on a bundled HTML asset picked by the app language, and open-source licences
 * opens a LicencesFragment. These three screen changes are posted to the EventBus as ADD_FRAGMENT
 * events carrying the new fragment and its class name as a tag, instead of being made here.
 */
package com.alrono.wisoapp.view.Information;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;

import de.greenrobot.event.EventBus;

public class AboutFragment
        extends Fragment
{
    private AQuery query;
    /**
     * Set when the fragment is constructed, so a language change afterwards does not change which
     * asset file is loaded.
     */
    String language = AppUtils.getLanguage();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        query = new AQuery(getActivity(), view);

        query.id(R.id.text_title)
                .text(R.string.str_about);
        // str_about_version is a format string whose placeholder receives the version name, which
        // is empty if the package lookup fails.
        query.id(R.id.text_version)
                .text(String.format(getResources()
                                .getString(R.string.str_about_version),
                        getVersionName()));

        SpannableString sendFeedback = new SpannableString(
                getResources().getString(R.string.str_about_send_feedback));
        // The underline covers the whole string, from 0 to its length, with no span flags.
        sendFeedback.setSpan(new UnderlineSpan(), 0,
                sendFeedback.length(), 0);
        query.id(R.id.btn_feedback)
                .text(sendFeedback)
                .clicked(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent send = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type narrows the chooser to apps that handle email.
                        send.setType("message/rfc822");
                        // These keys are the values of Intent.EXTRA_EMAIL, EXTRA_SUBJECT and
                        // EXTRA_TEXT; EXTRA_EMAIL takes an array of recipients, here a single
                        // address from resources.
                        send.putExtra("android.intent.extra.EMAIL",
                                new String[]{getActivity()
                                        .getResources().getString(R
                                        .string.str_wiso_provider_email)});
                        send.putExtra("android.intent.extra.SUBJECT",
                                getActivity().getResources()
                                        .getString(R.string
                                                .str_about_send_feedback));
                        send.putExtra("android.intent.extra.TEXT",
                                getActivity().getResources()
                                        .getString(R.string
                                                .str_about_tell_us));
                        try {
                            // The chooser asks the user to pick an app each time. If no activity
                            // can handle it, the exception is only logged and nothing is shown.
                            getActivity().startActivity(Intent.createChooser(send,
                                    getActivity().getResources()
                                    .getString(R.string
                                            .str_about_send_feedback)));
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                        }
                    }
                });

        SpannableString privacyPolicy = new SpannableString(
                getResources().getString(R.string.str_about_privacy_policy));
        privacyPolicy.setSpan(new UnderlineSpan(), 0,
                privacyPolicy.length(), 0);
        query.id(R.id.btn_privacy_policy)
                .text(privacyPolicy)
                .clicked(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("uri", "file:///android_asset/WISO_Privacy_Policy_" +
                                language + ".html");
                        bundle.putString("title", getResources()
                                .getString(R.string.str_about_privacy_policy));
                        WisoWebFragment fragment = new WisoWebFragment();
                        fragment.setArguments(bundle);
                        // Navigation goes through the bus; the tag is the target's simple class
                        // name.
                        EventBus.getDefault().post(new AppEvent(EventCommand
                                .ADD_FRAGMENT, fragment, WisoWebFragment.class.getSimpleName()));
                    }
                });

        SpannableString openSourceLicenses = new SpannableString(
                getResources().getString(R.string.str_about_open_source));
        openSourceLicenses.setSpan(new UnderlineSpan(), 0,
                openSourceLicenses.length(), 0);
        query.id(R.id.btn_open_source_licenses)
                .text(openSourceLicenses)
                .clicked(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Bundle bundle = new Bundle();
                        // LicencesFragment reads only "title" from its arguments, so no uri is
                        // sent.
                        bundle.putString("title",
                                getResources().getString(R.string.str_about_open_source));
                        LicencesFragment fragment = new LicencesFragment();
                        fragment.setArguments(bundle);
                        EventBus.getDefault().post(new AppEvent(EventCommand
                                .ADD_FRAGMENT, fragment, LicencesFragment.class.getSimpleName()));
                    }
                });

        SpannableString termsOfServices = new SpannableString(
                getResources().getString(R.string.str_about_terms_of_services));
        termsOfServices.setSpan(new UnderlineSpan(), 0,
                termsOfServices.length(), 0);
        query.id(R.id.btn_terms_of_services)
                .text(termsOfServices)
                .clicked(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Bundle bundle = new Bundle();
                        // Same naming scheme as the privacy policy: the language code picks the
                        // HTML asset.
                        bundle.putString("uri", "file:///android_asset/WISO_Terms_of_Service_" +
                                language + ".html");
                        bundle.putString("title", getResources()
                                .getString(R.string.str_about_terms_of_services));
                        WisoWebFragment fragment = new WisoWebFragment();
                        fragment.setArguments(bundle);
                        EventBus.getDefault().post(new AppEvent(EventCommand
                                .ADD_FRAGMENT, fragment, WisoWebFragment.class.getSimpleName()));
                    }
                });

        return view;
    }

    /**
     * Returns versionName from the package manager, or an empty string if the app's own package is
     * not found; flags of 0 ask for no extra package details.
     */
    private String getVersionName()
    {
        String version = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().
                    getPackageInfo(getActivity().getPackageName(),
                            0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }
}
