/*
 * Feeds a grid one thumbnail cell per history photo. It uses the same cell layout as the
 * competition grid, but with the name banner always hidden.
 */
package com.ixtalio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixtalio.dayo.R;
import com.ixtalio.model.HistoryPhotoModel;

import java.util.List;

/**
 * Grid of history photos, each cell showing the photo's thumbnail. The list may be null.
 */
public class ImageAdapter extends BaseAdapter
{
    private LayoutInflater mLayoutInflater;
    /**
     * Read again on each bind, so changes show on the grid's next redraw.
     */
    public List<HistoryPhotoModel> mPhotos;

    public ImageAdapter(Context context, List<HistoryPhotoModel> photos)
    {
        mLayoutInflater = LayoutInflater.from(context);
        mPhotos = photos;
    }

    @Override
    public int getCount()
    {
        // A null list gives an empty grid with no cells.
        return mPhotos != null ? mPhotos.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return mPhotos.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = mLayoutInflater.inflate(R.layout.imagegallerycell, parent, false);
            // Hidden once, when the cell is inflated; nothing here shows it again, so recycled
            // cells stay hidden too.
            convertView.findViewById(R.id.cell_name).setVisibility(View.GONE);
        }
        ((ImageView) convertView.findViewById(R.id.cellimage)).setImageBitmap(mPhotos.get(position).getBitmap());
        return convertView;
    }
}
