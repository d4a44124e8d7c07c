/*
 * Supplies the rows of the home screen list from a TilesFeedModel: an optional hero row at
 * position 0, then two rows per filled section, a title row and a tiles row. setFeeds stores the
 * feed and hero settings, search narrows the sections to matching tiles, and setCurrentShow and
 * setPlayingSong choose what the hero row shows; each of these recounts or redraws rows.
 * getItemType picks the type of row 0 from the hero state, and getItemsCount and getTilePosition
 * both ask for row 0's type to decide whether a one-row hero offset applies. Hero views built in
 * createHolder are added as lifecycle observers and are detached through removeObserver.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.Model
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.home.HeroType
import com.sollavo.core.models.home.TilesFeedModel
import com.sollavo.core.models.home.section.HeroItem
import com.sollavo.core.models.home.section.SectionModelNew
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.view.LikeView
import com.sollavo.v2.view.NestedScrollableHost
import com.sollavo.v2.view.hero.HeroView
import com.sollavo.v2.view.hero.RootHeroView
import com.sollavo.v2.view.hero.SectionHeroView
import com.sollavo.v2.viewholder.hero.ScrollHeroViewHolder
import com.bralevio.v2.rc.R

/**
 * Row count and row types come from mutable state (sections, hero fields, current show and playing
 * song), so each change to that state is followed by a notify call before the list is read again.
 */
