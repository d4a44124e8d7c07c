/*
 * Shows premium podcast posts using the list behaviour inherited from VideosFragment, and opens a
 * premium podcast screen when a post is tapped. Three overrides fix the page type, content type,
 * notification type and analytics name that the base class uses. A tap goes from onPostClicked to
 * showPremiumIntent, which copies the post's title, subtitle, image, source, optional date and a
 * subscription SKU name into the launched activity's extras. Search runs only while the fragment
 * is actually visible.
 */
package com.sollavo.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.analytics.AnalyticsHelper;
import com.sollavo.v2.activities.PremiumPodcastsActivity;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;
import com.bralevio.v2.rc.R;

public class PodcastsPremiumFragment extends VideosFragment {

    @Override
    public PageModel.Type getDrawerItemType() {
        return PageModel.Type.PODCAST_PREMIUM;
    }

    @Override
    protected PostsModel.Type getContentType() {
        return PostsModel.Type.PODCASTS_PREMIUM;
    }

    @Override
    public void refreshPage(ShowModel show, SongModel song, boolean updateshow) {
        //stub
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostClicked(PostModel post, View view, int position) {
        // The analytics event is sent before the activity opens, so it is logged even if the
        // launch fails.
        AnalyticsHelper.ondemandItemSelected(position);
        showPremiumIntent(post);
    }

    @Override
    public void searchProcessing(String query) {
        // A hidden fragment sharing the same search box would otherwise run its own search and
        // send its own analytics event for the same query.
        if(this.isActuallyVisible) {
            AnalyticsHelper.searchSearch("ondemand");
            doSearch(query);
        }
    }

    private void showPremiumIntent(PostModel post) {
        Log.d(TAG, "User pressed on premium post. Selected Post name is " + post.getTitle());

        Intent intent = new Intent(getActivity(), PremiumPodcastsActivity.class);
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, post.getTitle());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, post.getSubtitle());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY, post.getImageUrl());
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, post.getSource());
        // The date extra is added only when the post has a calendar. When it is missing, the
        // receiving screen gets no date key at all.
        if (post.getCalendar() != null)
            intent.putExtra("com.sollavo.activities.expanded.ADD DATE", DateHelper.getPlayerTime(post.getCalendar()));

        // The SKU falls back to "sub1" only when there are no fragment arguments. If arguments
        // exist but hold no "skuName" entry, Bundle.getString returns null and a null SKU is put
        // into the intent.
        String skuName = "sub1";
        if(getArguments() != null) skuName = getArguments().getString("skuName");
        intent.putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, skuName);
        parent.startActivity(intent, null, true, false,false);
        parent.overridePendingTransition(R.anim.push_up, R.anim.hold);
    }

    @Override
    protected String getNotificationType() {
        return "PODCASTS_PREMIUM_POSTS_NOTIFICATION";
    }

    @Override
    public String analyticsEventName() {
        return "tab-podcast-premium";
    }
}
