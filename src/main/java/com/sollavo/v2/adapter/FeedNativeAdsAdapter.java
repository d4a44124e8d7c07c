/*
 * Wraps a GenericListAdapter and inserts ad rows. With AD_INTERVAL 4, every fifth row (positions
 * 4, 9, 14) is an ad frame, and the other rows map back to the wrapped list. Ad rows exist only
 * while useAds is on and the shared fetcher holds at least one ad, and their count is the wrapped
 * count divided by AD_INTERVAL. Changes to the wrapped list, to useAds and each ad arrival trigger
 * a full refresh. setAdapter must come before setCanRequestAd(true), which reads the wrapped
 * count.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.clockbyte.admobadapter.AdmobFetcherV3;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.ui.ads.AdInterface;
import com.sollavo.core.ui.ads.NativeAdObj;

import java.util.ArrayList;

/**
 * The rows of a GenericListAdapter with native ads of the app's pool (AdmobFetcherV3) mixed in:
 * an ad after every AD_INTERVAL rows, while ads are used and the pool has some.
 */
public class FeedNativeAdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements AdmobFetcherV3.AdmobListener {
    static final int AD_INTERVAL = 4;
    /**
     * Negative so it can't match the wrapped adapter's rows, which the wrapper always gives type
     * 0.
     */
    private static final int TYPE_AD = -1;

    private final AdmobFetcherV3 fetcher;
    private final boolean isLarge;
    private GenericListAdapter adapter;
    private boolean useAds;
    private boolean canRequestAd;

    public FeedNativeAdsAdapter(Context context, boolean isLarge, ClientFeaturesModel clientModel) {
        this.isLarge = isLarge;
        // The fetcher is shared through getInstance; an ads model is attached only when the client
        // features carry one.
        fetcher = AdmobFetcherV3.getInstance(context);
        AdsModel ads = clientModel.getFeatureAds();
        if (ads != null) {
            fetcher.attachAdsModel(ads);
        }
    }

    public void setAdapter(GenericListAdapter adapter) {
        this.adapter = adapter;
        // Only onChanged is overridden, so only the wrapped adapter's full refreshes reach this
        // adapter.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
        notifyDataSetChanged();
    }

    public void setUseAds(boolean useAds) {
        this.useAds = useAds;
        notifyDataSetChanged();
    }

    /**
     * While it can, the pool is asked for an ad for each ad row, and tells when they arrive.
     */
    public void setCanRequestAd(boolean canRequestAd) {
        this.canRequestAd = canRequestAd;
        if (canRequestAd) {
            fetcher.addListener(this);
            // Asks for one ad per ad row; with 9 items that is 9 / 4 = 2.
            fetcher.fetchAd(true, adapter.getItemCount() / AD_INTERVAL);
        } else {
            fetcher.removeListener(this);
        }
    }

    private int adRows() {
        // Integer division: 7 items give 1 ad row and 3 items give none, so a list shorter than
        // AD_INTERVAL shows no ads.
        return useAds && fetcher.adsSize() > 0 ? adapter.getItemCount() / AD_INTERVAL : 0;
    }

    private boolean isAd(int position) {
        return adRows() > 0 && (position + 1) % (AD_INTERVAL + 1) == 0;
    }

    /** The wrapped list's position of a row: the ad rows before it don't count. */
    private int itemPosition(int position) {
        // Subtracts the ad rows before this position; with 7 items, row 6 gives 6 - 7 / 5 = 5.
        return adRows() > 0 ? position - (position + 1) / (AD_INTERVAL + 1) : position;
    }

    @Override
    public int getItemCount() {
        // Zero until setAdapter is called.
        return adapter != null ? adapter.getItemCount() + adRows() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return isAd(position) ? TYPE_AD : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_AD) {
            FrameLayout adFrame = new FrameLayout(parent.getContext());
            // The frame spans the list's width and takes the ad's height.
            adFrame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(adFrame) {
            };
        }
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_AD) {
            FrameLayout adFrame = (FrameLayout) holder.itemView;
            // A recycled frame can still hold an earlier ad, so it is emptied first; if no ad is
            // available the row stays empty.
            adFrame.removeAllViews();
            // position / 5 gives the ad's index, so row 4 takes ad 0 and row 9 takes ad 1.
            NativeAdObj ad = fetcher.getFetchedAd(canRequestAd, position / (AD_INTERVAL + 1));
            if (ad != null) {
                adFrame.addView(ad.adView(isLarge));
                ad.setAdState(AdInterface.AdState.SHOWN);
            }
        } else {
            // Every holder that isn't an ad came from the wrapped adapter's onCreateViewHolder, so
            // the cast holds.
            adapter.onBindViewHolder((GenericListAdapter.ItemHolder) holder, itemPosition(position));
        }
    }

    @Override
    public void onAdFetched(@NonNull ArrayList<NativeAdObj> fetchedAds) {
        // The first batch makes adsSize positive, which is what makes the ad rows appear.
        notifyDataSetChanged();
    }

    @Override
    public void onLoadAdFailed(@NonNull AdInterface.AdType adType) {
    }
}
