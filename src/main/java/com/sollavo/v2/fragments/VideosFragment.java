/*
 * Lists posts for one content type and page source, reading them from SollavoDataStore and showing
 * them through a GenericListAdapter. onStart registers for fetch notifications under a key built
 * from the content type and the page's source, then shows the cached posts or the loading
 * indicator; onStop unregisters with the same key. Fetched posts replace the held list and are
 * shown unfiltered, and a search filters that list by title without fetching. Pull to refresh and
 * the error view's retry both force a new fetch, whose result returns through the listener. The
 * host activity must be a PlayerBaseActivity.
 */
package com.sollavo.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.adapter.GenericListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A page listing the posts of its content type and its page's source from SollavoDataStore, with
 * pull to refresh and a search by title; a tapped post goes to onPostClicked.
 */
public abstract class VideosFragment extends BaseFragment implements GenericListAdapter.GenericListListener {
    /**
     * The concrete subclass's simple name, not "VideosFragment".
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Set in onAttach; the cast throws ClassCastException when the host activity is not a
     * PlayerBaseActivity.
     */
    protected PlayerBaseActivity parent;
    /**
     * Resumed, so the page the user sees.
     */
    protected boolean isActuallyVisible;
    /**
     * The full list from the last fetch or the cache; doSearch always filters from this list, and
     * it is empty until posts arrive.
     */
    private List<PostModel> posts = new ArrayList<>();
    private GenericListAdapter adapter;
    private SwipeRefreshLayout swipe;
    private View empty;
    private View loadingIndicator;

    protected abstract PostsModel.Type getContentType();

    protected abstract String getNotificationType();

    protected abstract void onPostClicked(PostModel post, View view, int position);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        parent = (PlayerBaseActivity) context;
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.videos_fragment, container, false);
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        // These views are set up in setupCreatedView, which the base class calls from
        // onViewCreated, so they exist before onStart uses them.
        RecyclerView list = view.findViewById(R.id.videosList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new GenericListAdapter(getContext(), getDrawerItemType(), this);
        list.setAdapter(adapter);
        // Clearing the filters shows every held post again.
        view.findViewById(R.id.clearFilters).setOnClickListener(v -> doSearch(null));
        empty = view.findViewById(R.id.emptyView);
        loadingIndicator = view.findViewById(R.id.loading_indicator_parent);
        swipe = view.findViewById(R.id.swipeToRefresh);
        swipe.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.accent));
        // A pull forces a fetch; the spinner stops in hideLoadingIndicator once the result or the
        // failure arrives.
        swipe.setOnRefreshListener(this::retryMainModelRequest);
    }

    private String getListenerKey() {
        // Built the same way in onStart and onStop, so unregistering matches the registration.
        return SollavoDataStore.getPostsNotificationName(getContentType(), getPageSourceValue());
    }

    @Override
    public void onStart() {
        super.onStart();
        SollavoDataStore dataStore = SollavoDataStore.getInstance();
        // Registers before reading the cache, so a fetch that finishes after the read is still
        // heard.
        dataStore.registerListener(this, getListenerKey());
        // Passes false, where retryMainModelRequest passes true to force a fetch.
        PostsModel cached = dataStore.getPosts(getContentType(), getPageSourceValue(), false);
        // An empty cache shows the loading indicator until notifiedModelFetched or
        // notifiedModelFetchFailed hides it.
        if (cached.getPosts().isEmpty()) {
            showLoadingIndicator();
        } else {
            setPosts(cached.getPosts());
        }
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, so no notification reaches the page once it has
        // stopped.
        SollavoDataStore.getInstance().unregisterListener(this, getListenerKey());
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only between onResume and onPause.
        isActuallyVisible = true;
    }

    @Override
    public void onPause() {
        isActuallyVisible = false;
        super.onPause();
    }

    @Override
    protected void retryMainModelRequest() {
        // The returned model is ignored; the forced fetch answers through notifiedModelFetched or
        // notifiedModelFetchFailed.
        SollavoDataStore.getInstance().getPosts(getContentType(), getPageSourceValue(), true);
    }

    @Override
    public void notifiedModelFetched(String notificationName, Object model) {
        // Other model types are ignored.
        if (model instanceof PostsModel) {
            setPosts(((PostsModel) model).getPosts());
        }
    }

    @Override
    public void notifiedModelFetchFailed(String notificationName, Throwable error) {
        // true makes the base class show the error view; this override also hides the spinner and
        // stops the refresh animation.
        hideLoadingIndicator(true);
    }

    private void setPosts(List<PostModel> posts) {
        // Replaces the held list, and doSearch(null) then shows all of it, so a filter typed
        // earlier is dropped when new posts arrive.
        this.posts = posts;
        hideLoadingIndicator(false);
        hideErrorContainer();
        doSearch(null);
    }

    /**
     * Shows the posts whose title holds the query, whatever the case; all of them for no query.
     */
    public void doSearch(String query) {
        List<PostModel> found = new ArrayList<>();
        for (PostModel post : posts) {
            // Case-insensitive substring match: the query "news" matches the title "Evening NEWS".
            // A null title never matches a non-empty query, and a null or empty query matches
            // everything.
            if (TextUtils.isEmpty(query) || (post.getTitle() != null && post.getTitle().toLowerCase().contains(query.toLowerCase()))) {
                found.add(post);
            }
        }
        adapter.setItems(found);
        // The empty view shows whenever no post matches, including when no posts have arrived.
        empty.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void searchProcessing(String query) {
        doSearch(query);
    }

    @Override
    protected void showLoadingIndicator() {
        // Needs the views from setupCreatedView; it is called from onStart and from the error
        // view's retry, after they exist.
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoadingIndicator(boolean isFailed) {
        // The base call shows the error view on failure; the spinner and the refresh animation
        // stop either way.
        super.hideLoadingIndicator(isFailed);
        loadingIndicator.setVisibility(View.GONE);
        swipe.setRefreshing(false);
    }

    @Override
    public void onItemClick(Model item, int position) {
    }

    @Override
    public void onItemClick(Model item, View view, int position) {
        // The adapter is only given PostModel lists in this class, so the cast holds.
        onPostClicked((PostModel) item, view, position);
    }
}
