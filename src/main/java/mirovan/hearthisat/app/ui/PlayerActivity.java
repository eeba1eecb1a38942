/*
 * Shows the track the bound PlayerService holds and lets the user control it from a full-screen
 * player. onCreate starts and binds the service, builds the seek bar and back button, and
 * registers a receiver for "PLAYER_STATUS_INTENT" broadcasts. Once the binding connects,
 * fillPlayerData fills title, artist, cover, blurred backdrop and like state, and the play, rewind
 * and forward buttons are wired. Playing and pausing, whether from the buttons or from broadcasts,
 * move the morph button and start or stop the one-second seekBarLoop that polls getPosn and
 * getDur. The like button sends a Volley GET and keeps the track's cached flag in step.
 */
package mirovan.hearthisat.app.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.renderscript.RSRuntimeException;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.wnafee.vector.MorphButton;
import com.wnafee.vector.compat.AnimatedVectorDrawable;

import java.util.Calendar;
import java.util.TimeZone;

import mirovan.hearthisat.app.R;
import mirovan.hearthisat.app.model.TrackModel;
import mirovan.hearthisat.app.service.PlayerService;
import mirovan.hearthisat.app.util.Blur;

public class PlayerActivity extends ActionBarActivity {
    private Intent mPlayIntent;
    /**
     * Null until onServiceConnected runs, so every handler that calls it relies on the binding
     * having completed.
     */
    private PlayerService playerService;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only reacts while this screen
     * exists.
     */
    private BroadcastReceiver mPlayerServiceReveiver;
    private SeekBar mSeekBar;
    private TextView mPlayerDuration;
    /**
     * Taken from the service on each fillPlayerData call; setLike reads and flips its liked flag.
     */
    private TrackModel mCurrentTrack;
    private ImageButton mLike;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service handing back a PlayerService.TrackBinder from its
            // onBind.
            PlayerService.TrackBinder binder = (PlayerService.TrackBinder) service;
            playerService = binder.getService();

            // If the service has no track, this calls finish, but the rest of this method still
            // runs.
            fillPlayerData();


            // When isPng() is true, onPlayerStarted shows the END state without animation and
            // starts the polling loop. Otherwise only a positive duration is applied, so a player
            // with no duration leaves the bar and label as they were.
            if(playerService.isPng()){
                onPlayerStarted(false);
            }else{
                Integer currentTime = 0;
                Integer duration = 0;

                // set properties if player is still playing but activity is destroyed
                if(playerService.getPosn() > 0){
                    currentTime = playerService.getPosn();
                }
                if(playerService.getDur() > 0) {
                    duration = playerService.getDur();
                    // The bar starts at 0 while the label shows the stored position; for example a
                    // position of 65000 and a duration of 180000 give "01:05 / 03:00".
                    mSeekBar.setProgress(0);
                    mSeekBar.setMax(playerService.getDur());
                    mPlayerDuration.setText(getPlaytime(currentTime, duration));
                }

            }


