/*
 * Binds a list of Competition objects to competitioncell rows and keeps a countdown in each row.
 * Each row view created is registered once as a ViewHolder in mViewItems. A Timer thread posts a
 * runnable through mHandler each tick, and that runnable walks mViewItems under its lock to redraw
 * each holder's countdown. Recycled views keep their holder, and bindData re-points it at the
 * competition now at that position. Button taps in any row go to the static mListener with the
 * holder's current competition.
 */
package com.ixtalio.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalio.dayo.R;
import com.ixtalio.model.Competition;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Lists competitions with a per-row countdown that is refreshed once a second until
 * stopUpdateTimer is called.
 */
public class CompetitionAdapter extends BaseAdapter
{

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Created with the constructing thread's Looper, so the adapter has to be built on the UI
     * thread for the countdown redraws to run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Timer tasks run on the Timer's own background thread; the task below only posts to mHandler
     * and never touches views itself.
     */
    private Timer countDownTimer = new Timer();

    public List<Competition> mCompetitions;

    /**
     * Static, so it is shared by every CompetitionAdapter instance and the last
     * setMoreInfoListener call wins. It must be set before a row button is tapped, as the click
     * handlers call it directly.
     */
    public static CompetitionListener mListener;

    /**
     * Holds one entry per inflated row view, added in getView and never removed, so its size
     * follows the number of views created, not the number of competitions. Every access
     * synchronizes on the list itself.
     */
    public List<ViewHolder> mViewItems;

    public CompetitionAdapter(Context context, List<Competition> competitions)
    {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mCompetitions = competitions;
        mViewItems = new ArrayList<>();

        // Ticks begin as soon as the adapter exists, the first one second after construction.
        startUpdateTimer();
    }

    public void setMoreInfoListener(CompetitionListener listener)
    {
        mListener = listener;
    }

