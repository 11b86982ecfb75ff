package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the builder of the crop library, which is not served here: it makes the intent
 * that starts CropImage, this folder's crop activity, with the values given.
 */
public class CropImageIntentBuilder {

    static final String EXTRA_OUTPUT_X = "outputX";
    static final String EXTRA_OUTPUT_Y = "outputY";
    static final String EXTRA_OUTLINE_COLOR = "outlineColor";

    private final int mOutputX;
    private final int mOutputY;
    private final Uri mSaveUri;
    private int mOutlineColor;
    private Uri mSourceImage;

    public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
        mOutputX = outputX;
        mOutputY = outputY;
        mSaveUri = saveUri;
    }

    public CropImageIntentBuilder setOutlineColor(int color) {
        mOutlineColor = color;
        return this;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        mSourceImage = sourceImage;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, CropImage.class);
        intent.setData(mSourceImage);
        intent.putExtra(EXTRA_OUTPUT_X, mOutputX);
        intent.putExtra(EXTRA_OUTPUT_Y, mOutputY);
        intent.putExtra(EXTRA_OUTLINE_COLOR, mOutlineColor);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mSaveUri);
        return intent;
    }
}
