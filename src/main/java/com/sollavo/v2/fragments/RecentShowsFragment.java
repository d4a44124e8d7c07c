/*
 * Lists the user's recently played posts, which are read from PreferenceSettings, in a
 * RecyclerView with swipe-to-refresh, a text filter and an empty view. setVideos rebuilds the
 * backing _videos list on resume and on refresh. Offline it keeps only posts whose show is fully
 * downloaded. It then pushes a copy of that list to GenericListAdapter through update, onUpdated
 * and setVideos(ArrayList). Filtering through onSearchShow and updateList changes only the
 * adapter's items, never _videos, so the clear-filters button restores the full list by pushing
 * _videos again. Tapping an item opens ExpandedPlayerActivity in video or audio mode.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.activities.PlayerBaseActivity;
import com.sollavo.v2.adapter.GenericListAdapter;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.FullPlayerUtils;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class RecentShowsFragment extends BaseFragment implements GenericListAdapter.GenericListListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    String filterType;
    private ArrayList<PostModel> _videos;
    protected GenericListAdapter videosAdapter;
    SwipeRefreshLayout swipe;
    SearchView searchView;
    View empty;
    private ProgressBar mProgressBar;
    private final static String NON_ALPHABET_PREFIX_REGEX = "^[^a-zA-Z\u05d0-\u05ea]+";
    private ViewGroup mProgressBarParent;
    private RecyclerView videosList;
    Button clearFilters;

    @Override
    public String analyticsEventName() {
        return "tab-recent-shows";
    }

    public void update() {
        onUpdated();
    }


    /**
     * Resets the adapter to the whole unfiltered _videos list. The clear-filters button relies on
     * this to drop any search filter.
     */
    public void onUpdated() {
        setVideos(_videos);
    }

    @Override
    protected void retryMainModelRequest() {
        //stub
    }

    public void onSearchShow(String text) {
        Logger.logD( "V adapter onSearchShow");
        if (_videos == null) return;
        updateList(text);
    }

    /**
     * Builds a new list instead of filtering _videos in place, so the full list survives for later
     * searches and for clear filters. An empty or null query shows every post.
     */
    private void updateList(String text) {
        List<PostModel> filteredVideos;

        if (_videos == null) return;

        filteredVideos = new ArrayList<>();
        if(!TextUtils.isEmpty(text)) {
            for(PostModel showData: _videos) {
                String title = showData.getTitle().replaceFirst(NON_ALPHABET_PREFIX_REGEX, "");
                try {
                    // Matching ignores case and uses the title with its prefix stripped. The query
                    // "show" matches "123 - Morning Show" after stripping, and a query longer than
                    // the stripped title never matches.
                    if(title.length() >= text.length() && title.toLowerCase().contains(text.toLowerCase())) {
                        filteredVideos.add(showData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            filteredVideos.addAll(_videos);
        }

        videosAdapter.setItems(new ArrayList<>(filteredVideos));
    }

    @Override
    public View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.videos_fragment, container, false);
    }

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECENTSHOWS;
    }

    public RecyclerView getScrollView() {
        return videosList;
    }

    @Override
    public void setupCreatedView(View view, Bundle savedInstanceState) {
        videosList = view.findViewById(R.id.videosList);
        videosList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The fragment passes itself as the adapter's listener, so taps arrive in onItemClick.
        videosAdapter = new GenericListAdapter(getContext(), getDrawerItemType(), this);
        videosList.setAdapter(videosAdapter);

        filterType = "";
        clearFilters = view.findViewById(R.id.clearFilters);
        clearFilters.setText(LocaleUtils.getInstance().getString(R.string.clear_filters_title));
        clearFilters.setOnClickListener(this);

        empty = view.findViewById(R.id.emptyView);

        swipe = view.findViewById(R.id.swipeToRefresh);
        swipe.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.accent));
        swipe.setOnRefreshListener(this);
        mProgressBar = view.findViewById(R.id.loadingProgressBar);
        mProgressBarParent = view.findViewById(R.id.loading_indicator_parent);

        // Runs last because it tints mProgressBar, which is only found just above.
        setupProgressColor();
    }

    private void setupProgressColor(){
        if (PreferenceSettings.getInstance().isDarkMode()) {
            int color = ContextCompat.getColor(getActivity(), R.color.gray11);
            mProgressBar.getIndeterminateDrawable().setTint(color);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the clear-filters button is handled; clicks from any other view do nothing.
        switch(v.getId()) {
            case R.id.clearFilters:
                onUpdated();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logD( "RecentShowsFragment onResume");
        // The list is rebuilt on every resume, so posts played elsewhere, or a change in
        // connectivity, show up when the user returns.
        setVideos();
        AnalyticsHelper.reportClosePost();
    }

    @Override
    public void onItemClick(final Model item, final int position) {
    }

    @Override
    public void onItemClick(final Model item, final View view, final int position) {
        AnalyticsHelper.recentShowsItemSelected(position);
        // Assumes every adapter item is a PostModel; any other Model type would throw a
        // ClassCastException here.
        onPostClicked((PostModel) item, view);
    }
    protected void onPostClicked(final PostModel item, final View view) {
        // Playback is stopped before a video opens, so audio from the playback service does not
        // keep playing under the video.
        if (item.getType() == PostModel.Type.VIDEO) {
            PlaybackServiceHelper.stop(getActivity().getApplicationContext());
            Intent intent = ExpandedPlayerActivity.getVideoIntent(getContext(), item.getClickURL(), item.getTitle(),item.getSummary(),false,false,false);
            ((PlayerBaseActivity)getActivity()).startActivity(intent, null, true, false, false);
        } else {
            // Non-video posts open the expanded player with autoplay on, as a normal
            // (non-deep-link) launch that cannot act as home, and carry the post's show and its
            // continuous-play flag.
            Intent intent = new Intent(getActivity(), ExpandedPlayerActivity.class);
            intent.putExtra(ExpandedPlayerActivity.AUTOPLAY_KEY, true);
            intent.putExtra(ExpandedPlayerActivity.FROM_DEEPLINK_KEY, false);
            intent.putExtra(ExpandedPlayerActivity.CAN_BE_USED_AS_HOME_KEY, false);
            intent.putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, item.getShow());
            intent.putExtra("continuousPlay", item.isContinuousPlay());
            if (item.getCalendar()!= null) {
                intent.putExtra(ExpandedPlayerActivity.ADD_DATE_KEY, DateHelper.getPlayerTime(item.getCalendar()));
            }
            intent.putExtra(ExpandedPlayerActivity.SOURCE_KEY, getPageSourceValue());
            // Stores this page as the last selected source, in addition to sending it in the
            // intent.
            PreferenceSettings.getInstance().setLastSelectedSources(getPageSourceValue());
            ((PlayerBaseActivity)getActivity()).startActivity(intent, null, true, false, false);
            getActivity().overridePendingTransition(R.anim.push_up, R.anim.hold);
        }
    }

    @Override
    public void onRefresh() {
        // The refresh event is reported even when the data store has nothing to reload.
        AnalyticsHelper.refreshContentEvent(this.getClass());
        // Reloads only when client features exist and define this page; otherwise the refresh
        // spinner is just turned off.
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            if (SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType()) != null) {
                setVideos();
            } else {
                setRefreshing(false);
            }
        } else {
            setRefreshing(false);
        }
    }

    @Override
    public void setPodcastsResult(final String filterType) {
    }

    void setRefreshing(boolean isRefreshing) {
        // The empty view is shown when _videos is null or has no posts, and hidden otherwise, each
        // time the refresh state changes.
        empty.setVisibility((_videos != null && _videos.size() > 0) ? View.GONE : View.VISIBLE);
        swipe.setRefreshing(isRefreshing);
    }
    /**
     * Rebuilds _videos from the stored recent posts, updates the adapter, reapplies any active
     * search text and hands the list to the full player. It always ends by hiding the progress
     * container and stopping the refresh spinner.
     */
    private void setVideos() {
        Logger.logD("RecentShowsFragment SetVideos");
        // When there is no connection, _videos is cleared and refilled rather than replaced. Posts
        // that have no show, or whose show's download status differs from STATUS_DOWNLOADED, are
        // dropped.
        if (!ConnectionListener.getInstance().checkConnection()) {
            List<PostModel> recentList = PreferenceSettings.getInstance().getRecentPosts();
            if (_videos == null) {
                _videos = new ArrayList<>();
            } else {
                _videos.clear();
            }

            // offline: keep only posts whose show has download status 2
            for (PostModel post : recentList) {
                if (post.getShow() != null) {
                    if (ShowsDownloadManager.getInstance(getContext()).getStatus(post.getShow()) == ShowsDownloadManager.STATUS_DOWNLOADED) {
                        _videos.add(post);
                    }
                }
            }
        } else {
            List<PostModel> recentList = PreferenceSettings.getInstance().getRecentPosts();
            // Online, every recent post is kept in a fresh copy of the stored list.
            _videos = new ArrayList<>(recentList);
        }

        // An empty result empties the adapter too, so no stale posts stay behind the empty view.
        update();
        if (_videos != null && !_videos.isEmpty()) {
            if (isAdded() && getActivity() != null) {
                if(searchView != null) {
                    // A non-empty query left in the search view is applied again, so a refresh
                    // does not silently undo the user's filter.
                    String text = searchView.getQuery().toString();
                    if(!TextUtils.isEmpty(text)) showSearch(text);
                }

                ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
                // Playlist items are set only when the client features exist and report player
                // items as available. The full player's list then matches this page.
                if (clientFeaturesModel != null && clientFeaturesModel.isPlayerItemsAvailable()) {
                    FullPlayerUtils.getInstance().setPlaylistItems(_videos, getDrawerItemType());
                }
            }
            hideErrorContainer();
            mProgressBarParent.setVisibility(View.GONE);
        }
        mProgressBarParent.setVisibility(View.GONE);
        setRefreshing(false);
    }

    void setVideos(ArrayList<PostModel> videos) {
        if(videos != null) {
            // The adapter gets a shallow clone, so later changes to _videos's membership do not
            // show through until the list is pushed again. A null list leaves the adapter
            // unchanged.
            videosAdapter.setItems((ArrayList<PostModel>) videos.clone());
        }
    }

    void showSearch(String text) {
        onSearchShow(text);
    }

    @Override
    public void showToast(String text) {
        // The toast always shows the localized bad-request string; the text argument is not read.
        Toast.makeText(getContext(),
                LocaleUtils.getInstance().getString(R.string.voice_command_bad_request), Toast.LENGTH_LONG).show();
    }

    @Override
    public void notifiedModelFetched(String url, Object model) { }

    @Override
    public void notifiedModelFetchFailed(String url, Throwable t) { }

    @Override
    public void setParentSearchView(SearchView searchView) {
        //stub
    }

    @Override
    public void onFragmentVisibilityChanged(boolean isVisible) {
        //stub
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean updateShow) {
        //stub
    }

    @Override
    protected void hideLoadingIndicator(final boolean isFailed) {
        // No null checks here, unlike showLoadingIndicator, so this must run only after
        // setupCreatedView has found both views.
        super.hideLoadingIndicator(isFailed);
        mProgressBarParent.setVisibility(View.GONE);
        swipe.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showLoadingIndicator() {
        // The null checks allow this to be called before setupCreatedView, when neither view has
        // been found yet. Showing the spinner hides the swipe layout and with it the list.
        if(mProgressBarParent != null) {
            mProgressBarParent.setVisibility(View.VISIBLE);
        }
        if(swipe != null){
            swipe.setVisibility(View.GONE);
        }
    }
}
