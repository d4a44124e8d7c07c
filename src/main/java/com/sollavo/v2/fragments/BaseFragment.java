package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;

/**
 * The base of the pages of the menu: a page inflates its view in onViewCreate and sets it up in
 * setupCreatedView; the models it listens to arrive in notifiedModelFetched. Its layout may hold
 * an errorContainer, shown when its model failed, which retries on a tap.
 */
public abstract class BaseFragment extends Fragment implements DataStore.ModelsListener {
    /**
     * Null when the layout has no errorContainer. Every use checks for that.
     */
    private View errorContainer;

    public abstract String analyticsEventName();

    public abstract PageModel.Type getDrawerItemType();

    public abstract View onViewCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void setupCreatedView(View view, Bundle savedInstanceState) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Subclasses inflate in onViewCreate. If it returns null there is no view, and the
        // Fragment does not call onViewCreated.
        return onViewCreate(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Found before setupCreatedView runs, so a subclass's setup can already show or hide it.
        errorContainer = view.findViewById(R.id.errorContainer);
        if (errorContainer != null) {
            // A tap hides the error and shows loading before retrying. A failed retry shows the
            // error again through hideLoadingIndicator(true).
            errorContainer.setOnClickListener(v -> {
                hideErrorContainer();
                showLoadingIndicator();
                retryMainModelRequest();
            });
        }
        setupCreatedView(view, savedInstanceState);
    }

    /**
     * Does nothing here. Pages that can reload override it.
     */
    protected void retryMainModelRequest() {
    }

    /**
     * The "source" param of this page in the client features, null when it has none.
     */
    public String getPageSourceValue() {
        // Missing features, no page of this type, or no "source" param each give null.
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        PageModel page = features != null ? features.getPageModel(getDrawerItemType()) : null;
        Object source = page != null ? page.getParam("source") : null;
        return source != null ? source.toString() : null;
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // Models can arrive after the fragment has left its activity. Only an added fragment
        // passes them on, so subclasses can count on their context.
        if (isAdded()) {
            notifiedModelFetched(notificationName, model);
        }
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        if (isAdded()) {
            notifiedModelFetchFailed(notificationName, error);
        }
    }

    public void notifiedModelFetched(String notificationName, Object model) {
    }

    public void notifiedModelFetchFailed(String notificationName, Throwable error) {
    }

    protected void showLoadingIndicator() {
    }

    /**
     * @param isFailed the page's model failed to arrive: the error shows
     */
    protected void hideLoadingIndicator(boolean isFailed) {
        // Only shows the error. Subclasses hide their own loading views and call this through
        // super.
        if (isFailed && errorContainer != null) {
            errorContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideErrorContainer() {
        if (errorContainer != null) {
            errorContainer.setVisibility(View.GONE);
        }
    }

    public void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    public void setPodcastsResult(String filterType) {
    }

    public void setParentSearchView(SearchView searchView) {
    }

    public void onFragmentVisibilityChanged(boolean isVisible) {
    }

    /**
     * The station's show or song on air changed.
     */
    public void refreshPage(ShowModel show, SongModel song, boolean updateShow) {
    }
}
