/*
 * Shows each PhotoSrcOption as a photo_source_layout row with its icon and title, reusing the
 * recycled view when one is given.
 */
package com.ixtalio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalio.dayo.R;
import com.ixtalio.model.PhotoSrcOption;

import java.util.ArrayList;

public class PhotoSrcAdapter extends ArrayAdapter<PhotoSrcOption>
{
    private ArrayList<PhotoSrcOption> mOptions;
    private LayoutInflater mInflater;

    public PhotoSrcAdapter(Context context, ArrayList<PhotoSrcOption> options)
    {
        super(context, R.layout.photo_source_layout, options);

        mOptions = options;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup group)
    {
        View result = convertView;
        PhotoSrcOption item;

        if(result == null)
        {
            // Inflated without a parent, so the root's layout parameters from the XML are not
            // applied.
            result = mInflater.inflate(R.layout.photo_source_layout, null);
        }

        // mOptions is the list handed to the superclass, so positions match getCount.
        item = mOptions.get(position);

        if(item != null)
        {
            ((ImageView) result.findViewById(R.id.photo_src_icon)).setImageDrawable(item.icon);
            ((TextView) result.findViewById(R.id.photo_src_name)).setText(item.title);
        }
        else
        {
            // A null option gives no view back for that position.
            result = null;
        }

        return result;
    }
}
