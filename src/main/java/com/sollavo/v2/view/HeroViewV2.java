/*
 * Shows a hero banner (image, title, subtitle and like bar) and, once a native ad has loaded,
 * swaps the same slot back and forth between that banner and the ad. The constructor picks a
 * layout from the full-player attribute, the app and station, and text direction, binds the child
 * views, and schedules a single check five seconds later that creates a HeroAdSwitcher if an ad is
 * ready. Content comes in through setModel, setPost, setShow or setSong, which fill the texts and
 * send images through setImage and its Fresco controller listener; that listener can also paint a
 * blurred copy as the background. The adPreload flag is read once from client features and decides
 * whether heroAd or heroAdV2 is the active ad view for every later call. Lifecycle events of the
 * hosting context pause, restart or tear down the switching.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.HeroAdSwitcher;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;

/**
 * Hero banner that alternates between the image/title container and a native ad. It observes the
 * lifecycle of the screen it is made for (its context), so it stops with that screen.
 */
public class HeroViewV2 extends FrameLayout implements LifecycleEventObserver {
    public static final String HERO_VIEW_TAG = "HeroViewTag";

    @Nullable private String mImageUrl;
    /**
     * Kept so onFinalImageSet can ask the pipeline again for the decoded image of the same
     * request.
     */
    @Nullable private ImageRequest request;
    /**
     * Last static bitmap taken from the pipeline, used as the source for the blurred background.
     */
    @Nullable Bitmap relatedBitmap;
    private RatioImageView mIvImage;
    private TextView mTvTitle;
    private TextView mTvSubtitle;
    private LikeView mLikeView;
    private View titleBackground;
    private ViewGroup likeBarContainer;

    private NativeAdView heroAd;
    private NativeAdViewV2 heroAdV2;
    /**
     * Chooses the active ad view: true means heroAdV2, false means heroAd, for every ad call in
     * this class.
     */
    boolean adPreload;
    private View heroContainer;
    /**
     * Counts consecutive image load failures so a failed URL can be retried, up to five times in a
     * row.
     */
    private int failCount;
    private boolean mBlurBackground;
    private float imageRatio;

    private Handler switcherHandler;
    private Runnable switcherRunnable;

    /**
     * isAdAvailable gates ad switching and ad requests; isFullPlayer comes from the first HeroView
     * styleable attribute and selects the full player layout.
     */
    boolean isAdAvailable, isFullPlayer;
    /**
     * Stays null until the delayed check in setupAdSwitcher finds a loaded ad, so every timer
     * method first checks it for null.
     */
    HeroAdSwitcher switcher;
    private boolean useMeasuredDimm = false;
    private boolean useOldHero;
    private boolean isSongHero = false;
    private ImageUtils mImageUtils;

    public HeroViewV2(final Context context) {
        this(context, null);
    }

