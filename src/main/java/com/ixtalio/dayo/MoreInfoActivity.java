package com.ixtalio.dayo;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalio.dayo.LoginRegister.BaseActivity;
import com.squareup.picasso.Picasso;

import java.util.concurrent.TimeUnit;

public class MoreInfoActivity extends BaseActivity {

    public static final String EXTRA_COMP_TIME		= "extra_competition_time";
    public static final String EXTRA_COMP_HOST		= "extra_host";
    public static final String EXTRA_COMP_NAME		= "extra_competition_name";
    public static final String EXTRA_COMP_PRIZE		= "extra_prize";
    public static final String EXTRA_COMP_MORE_INFO = "extra_more_info";
    public static final String EXTRA_COMP_LINK		= "extra_competition_link";
    public static final String EXTRA_COMP_PRIZEIMAGE = "extra_prize_image_link";

    private TextView		mHost;
    private TextView		mCompetitionName;
    private TextView		mCompetitionTime;
    private TextView		mCompetitionText;
    private TextView		mLink;
    private CountDownTimer	mCountDownTimer;
    /**
     * Seconds left; it starts from the extra and each tick rewrites it.
     */
    private Integer			mTime;
    private ImageView		mPrizePic;
    private TextView		mPrize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_info);

        Intent intent = getIntent();

        String host = intent.getStringExtra(EXTRA_COMP_HOST);
        String competitionName = intent.getStringExtra(EXTRA_COMP_NAME);
        String prize = intent.getStringExtra(EXTRA_COMP_PRIZE);
        // A missing time extra gives 0, so the timer shows 00:00:00.
        mTime = intent.getIntExtra(EXTRA_COMP_TIME, 0);
        String info = intent.getStringExtra(EXTRA_COMP_MORE_INFO);
        String link = intent.getStringExtra(EXTRA_COMP_LINK);
        String imageLink = intent.getStringExtra(EXTRA_COMP_PRIZEIMAGE);

        mPrizePic = (ImageView) findViewById(R.id.moreinfo_prize_image);
        Picasso.with(getApplicationContext()).load(imageLink).placeholder(getResources().getDrawable(R.drawable.btn_logo)).into(mPrizePic);

        mHost =	(TextView) findViewById(R.id.moreinfo_host);
        mCompetitionName = (TextView) findViewById(R.id.competition_name);
        mCompetitionTime = (TextView) findViewById(R.id.competition_time);
        mCompetitionText = (TextView) findViewById(R.id.moreinfo_text);
        mPrizePic = (ImageView) findViewById(R.id.moreinfo_prize_image);
        mPrize = (TextView) findViewById(R.id.competition_prize);

        mHost.setText(host);
        mCompetitionName.setText(competitionName);
        mCompetitionTime.setText(convertSecondsToTimeString(mTime));
        mCompetitionText.setText(info);
        mPrize.setText(prize);

        mLink = (TextView) findViewById(R.id.moreinfo_link);

        // With no link, the link view keeps whatever the layout gives it.
        if (link != null && link.length() > 0){

            String httpLink = link;
            if (!link.contains("http")){
                httpLink = "http://" + link;
            }
            // The visible text is the link as given; only the href carries the prefix.
            String webLinkText = "<a href=" + httpLink + ">" + link + "</a>";
            mLink.setText(Html.fromHtml(webLinkText));
            mLink.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // "dayo" must match exactly, while "day-o" matches in any case.
        if (host.compareTo("dayo") == 0 || host.toLowerCase().compareTo("day-o") == 0){
            mHost.setText("Day-O");
            mCompetitionText.setText(getResources().getString(R.string.prize_dayo_competition));
        }

        createCountdownTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks so they no longer write to the views of a destroyed activity.
        mCountDownTimer.cancel();
    }

    private void createCountdownTimer() {
        // mTime is in seconds, the timer takes milliseconds
        mCountDownTimer = new CountDownTimer(mTime * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, rounded up, so the first tick, which comes at once, shows the
                // full time, and a late tick still shows the real time left.
                mTime = (int) ((millisUntilFinished + 999) / 1000);
                mCompetitionTime.setText(convertSecondsToTimeString(mTime));
            }

            @Override
            public void onFinish() {
            }
        };
        mCountDownTimer.start();
    }

    /**
     * Splits seconds into fields: 3725 gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5
     * seconds, so "01:02:05". Hours are not capped, so 360000 seconds prints "100:00:00".
     */
    private String convertSecondsToTimeString(int timeleft) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.SECONDS.toHours(timeleft),
                TimeUnit.SECONDS.toMinutes(timeleft) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(timeleft)),
                TimeUnit.SECONDS.toSeconds(timeleft) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(timeleft)));
    }
}