    private void startUpdateTimer()
    {
        // 1000 ms initial delay, then 1000 ms between runs.
        countDownTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                mHandler.post(updateRemainingTimeRunnable);
            }
        }, 1000, 1000);
    }

    /**
     * Ends the ticks and their thread for good; the owner calls it when the rows' views go away.
     */
    public void stopUpdateTimer()
    {
        countDownTimer.cancel();
    }

    private Runnable updateRemainingTimeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Locks against getView adding a holder while the list is walked.
            synchronized (mViewItems)
            {
                // One timestamp for all rows, so every countdown changes in step.
                long currentTime = System.currentTimeMillis();

                for (int x = 0; x < mViewItems.size(); x++)
                {
                    mViewItems.get(x).updateTimeRemaining(currentTime);
                }
            }
        }
    };

    @Override
    public int getCount()
    {
        // A null list gives an empty adapter instead of an exception.
        return mCompetitions != null ? mCompetitions.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return mCompetitions.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View result = null;
        ViewHolder holder;
        Competition competition = null;

        if (position <= mCompetitions.size())
        {
            competition = mCompetitions.get(position);
            if (convertView == null)
            {
                convertView = mLayoutInflater.inflate(R.layout.competitioncell, parent, false);
                holder = new ViewHolder();
                holder.timeLeft = (TextView) convertView.findViewById(R.id.competition_time);
                holder.powPoints = (TextView) convertView.findViewById(R.id.pow_points);
                holder.competitionName = (TextView) convertView.findViewById(R.id.competition_name);
                holder.host = (TextView) convertView.findViewById(R.id.competition_host);
                holder.prize = (TextView) convertView.findViewById(R.id.competition_prize);
                holder.readMore = convertView.findViewById(R.id.competition_info);
                holder.shoot = convertView.findViewById(R.id.competition_shoot);
                holder.peek = convertView.findViewById(R.id.competition_peek);
                holder.shootText = (TextView) convertView.findViewById(R.id.comp_shoot_txt);
                holder.position = (TextView) convertView.findViewById(R.id.comp_position);
                holder.participants = (TextView) convertView.findViewById(R.id.comp_participants);
                holder.shootBtn = (ImageView) convertView.findViewById(R.id.comp_btn_shoot);
                holder.comp = competition;

                convertView.setTag(holder);

                // Registered only when a view is inflated; a recycled view's holder is already in
                // the list.
                synchronized (mViewItems)
                {
                    mViewItems.add(holder);
                }
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // Runs for new and recycled views alike, so a reused view switches to this position's
            // competition and restarts its countdown from that competition's timeLeft.
            holder.bindData(mContext, competition);
            result = convertView;
        }

        return result;
    }

    private class ViewHolder
    {
        public TextView timeLeft;
        public TextView competitionName;
        public TextView host;
        public TextView prize;
        public View readMore;
        public View shoot;
        public View peek;
        public TextView shootText;
        public TextView participants;
        public ImageView shootBtn;
        private int currentPlusCompetitionTime;
        private Context mContext;
        public TextView powPoints;
        public TextView position;

        public Competition comp;

        public void bindData(Context context, Competition competition)
        {
            mContext = context;
            comp = competition;
            // alreadyAttended 0 shows the shoot state; any other value shows the rating state,
            // with statistics only when playerStatistics is present. Each branch sets the
            // visibility of all three stat views, so a recycled row never keeps the previous
            // competition's stats.
            if (comp.alreadyAttended == 0)
            {
                shootText.setText(R.string.comp_shoot);
                shootBtn.setImageResource(R.drawable.btn_shoot);

                position.setVisibility(View.GONE);
                participants.setVisibility(View.GONE);
                powPoints.setVisibility(View.GONE);
            }
            else
            {
                shootText.setText(R.string.comp_rating);
                shootBtn.setImageResource(R.drawable.circle);
                if (comp.playerStatistics != null)
                {
                    powPoints.setText(context.getString(R.string.pow_points, comp.playerStatistics.picturePowCount));
                    powPoints.setVisibility(View.VISIBLE);
                    position.setText(String.valueOf(comp.playerStatistics.currentPosition));
                    position.setVisibility(View.VISIBLE);
                    // For example, position 3 of 20 participants shows as "3" next to "/20".
                    participants.setText("/" + comp.participants);
                    participants.setVisibility(View.VISIBLE);
                }
                else
                {
                    position.setVisibility(View.GONE);
                    participants.setVisibility(View.GONE);
                    powPoints.setVisibility(View.GONE);
                }
            }
            // competitionName has to be non-null here.
            competitionName.setText(comp.competitionName.toUpperCase());
            host.setText(comp.host);
            prize.setText(comp.prizeName);
            timeLeft.setTag(position);
            // timeLeft is treated as seconds. It is offset by the current time in seconds, which
            // updateTimeRemaining subtracts again. For example, 3600 bound at second 10 stores
            // 3610; at second 15 that gives 3595, shown as 00:59:55.
            currentPlusCompetitionTime = comp.timeLeft + (int) (System.currentTimeMillis() / 1000);
            // Draws the countdown at once instead of waiting up to a second for the next tick.
            updateTimeRemaining(System.currentTimeMillis());

            // The click handlers read the holder's comp field when tapped, so after a rebind they
            // report the newly bound competition.
            readMore.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mListener.moreInfoClicked(comp);
                }
            });
            peek.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mListener.peekClicked(comp);
                }
            });
            shoot.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mListener.shootClicked(comp);
                }
            });
        }

        public void updateTimeRemaining(long currentTime)
        {
            // Whole seconds left; the stored value already carries the bind-time offset.
            int timeDiff = currentPlusCompetitionTime - (int) (currentTime / 1000);

            // Zero or negative remaining time shows the fixed zero text instead of a formatted
            // countdown.
            if (timeDiff > 0)
            {
                // Hours are not capped at 24. For 3725 s: hours 1, minutes 62 - 60 = 2, seconds
                // 3725 - 3720 = 5, giving 01:02:05; 90000 s gives 25:00:00.
                String competitionTime = String.format("%02d:%02d:%02d",
                        TimeUnit.SECONDS.toHours(timeDiff),
                        TimeUnit.SECONDS.toMinutes(timeDiff) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(timeDiff)),
                        TimeUnit.SECONDS.toSeconds(timeDiff) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(timeDiff)));
                timeLeft.setText(competitionTime);
            }
            else
            {
                timeLeft.setText(mContext.getString(R.string.competitionview_timer_zero));
            }
        }
    }

    /**
     * Receives the three per-row button taps with the row's competition.
     */
    public interface CompetitionListener
    {
        void moreInfoClicked(Competition competition);

        void peekClicked(Competition competition);

        void shootClicked(Competition competition);
    }
}
