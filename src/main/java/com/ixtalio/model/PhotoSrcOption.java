/*
 * One selectable photo source: label, icon, camera flag and the Intent it launches.
 */
package com.ixtalio.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class PhotoSrcOption {

    public CharSequence title;
    public Drawable icon;
    public boolean isCamera;
    public Intent intent;

}