    public HeroViewV2(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeroView, 0, 0);
        try {
            // Index 0 is the first attribute declared in the HeroView styleable; the flag has to
            // be read before initView because it picks the layout.
            isFullPlayer = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
        useOldHero = false;
        isAdAvailable = true;
        failCount = 0;
        // The newer layout is used only when the applet ID is GALATZ and the current station ID is
        // one of the two listed values; any other applet or station gets the old layout.
        if (AppConfigDataStore.getInstance().getAppletID().equals("GALATZ")) {
            if (!SollavoDataStore.getInstance().getCurrentStationId().equals("16035") && !SollavoDataStore.getInstance().getCurrentStationId().equals("49428")) {
                useOldHero = true;
            }
        } else {
            useOldHero = true;
        }
        initView(context);
        // Registration only happens when the context itself is a LifecycleOwner; otherwise no
        // lifecycle event reaches onStateChanged and the timers have to be driven by hand.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver(this);
        }
    }

    private void initView(final Context context) {
        // Four layouts are possible: the full player one, or old or new in either RTL or LTR form,
        // picked by the current locale.
        int res = 0;
        if (isFullPlayer) {
            res = R.layout.view_hero_full_player;
        } else {
            if (useOldHero) {
                res = LocaleUtils.getInstance().isRtlLocale() ? R.layout.view_hero_rtl_old : R.layout.view_hero_old;
            } else {
                res = LocaleUtils.getInstance().isRtlLocale() ? R.layout.view_hero_rtl : R.layout.view_hero;
            }
        }
        // Inflating with attachToRoot true adds the layout's views directly under this
        // FrameLayout, so findViewById below finds them.
        LayoutInflater.from(context).inflate(res, this, true);
        if (isInEditMode()) {
            // In the layout editor nothing is bound, so every view field stays null and no ad
            // switcher is scheduled.
            return;
        }
        mTvTitle = findViewById(R.id.hero_title);
        mTvSubtitle = findViewById(R.id.hero_subtitle);
        titleBackground = findViewById(R.id.hero_title_background);
        mLikeView = findViewById(R.id.hero_like_view);
        mIvImage = findViewById(R.id.hero_img);

        ImageUtils.addImg(mIvImage);

        likeBarContainer = findViewById(R.id.newHeroLikeBarContainer);

        mImageUtils = new ImageUtils(context);

        heroAd = findViewById(R.id.heroAd);
        heroAdV2 = findViewById(R.id.heroAdV2);
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();
        // Without client features adPreload stays false and neither ad view gets an ads model.
        if (clientFeaturesModel != null) {
            AdsModel adsModel = clientFeaturesModel.getFeatureAds();
            adPreload = clientFeaturesModel.isShouldPreloadAd();
            if (adsModel != null) {
                // Only the ad view matching adPreload receives the model; the other one is left
                // without ads.
                if (!adPreload) {
                    heroAd.attachAdsModel(adsModel);
                } else {
                    heroAdV2.attachAdsModel(adsModel);
                }
            }
        }

        heroContainer = findViewById(R.id.heroContainer);

        // A fixed transition name lets a shared-element transition match this banner on the next
        // screen.
        ViewCompat.setTransitionName(this, "hero");
        setupAdSwitcher();
    }

    public void removeCornerRadius() {
        if (heroContainer instanceof CardView) {
            ((CardView) heroContainer).setRadius(0.0f);
        }
    }

    public void hideLikeView() {
        likeBarContainer.setVisibility(View.INVISIBLE);
    }

    public void showLikeView() {
        likeBarContainer.setVisibility(View.VISIBLE);
    }

    public void setTopMargin(int margin) {
        if (isAdAvailable) {
            // The cast assumes heroAd sits in a RelativeLayout; any other parent's layout params
            // would throw ClassCastException here.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) heroAd.getLayoutParams();
            lp.topMargin = margin;
            heroAd.setLayoutParams(lp);
        }
    }

    public void setAdAvailable(boolean status) {
        isAdAvailable = status;
        // Passing true only sets the flag; it neither restarts the switcher nor allows requests
        // again, which is left to setAllowAdRequest or startSwitchTimer.
        if (!status) {
            if (switcher != null) {
                switcher.clearTimer();
                if (adPreload) {
                    heroAdV2.setAllowAdRequest(false);
                } else {
                    heroAd.setAllowAdRequest(false);
                }
            }
        }
    }


    public void setImage(final String imageUrl) {
        // Skips loading when the URL is empty or equal to the last one requested; onFailure clears
        // mImageUrl so the same URL can be tried again.
        if ((!TextUtils.isEmpty(mImageUrl) && mImageUrl.equals(imageUrl)) || TextUtils.isEmpty(imageUrl)) {
            Logger.logD("HeroViewV2: Do not need to load an image It's empty or already loaded");
            return;
        }

        ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.CENTER_CROP;
        // A blurred background with the old layout shows the whole image with FIT_CENTER over the
        // blur; every other case fills the view with CENTER_CROP.
        if (mBlurBackground && useOldHero) {
            scaleType = ScalingUtils.ScaleType.FIT_CENTER;
        }
        // A ratio set through setImageRatio wins over one set just before, as in setPost: with
        // imageRatio 1.5, the post's 16:9 ratio is overwritten by 1.5.
        if (imageRatio > 0) {
            mIvImage.setImageRatio(imageRatio);
        }
        mImageUrl = imageUrl;
        request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                .setProgressiveRenderingEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .build();
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(true)
                .setControllerListener(controllerListener)
                .setOldController(mIvImage.getController())
                .build();

        int station_logo = SollavoDataStore.getInstance().getCurrentStationInfo().getStationLogoResourceId();
        // A station logo resource ID of 0 means no logo, so the app's default logo is used for
        // both placeholder and failure image.
        if (station_logo == 0)
            station_logo = R.drawable.logo_station;

        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(scaleType)
                .setFailureImage(station_logo, ScalingUtils.ScaleType.CENTER_INSIDE)
                .setPlaceholderImage(station_logo, ScalingUtils.ScaleType.CENTER_INSIDE)
                .build();

        mIvImage.setHierarchy(hierarchy);
        mIvImage.setController(controller);
    }


    private void removeSwitcherHandler() {
        // Both references are set to null after removal, so a later call does nothing and no
        // pending check can still create the switcher.
        if (switcherHandler != null && switcherRunnable != null) {
            switcherHandler.removeCallbacks(switcherRunnable);
            switcherHandler = null;
            switcherRunnable = null;
        }
    }

    private void setBmpImage(String imageUrl) {
        try {
            // Used offline: the show bitmap is read from preferences keyed by the stream URL, not
            // by an image URL; any read or set error is only printed.
            Bitmap bitmap = PreferenceSettings.getInstance().readShowBitmap(imageUrl, false);
            mIvImage.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupAdSwitcher() {
        // Handler() binds to the looper of the constructing thread, normally the main thread, so
        // the check below runs there.
        switcherHandler = new Handler();
        // The check runs once only; if no ad is loaded by then, no switcher is created by this
        // runnable and the hero stays shown.
        switcherRunnable = () -> {
            boolean adLoaded = adPreload ? heroAdV2.isAdAvailable() : heroAd.isAdAvailable();
            if (isAdAvailable && adLoaded) {
                // The switcher's callback can come from another thread, so every visibility change
                // is posted to the main looper.
                switcher = new HeroAdSwitcher(getContext(), type -> new Handler(Looper.getMainLooper()).post(() -> {
                    switch (type) {
                        // The type names what is on screen now: HEROVIEW swaps to the ad, AD swaps
                        // back to the hero.
                        case HEROVIEW:
                            Logger.logD("HeroViewV2: switch to display an ad");
                            if (adPreload) {
                                // With preloading, a failed ad stops the timer; without it, a
                                // failed ad just leaves the hero shown and the timer running.
                                if (heroAdV2 != null && !heroAdV2.isAdFailed()) {
                                    heroAdV2.setVisibility(View.VISIBLE);
                                    heroContainer.setVisibility(View.INVISIBLE);
                                } else {
                                    Logger.logE("HeroViewV2: Ad failed to load. Stop timer. It will be rescheduled when ad loaded.");
                                    switcher.clearTimer();
                                }
                            } else {
                                if (heroAd != null && !heroAd.isAdFailed()) {
                                    heroAd.setVisibility(View.VISIBLE);
                                    heroContainer.setVisibility(View.INVISIBLE);
                                }
                            }
                            break;
                        case AD:
                            Logger.logD("HeroViewV2: switch to display a HeroView");
                            if (adPreload) {
                                if (heroAdV2 != null) {
                                    heroAdV2.setVisibility(View.GONE);
                                    // A new ad is fetched as soon as the old one is hidden, so a
                                    // fresh one can be ready for the next switch.
                                    heroAdV2.fetchAd();
                                }
                            } else {
                                if (heroAd != null) {
                                    heroAd.setVisibility(View.GONE);
                                    heroAd.fetchAd();
                                }
                            }
                            heroContainer.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                }));
            }
        };
        // Five seconds gives the ad view time to load before the check decides whether switching
        // starts.
        switcherHandler.postDelayed(switcherRunnable, 5000);
    }

    public void setAllowAdRequest(boolean allow) {
        if (adPreload) {
            // Requests are allowed only while the hero also allows ads, and a fetch is started
            // either way; the ad view decides whether to load.
            heroAdV2.setAllowAdRequest(allow && isAdAvailable);
            heroAdV2.fetchAd();
        } else {
            heroAd.setAllowAdRequest(allow && isAdAvailable);
            heroAd.fetchAd();
        }
    }

    public void setModel(final Model model, final LikeView.LikeViewState likeViewState) {
        // Only ShowModel and SongModel are handled; any other model changes nothing.
        if (model instanceof ShowModel)
            setShow((ShowModel) model, likeViewState);

        if (model instanceof SongModel)
            setSong((SongModel) model, likeViewState);
    }

    public void setTitle(final CharSequence title) {
        mTvTitle.setText(title);
    }

    public void setSubtitle(final CharSequence subTitle) {
        if (!TextUtils.isEmpty(subTitle)) {
            mTvSubtitle.setText(subTitle);
            mTvSubtitle.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the subtitle's space, so the title does not move
            // when there is no subtitle.
            mTvSubtitle.setVisibility(INVISIBLE);
        }
    }

    public void setLikeViewVisibility(boolean isVisible) {
        Logger.logD("HeroView: set like/dislike visibility to " + (isVisible ? "VISIBLE" : "GONE"));
        mLikeView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setPost(final PostModel post, final LikeView.LikeViewState likeViewState) {
        setTitle(post.getTitle());
        setSubtitle(post.getSubtitle());
        // The post's ratio, with 16:9 as the fallback argument, is set before setImage, which may
        // override it with imageRatio.
        mIvImage.setImageRatio((float) post.getImageRatio(16f / 9f));
        setImage(post.getImageUrl());
        // isSongHero is true only after setSong; each other setter resets it.
        isSongHero = false;
        mLikeView.setSong(post.getSong(), likeViewState);
    }

    public void setShow(final ShowModel show, final LikeView.LikeViewState likeViewState) {
        setTitle(show.getName());
        setSubtitle(show.getSummary());
        // Online the show image is loaded by URL; offline a stored bitmap is shown directly and
        // Fresco is skipped.
        if(ConnectionListener.getInstance().checkConnection()) {
            setImage(show.getImageUrl());
        } else {
            String keyUrl = show.getStreamUrl();
            setBmpImage(keyUrl);
        }
        isSongHero = false;
        mLikeView.setShow(show, likeViewState);
    }

    /**
     * Unlike the other setShow, this uses the description and a given image URL and leaves the
     * like view unchanged.
     */
    public void setShow(final ShowModel show, String imageUrl) {
        setTitle(show.getName());
        setSubtitle(show.getDescription());
        setImage(imageUrl);
        isSongHero = false;
    }

    public void setSong(final SongModel song, final LikeView.LikeViewState likeViewState) {
        setTitle(song.getTitle());
        setSubtitle(song.getArtist());
        setImage(song.getImageUrl());
        isSongHero = true;
        mLikeView.setSong(song, likeViewState);
    }

    public void setShowInfoVisibility(boolean isVisible) {
        int visibility = isVisible ? VISIBLE : INVISIBLE;
        mTvTitle.setVisibility(visibility);
        mTvSubtitle.setVisibility(visibility);
        if (titleBackground != null)
            titleBackground.setVisibility(visibility);
    }

    /**
     * Stronger than stopSwitchTimer: it also cancels the pending check, so no switcher can be
     * created after this call.
     */
    public void clearSwitchTimer() {
        if (switcher != null) {
            if (adPreload) {
                heroAdV2.setAllowAdRequest(false);
            } else {
                heroAd.setAllowAdRequest(false);
            }
            switcher.clearTimer();
        }
        // Runs even when no switcher exists, which is the case when the five-second check has not
        // yet fired.
        removeSwitcherHandler();
    }

    public void startSwitchTimer() {
        if (switcher != null) {
            if (adPreload) {
                heroAdV2.setAllowAdRequest(true);
            } else {
                heroAd.setAllowAdRequest(true);
            }
            // setup(true) restarts switching, and setup(false) in stopSwitchTimer halts it, in
            // both cases after ad requests are allowed or blocked to match.
            switcher.setup(true);
        }
    }

    public void stopSwitchTimer() {
        if (switcher != null) {
            if (adPreload) {
                heroAdV2.setAllowAdRequest(false);
            } else {
                heroAd.setAllowAdRequest(false);
            }
            switcher.setup(false);
        }
    }

    public RatioImageView getImageView() {
        return mIvImage;
    }

    public boolean getIsSongHero() {
        return isSongHero;
    }

    public void needToUseMeasuredDimm(boolean value) {
        useMeasuredDimm = value;
    }

    public void setBlurBackground(boolean value) {
        mBlurBackground = value;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public void configureHeroImage() {
        // The 200 ms delay lets the current layout pass finish before the image is set to fill its
        // parent and use measured dimensions.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mIvImage.setLayoutParams(params);
                mIvImage.useMeasuredDimention(true);
                mIvImage.invalidate();
            }
        }, 200);
    }

    ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFailure(String id, Throwable throwable) {
            Logger.logE("ERROR: HeroView.setImage().onFailure() -> Something happened with bitmap ");
            // Failures 1 to 5 clear mImageUrl so the same URL can be loaded again; on the sixth
            // the counter resets to 0 and the URL is kept, so the next setImage with that URL is
            // skipped.
            if (failCount < 5) {
                mImageUrl = null;
                failCount++;
            } else {
                failCount = 0;
            }
            mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        }

        @Override
        public void onRelease(String id) {
            super.onRelease(id);
        }

        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo,
                                    @Nullable Animatable animatable) {
            // The decoded image is taken again from the pipeline with the same request; since the
            // final image was just set, it is usually in cache.
            DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline()
                    .fetchDecodedImage(request, getContext());
            CloseableReference<CloseableImage> imageReference = dataSource.getResult();
            // If the data source has no result yet, relatedBitmap keeps its previous value and the
            // blur uses that.
            if (imageReference != null) {
                CloseableImage closeableImage = imageReference.get();
                // Only a static decoded image has a bitmap to blur; an animated one has none.
                relatedBitmap = closeableImage instanceof CloseableBitmap ? ((CloseableBitmap) closeableImage).getUnderlyingBitmap() : null;
            }

            if (mBlurBackground) {
                Bitmap customViewBitmap;
                try {
                    if (relatedBitmap != null) {
                        // Blurring works on an immutable copy so the pipeline's bitmap, closed
                        // below, is never changed or used after release.
                        customViewBitmap = relatedBitmap.copy(relatedBitmap.getConfig(), false);

                        if (customViewBitmap != null) {
                            Bitmap blurredBackground = mImageUtils.getBlurredBackground(customViewBitmap, 160, 90);
                            // A recycled result cannot be drawn, so the background is set only
                            // when the blur produced a live bitmap.
                            if (blurredBackground != null && !blurredBackground.isRecycled()) {
                                ImageUtils.setBackground(mIvImage, blurredBackground);
                            }
                        }
                    }
                } catch (IllegalStateException | NullPointerException | OutOfMemoryError e) {
                    Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
                    e.printStackTrace();
                    mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mIvImage.useMeasuredDimention(true);
                    mIvImage.invalidate();
                }
            }
            // The blur is made: the image and the data source go back to the pipeline.
            CloseableReference.closeSafely(imageReference);
            dataSource.close();
        }

    };

    @Override
    public void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            clearSwitchTimer();
            Logger.logD("HeroViewV2: Lifecycle on destroy event");
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            stopSwitchTimer();
            Logger.logD("HeroViewV2: Lifecycle on pause event");
        } else if (event == Lifecycle.Event.ON_RESUME) {
            // On resume the screen always starts on the hero: the ad is hidden and the switcher is
            // told the hero is showing, so its next switch shows the ad.
            if (adPreload) {
                heroAdV2.setVisibility(View.GONE);
            } else {
                heroAd.setVisibility(View.GONE);
            }
            heroContainer.setVisibility(View.VISIBLE);
            if (switcher != null)
                switcher.setTopContainerType(HeroAdSwitcher.TopContainerType.HEROVIEW);
            startSwitchTimer();
            Logger.logD("HeroViewV2: Lifecycle on resume event");
        }
    }
}