class SectionHomeAdapterV3(
    var fragmentActivity: FragmentActivity,
    lifecycle: Lifecycle,

    ) : HomeTilesAdapter<HomeViewHolder>(fragmentActivity, lifecycle) {

    /**
     * Sections the rows are built from; the same object as originalItems until search puts a
     * filtered copy here.
     */
    private var sections: TilesFeedModel? = null;
    private var totalItemsCount: Int = 0
    private var mHeroImage: String? = null
    private var mHeroType: HeroType? = null
    private var mListener: OnItemClickListener? = null
    /**
     * Unfiltered feed, kept so that an empty search query can restore it.
     */
    private var originalItems: TilesFeedModel? = null
    private var mHeroRatio: Float = 0.0F
    private var mCurrentShow: ShowModel? = null
    private var mPlayingSong: SongModel? = null
    /**
     * Remembered so that hero views created later start with the latest value passed to
     * setAllowAdRequest.
     */
    private var allowAdRequest = false
    /**
     * Hero images from the feed; when non-empty they make row 0 a scrolling hero and make isHeader
     * true for it.
     */
    private var heroesList: List<HeroItem> = ArrayList()
    private var heroView: RootHeroView? = null
    private val heroViews = ArrayList<RootHeroView>()
    private var isTileHasMargins = false
    private var isAdAvailable = false

    companion object {
        private val TAG = SectionHomeAdapterV3::class.java.simpleName
        private const val TYPE_SHOW = 0
        private const val TYPE_SONG = 1
        private const val TYPE_SECTION_TITLE = 3
        private const val TYPE_SCROLL = 4
        private const val TYPE_SCROLL_HERO = 5
    }

    /**
     * Reads the feature flags once at construction; if the features model is null nothing changes,
     * and a NullPointerException falls back to margins on and the extra ad off.
     */
    init {
        try {
            SollavoDataStore.getInstance().featuresModel?.let { features ->
                isTileHasMargins = features.numOfColumns == 3 && features.useTileMargin
                isAdAvailable = features.isExtraAdAvailable
            }
        } catch (npe: NullPointerException) {
            npe.printStackTrace()
            isTileHasMargins = true
            isAdAvailable = false
        }
    }

    /**
     * Integer math, multiplying before dividing so the percentage is not truncated to zero; for
     * example a 2400 px screen gives 2400 * 30 / 100 = 720 px.
     */
    private fun calculateHeroHeight(context: Context): Int {
        // Get screen height in pixels
        val screenHeight = context.resources.displayMetrics.heightPixels
        // Calculate 30% of the screen height
        return (screenHeight.times(30)) / 100
    }


    /**
     * Two rows per filled section, a title and its tiles, so 4 sections give 8; the hero row is
     * added separately in getItemsCount.
     */
    private fun calculateItemsCount() {
        totalItemsCount = getSectionsCount() * 2
    }

    /**
     * Even feed positions are section titles and odd ones are tile rows. With a hero type set, the
     * position is first shifted by getTilePosition, so when row 0 is a hero, adapter row 1 becomes
     * feed position 0 (title) and row 2 becomes feed position 1 (tiles).
     */
    private fun getFeedType(position: Int): Int {

        val itemPosition = if (mHeroType != null) getTilePosition(position) else position
        return if (itemPosition % 2 != 0) {
            TYPE_SCROLL
        } else {
            TYPE_SECTION_TITLE

        }
    }

    /**
     * Maps a row to its section by halving, so rows 2 and 3 both give section 1, the title and
     * tiles of the same section.
     */
    private fun getProperItem(position: Int): SectionModelNew? {
        val adjustedPosition = position / 2
        return sections?.getFilledSections()?.get(adjustedPosition)
    }

    /**
     * Same halving as getProperItem but typed Any?, so SectionViewHolder casts the result with
     * as?.
     */
    private fun getSectionItem(position: Int): Any? {
        val adjustedPosition = position / 2
        return sections?.getFilledSections()?.get(adjustedPosition)
    }

    /**
     * Subtracts one only when row 0 reports a hero type; if row 0 is itself a title or tile row,
     * positions are used unchanged.
     */
    override fun getTilePosition(position: Int): Int {
        return if (getItemViewType(0) == TYPE_SCROLL || getItemViewType(0) == TYPE_SECTION_TITLE) {
            position
        } else {
            // the hero occupies the first position
            position - 1
        }
    }

    /**
     * Row 0 with a hero type counts as a header only when the hero has content: a show or image
     * for SHOW and IMAGE, a song or show for SONG; otherwise a non-empty heroesList still makes it
     * one. Every other row is a title or tiles row, so it counts as a header too.
     */
    override fun isHeader(position: Int): Boolean {
        // Selected section header
        return if (position == 0 && mHeroType != null) {
            return when (mHeroType) {
                HeroType.SHOW, HeroType.IMAGE -> {
                    mCurrentShow != null || !TextUtils.isEmpty(mHeroImage)
                }
                HeroType.SONG -> {
                    mPlayingSong != null || mCurrentShow != null
                }
                else -> false
            }.let { isHeader ->
                if (!isHeader && heroesList.isNotEmpty()) {
                    Logger.logD("Check for section header")
                    heroesList.isNotEmpty()
                } else {
                    isHeader
                }

            }

        } else getItemViewType(position) == TYPE_SECTION_TITLE || getItemViewType(position) == TYPE_SCROLL
    }

    /**
     * Hero images take priority at row 0 and give TYPE_SCROLL_HERO, even with no hero type. SHOW
     * without a show and SONG with neither song nor show fall back to TYPE_SECTION_TITLE, so row 0
     * becomes the first section title and no offset is applied. Any other hero type, IMAGE
     * included, gives TYPE_SHOW, and HeroViewHolder then draws the image.
     */
    override fun getItemType(position: Int): Int {
        //Selected Section
        return if (position == 0 && (mHeroType != null || heroesList.isNotEmpty())) {
            if (heroesList.isNotEmpty()) {
                TYPE_SCROLL_HERO
            } else {
                when (mHeroType) {
                    HeroType.SHOW -> {
                        if (mCurrentShow != null) {
                            TYPE_SHOW
                        } else {
                            TYPE_SECTION_TITLE
                        }
                    }
                    HeroType.SONG -> {
                        if (mPlayingSong != null) {
                            TYPE_SONG
                        } else {
                            if (mCurrentShow != null) {
                                TYPE_SHOW
                            } else {
                                TYPE_SECTION_TITLE
                            }
                        }

                    }
                    else -> {
                        TYPE_SHOW
                    }
                }
            }
        } else {
            getFeedType(position)
        }
    }

    /**
     * Counts filled sections only; 0 when no feed has been set.
     */
    private fun getSectionsCount(): Int {
        return sections?.getFilledSections()?.size ?: 0
    }

    /**
     * Builds one of four holder types: a plain hero, a section title text, a scrolling hero or a
     * tiles row.
     */
    override fun createHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        Log.d("Timing", "onCreateViewHolder")
        val inflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        val view: View?
        return when (viewType) {
            // heroView is reassigned for every hero holder that is created, so only the most
            // recently created view is reached later by setAllowAdRequest; removeObserver reaches
            // every one, kept in heroViews.
            TYPE_SONG, TYPE_SHOW -> {
                heroView = HeroView(parent.context)
                // Hero height is fixed at 30% of the screen height, not taken from the layout.
                val params = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    calculateHeroHeight(parent.context)
                )
                heroView?.layoutParams = params
                heroView?.setAdAvailable(isAdAvailable)
                heroView?.setAllowAdRequest(allowAdRequest)
                heroView?.let { heroView ->
                    heroView.removeCornerRadius()
                    // Each hero view observes the lifecycle until removeObserver detaches it.
                    lifecycle.addObserver(heroView)
                    heroViews.add(heroView)
                }
                // heroView was assigned just above, so the non-null assertion holds here.
                HeroViewHolder(heroView!!)
            }
            TYPE_SECTION_TITLE -> {
                // The title styling is applied only when the inflated root is a TextView;
                // SectionViewHolder checks this again when binding.
                view = inflater.inflate(R.layout.spinner_item, parent, false)

                if (view is TextView) {
                    view.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.ad_button_background_color
                        )
                    )
                    view.isAllCaps = false
                    if (LocaleUtils.getInstance().isRtlLocale()) {
                        view.gravity = Gravity.RIGHT
                    }
                    view.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        context.resources.getDimensionPixelSize(R.dimen.section_text_size)
                            .toFloat()
                    )
                }
                Logger.logD("$TAG: onCreateViewHolder. Created SectionViewHolder")
                SectionViewHolder(view)
            }
            TYPE_SCROLL_HERO -> {
                heroView = SectionHeroView(parent.context)
                val params = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    calculateHeroHeight(parent.context)
                )
                heroView?.layoutParams = params
                heroView?.setAdAvailable(isAdAvailable)
                heroView?.setAllowAdRequest(allowAdRequest)
                heroView?.let { heroView ->
                    heroView.removeCornerRadius()
                    lifecycle.addObserver(heroView)
                    heroViews.add(heroView)
                }
                // The click reaches the listener only for a SHOW hero and when the clicked
                // position still reports TYPE_SCROLL_HERO, passing the current show, not the
                // tapped hero image.
                ScrollHeroViewHolder(heroView!!, fragmentActivity, heroesList, { heroView, position ->
                    if (mListener != null && mHeroType == HeroType.SHOW && getItemViewType(position) == TYPE_SCROLL_HERO) {
                        mListener!!.onHeroClick(mCurrentShow, heroView)
                    }
                })
            }
            else -> {
                // Any type not matched above, in practice TYPE_SCROLL, becomes a tiles row with a
                // start margin; SectionViewHolder and ScrollableViewHolder add the end margin when
                // binding.
                view = inflater.inflate(R.layout.layout_scroll_tiles, parent, false)
                val params = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.marginStart =
                    context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                view.layoutParams = params

                ScrollableViewHolder(view)
            }
        }
    }

    /**
     * Adds one row only when row 0 is a hero; for example 3 sections with a playing song under a
     * SONG hero give 6 + 1 = 7 rows.
     */
    override fun getItemsCount(): Int {
        //Selected Section
        val feedOffset = when (getItemViewType(0)) {
            TYPE_SECTION_TITLE, TYPE_SCROLL -> 0
            else -> 1
        }
        return totalItemsCount + feedOffset
    }

    /**
     * Matching is a case-insensitive substring test on tile titles, and sections with no match are
     * dropped. Heroes are not filtered.
     */
    override fun search(query: String) {
        sections = if (TextUtils.isEmpty(query)) {
            originalItems
        } else {
            val filteredSections = TilesFeedModel()

            originalItems?.getFilledSections()?.forEach { sectionModel ->
                val filteredRelatedTiles = sectionModel.relatedTiles.filter { tileModel ->
                    tileModel.title.contains(query, true)
                }
                // Add the section only if at least one of its tiles matches
                if (filteredRelatedTiles.isNotEmpty()) {
                    Logger.logD("Add filtered list for the section")

                    // Matching tiles are added to the section returned by clearTilesCopy, not to
                    // sectionModel's own tile list.
                    val newSection = sectionModel.clearTilesCopy()

                    newSection.relatedTiles.addAll(filteredRelatedTiles)
                    filteredSections.sections.add(newSection)
                }
            }
            filteredSections
        }
        // The count has to be recomputed before notifyDataSetChanged so the list reads the new
        // number of rows.
        calculateItemsCount()
        notifyDataSetChanged()
    }

    /**
     * Stored for hero views created later and pushed to the latest hero view now.
     */
    override fun setAllowAdRequest(allowAdRequest: Boolean) {
        this.allowAdRequest = allowAdRequest
        if (heroView != null) {
            heroView?.let { heroView ->
                heroView.setAllowAdRequest(allowAdRequest)
            }
        }
    }

    override fun setCurrentShow(show: ShowModel?) {
        Log.d(TAG, "setting current show")
        // Setting the same show again triggers no redraw. Row 0 is refreshed only when the hero is
        // not driven by the playing song: a song hero with no song shows the show.
        val isDuplicateShow = show == mCurrentShow
        if (!isDuplicateShow) mCurrentShow = show
        if (mHeroType != HeroType.SONG || mPlayingSong == null) {
            if (!isDuplicateShow) {
                Log.d(TAG, "current show is set")
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Input that is not a TilesFeedModel is ignored. The feed replaces both the original and the
     * shown sections, so any active search filter is dropped. The hero setters are called without
     * their update flag, so the one posted notify is the only redraw.
     */
    override fun setFeeds(feedModel: Model?, updateAdapter: Boolean) {
        if (feedModel is TilesFeedModel) {
            Logger.logD("SectionsHomeAdapterV3: set sections")

            heroesList = feedModel.heroDetails.heroImages
            originalItems = feedModel
            sections = feedModel
            calculateItemsCount()
            // A feed without a hero type is treated as a SONG hero, so after any feed mHeroType is
            // non-null.
            setHeroType(feedModel.heroDetails.heroType ?: HeroType.SONG)
            setHeroImage(feedModel.heroDetails.heroImage)
            setHeroRatio(feedModel.heroDetails.heroRatio)
            // The refresh is posted to the main thread, so it runs after this call returns even
            // when setFeeds runs on the main thread.
            Handler(Looper.getMainLooper()).post {
                if (updateAdapter) {
                    notifyDataSetChanged()
                }
            }

        }
    }

    /**
     * A song counts as a duplicate only when it is non-null and equal, so setting null again still
     * refreshes. The refresh happens only when no hero type is set or the hero follows the song.
     */
    override fun setPlayingSong(song: SongModel?) {
        Log.d(TAG, "setting current song")
        val isDuplicateSong: Boolean = mPlayingSong != null && mPlayingSong == song
        if (!isDuplicateSong) mPlayingSong = song
        if (mHeroType == null || mHeroType == HeroType.SONG) {
            if (!isDuplicateSong) {
                Log.d(TAG, "current song is set")
                notifyDataSetChanged()
            }
        }
    }

    override fun setOnItemClickListener(listener: OnItemClickListener) {
        mListener = listener
    }

    /**
     * Returns early only for the same non-null image; a null value always gets through and is
     * stored again.
     */
    private fun setHeroImage(heroImage: String?, updateAdapter: Boolean = false) {
        if (mHeroImage != null && mHeroImage == heroImage) return
        mHeroImage = heroImage
        if (updateAdapter) {
            this.notifyItemChanged(0)
        }
    }

    /**
     * Exact float comparison: any different ratio, however small the difference, is stored.
     */
    private fun setHeroRatio(ratio: Float, updateAdapter: Boolean = false) {
        if (mHeroRatio == ratio) return
        mHeroRatio = ratio
        if (updateAdapter) {
            this.notifyItemChanged(0)
        }
    }

    /**
     * A null type or a new type is stored; setting the same non-null type again does nothing.
     */
    private fun setHeroType(type: HeroType?, updateAdapter: Boolean = false) {
        if (mHeroType != null && mHeroType == type) return
        mHeroType = type
        if (updateAdapter) {
            this.notifyItemChanged(0)
        }
    }

    /**
     * Detaches every hero view created so far from the lifecycle.
     */
    override fun removeObserver() {
        heroViews.forEach { lifecycle.removeObserver(it) }
    }

    inner class ScrollableViewHolder(homeView: View) : HomeViewHolder(
        homeView
    ) {
        override fun handleClick(v: View) {
            // Do nothing
        }

        /**
         * Binding happens only when the row's root is a NestedScrollableHost that has a
         * bottomMenuList; otherwise the row stays empty.
         */
        override fun onBindView(position: Int) {
            val section = getProperItem(position)
            section?.let { section ->
                if (itemView is NestedScrollableHost) {
                    val bottomMenuList: RecyclerView =
                        itemView.findViewById(R.id.bottomMenuList)
                    bottomMenuList.layoutDirection =
                        if (LocaleUtils.getInstance().isRtlLocale()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
                    // Span count for the grid. Scrollable and Twitter-only sections use 1;
                    // otherwise it is capped at itemsPerRaw. For example, 5 tiles with itemsPerRaw
                    // 3 give 3, 2 tiles give 2, and 0 tiles give 1, because GridLayoutManager does
                    // not accept a span count below 1.
                    val columnsCount = when {
                        section.isScrollable -> 1
                        section.isTwitterOnlySection -> 1
                        section.relatedTiles.size > section.itemsPerRaw -> section.itemsPerRaw
                        section.relatedTiles.size > 0 -> section.relatedTiles.size
                        else -> 1
                    }

                    val isScrollable = section.isScrollable
                    // Scrollable sections are laid out as a horizontal row, others as a vertical grid
                    val manager =
                        object : GridLayoutManager(
                            context,
                            columnsCount,
                            if (isScrollable) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL,
                            false
                        ) {
                            // Horizontal scrolling is allowed only for scrollable sections.
                            override fun canScrollHorizontally(): Boolean =
                                isScrollable && super.canScrollHorizontally()
                        }

                    // Non-scrollable grids also get an end margin; the cast holds because
                    // RecyclerView's LayoutParams extends MarginLayoutParams.
                    if (section.isScrollable.not()) {
                        val tileParams =
                            (this@ScrollableViewHolder.itemView.layoutParams as ViewGroup.MarginLayoutParams) // Tile Container Layout is ViewGroup
                        tileParams.marginEnd =
                            context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                        this@ScrollableViewHolder.itemView.layoutParams =
                            tileParams
                    }

                    bottomMenuList.layoutManager = manager
                    // setOnItemClickListener must be called before a tiles row binds, or the
                    // non-null assertion on mListener throws.
                    bottomMenuList.adapter =
                        ScrollTilesAdapterV3.create(
                            section,
                            context,
                            mListener!! // Item Click Listener
                        )
                }
            }
        }
    }

    inner class SectionViewHolder(homeView: View) : HomeViewHolder(homeView) {
        override fun handleClick(v: View) {
            // Do nothing
        }

        /**
         * Binds only when the root view is a TextView and the row resolves to a SectionModelNew.
         */
        override fun onBindView(position: Int) {
            val sectionHeader = if (itemView is TextView) {
                itemView as TextView?
            } else {
                null
            }

            sectionHeader?.let { sectionTextView ->
                val section = getSectionItem(position) as? SectionModelNew

                if (section != null) {
                    sectionTextView.text = section.title
                    // A blank title hides the view and sets its height to 0, so an untitled
                    // section leaves no gap above its tiles.
                    sectionTextView.visibility =
                        if (sectionTextView.text.trim().isNotEmpty()) View.VISIBLE else View.GONE
                    val params = ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        if (section.title.isNotBlank()) ViewGroup.LayoutParams.WRAP_CONTENT else 0
                    )
                    params.marginStart =
                        context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                    params.marginEnd =
                        context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                    sectionTextView.layoutParams = params
                }
            }
        }
    }

    /**
     * Wraps the plain hero for TYPE_SHOW and TYPE_SONG; createHolder only passes it a HeroView, so
     * the cast in init holds.
     */
    inner class HeroViewHolder(itemView: View) : HomeViewHolder(itemView) {

        private var heroView: HeroView? = null

        init {
            heroView = itemView as HeroView
            heroView?.needToUseMeasuredDimm(false)
            // The background is blurred unless the app is the full radio app or the client uses a
            // stretched hero.
            heroView?.setBlurBackground(!AppConfigDataStore.getInstance().isFullSollavoRadioApp && !SollavoDataStore.getInstance().clientFeatures.isStretchedHero)
        }

        override fun handleClick(v: View) {
            // Forwards a hero click only for a SHOW hero whose row still reports TYPE_SHOW.
            if (mListener != null && mHeroType == HeroType.SHOW && getItemViewType(
                    absoluteAdapterPosition
                ) == TYPE_SHOW
            ) {
                mListener!!.onHeroClick(mCurrentShow, heroView!!)
            }
        }


        override fun onBindView(position: Int) {
            heroView?.setImageRatio(mHeroRatio)

            // getItemType maps IMAGE heroes to TYPE_SHOW, so that branch shows the hero image when
            // one is set and the show otherwise.
            when (getItemViewType()) {
                TYPE_SHOW -> {
                    if (!TextUtils.isEmpty(mHeroImage) && mHeroType == HeroType.IMAGE) {
                        heroView?.hideLikeView()
                        heroView?.setImage(mHeroImage)
                    } else {
                        heroView?.showLikeView()
                        heroView?.setShow(mCurrentShow, LikeView.LikeViewState.HOME)
                    }

                }
                TYPE_SONG -> {
                    heroView?.setSong(mPlayingSong, LikeView.LikeViewState.HOME)
                }
            }
        }
    }
}
