/*
 * Reads the premium podcast screen's details from the Intent extras once, in the constructor, and
 * lists the premium posts of one source. start shows the details, registers with SollavoDataStore
 * under the PODCASTS_PREMIUM notification name for that source, then shows the posts the store
 * already holds. Each later fetch for that name replaces the list through onModelFetched. stop
 * unregisters under the same name, so each start needs a matching stop; fetch failures are
 * ignored, leaving the last list shown.
 */
package com.sollavo.v2.presenters;

import android.content.Intent;

import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;

import java.util.List;

/**
 * The premium podcasts screen: the extras it is opened with (its title, description, image, list
 * source and the SKU that unlocks it), and the premium posts of that source, handed to the view
 * while it is started.
 */
public class PremiumPodcastPresenter implements DataStore.ModelsListener {
    public static final String PREMIUM_TITLE_KEY = "PREMIUM_TITLE_KEY";
    public static final String PREMIUM_DESCRIPTION_KEY = "PREMIUM_DESCRIPTION_KEY";
    public static final String PREMIUM_IMAGE_KEY = "PREMIUM_IMAGE_KEY";
    public static final String PREMIUM_LIST_SOURCE_KEY = "PREMIUM_LIST_SOURCE_KEY";
    public static final String PREMIUM_SKU_NAME_KEY = "PREMIUM_SKU_NAME_KEY";

    public interface PremiumPodcastView {
        void showDetails(String title, String description, String imageUrl);

        void showPodcasts(List<PostModel> podcasts);
    }

    private final PremiumPodcastView view;
    private final String title;
    private final String description;
    private final String imageUrl;
    private final String listSource;
    private final String skuName;

    public PremiumPodcastPresenter(PremiumPodcastView view, Intent intent) {
        this.view = view;
        // A missing extra reads as null; a null listSource still goes into the notification name
        // and the posts request.
        title = intent.getStringExtra(PREMIUM_TITLE_KEY);
        description = intent.getStringExtra(PREMIUM_DESCRIPTION_KEY);
        imageUrl = intent.getStringExtra(PREMIUM_IMAGE_KEY);
        listSource = intent.getStringExtra(PREMIUM_LIST_SOURCE_KEY);
        skuName = intent.getStringExtra(PREMIUM_SKU_NAME_KEY);
    }

    public String getSkuName() {
        return skuName;
    }

    public String getListSource() {
        return listSource;
    }

    /**
     * Built from the same type and source in start and stop, so unregistering matches the
     * registration.
     */
    private String getNotificationName() {
        return SollavoDataStore.getPostsNotificationName(PostsModel.Type.PODCASTS_PREMIUM, listSource);
    }

    public void start() {
        view.showDetails(title, description, imageUrl);
        SollavoDataStore dataStore = SollavoDataStore.getInstance();
        // Registering before reading the stored posts means a fetch that finishes just after the
        // read still reaches the view.
        dataStore.registerListener(this, getNotificationName());
        view.showPodcasts(dataStore.getPosts(PostsModel.Type.PODCASTS_PREMIUM, listSource, false).getPosts());
    }

    public void stop() {
        SollavoDataStore.getInstance().unregisterListener(this, getNotificationName());
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // The cast holds only for PostsModel payloads, which is what the posts notification name
        // carries here.
        view.showPodcasts(((PostsModel) model).getPosts());
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
    }
}
