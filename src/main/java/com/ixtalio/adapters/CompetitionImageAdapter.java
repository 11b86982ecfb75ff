/*
 * Feeds a grid one cell per competition photo and reuses recycled cells. getView binds each cell
 * to the photo's bitmap and the owner's nick, and one flag decides the banner for every cell at
 * once. setBottomBannerVisibility changes that flag and rebinds the shown cells.
 */
package com.ixtalio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalio.dayo.R;
import com.ixtalio.model.PostDTO.CompPhotoResponseDTO;

import java.util.List;

/**
 * Grid of a competition's photos. Each cell shows the thumbnail and, while the bottom banner is
 * visible, the nick of the photo's owner.
 */
public class CompetitionImageAdapter extends BaseAdapter
{
    private LayoutInflater mLayoutInflater;
    /**
     * Read again on each bind. A change to the list shows only on the grid's next redraw, for
     * example after notifyDataSetChanged.
     */
    public List<CompPhotoResponseDTO.CompetitionPhotoModel> mPhotos;
    /**
     * Starts false, so cells show no nick until the banner is turned on.
     */
    private boolean mBottomBannerVisible;

    public CompetitionImageAdapter(Context context, List<CompPhotoResponseDTO.CompetitionPhotoModel> photos)
    {
        mLayoutInflater = LayoutInflater.from(context);
        mPhotos = photos;
    }

    public void setBottomBannerVisibility(boolean visible)
    {
        mBottomBannerVisible = visible;
        // getView reads the flag only when a cell is bound, so the cells already on screen must be
        // rebound to follow the change.
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // A null list counts as an empty grid.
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
        // The id is the position itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Only a missing cell is inflated; a recycled one keeps its views and is only rebound
        // below.
        if (convertView == null)
        {
            convertView = mLayoutInflater.inflate(R.layout.imagegallerycell, parent, false);
        }
        CompPhotoResponseDTO.CompetitionPhotoModel photo = mPhotos.get(position);
        ((ImageView) convertView.findViewById(R.id.cellimage)).setImageBitmap(photo.getBitmap());
        TextView banner = (TextView) convertView.findViewById(R.id.cell_name);
        banner.setText(photo.userNick);
        // Set on every bind, because a recycled cell may still carry the other visibility from its
        // last photo.
        banner.setVisibility(mBottomBannerVisible ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
