/*
 * Shows the details of one past emergency: who was reached by call, SMS and email, with success
 * and fail counts for each recipient, the start and end of the location track, an audio recording
 * link, a map link, and a stop button for emergencies not yet ended. The history item must be set
 * through setItemEvent before onCreate, or it is restored there from the JSON saved in
 * onSaveInstanceState. onCreate tallies recipients into the shared map, and onCreateView binds
 * views and sends the audio and map-url requests. Their replies arrive as EventBus events,
 * delivered while registered between onResume and onPause, and update the views through the shared
 * AQuery.
 */
package com.alrono.wisoapp.view.HistoryList;

import android.app.Fragment;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.Util.DateKeyUtils;
import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.Util.EventPayload;
import com.alrono.wisoapp.Util.EventType;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.CheckUserAudioFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.CheckUserAudioToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.HistoryMapUrlFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.HistoryMapUrlToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RecordingAudioEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmailEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.SmsEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.TrackEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryEmailEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryEmailRecipient;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryItemEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistorySmsEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistorySmsRecipient;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryToEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryEventFragment extends Fragment {

    /**
     * Bound to the inflated root view in onCreateView; every view update, including those made by
     * the event handlers, goes through it, so those handlers are expected to run after the view
     * exists.
     */
    AQuery query;
    HistoryItemEvent historyItem;
    private LinearLayout smsGroup;
    private LinearLayout emailGroup;
    private LinearLayout callGroup;

    private SharedPreferences prefs;
    private Map<String, RecipientItem> recipients = new LinkedHashMap<String, RecipientItem>();
    String noLocationMessage;

    /**
     * External accessor functions
     */
    public void setItemEvent(HistoryItemEvent item) {
        // On a fresh fragment this must be called before onCreate, because onCreate passes
        // historyItem straight to loadRecipients.
        historyItem = item;
    }

    /**
     * Rebuilds the item from the JSON string written by onSaveInstanceState; on a read failure it
     * logs the error and returns null.
     */
    private HistoryItemEvent parseHistoryItem(String item) {
        HistoryItemEvent response = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            response = mapper.readValue(item, HistoryItemEvent.class);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Serializes with Jackson, then re-parses the text into an org.json object; either failure is
     * logged and null is returned.
     */
    private JSONObject toJson(Object object){
        JSONObject jsonObject = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString(object);
            jsonObject = new JSONObject(json);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * Shows the loading text first, then asks the server for this emergency's recording; the reply
     * is handled by the CheckUserAudioFromEvent handler below.
     */
    private void requestAudio() {
        query.id(R.id.text_recording_description).text(R.string.str_loading);
        CheckUserAudioToEvent toEvent = new CheckUserAudioToEvent(historyItem.emergency_id);
        AppServices.getExchangeEngine().sendCheckUserAudioRequest(toEvent);
    }

    /**
     * Collects, in map order, the recipients whose key contains the channel suffix and binds them
     * to the group's three fixed rows, hiding unused ones; for example, two SMS recipients fill
     * rows one and two and hide row three. Counts other than one to three leave every row as
     * inflated.
     */
    private void bindRecipientGroup(LinearLayout group, String type) {
        RelativeLayout row1 = (RelativeLayout) group.findViewById(R.id.layout_receiver_01);
        RelativeLayout row2 = (RelativeLayout) group.findViewById(R.id.layout_receiver_02);
        RelativeLayout row3 = (RelativeLayout) group.findViewById(R.id.layout_receiver_03);
        List<RecipientItem> gropRecipients = new ArrayList<RecipientItem>();

        for (String key : recipients.keySet()) {
            if (key.contains(type))
                gropRecipients.add(recipients.get(key));
        }

        switch (gropRecipients.size()) {
            case 3:
                bindRecipientRow(row1, gropRecipients.get(0));
                bindRecipientRow(row2, gropRecipients.get(1));
                bindRecipientRow(row3, gropRecipients.get(2));
                break;
            case 2:
                row3.setVisibility(View.GONE);
                bindRecipientRow(row1, gropRecipients.get(0));
                bindRecipientRow(row2, gropRecipients.get(1));
                break;
            case 1:
                row2.setVisibility(View.GONE);
                row3.setVisibility(View.GONE);
                bindRecipientRow(row1, gropRecipients.get(0));
                break;
        }
    }

    /**
     * Fills one row with name, address and the tallied counts, hides the device divider and device
     * text, then looks up a contact photo by the address.
     */
    private void bindRecipientRow(RelativeLayout row, RecipientItem item) {
        TextView recipientName = (TextView) row.findViewById(R.id.text_action_name);
        TextView recipientInfo = (TextView) row.findViewById(R.id.text_action_info);
        TextView successCount = (TextView) row.findViewById(R.id.text_action_success_count);
        TextView failCount = (TextView) row.findViewById(R.id.text_action_fail_count);
        ImageView contactImg = (ImageView) row.findViewById(R.id.img_action_photo);
        View deviceInfo = row.findViewById(R.id.line_group_divider);
        deviceInfo.setVisibility(View.GONE);
        View deviceName = row.findViewById(R.id.text_device_action_info);
        deviceName.setVisibility(View.GONE);
        recipientName.setText(item.name);
        recipientInfo.setText(item.address);

        successCount.setText(String.valueOf(item.successCount));
        failCount.setText(String.valueOf(item.failCount));
        showContactPhoto(item.address, contactImg);

    }

    /**
     * Starts an AddressLookupTask for the location string, passing this fragment, the target text
     * view and the activity.
     */
    private void resolveAddress(TextView addressTextView, String location) {
        AddressLookupTask lookUpTask = new AddressLookupTask(this, addressTextView, getActivity());
        lookUpTask.execute(new String[]{location});
    }

    /**
     * Falls back to the default picture both when no contact matches (empty id) and when the
     * matched contact has no photo.
     */
    private void showContactPhoto(String recipientInfo, ImageView imageView) {
        String contactId = findContactId(recipientInfo);
        if (contactId.length() > 0) {
            Bitmap b = loadContactPhoto(contactId);
            if (b != null) {
                imageView.setImageBitmap(b);
            } else
                imageView.setImageResource(R.drawable.img_common_contact_photo_default);
        }else
            imageView.setImageResource(R.drawable.img_common_contact_photo_default);

    }

    /**
     * First asks DateKeyUtils.parseDateShort for a kk:mm result; when that yields null, it
     * retries, reading the input as an ISO-8601 UTC timestamp ending in Z, and formats it as kk:mm
     * (hours 1 to 24).
     */
    private String formatTime(String time) {

        String formated = DateKeyUtils.parseDateShort(time, "kk:mm");
        if(formated == null)
            formated = DateKeyUtils.parseDateShort(time,"yyyy-MM-dd'T'HH:mm:ss'Z'", "kk:mm");
        return formated ;
   }


    /**
     * Asks the server for this emergency's map URL; the HistoryMapUrlFromEvent handler wires the
     * map button from the reply.
     */
    private void requestMapUrl() {
        HistoryMapUrlToEvent toEvent = new HistoryMapUrlToEvent(historyItem.emergency_id);
        AppServices.getExchangeEngine().sendCheckMapUrlRequest(toEvent);
    }

    /**
     * An address containing @ is matched against contact email data, anything else against phone
     * numbers, using exact string equality, so a number stored with different formatting finds no
     * contact. Returns the first match's contact id, or an empty string.
     */
    private String findContactId(String address) {
        Uri persons;
        String[] projection;
        String selection;
        if (address.contains("@")) {
            persons = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
            projection = new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID};
            selection = ContactsContract.CommonDataKinds.Email.DATA + " = ?";
        } else {
            persons = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
            selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";

        }
        String contactId = "";
        Cursor cur = null;
        try {
            cur = getActivity().getContentResolver().query(persons, projection, selection,
                    new String[]{address}, null);
            // On an empty cursor the read below throws CursorIndexOutOfBoundsException, which is
            // caught, so contactId stays empty.
            cur.moveToFirst();
            contactId = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        }catch (CursorIndexOutOfBoundsException e){
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the caught exception.
            if (cur != null) cur.close();
        }
        return contactId;
    }

    /**
     * Fills the recipient map: email and SMS entries start at zero and gain one success or fail
     * per delivery record, and a placed call adds one entry with a single count.
     */
    private void loadRecipients() {
        if (historyItem.emailEvents != null) {
            for (int index = 0; index < historyItem.emailEvents.size(); index++) {

                HistoryEmailEvent emailEvent = historyItem.emailEvents.get(index);

                // create baseline recipient list with zero counts
                int numRecipients = emailEvent.getHistoryRecipients().size();
                List<HistoryEmailRecipient> historyRecipients = historyItem.emailEvents.get(index).getHistoryRecipients();
                for (int i = 0; i < numRecipients; i++) {
                    // An email recipient is added only once, even if listed in several events, and
                    // keeps accumulating counts; for example, success in two events and failure in
                    // one gives 2 and 1.
                    if (recipients.get(historyRecipients.get(i).recipient_email + "@email") == null) {
                        RecipientItem recipientItem = new RecipientItem(this);
                        recipientItem.name = historyRecipients.get(i).recipient_name;
                        recipientItem.address = historyRecipients.get(i).recipient_email;
                        recipients.put(recipientItem.address + "@email", recipientItem);
                    }
                }

                // tally success and fail counts per recipient
                for (HistoryEmailRecipient recipient : emailEvent.getHistoryRecipients()) {
                    RecipientItem recipientCount = recipients.get(recipient.recipient_email + "@email");

                    if (recipientCount != null) {
                        // Any status other than exactly "success" counts as a failure, here and in
                        // the SMS and call tallies.
                        if (recipient.status.equals("success"))
                            recipientCount.successCount++;
                        else
                            recipientCount.failCount++;
                    }
                }
            }
        }

        if (historyItem.smsEvents != null) {
            for (int index = 0; index < historyItem.smsEvents.size(); index++) {
                HistorySmsEvent smsEvent = historyItem.smsEvents.get(index);

                // Unlike email, only the first SMS event seeds the map, so numbers that appear
                // only in later SMS events find no entry below and are not counted.
                if (index == 0) {
                    int numRecipients = smsEvent.getHistoryRecipients().size();
                    List<HistorySmsRecipient> historyRecipients = smsEvent.getHistoryRecipients();
                    for (int i = 0; i < numRecipients; i++) {
                        RecipientItem recipientItem = new RecipientItem(this);
                        recipientItem.name = historyRecipients.get(i).recipient_name;
                        recipientItem.address = historyRecipients.get(i).recipient_number;
                        recipients.put(recipientItem.address + "@sms", recipientItem);
                    }
                }

                for (HistorySmsRecipient recipient : smsEvent.getHistoryRecipients()) {
                    RecipientItem recipientCount = recipients.get(recipient.recipient_number + "@sms");
                    if (recipientCount != null) {
                        if (recipient.status.equals("success"))
                            recipientCount.successCount++;
                        else
                            recipientCount.failCount++;
                    }
                }
            }
        }

        // A call_id of "0" marks that no call was placed; setupActionGroups uses the same test to
        // hide the call group.
        if (!historyItem.callEvent.call_id.equals("0")) {
            RecipientItem recipientItem = new RecipientItem(this);
            recipientItem.name = historyItem.callEvent.callee;
            recipientItem.address = historyItem.callEvent.phone_number;

            if (historyItem.callEvent.status.equals("success"))
                recipientItem.successCount++;
            else
                recipientItem.failCount++;

            // The @call suffix lets bindRecipientGroup pick this entry for the call group.
            recipients.put(recipientItem.address + "@call", recipientItem);
        }

        for (RecipientItem recipient : recipients.values()) {
        }

    }

    /**
     * Parses the id as a long to build the contact URI; returns null when the contact has no photo
     * stream.
     */
    private Bitmap loadContactPhoto(String id) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                Long.valueOf(id));
        InputStream input = ContactsContract.Contacts
                .openContactPhotoInputStream(getActivity().getContentResolver(), uri);
        if (input == null)
            return null;

        return BitmapFactory.decodeStream(input);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the item comes from the saved JSON rather than from setItemEvent.
        if (savedInstanceState != null) {
            historyItem = parseHistoryItem(savedInstanceState.getString("item_event"));
        }

        noLocationMessage = getActivity().getResources().getString(R.string.str_no_location_permission);

        // Runs once per creation, so the map is filled before onCreateView binds the groups from
        // it.
        loadRecipients();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history_event, container, false);
        query = new AQuery(getActivity(), rootView);

        query.id(R.id.text_title).text(getActivity().getResources().getString(R.string.str_history));

        smsGroup = (LinearLayout) rootView.findViewById(R.id.layout_action_sms_group);
        emailGroup = (LinearLayout) rootView.findViewById(R.id.layout_action_email_group);
        callGroup = (LinearLayout) rootView.findViewById(R.id.layout_action_call_group);


        query.id(R.id.txt_event_title).text(DateKeyUtils.parseDateShort(historyItem.client_start_time));

        // Preferences are opened lazily, here or in the end-message senders, whichever runs first.
        if (prefs == null)
            prefs = getActivity().getApplicationContext().getSharedPreferences("wiso", 0);
        // The audio row is shown only when the stored audio-record setting reads exactly "true"; a
        // missing value defaults to "false".
        if( EncryptedPrefs.getEncryptedString(prefs, "activate_audio_record",
                "encryption_activate_audio_record", "false").equals("true")){
            query.id(R.id.layout_play_audio).visibility(View.VISIBLE);
        }else
            query.id(R.id.layout_play_audio).visibility(View.GONE);

        setupActionGroups();
        setupTrackView();
        setupStopButton();
        // Requests sent here are answered through the onEventMainThread handlers, which receive
        // events only while this fragment is registered on the bus.
        requestMapUrl();

        // An item without audio hides the row even with the setting on; with audio, the reply
        // handler makes the row visible regardless of the setting.
        if (historyItem.audio) {
            requestAudio();
        } else
            query.id(R.id.layout_play_audio).visibility(View.GONE);
        return rootView;
    }


    /**
     * Success with error code 0 enables playback by opening the returned URL. Success with a
     * nonzero code shows that code, or the uploading message when the sticky recording event for
     * this emergency reports the file still uploading. Any other result shows a failure message.
     * Alpha 0.2 dims the play button as unavailable.
     */
    public void onEventMainThread(final CheckUserAudioFromEvent event) {
        query.id(R.id.layout_play_audio).visibility(View.VISIBLE);
        if (event.result.equals("success")) {
            if (event.error_code != 0) {
                query.id(R.id.text_recording_description).text("Error code:" + event.error_code);
                RecordingAudioEvent audioEvent = EventBus.getDefault().getStickyEvent(RecordingAudioEvent.class);
                if (audioEvent != null && audioEvent.emergencyId == historyItem.emergency_id && audioEvent.status.equals("recording_file_uploading")) {
                    query.id(R.id.text_recording_description).text(R.string.str_audio_upload);
                }
                query.id(R.id.btn_play_audio).getImageView().setAlpha(0.2f);
            } else {
                query.id(R.id.text_recording_description).visibility(View.GONE);
                query.id(R.id.layout_play_audio).clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (event.url.length() > 0) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.url));
                            startActivity(browserIntent);
                        }
                    }
                });
                query.id(R.id.btn_play_audio).getImageView().setAlpha(1.0f);
            }

        } else {
            // One specific error code selects the recording-disabled message; any other code is
            // formatted into the general audio error string.
            if(event.error_code == 524292)
                query.id(R.id.text_recording_description).text(R.string.str_whistle_activation_recording_disabled);
            else {
                String message = String.format(getResources().getString(R.string.str_err_audio_general), event.error_code);
                query.id(R.id.text_recording_description).text(message);
            }
            query.id(R.id.btn_play_audio).getImageView().setAlpha(0.2f);
        }
    }

    /**
     * Only a successful reply gives the map button a click handler, and a click with an empty URL
     * does nothing.
     */
    public void onEventMainThread(final HistoryMapUrlFromEvent event) {
        if (event.result.equals("success")) {
            query.id(R.id.btn_open_map).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (event.url.length() > 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(event.url));
                        startActivity(browserIntent);
                    }
                }
            });
        }
    }

    /**
     * When the recording upload for this emergency finishes, the audio is requested again, so the
     * row leaves the uploading state.
     */
    public void onEventMainThread(RecordingAudioEvent event) {

        if (event.emergencyId == historyItem.emergency_id && event.status.equals("recording_file_upload_finish")) {
            requestAudio();
       }

    }

    /**
     * Event bus default section
     */
    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so handlers never fire while the fragment is
        // paused.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under item_event, the key parseHistoryItem reads back in onCreate.
        if (historyItem != null)
            outState.putString("item_event", toJson(historyItem).toString());
    }


    /**
     * Sends an end notice by SMS to the first SMS event's recipients, with the stored user name
     * (passed to AppUtils.formatUserName with 40) as content; nothing is sent when the item has no
     * SMS events.
     */
    final void sendEndSms() {

        if (historyItem.smsEvents != null) {
            if (prefs == null)
                prefs = getActivity().getApplicationContext().getSharedPreferences("wiso", 0);
            String deviceName = EncryptedPrefs.getEncryptedString(prefs, "user_name",
                    "encryption_user_name");

            String timestamp = AppServices.getISOtime();
            EmergencyToEvent sendEndToEvent = new EmergencyToEvent(timestamp,false, "end sms",  historyItem.emergency_id, historyItem.trigger,
                     historyItem.device_mac, historyItem.device_name);
            sendEndToEvent.sendEndMessage = true;
            sendEndToEvent.eventType = "end sms";

            sendEndToEvent.smsEvent = new SmsEvent();
            sendEndToEvent.smsEvent.type = "send";
            sendEndToEvent.smsEvent.content = AppUtils.formatUserName(deviceName,40);
            sendEndToEvent.smsEvent.category = EmergencyToEvent.CATEGORY_END;

            // The raw-type cast reinterprets the history recipient list as the request's recipient
            // type without converting its elements.
            sendEndToEvent.smsEvent.recipients = (List<SmsEvent.SmsRecipient>) (List) historyItem.smsEvents.get(0).recipients;

            AppServices.getExchangeEngine().sendEmergencyRequest(sendEndToEvent);
        }


    }

    /**
     * Mirrors sendEndSms for email: the first email event's recipients receive the end notice, and
     * nothing is sent without email events.
     */
    final void sendEndEmail() {
        if (historyItem.emailEvents != null) {
            if (prefs == null)
                prefs = getActivity().getApplicationContext().getSharedPreferences("wiso", 0);
            String deviceName = EncryptedPrefs.getEncryptedString(prefs, "user_name",
                    "encryption_user_name");
            String timestamp = AppServices.getISOtime();
            EmergencyToEvent emailToEvent = new EmergencyToEvent(timestamp,false, "end email", historyItem.emergency_id, historyItem.trigger,
                     historyItem.device_mac, historyItem.device_name);
            emailToEvent.sendEndMessage = true;
            emailToEvent.eventType = "end email";

            emailToEvent.emailEvent = new EmailEvent();
            emailToEvent.emailEvent.type = "send";
            emailToEvent.emailEvent.content =  AppUtils.formatUserName(deviceName,40);
            emailToEvent.emailEvent.category = EmergencyToEvent.CATEGORY_END;

            emailToEvent.emailEvent.recipients = (List<EmailEvent.Recipient>) (List) historyItem.emailEvents.get(0).recipients;

            AppServices.getExchangeEngine().sendEmergencyRequest(emailToEvent);
        }

    }

    /**
     * Always sends the end request for this emergency; only when the network is connected does it
     * also post a local end-state payload first.
     */
    final void sendEndEvent() {
        String timestamp = AppServices.getISOtime();
        EmergencyToEvent sendEndToEvent = new EmergencyToEvent(timestamp,false, "end", historyItem.emergency_id, historyItem.trigger,
                 historyItem.device_mac, historyItem.device_name);
        if (AppServices.getNetworkManager().isConnected()) {
            // SET END STATE
            EventBus.getDefault().post(new EventPayload(EventType.EMERGENCY_EVENT, "end", "0", "0"));
        }

        AppServices.getExchangeEngine().sendEmergencyRequest(sendEndToEvent);
    }

    /**
     * Expects trackEvents, when present, to hold at least one entry; the first and last entries
     * give start and end, so a single event shows the same place and time twice.
     */
    private void setupTrackView() {
        if (historyItem.trackEvents != null) {
            // get first and last track events...
            final TrackEvent startTrack = historyItem.trackEvents.get(0);
            final TrackEvent endTrack = historyItem.trackEvents.get(historyItem.trackEvents.size() - 1);
            resolveAddress(query.id(R.id.text_start_location).getTextView(), startTrack.location);
            query.id(R.id.text_start_track_time).text(formatTime(startTrack.timestamp));

            // the end location lookup is delayed on the china build
            int delay = "china".equals("china") ? 3000 : 0;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resolveAddress(query.id(R.id.text_end_location).getTextView(), endTrack.location);
                }
            }, delay);


            query.id(R.id.text_end_track_time).text(formatTime(endTrack.timestamp));


            // Clicking the track area opens the item's own map_url, separate from the map button
            // that the map-url reply wires.
            query.id(R.id.layout_track).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (historyItem.map_url.length() > 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(historyItem.map_url));
                        startActivity(browserIntent);
                    }
                }
            });
        } else {
            // Without track data the location views are made INVISIBLE, keeping their space, and
            // the no-data text is shown instead.
            query.id(R.id.layout_track).clickable(false);
            query.id(R.id.btn_open_map).visibility(View.INVISIBLE);
            query.id(R.id.text_start_location).visibility(View.INVISIBLE);
            query.id(R.id.imageView6).visibility(View.INVISIBLE);
            query.id(R.id.text_start_track_time).visibility(View.INVISIBLE);
            query.id(R.id.imageView8).visibility(View.INVISIBLE);
            query.id(R.id.text_end_location).visibility(View.INVISIBLE);
            query.id(R.id.text_end_track_time).visibility(View.INVISIBLE);
            query.id(R.id.text_location_no_data).visibility(View.VISIBLE).text(R.string.str_histroy_no_data);
        }
    }

    /**
     * Each channel group is shown only when its data exists, and is then titled and bound from the
     * recipient map by its key suffix.
     */
    private void setupActionGroups() {
        if (historyItem.callEvent.call_id.equals("0"))
            callGroup.setVisibility(View.GONE);
        else {
            callGroup.setVisibility(View.VISIBLE);
            TextView actionTitle = (TextView) callGroup.findViewById(R.id.text_action_title);
            actionTitle.setText(getActivity().getResources().getString(R.string.str_call));
            bindRecipientGroup(callGroup, "@call");
        }

        if (historyItem.smsEvents == null)
            smsGroup.setVisibility(View.GONE);
        else {
            smsGroup.setVisibility(View.VISIBLE);
            TextView actionTitle = (TextView) smsGroup.findViewById(R.id.text_action_title);
            actionTitle.setText(getActivity().getResources().getString(R.string.str_sms));
            bindRecipientGroup(smsGroup, "@sms");
        }

        if (historyItem.emailEvents == null)
            emailGroup.setVisibility(View.GONE);
        else {
            emailGroup.setVisibility(View.VISIBLE);
            TextView actionTitle = (TextView) emailGroup.findViewById(R.id.text_action_title);
            actionTitle.setText(getActivity().getResources().getString(R.string.str_email));
            bindRecipientGroup(emailGroup, "@email");
        }
        // The no-data text appears only when all three channels are absent.
        if (historyItem.emailEvents == null && historyItem.smsEvents == null && historyItem.callEvent.call_id.equals("0")) {
            query.id(R.id.text_action_no_data).visibility(View.VISIBLE).text(R.string.str_histroy_no_data);

        }
    }

    private void setupStopButton() {
        // The stop button is offered while the emergency state is anything other than "end".
        if (!historyItem.state.equals("end")) {
            query.id(R.id.stop_button).visibility(View.VISIBLE).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Online, a click sends the end SMS, end email and end event in that order,
                    // hides the button and requests a fresh history list; offline it only posts
                    // the no-connection dialog command.
                    if (AppServices.getNetworkManager().isConnected()) {
                        sendEndSms();
                        sendEndEmail();
                        sendEndEvent();
                        query.id(R.id.stop_button).visibility(View.GONE);
                        AppServices.getExchangeEngine().sendRetrieveHistory(new HistoryToEvent());
                    } else
                        EventBus.getDefault().post(new AppEvent<>(EventCommand.DIALOG_NO_CONNECTION));

                }
            });
        } else
            query.id(R.id.stop_button).visibility(View.INVISIBLE);
    }

}
