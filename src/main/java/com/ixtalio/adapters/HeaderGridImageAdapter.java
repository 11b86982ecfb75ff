/*
 * Feeds a sticky-header grid with winner photos grouped by competition. The photos of all
 * competitions are flattened into mPhotos in list order. mCompetitions supplies one header each,
 * with the header's item count taken from getImageCount, and the grid maps flat positions to
 * headers by those counts. setWinners appends further competitions to both lists.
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
import com.ixtalio.model.PostDTO.WinnersPhotoResponseDTO;
import com.ixtalio.model.WinnerPhoto;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class HeaderGridImageAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter
{

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * The list the caller passed in, kept as is, so setWinners also adds to the caller's list.
     */
    public List<WinnersPhotoResponseDTO> mCompetitions;
    public List<WinnerPhoto> mPhotos;

    public HeaderGridImageAdapter(Context context, List<WinnersPhotoResponseDTO> competitionPhotos)
    {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mCompetitions = competitionPhotos;
        mPhotos = new ArrayList<>();
        // Competitions without winners add no photos; winners has to be non-null.
        for (WinnersPhotoResponseDTO winnerPhotos : competitionPhotos)
        {
            if (winnerPhotos.winners.size() > 0)
                mPhotos.addAll(winnerPhotos.winners);
        }
    }

    @Override
    public int getCount()
    {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // Get view for row item
        if (convertView == null)
        {
            convertView = mLayoutInflater.inflate(R.layout.imagegallerycell, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.cellimage);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.text = (TextView) convertView.findViewById(R.id.cell_name);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        if (mPhotos != null)
        {
            WinnerPhoto photo = mPhotos.get(position);
            holder.image.setImageBitmap(photo.getBitmap());
            // orderNumber 2 shows as "2.".
            holder.text.setText(Integer.toString(photo.orderNumber) + ".");
        }

        return convertView;
    }

    @Override
    public int getCountForHeader(int i)
    {
        // The grid takes this as the number of flat positions under header i, so it has to agree
        // with how many winners that competition added to mPhotos for photos to sit under their
        // own header.
        return mCompetitions != null ? mCompetitions.get(i).getImageCount() : 0;
    }

    @Override
    public int getNumHeaders()
    {
        return mCompetitions != null ? mCompetitions.size() : 0;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = mLayoutInflater.inflate(R.layout.winnersheader, parent, false);
        }

        // The winnersheader layout's root has to be a TextView for this cast.
        TextView header = (TextView) convertView;

        // set header text to the upper-cased competition name
        header.setText(mCompetitions.get(position).competition.toUpperCase());
        return convertView;
    }

    static class ViewHolder
    {
        public ImageView image;
        public TextView text;
    }

    /**
     * Finds the competition that owns a flat photo position by running totals. With counts 3 and
     * 2, positions 0 to 2 give the first competition. Position 3 reaches totals 3, then 5, and 5
     * >= 4 gives the second. A position at or beyond the total count returns an empty string.
     */
    public String getHeaderForImageInPosition(int position)
    {
        int index = 0;
        for(WinnersPhotoResponseDTO winnersPhotoResponse : mCompetitions)
        {
            index += winnersPhotoResponse.getImageCount();
            if(index >= position + 1)
            {
                return winnersPhotoResponse.competition;
            }
        }
        return "";
    }

    public void setWinners(List<WinnersPhotoResponseDTO> competitionPhotos){
        // Appends only; the caller has to call notifyDataSetChanged for the grid to show the new
        // items.
        mCompetitions.addAll(competitionPhotos);
        for (WinnersPhotoResponseDTO winnerPhotos : competitionPhotos)
        {
            if (winnerPhotos.winners.size() > 0)
                mPhotos.addAll(winnerPhotos.winners);
        }
    }

}
