package mirovan.hearthisat.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mirovan.hearthisat.app.R;
import mirovan.hearthisat.app.adapter.CategoryAdapter;
import mirovan.hearthisat.app.model.CategoryModel;

/**
 * A simple {@link ListFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CategoryFragment.OnFragmentItemTapListener} interface
 * to handle interaction events.
 * Use the {@link CategoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CategoryFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Volley adds timeout × multiplier on each retry. With 15000 ms, a multiplier of 1 and 3
     * retries, up to four attempts run with timeouts of 15, 30, 60 and 120 seconds.
     */
    public static final float BACKOFF_MULT = 1f;
    public static final int MAX_RETRIES = 3;
    public static final int TIMEOUT_MS = 15000;
    private static final String TAG = MainActivity.class.getSimpleName();
    private List<CategoryModel> categoryModelList = new ArrayList<>();
    private String mTitle = "";
    private OnFragmentItemTapListener mListener;
    private CategoryAdapter adapter;
    private SwipeRefreshLayout swipeLayout;
    private View view;
    /**
     * An empty title means "not set". The string resource is resolved lazily because getString()
     * needs the fragment to be attached.
     */
    public String getTitle() {
        if ("".equals(mTitle)) {
            mTitle = this.getString(R.string.menu_title_categories);
        }
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment CategoryFragment.
     */
    public static CategoryFragment newInstance(String param1, String param2) {
        CategoryFragment fragment = new CategoryFragment();
        return fragment;
    }

    public CategoryFragment() {
        // Required empty public constructor
    }

    /**
     * Reloads all categories. The list is emptied and the adapter notified first, so stale rows
     * disappear while the request runs.
     */
    private void fetch()
    {
        this.categoryModelList.clear();
        this.adapter.notifyDataSetChanged();

        // When triggered by a swipe the indicator is already showing, so it is only switched on
        // for programmatic loads.
        if(!swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(true);
        }

        JsonArrayRequest categoryReq = new JsonArrayRequest(this.getString(R.string.api_category),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, response.toString());

                        // Each answer holds every category, so it replaces what an earlier fetch
                        // added. A JSONException aborts the loop. Categories parsed before the bad
                        // entry stay in the list and are still shown.
                        CategoryFragment.this.categoryModelList.clear();
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject obj = response.getJSONObject(i);
                                CategoryModel category = new CategoryModel();

                                category.setName(obj.getString("name"));
                                category.setApi_url(obj.getString("api_url"));
                                category.setId(obj.getString("id"));
                                category.setUrl(obj.getString("url"));

                                CategoryFragment.this.categoryModelList.add(category);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Volley delivers responses on the main thread, so the adapter and
                        // indicator can be updated here directly.
                        adapter.notifyDataSetChanged();
                        swipeLayout.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                // On failure the list stays empty because fetch() cleared it before the request.
                swipeLayout.setRefreshing(false);
            }
        });

        //setting timeout for request
        RetryPolicy policy = new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULT);
        categoryReq.setRetryPolicy(policy);

        // Add the request to the RequestQueue.
        Application.getInstance().getRequestQueue().add(categoryReq);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created only once. On later calls the existing adapter is kept, since it
        // is bound to the same categoryModelList.
        if(this.getListAdapter() == null) {
            adapter = new CategoryAdapter(this.getActivity(), this.categoryModelList);
            setListAdapter(adapter);
        }
        // Categories are reloaded each time the hosting activity is created.
        fetch();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_category_list, container, false);
        // ListFragment finds its list by android.R.id.list, so fragment_category_list has to
        // contain a ListView with that id.
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.secondary_color,
                R.color.third_color);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time if the host activity cannot receive category taps.
            mListener = (OnFragmentItemTapListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentItemTapListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that taps after detaching do not reach the old activity. onListItemClick
        // checks for null.
        mListener = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        this.getActivity().setTitle(this.getTitle());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if(mListener != null)
        {
            // The position indexes categoryModelList directly, because that list backs the adapter
            // row for row.
            mListener.onCategoryItemTap(this.categoryModelList.get(position));
        }
    }

    @Override
    public void onRefresh() {
        fetch();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentItemTapListener {
        public void onCategoryItemTap(CategoryModel model);
    }
}
