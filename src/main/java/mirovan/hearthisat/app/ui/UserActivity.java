/*
 * Shows one user's profile: the UserModel passed in the "USER" intent extra fills a header (name,
 * avatar, blurred background), and a TrackFragment below lists that user's tracks. onCreate must
 * find the header views before calling setUser, because setUser and its network callbacks write
 * into them. The avatar also tints the status bar through a Palette. Tapping a track does not play
 * it here; the list and position go back to the caller as the activity result, and the activity
 * closes.
 */
package mirovan.hearthisat.app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.RSRuntimeException;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.graphics.Palette;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import mirovan.hearthisat.app.R;
import mirovan.hearthisat.app.model.TrackModel;
import mirovan.hearthisat.app.model.UserModel;
import mirovan.hearthisat.app.util.Blur;

public class UserActivity extends ActionBarActivity implements
        TrackFragment.OnFragmentItemTapListener,
        TrackFragment.OnFragmentScrollPositionListener {

    private RoundedImageView mUserHeaderImage;
    private UserModel mUserModel;
    /**
     * Palette built from the most recently loaded avatar bitmap; it stays null until the first
     * avatar response arrives.
     */
    private Palette mPalette;
    private boolean mUserHeaderImageVisible = true;
    private RelativeLayout mUserHeader;
    private FrameLayout mUserContentContainer;
    private ViewGroup.LayoutParams mUserContentContainerParams;
    private ImageButton mBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar is hidden because the layout supplies its own back button.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_user);

        mUserHeader = (RelativeLayout) findViewById(R.id.user_header);
        mUserContentContainer = (FrameLayout) findViewById(R.id.user_container);
        mBackButton = (ImageButton) findViewById(R.id.UserBackBtn);
        // setUser below needs mUserHeaderImage, both in its else branch and in its Volley
        // callbacks, so this lookup must stay before the call.
        mUserHeaderImage = (RoundedImageView) findViewById(R.id.user_header_image);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The launching intent must carry a parcelable UserModel under "USER"; its permalink and
        // URLs are read without null checks.
        mUserModel = getIntent().getParcelableExtra("USER");
        setUser(mUserModel);

        /* Retrieving and displaying the fragment */
        FragmentManager fragmentManager = getSupportFragmentManager();
        TrackFragment feed = new TrackFragment();
        // The feed URL is the api string resource, then the permalink, then a query. For permalink
        // "dj" it becomes "<api>dj?type=tracks".
        feed.setUrl(getString(R.string.api) + mUserModel.getPermalink() + "?type=tracks");
        // replace leaves this fragment as the only one in the container, including when the
        // activity is recreated.
        fragmentManager.beginTransaction().replace(R.id.user_container, feed).commit();

    }
    /** Setting options and actions from the options menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The settings item is consumed and does nothing.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the user's name, avatar and blurred background image in the header. */

    public void setUser(final UserModel userModel) {

        ImageView userBackground = (ImageView) findViewById(R.id.user_header_background);
        TextView userName = (TextView) findViewById(R.id.user_name);

        mUserModel = userModel;

        userName.setText(mUserModel.getUsername());
        // An empty avatar URL skips the network request and shows the bundled placeholder at once.
        if (userModel.getAvatar_url().length() > 0) {
            ImageRequest request = new ImageRequest(mUserModel.getAvatar_url(),
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            mUserHeaderImage.setImageBitmap(bitmap);
                            // Palette.generate runs synchronously inside the response callback.
                            mPalette = Palette.generate(bitmap);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // Status bar colouring needs API 21 or later. dark_color is the
                                // fallback when the palette finds no dark vibrant swatch.
                                getWindow().setStatusBarColor(mPalette.getDarkVibrantColor(
                                        getResources().getColor(R.color.dark_color)));
                            }
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mUserHeaderImage.setImageDrawable(
                                    getResources().getDrawable(R.drawable.user_ffffff_265));
                        }
                    });
            Application.getInstance().getRequestQueue().add(request);
        } else {
            mUserHeaderImage.setImageDrawable(
                    getResources().getDrawable(R.drawable.user_ffffff_265));
        }
        if (userModel.getBackground_url().length() > 0) {
            try {
                // The background image is loaded through a Blur transform constructed with 20. If
                // RSRuntimeException is thrown here, the colour filter below is skipped too.
                Picasso.with(getApplicationContext()).load(userModel.getBackground_url()).transform(
                        new Blur(getApplicationContext(), 20)
                ).into(userBackground);
                // A MULTIPLY filter with grey 123 scales each channel to about 123/255 (roughly
                // 48%), darkening the image. The else branch applies the same filter when there is
                // no background URL.
                userBackground.setColorFilter(Color.rgb(123, 123, 123),
                        PorterDuff.Mode.MULTIPLY);
            } catch (RSRuntimeException e) {
                e.printStackTrace();
            }
        } else {
            userBackground.setColorFilter(Color.rgb(123, 123, 123),
                    PorterDuff.Mode.MULTIPLY);
        }

    }

    @Override
    public void onTrackListItemTap(ArrayList<TrackModel> trackList, int position) {
        Intent returnIntent = new Intent();
        // The caller receives the whole list plus the tapped index under "TRACKLIST" and
        // "TRACKPOSITION".
        returnIntent.putParcelableArrayListExtra("TRACKLIST", trackList);
        returnIntent.putExtra("TRACKPOSITION", position);
        setResult(RESULT_OK, returnIntent);
        finish();
        // Called after finish so that the exit uses these animations.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_shrink_fade_out_from_bottom);
    }

    /**
     * Scroll changes from the fragment are received but ignored.
     */
    @Override
    public void onScrollPositionChange(int scrollPosition) {
    }
}
