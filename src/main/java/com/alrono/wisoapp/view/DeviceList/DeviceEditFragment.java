/*
 * Lets the user rename a device and attach a photo to it, taken from the gallery or the camera,
 * and writes the device back to the database after each photo and on every pause. A tap on the
 * photo button opens a source dialog whose listener calls back into the album or camera methods,
 * and results return through onActivityResult, which shrinks the image, saves a copy and stores
 * its path on the device. Storage permission is requested through the activity and the answer
 * arrives as a PermissionResultEvent over EventBus. A request count kept in shared preferences
 * decides between asking again and sending the user to the app settings. currentPhotoPath is
 * shared between launching the camera and reading its result, so it is kept in the instance state.
 */
package com.alrono.wisoapp.view.DeviceList;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.ImageUtils;
import com.alrono.wisoapp.Util.events.PermissionResultEvent;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.Device;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceEditFragment extends Fragment {

    /**
     * Request codes checked in onActivityResult; the permission request and the settings screen
     * use the literal 104 instead.
     */
    public static final int REQUEST_PICK_IMAGE = 3003;
    public static final int REQUEST_IMAGE_CAPTURE = 3004;
    /**
     * The device being edited, loaded in onCreate from the fragment arguments and stored again
     * after each photo result and in onPause.
     */
    private Device device;
    private AQuery query;
    /**
     * Path of the file the camera writes to, later replaced by the path of the saved copy; it must
     * still hold the camera file when REQUEST_IMAGE_CAPTURE returns.
     */
    private String currentPhotoPath;
    private SharedPreferences preferences;
    /**
     * In-memory copy of the persisted request count, loaded in pickImageFromAlbum and raised in
     * requestStoragePermission.
     */
    private int mStoragePermissionCount;
    /**
     * Kept so a new rationale dialog can dismiss the previous one and onPause can close it.
     */
    private AlertDialog mRationalDialog;
    private static final String CAMERA_PERMISSION_COUNT = "camera_permission_count";
    private ImageView photoBtn;
    private View view;
    /**
     * True when the arguments mark this screen as part of the setup wizard; only then does the
     * default photo pulse.
     */
    private boolean mNeedWizard;

    /**
     * Stops the pulse started in onCreateView; photoBtn stays null unless that branch ran, hence
     * the null check.
     */
    private void clearButtonAnimation(View view){
        if(view!=null && mNeedWizard) {
            view.clearAnimation();
        }
    }

    /**
     * File.createTempFile inserts a generated number between prefix and suffix, so two photos
     * taken in the same second still get distinct names. The path is stored as a side effect
     * because the camera result carries no path back.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "WISO_JPEG_" + timeStamp + "_";
        File storageFile = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageFile     /* directory */
        );

        // Remember the file path
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Does nothing if no app can handle image capture or if the file cannot be created.
     * EXTRA_OUTPUT makes the camera write the full image to that file, which is why
     * onActivityResult reads currentPhotoPath rather than the returned Intent.
     */
    final void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }
    /**
     * Asks the media scanner to index the camera file; new File(null) throws NullPointerException,
     * which the catch covers when currentPhotoPath was never set.
     */
    private void galleryAddPic(){
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        try{
            File f = new File(currentPhotoPath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            getActivity().sendBroadcast(mediaScanIntent);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }
    /**
     * The arguments must carry edit_type and is_wizard, plus device_mac_address unless edit_type
     * is 1, because onCreate reads them.
     */
    public static DeviceEditFragment newInstance(Bundle args){
        DeviceEditFragment fragment = new DeviceEditFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Below API 23 the picker opens at once. From 23 on, write-storage permission is needed;
     * without it, the first two tries (count 0 and 1) ask for it again, and from the third on, the
     * dialog points to the app settings instead. Once access is granted, onEventMainThread calls
     * this method again to resume.
     */
    final void pickImageFromAlbum(){
        if(Build.VERSION.SDK_INT >= 23) {
            int hasWriteContactsPermission = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteContactsPermission == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
            }else{
                mStoragePermissionCount = preferences.getInt(CAMERA_PERMISSION_COUNT, 0);
                if (mStoragePermissionCount <2){
                    requestStoragePermission();
                }else {
                    showPermissionRational(false);
                }
            }
        }else{
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        }
    }
    /**
     * The answer does not come back here; it arrives as a PermissionResultEvent with code 104. The
     * count is raised and committed once per request, not per denial, so it survives restarts.
     */
    final void requestStoragePermission(){
        if (Build.VERSION.SDK_INT >= 23){
            try {
                getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 104);
                mStoragePermissionCount ++ ;
                preferences.edit().putInt(CAMERA_PERMISSION_COUNT, mStoragePermissionCount).commit();
            }catch (SecurityException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * With show_retry the positive button asks for the permission again; otherwise it opens this
     * app's settings page. Any earlier dialog is dismissed first so only one is open at a time.
     */
    private void showPermissionRational(boolean show_retry){
        if(getActivity() == null){
            return;
        }
        if (mRationalDialog != null){
            mRationalDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getString(R.string.str_permission_storage))
                .setPositiveButton(show_retry ?
                                getActivity().getResources().getString(R.string.str_permission_retry)
                                : getActivity().getResources().getString(R.string.str_permission_setting),
                        new PermissionRationaleClickListener(DeviceEditFragment.this, show_retry))
                .setNegativeButton(getActivity().getResources().getString(R.string.str_cancel),
                        null);
        mRationalDialog = builder.create();
        mRationalDialog.show();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both success branches scale the image, save a copy, show it in place of the default
        // icon, stop the pulse and store the device at once, so the photo is kept even before
        // onPause runs.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data != null ){
                Bitmap bitmap = ImageUtils.getSnapshot(getActivity(), data.getData(), 200);
                // The saved copy's path replaces the picked URI, so the device refers to its own
                // file rather than to the gallery item.
                currentPhotoPath = ImageUtils.saveBitmap(getActivity(), bitmap);
                query.id(R.id.img_device_photo).image(bitmap);
                query.id(R.id.img_device_photo).visibility(View.VISIBLE);
                clearButtonAnimation(photoBtn);
                query.id(R.id.img_device_photo_default).visibility(View.INVISIBLE);
                device.photoPath = currentPhotoPath;
                AppServices.getDatabaseHelper().insertDevice(device);
            }
        }else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK){
            // Must run before currentPhotoPath is reassigned below, so that the scanner gets the
            // camera's file and not the saved copy.
            galleryAddPic();
            Bitmap bitmap = ImageUtils.getSnapshot(currentPhotoPath, 200);
            currentPhotoPath = ImageUtils.saveBitmap(getActivity(), bitmap);
            query.id(R.id.img_device_photo).image(bitmap);
            query.id(R.id.img_device_photo).visibility(View.VISIBLE);
            clearButtonAnimation(photoBtn);
            query.id(R.id.img_device_photo_default).visibility(View.INVISIBLE);
            device.photoPath = currentPhotoPath;
            AppServices.getDatabaseHelper().insertDevice(device);
        }else if (requestCode == 104){
            if(Build.VERSION.SDK_INT >= 23) {
                int hasWriteContactsPermission = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasWriteContactsPermission == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();
                }
            }else{
                dispatchTakePictureIntent();
            }
        }
    }
    /**
     * Bound by name through AQuery in onCreateView, so its name and signature must not change. The
     * item order must match PhotoSourceClickListener: 0 is the album and 1 is the camera, and the
     * camera item is left out on devices without a camera.
     */
    public void onClickDevicePhoto(View view){
        boolean has_camera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        final CharSequence[] items = has_camera ? new CharSequence[]{getActivity().getResources().getString(R.string.str_photo_album)
                                                        , getActivity().getResources().getString(R.string.str_camera)}
                                                : new CharSequence[]{getActivity().getResources().getString(R.string.str_photo_album)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new PhotoSourceClickListener(DeviceEditFragment.this));
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera file path when the fragment is recreated while the camera app was
        // open.
        if (savedInstanceState != null){
            currentPhotoPath = savedInstanceState.getString("photo_path");
        }
        int edit_type = getArguments().getInt("edit_type");
        // edit_type 1 edits a fresh temporary device; any other value looks up an existing device
        // by the address argument.
        if(edit_type == 1){
            device = AppServices.getBleDeviceManager().getNewTmpDevice();
        }else{
            String sn = getArguments().getString("device_mac_address");
            device = AppServices.getBleDeviceManager().getDevice(sn);
        }
        mNeedWizard = getArguments().getBoolean("is_wizard");
        // Paired with unregister in onDestroy, so answers still arrive while the pager has
        // destroyed this page's view.
        EventBus.getDefault().register(this);
        preferences = getActivity().getApplicationContext().getSharedPreferences("wiso", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_set_device, container,false);
        query = new AQuery(getActivity(), view);
        query.id(R.id.text_topic).text(R.string.str_default_device_name);
        query.id(R.id.btn_device_photo).clicked(this, "onClickDevicePhoto");
        if(device.serialNumber !=null && device.serialNumber.contains("Safety")){

        }
        EditText editText = query.id(R.id.edit_device_name).getEditText();
        // Default names go in as a hint so the field stays empty; onPause then keeps the existing
        // name because it copies only non-empty text.
        if (device.deviceName.equals(getResources().getString(R.string.str_default_device_name))){
            editText.setHint(device.deviceName);
        }else if(device.deviceName.equals("Safety Companion")){
            editText.setHint(device.deviceName);
        }else{
            editText.setText(device.deviceName);
        }
        // With no photo yet, the default icon is shown, and for a new device in the wizard it
        // pulses from 10% to full opacity once a second until a photo is chosen.
        if (device.photoPath == null || device.photoPath.length() <= 0) {
            query.id(R.id.img_device_photo).visibility(View.INVISIBLE);
            query.id(R.id.img_device_photo_default).visibility(View.VISIBLE);
            int edit_type = getArguments().getInt("edit_type");
            if(edit_type == 1 ) {
                photoBtn = (ImageView) query.id(R.id.img_device_photo_default).getView();
                if (mNeedWizard) {
                    AlphaAnimation fadeInAnimation = new AlphaAnimation(0.1f, 1.0f);
                    fadeInAnimation.setDuration(1000);
                    fadeInAnimation.setStartOffset(0);
                    fadeInAnimation.setRepeatCount(Animation.INFINITE);
                    photoBtn.startAnimation(fadeInAnimation);
                }
            }
        }else{
            query.id(R.id.img_device_photo).image(ImageUtils.loadSnapshot(device.photoPath));
            query.id(R.id.img_device_photo_default).visibility(View.INVISIBLE);
        }
        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    public void onEventMainThread(PermissionResultEvent event){
        // One granted result is enough: with [DENIED, GRANTED] the loop ends at index 1 with
        // do_dispatch true, while an empty array leaves it false.
        if (event.requestCode == 104){
            boolean do_dispatch = false;
            for (int i=0; i<event.grantResults.length; i++){
                do_dispatch = event.grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (do_dispatch){
                    break;
                }
            }
            if(!do_dispatch){
                // Below two requests the dialog offers a retry; from two on, it sends the user to
                // the settings.
                if (mStoragePermissionCount <2){
                    showPermissionRational(true);
                }else {
                    showPermissionRational(false);
                }
            }else {
                pickImageFromAlbum();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // An empty field leaves the stored name alone, which is what keeps a default name shown
        // only as a hint.
        if(query.id(R.id.edit_device_name).getEditText().getText().toString().length()>0)
            device.deviceName = query.id(R.id.edit_device_name).getEditText().getText().toString();
        if (mRationalDialog != null){
            mRationalDialog.dismiss();
        }
        // Saved on every pause, so name edits are stored even when the photo is unchanged.
        AppServices.getDatabaseHelper().insertDevice(device);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentPhotoPath != null)
            outState.putString("photo_path", currentPhotoPath);
    }
}