            MorphButton playButton = (MorphButton) findViewById(R.id.PlayerPlay);


            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The toggle asks the service, not the button, whether to pause or play, so
                    // the button can't drift out of step with playback.
                    if(playerService.isPng()){
                        playerService.pausePlayer(true, false);
                        onPlayerStopped();
                    }else{
                        playerService.requestPlayer(true);
                        onPlayerStarted(true);
                    }
                }
            });

            // START shows the play icon and END the pause icon: onPlayerStarted moves to END and
            // onPlayerStopped moves to START.
            AnimatedVectorDrawable playBtnAnimation = AnimatedVectorDrawable.getDrawable(playButton.getContext(), R.drawable.ic_play_to_pause);
            AnimatedVectorDrawable pauseBtnAnimation = AnimatedVectorDrawable.getDrawable(playButton.getContext(), R.drawable.ic_pause_to_play);

            playButton.setStartDrawable(playBtnAnimation);
            playButton.setEndDrawable(pauseBtnAnimation);


            // rewind & fastforward
            ImageButton rewind = (ImageButton) findViewById(R.id.PlayerRewind);
            rewind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rewind();
                }
            });

            ImageButton forward = (ImageButton) findViewById(R.id.PlayerForward);
            forward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fastForward();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Called on connection and again on each IS_PLAYING broadcast, so a track change in the
     * service updates the screen. When there is no track, the screen closes. Each call sets the
     * like listener again.
     */
    private void fillPlayerData() {

        // The colours come from the extras of the intent that launched this screen.
        Intent intent = getIntent();
        mCurrentTrack = playerService.getTrack();

        if(playerService.getTrack() == null){
            finish();
        }else{
            RelativeLayout playerControlWrapper = (RelativeLayout) findViewById(R.id.PlayerControlWrapper);
            TextView title = (TextView) findViewById(R.id.PlayerTitle);
            TextView artist = (TextView) findViewById(R.id.PlayerArtist);
            ImageView cover = (ImageView) findViewById(R.id.PlayerBackground);
            ImageView playerWrapper = (ImageView) findViewById(R.id.PlayerWrapper);
            mLike = (ImageButton) findViewById(R.id.PlayerLike);


            title.setText(mCurrentTrack.getName());
            artist.setText(mCurrentTrack.getAuthor_name());
            // A duration of 0 or less is skipped, so the bar keeps its previous range.
            if(playerService.getDur() > 0) {
                mSeekBar.setMax(playerService.getDur());
                mSeekBar.setProgress(playerService.getPosn());
            }

            // Colours and images are applied only when the track has an image string of length
            // above zero.
            if(mCurrentTrack.getImg().length() > 0){
                int firstColor = intent.getIntExtra("firstColor", getResources().getColor(R.color.third_color));
                intent.getIntExtra("secondColor", R.color.primary_color);

                // setStatusBarColor exists only from API 21, so older devices keep their default
                // status bar.
                if (Build.VERSION.SDK_INT >= 21) {
                    getWindow().setStatusBarColor(firstColor);
                }
                playerControlWrapper.setBackgroundColor(firstColor);

                // The same image is loaded twice: plain into the cover, and blurred into the
                // backdrop below.
                Picasso.with(getApplicationContext())
                        .load(playerService.getTrack().getImg())
                        .into(cover);



                if(playerService.getTrack().getImg() != null && playerService.getTrack().getImg().length() > 0){

                    // A RenderScript error thrown here is printed, and the screen still loads
                    // without the blurred backdrop.
                    try{
                        Picasso.with(getApplicationContext())
                                .load(playerService.getTrack().getImg())
                                .transform(new Blur(getApplicationContext(), 20))
                                .into(playerWrapper);
                    }catch (RSRuntimeException e){
                        e.printStackTrace();
                    }
                }
                // A MULTIPLY filter scales each channel by 123/255, about 48%, so a white pixel
                // becomes rgb(123,123,123) and light text stays readable.
                playerWrapper.setColorFilter(Color.rgb(123,123,123), PorterDuff.Mode.MULTIPLY);
            }



            // like
            if(playerService.getTrack().getLiked()){
                // Full opacity marks a liked track; half opacity marks one that is not liked.
                mLike.setAlpha(1f);
            }else{
                mLike.setAlpha(.5f);
            }

            mLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setLike();
                }
            });


        }


    }

    /**
     * The binding callback arrives on the main thread after onCreate returns, so the views looked
     * up here are ready when onServiceConnected uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPlayIntent = new Intent(this, PlayerService.class);
        bindService(mPlayIntent, playerConnection, Context.BIND_AUTO_CREATE);
        startService(mPlayIntent);
        setContentView(R.layout.activity_player);



        if(getSupportActionBar() != null){
            getSupportActionBar().hide();
        }
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mPlayerDuration = (TextView) findViewById(R.id.playerDuration);

        ImageButton backButton = (ImageButton) findViewById(R.id.PlayerBackBtn);

        // Only broadcasts with this action string reach the receiver; the service must send the
        // same string.
        IntentFilter mPlayerServiceStatusFilter = new IntentFilter();
        mPlayerServiceStatusFilter.addAction("PLAYER_STATUS_INTENT");

        mPlayerServiceReveiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extras are checked in order and the first true one wins. A playing update
                // also refills the track data, because the track may have changed.
                if(intent.getBooleanExtra("IS_PLAYING", false)){
                    onPlayerStarted(true);
                    fillPlayerData();
                }else if(intent.getBooleanExtra("IS_PAUSED", false)){
                    onPlayerStopped();
                }else if(intent.getBooleanExtra("IS_COMPLETED", false)){
                    onPlayerCompleted();
                }

            }
        };

        registerReceiver(mPlayerServiceReveiver, mPlayerServiceStatusFilter);


        // Only user drags seek. setProgress calls from the polling loop arrive with fromUser
        // false, so they don't feed back into the player.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser && playerService.getDur() > 0){
                    playerService.seek(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    /**
     * The settings item is consumed without doing anything else.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unbinding does not stop the started service, so playback goes on without this screen; the
     * seek bar loop ends with it.
     */
    @Override
    protected void onDestroy() {
        // The pending poll is removed first, so it can't call the service after the unbind.
        mSeekBar.removeCallbacks(seekBarLoop);
        unbindService(playerConnection);
        unregisterReceiver(mPlayerServiceReveiver);
        super.onDestroy();

    }

    /**
     * Re-posts itself every 1000 ms only while the service reports playing, so it ends by itself
     * once playback stops. onPlayerStopped and onDestroy also remove any pending run.
     */
    private Runnable seekBarLoop = new Runnable() {
        @Override
        public void run() {
            if(mSeekBar != null) {
                mSeekBar.setProgress(playerService.getPosn());
                mPlayerDuration.setText(getPlaytime(playerService.getPosn(), playerService.getDur()));
                if (playerService.isPng()){
                    mSeekBar.postDelayed(seekBarLoop, 1000);
                }
            }
        }
    };

    /**
     * animate is false when the screen only restores the state on connection, so the icon jumps
     * straight to pause.
     */
    private void onPlayerStarted(boolean animate){
        MorphButton playBtn = (MorphButton) findViewById(R.id.PlayerPlay);

        if(playBtn.getState() != MorphButton.MorphState.END) {
            playBtn.setState(MorphButton.MorphState.END, animate);
        }
        mSeekBar.setProgress(playerService.getPosn());
        mSeekBar.setMax(playerService.getDur());
        mSeekBar.postDelayed(seekBarLoop, 1000);
        mPlayerDuration.setText(getPlaytime(playerService.getPosn(), playerService.getDur()));

    }

    /**
     * Removing seekBarLoop stops the polling right away instead of waiting for its next isPng
     * check.
     */
    private void onPlayerStopped(){
        MorphButton playBtn = (MorphButton) findViewById(R.id.PlayerPlay);

        if(playBtn.getState() != MorphButton.MorphState.START) {
            playBtn.setState(MorphButton.MorphState.START, true);
        }
        mSeekBar.removeCallbacks(seekBarLoop);
    }
    /**
     * On completion the player screen closes.
     */
    private void onPlayerCompleted(){
        finish();
    }

    private void rewind(){
          // The service returns the new position, which is shown directly without reading getPosn
          // again.
          int newPos = playerService.rewindPlayer();
          mSeekBar.setProgress(newPos);
          mPlayerDuration.setText(getPlaytime(newPos, playerService.getDur()));
    }

    private void fastForward(){
        int newPos = playerService.fastFowardPlayer();
        mSeekBar.setProgress(newPos);
        mPlayerDuration.setText(getPlaytime(newPos, playerService.getDur()));
    }

    /**
     * The icon fades at once. The cached liked flag flips only after a successful response; a
     * failed one fades the icon back.
     */
    private void setLike(){

        // The track id goes into a query on the api_like string resource; the response body is
        // never read.
        String requestURL = getString(R.string.api_like) + "?action=likes" + "&trackid=" + mCurrentTrack.getId();

        // The icon moves to the opposite of the cached flag before the request is sent.
        if(mCurrentTrack.getLiked()){
            mLike.animate().alpha(0.5f).setDuration(200);
        }else{
            mLike.animate().alpha(1f).setDuration(200);
        }

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, requestURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The cached flag flips only here, on success.
                        mCurrentTrack.setLiked(!mCurrentTrack.getLiked());
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The flag was not flipped, so fading back to its value undoes the early fade.
                mLike.animate().alpha(mCurrentTrack.getLiked() ? 1f : 0.5f).setDuration(200);
            }
        }) {

        };
        // Add the request to the RequestQueue.
        RequestQueue requestQueue = Application.getInstance().getRequestQueue();
        requestQueue.add(stringRequest);
    }

    /**
     * Formats the current position and the duration as a playtime string
     *
     * @param currentTime in milliseconds
     * @param duration    in milliseconds
     * @return String with timestamps
     */
    private String getPlaytime(Integer currentTime, Integer duration) {
        // A position at or past the duration is clamped, so a position of 200000 with a duration
        // of 180000 gives "03:00 / 03:00".
        String timeString = "";

        if (currentTime >= duration) {
            timeString = convertDate(duration) + " / " + convertDate(duration);
        } else {
            timeString = convertDate(currentTime) + " / " + convertDate(duration);
        }
        return timeString;
    }

    /**
     * Converts milliseconds to human readable date string
     *
     * @param dateInMilliseconds
     * @return String
     */
    private String convertDate(Integer dateInMilliseconds) {
        // Hours are added only above one hour. For example, 3725000 ms gives the prefix "1:" plus
        // "02:05", so "1:02:05". 125000 ms gives "02:05".
        String dateFormat = "mm:ss";
        String hours = "";

        if (dateInMilliseconds > 3600000) {
            hours = Integer.toString(dateInMilliseconds / 3600000) + ":";
        }

        // Formatted in UTC, so that no time zone offset enters the minutes.
        Calendar elapsed = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        elapsed.setTimeInMillis(dateInMilliseconds);
        return hours + DateFormat.format(dateFormat, elapsed).toString();
    }
}
