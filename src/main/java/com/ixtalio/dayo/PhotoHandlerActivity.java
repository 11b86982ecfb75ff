/*
 * Lets the user take or pick a photo, crop it and preview it before handing a result back to the
 * caller. The steps run as a chain of activity results. The source dialog starts a camera or
 * gallery request, that result starts a crop writing to DayOUtils.getImagePath, and the crop
 * result shows a scaled preview with a send button. mReqState and mCameraOut record how far the
 * chain got; they are saved so a recreated activity neither reopens the dialog nor loses the
 * camera file. The send button returns RESULT_FIRST_USER with an intent naming the profile view or
 * the competition.
 */
package com.ixtalio.dayo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.CropImageIntentBuilder;
import com.ixtalio.adapters.PhotoSrcAdapter;
import com.ixtalio.dayo.TabbarViews.BaseTabActivity;
import com.ixtalio.dayo.TabbarViews.ProfileView;
import com.ixtalio.engine.Settings;
import com.ixtalio.model.PhotoSrcOption;
import com.ixtalio.utils.DayOUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PhotoHandlerActivity extends Activity {
	private static final String TAG = "PhotoHandlerActivity";

 // image constants
    private static final int INIT = 0;
    private static final int REQUEST_GALLERY_PICTURE = 1;
    private static final int REQUEST_CAMERA_PICTURE = 2;
    private static final int REQUEST_CROP_PICTURE = 3;

    /**
     * Crop output limits: 800x800 for competition photos, 400x400 for profile pictures.
     */
    private static final int CROP_MAX_X_PIXELS = 800;
    private static final int CROP_MAX_Y_PIXELS = 800;
    
    private static final int CROP_PROFILE_MAX_X_PIXELS = 400;
    private static final int CROP_PROFILE_MAX_Y_PIXELS = 400;
	
	/**
	 * Path the camera was told to write to; the camera result carries no image, so the crop step
	 * reads this file.
	 */
	private String mCameraOut;
	private TextView mTitle;
	private ImageView mImagePreview;
    private ImageView mPhotoSend;
    private int mReqState;
    private String mSelectedCompetitionId;
    private String mCompetitionName;

    /**
     * Taken from the profilepicture extra; it picks the crop size, the title and the result
     * intent.
     */
    private boolean mTakingProfilePic = false;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        setContentView(R.layout.activity_photo_handler);
            
        // Get intent
        final Intent intent = getIntent();
        // The competition id is handed back on send, and the name becomes the title unless a
        // profile picture is being taken.
        mSelectedCompetitionId = intent.getStringExtra("competitionId");
        mCompetitionName = intent.getStringExtra("competitionName");
        mTakingProfilePic = intent.getBooleanExtra("profilepicture", false);

        // Get subview
        mTitle = (TextView) findViewById(R.id.image_title);
        mImagePreview = (ImageView) findViewById(R.id.image_preview);
        mPhotoSend = (ImageView) findViewById(R.id.image_btn_send);
        mPhotoSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent;

                // Profile pictures return an intent naming ProfileView with sendPic; others name
                // BaseTabActivity with the compId extra.
                if (mTakingProfilePic == true) {
                    intent = new Intent(getApplicationContext(), ProfileView.class);
                    intent.putExtra("sendPic", true);
                } else {
                    intent = new Intent(getApplicationContext(), BaseTabActivity.class);
                    intent.putExtra("compId", mSelectedCompetitionId);
                }

                // RESULT_FIRST_USER is neither RESULT_OK nor RESULT_CANCELED.
                setResult(RESULT_FIRST_USER, intent);

                finish();
            }
        });
            
        // Restore
        if (savedInstanceState != null) {
            mCameraOut = savedInstanceState.getString("mCameraOut");
            Log.i(TAG, "recreate savedInstanceState mCameraOut = " + mCameraOut);
            // A restored non-INIT state means a request already started, so the source dialog
            // below is not shown again.
            mReqState = savedInstanceState.getInt("mReqState");
            Log.i(TAG, "recreate savedInstanceState mReqState = " + mReqState);
            // The cropped photo was already shown, so show it again.
            if (savedInstanceState.getBoolean("preview")) {
                // Replaying the crop result runs only that branch, which reads the image from its
                // fixed path and does not touch the null data.
                onActivityResult(REQUEST_CROP_PICTURE, RESULT_OK, null);
            }
        } else {
            mReqState = INIT;
        }

        // Set title
        if (mTakingProfilePic) {
            mTitle.setText(R.string.photo_preview_title_profile_pic);
        }
        else {
            mTitle.setText(mCompetitionName);
        }

        // Show Dialog
        if (mReqState == INIT)
            selectPhotoSourceDialog();
	}
	
    private static Intent getPickImageIntent(Context context) {
        Intent intent = new Intent();

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        return Intent.createChooser(intent, "Select picture");
    }

    private void selectPhotoSourceDialog() {
        final ArrayList<PhotoSrcOption> srcOptions = new ArrayList<PhotoSrcOption>();

        Log.i(TAG, "selectPhotoSourceDialog");

        // determine the camera
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Every activity that handles image capture becomes a camera option.
        List<ResolveInfo> list= getPackageManager().queryIntentActivities(intent,  0);
        addPhotoSrcOption(srcOptions, list, true, intent);

        // determine Photo Gallery
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        list= getPackageManager().queryIntentActivities(intent,  0);
        addPhotoSrcOption(srcOptions, list, false, intent);

        final PhotoSrcAdapter adapter = new PhotoSrcAdapter(getApplicationContext(), srcOptions);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.photo_source_dialog_title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialogInterface, int i) {
                final PhotoSrcOption item = srcOptions.get(i);
                // isCamera decides which launch path and request code the chosen option uses.
                if (item.isCamera) {
                    startCameraIntent(item.intent);

                } else {
                    startGalleryIntent(item.intent);
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel( DialogInterface dialog) {
                // Cancelling the dialog leaves the activity through its back handling.
                PhotoHandlerActivity.this.onBackPressed();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void addPhotoSrcOption(final ArrayList<PhotoSrcOption> srcOptions,
            List<ResolveInfo> list, boolean isCamera, Intent intent) {
        final Iterator<ResolveInfo> it= list.iterator();
        while(it.hasNext()) {
            final ResolveInfo res=it.next();
            final PhotoSrcOption opt = new PhotoSrcOption();
            opt.title = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
            opt.icon = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
            opt.isCamera = isCamera;

            // Copy the intent and fix its component so the option launches exactly that resolved
            // activity, not a chooser.
            opt.intent = new Intent(intent);
            opt.intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            srcOptions.add(opt);
        }
    }

    private void startGalleryIntent(Intent intent) {
        startActivityForResult(intent, REQUEST_GALLERY_PICTURE);
        mReqState = REQUEST_GALLERY_PICTURE;
    }


    private void startCameraIntent(Intent intent) {
        // A fresh capture intent is built; only the chosen component is taken from the option.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app picked in the source dialog, not whichever the system would choose.
        cameraIntent.setComponent(intent.getComponent());
        File imagePath = null;

        
        // The setting picks the public gallery path or the app's temporary external path.
        if (Settings.getInstance(getApplicationContext()).getSavePhotosToGallery()) {
            imagePath = DayOUtils.getImageGalleryPath();
        }
        else {
            imagePath = DayOUtils.getExtImageTmpPath(getApplicationContext());
        }

        // Delete any path
        if (imagePath.exists()) {
            // An existing file there is replaced by a new empty one before the camera writes.
            imagePath.delete();
            try {
                imagePath.createNewFile();
            } catch (IOException e) {
                Log.e("FILE ei onnistunu ",e.toString());
            }
        }
        // Stored before launching, since onActivityResult needs it and onSaveInstanceState keeps
        // it across recreation.
        mCameraOut = imagePath.getAbsolutePath();

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imagePath));

        startActivityForResult(cameraIntent, REQUEST_CAMERA_PICTURE);
        mReqState = REQUEST_CAMERA_PICTURE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "onActivityResult: resultCode: " + String.valueOf(resultCode) + " requestCode: " + String.valueOf(requestCode) );

        // A cancel or failure at any step, including the crop, leaves through onBackPressed.
        if (resultCode != RESULT_OK) {
            onBackPressed();
        }  else if (requestCode == REQUEST_GALLERY_PICTURE || requestCode == REQUEST_CAMERA_PICTURE) {
            // Start CropImage
            Uri picOutUri = Uri.fromFile(DayOUtils.getImagePath(getApplicationContext()));

            CropImageIntentBuilder cropImage;

            if (mTakingProfilePic == true) {
                cropImage = new CropImageIntentBuilder(CROP_PROFILE_MAX_X_PIXELS, CROP_PROFILE_MAX_Y_PIXELS, picOutUri);
            } else {
                cropImage = new CropImageIntentBuilder(CROP_MAX_X_PIXELS, CROP_MAX_Y_PIXELS, picOutUri);
            }
            cropImage.setOutlineColor(0xFF039372);

            if (requestCode == REQUEST_GALLERY_PICTURE) {
                // Gallery apps return the picked image's uri in data; camera results are read from
                // the EXTRA_OUTPUT file instead.
                cropImage.setSourceImage(data.getData());
            } else {
                Log.i(TAG, "REQUEST_CAMERA_PICTURE: mCameraOut = " + mCameraOut);

                Uri uri = Uri.fromFile(new File(mCameraOut));

                cropImage.setSourceImage(uri);
            }

            startActivityForResult(cropImage.getIntent(this), REQUEST_CROP_PICTURE);
            mReqState = REQUEST_CROP_PICTURE;
        } else if (requestCode == REQUEST_CROP_PICTURE) {
            // The temporary camera file is cleaned once cropping is done.
            DayOUtils.cleanExtImageTmpPath(getApplicationContext());

            // Get display size
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Load photo
            String picPath = DayOUtils.getImagePath(getApplicationContext()).getPath();
            // The preview bitmap is scaled against the screen size reported by the default
            // display.
            Bitmap previewImg = DayOUtils.getScaledBitmap(picPath, size.x, size.y);

            // Set preview
            mImagePreview.setImageBitmap(previewImg);

            // Make visible
            mImagePreview.setVisibility(View.VISIBLE);
            mPhotoSend.setVisibility(View.VISIBLE);
        }
    }

    // Keep the camera output path and request state across recreation
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only non-default values are stored. When the keys are absent on restore, getString
        // yields null, getInt yields 0, which is INIT, and getBoolean yields false.
        if (mCameraOut != null) {
            Log.i(TAG, "onSaveInstanceState: mCameraOut = " + mCameraOut);

            savedInstanceState.putString("mCameraOut", mCameraOut);
        }
        if (mReqState != INIT) {
            Log.i(TAG, "onSaveInstanceState: mReqState = " + String.valueOf(mReqState));
            savedInstanceState.putInt("mReqState", mReqState);
        }
        // A visible send button means the preview is showing, so onCreate replays the crop result
        // on restore.
        if (mPhotoSend.getVisibility() == View.VISIBLE) {
            savedInstanceState.putBoolean("preview", true);
        }

        super.onSaveInstanceState(savedInstanceState);
    }
}
