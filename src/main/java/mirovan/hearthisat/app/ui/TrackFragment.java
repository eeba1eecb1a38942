/*
 * Shows a paged list of tracks from the JSON endpoint set with setUrl, in a ListFragment that
 * supports pull-to-refresh. fetch adds page, count and the user's auth string to the URL, sends a
 * Volley JsonArrayRequest, turns each object into a TrackModel and appends it to trackList, which
 * TracksAdapter displays. Scrolling near the end raises page and fetches again, while isLoading
 * and noMoreItems stop duplicate or useless requests. Refreshing cancels requests tagged with this
 * fragment, clears the list and starts again at page 1. The host activity must implement both
 * listener interfaces; it receives item taps and the list's scroll offset.
 */
package mirovan.hearthisat.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mirovan.hearthisat.app.Persistance;
import mirovan.hearthisat.app.R;
import mirovan.hearthisat.app.adapter.TracksAdapter;
import mirovan.hearthisat.app.model.TrackModel;

public class TrackFragment extends ListFragment implements
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Must be set before onActivityCreated for the first page to load. Null or empty only logs a
     * message.
     */
    private String baseUrl;
    private Persistance persistance;
    private SwipeRefreshLayout swipeLayout;
    private TracksAdapter adapter;
    /**
     * 1-based. onScroll raises it before each further fetch, and onRefresh puts it back to 1.
     */
    private int page = 1;
    /**
     * Page size. A reply with fewer items than this marks the last page.
     */
    private int count = 20;
    /**
     * True from fetch until the response or error handler runs. It stops onScroll from asking for
     * another page meanwhile.
     */
    private boolean isLoading = false;
    /**
     * Set by a short page, a parse error or a network error. Only onRefresh clears it.
     */
    private boolean noMoreItems = false;
    private OnFragmentItemTapListener mItemTapCallback;
    private OnFragmentScrollPositionListener mScrollPositionCallback;
    /**
     * The same list backs the adapter and goes to the tap callback, so its indices match list
     * positions.
     */
    private ArrayList<TrackModel> trackList = new ArrayList<>();
    private View view;
    private String mTitle = "";

    public static final int TIMEOUT_MS = 15000;
    public static final int MAX_RETRIES = 3;
    /**
     * Volley's DefaultRetryPolicy adds timeout × multiplier on each retry, so with 1 the 15000 ms
     * timeout becomes 30000, 60000 and 120000 over the 3 retries.
     */
    public static final float BACKOFF_MULT = 1f;


    /**
     * No arguments are stored; the host calls setUrl and setTitle after creating the fragment.
     */
    public static TrackFragment newInstance() {
        TrackFragment fragment = new TrackFragment();
        return fragment;
    }

    public String getUrl() {
        return baseUrl;
    }

    public void setUrl(String _url) {
        baseUrl = _url;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    private void fetch() {
        if (!TextUtils.isEmpty(baseUrl)) {
            // The joiner depends on whether baseUrl already has a query. For example,
            // "…/feed?type=new" gives "…/feed?type=new&page=2&count=20&" followed by the auth
            // string.
            char glue = '?';
            if (baseUrl.indexOf(glue) > -1) {
                glue = '&';
            }
            // the query string is already started after the paging parameters
            String url = baseUrl + glue + "page=" + page + "&count=" + count + '&' + persistance.getUserAuthString();
            VolleyLog.d(TAG, url);
            isLoading = true;
            // The spinner appears only if loading still runs after 150 ms, so fast replies don't
            // flash it.
            swipeLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!swipeLayout.isRefreshing() && isLoading == true) {
                        swipeLayout.setRefreshing(true);
                    }
                }
            }, 150);

            JsonArrayRequest trackReq = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                // With count 20, a reply of 7 items is still parsed but ends
                                // paging. A reply of 0 items only updates the empty or filled view
                                // and returns early.
                                if (response.length() < count) {
                                    noMoreItems = true;
                                    if (response.length() == 0) {
                                        if (trackList.size() > 0) {
                                            filledView();
                                        } else {
                                            emptyView();
                                        }
                                        swipeLayout.setRefreshing(false);
                                        isLoading = false;
                                        return;
                                    }
                                }
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject obj = response.getJSONObject(i);
                                    JSONObject user = obj.getJSONObject("user");
                                    // Every key must be present, because getString, getBoolean and
                                    // getInt throw JSONException on a missing key. Tracks parsed
                                    // before a bad object stay in the list.
                                    TrackModel track = new TrackModel(
                                            obj.getString("id"),
                                            obj.getString("title"),
                                            obj.getString("artwork_url"),
                                            obj.getString("genre"),
                                            obj.getString("stream_url"),
                                            user.getString("username"),
                                            obj.getString("playback_count"),
                                            obj.getString("favoritings_count"),
                                            obj.getBoolean("favorited"),
                                            "0",
                                            obj.getString("comment_count"),
                                            obj.getString("download_url"),
                                            obj.getInt("downloadable"),
                                            obj.getInt("duration"),
                                            obj.getString("created_at")
                                    );
                                    trackList.add(track);
                                    if (trackList.size() > 0) {
                                        filledView();
                                    } else {
                                        emptyView();
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // After a malformed reply no further pages are requested until a
                                // refresh.
                                noMoreItems = true;
                            }

                            // notify data changes to list adapater
                            adapter.notifyDataSetChanged();
                            swipeLayout.setRefreshing(false);
                            isLoading = false;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed page also stops paging, and the screen keeps whichever view
                            // matches the tracks already loaded.
                            VolleyLog.d(TAG, "Error: " + error.getMessage());
                            swipeLayout.setRefreshing(false);
                            isLoading = false;
                            noMoreItems = true;
                            if (trackList.size() > 0) {
                                filledView();
                            } else {
                                emptyView();
                            }

                        }
                    }
            );
            RetryPolicy retryPolicy = new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULT);
            trackReq.setRetryPolicy(retryPolicy);
            // The tag lets onRefresh cancel this request through cancelAll(this).
            trackReq.setTag(this);
            Application.getInstance().getRequestQueue().add(trackReq);
        } else {
            Log.v(TAG, "no url to fetch");
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the activity; fetch uses this instance for the auth
        // string.
        this.persistance = new Persistance(getActivity().getApplicationContext());
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created only when none is set yet, and it wraps trackList directly.
        if (getListAdapter() == null) {
            adapter = new TracksAdapter(getActivity(), trackList);
            setListAdapter(adapter);
        }
        // load more items when the list end is reached
        this.getListView().setOnScrollListener(this);
        // The first page is requested once the list view exists, because the scroll listener and
        // the swipe layout are needed by then. A view made again keeps the tracks already loaded
        // or still loading.
        if (trackList.isEmpty() && !isLoading) {
            fetch();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // swipeLayout must exist before fetch runs, because fetch posts to it and toggles its
        // spinner.
        view = inflater.inflate(R.layout.fragment_track_list, container, false);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.secondary_color, R.color.third_color);
        return view;
    }

    /**
     * The host activity must implement both interfaces; otherwise attaching fails with a
     * ClassCastException that names the missing interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mItemTapCallback = (OnFragmentItemTapListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentItemTapListener");
        }
        try {
            mScrollPositionCallback = (OnFragmentScrollPositionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentScrollPositionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // clear interface
        mItemTapCallback = null;
        mScrollPositionCallback = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes it puts its own title on the host activity.
        getActivity().setTitle(getTitle());
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (mItemTapCallback != null) {
            // The host gets the whole list plus the position, so it can play any entry or the ones
            // after it.
            mItemTapCallback.onTrackListItemTap(trackList, position);
        }


    }

    @Override
    public void onRefresh() {
        // State is reset before fetch so that the next response fills page 1 into an empty list. A
        // page still loading is cancelled, so its answer never reaches the new list.
        Application.getInstance().getRequestQueue().cancelAll(this);
        // The adapter is notified right after clearing, so the view never shows items from the old
        // list.
        trackList.clear();
        adapter.notifyDataSetChanged();
        page = 1;
        noMoreItems = false;
        fetch();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {


        if (totalItemCount != 0) {
            if (view == null) {
                return;
            }

            if (view.getChildAt(0) == null) {
                return;
            }

            View c = view.getChildAt(0);
            // The offset is estimated from rows above times the height of the first row, minus
            // that row's top. For example, a first visible position of 3, a height of 100 and a
            // top of -40 give 40 + 300 = 340.
            int scrollY = (-c.getTop()) + view.getFirstVisiblePosition() * c.getHeight();

            mScrollPositionCallback.onScrollPositionChange(scrollY);

            // The next page loads within 5 rows of the end. For example, 30 + 6 + 5 = 41 ≥ 40
            // total rows triggers page++ and a fetch.
            if ((firstVisibleItem + visibleItemCount + 5) >= totalItemCount && isLoading == false && noMoreItems == false) {
                Log.d(TAG, "list end reached");
                page++;
                fetch();
            }
        }


    }

    /**
     * Cross-fades to the empty message. filledView does the reverse, so only one of the two is
     * visible.
     */
    private void emptyView() {
        ListView list = (ListView) view.findViewById(android.R.id.list);
        TextView empty = (TextView) view.findViewById(R.id.emptyView);
        list.animate().alpha(0f).setDuration(100);
        empty.animate().alpha(1f).setDuration(300);
    }

    private void filledView() {
        ListView list = (ListView) view.findViewById(android.R.id.list);
        TextView empty = (TextView) view.findViewById(R.id.emptyView);
        list.animate().alpha(1f).setDuration(300);
        empty.animate().alpha(0f).setDuration(100);
    }

    /**
     * Implemented by the host activity and called from onListItemClick.
     */
    public interface OnFragmentItemTapListener {
        public void onTrackListItemTap(ArrayList<TrackModel> myList, int position);
    }

    /**
     * Receives the pixel offset worked out in onScroll on every scroll event while the list has
     * items.
     */
    public interface OnFragmentScrollPositionListener {
        public void onScrollPositionChange(int scrollPosition);
    }
}
