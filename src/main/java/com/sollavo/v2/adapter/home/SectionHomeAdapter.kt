/*
 * Lays out a home feed in a RecyclerView. Row 0 can be a hero, and each section then takes two
 * rows: a title row and a row holding a nested tile list. setFeeds and convertToPair build
 * originalItems by matching tiles to sections. search derives items from originalItems, and
 * calculateItemsCount keeps totalItemsCount at two rows per entry of items. getItemType,
 * getFeedType, getProperItem and getSectionItem map adapter positions onto those entries. The hero
 * fields (type, image, ratio, current show, playing song) decide what row 0 shows, and the setters
 * notify the list only when the value really changes.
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
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.Model
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.home.HeroType
import com.sollavo.core.models.home.TileModel
import com.sollavo.core.models.home.section.HeroItem
import com.sollavo.core.models.home.section.SectionModel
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
 * Builds four kinds of rows: a HeroView hero, a SectionHeroView hero built from heroesList, a
 * section title and a scrolling tile row.
 */
class SectionHomeAdapter(
  fragmentActivity: FragmentActivity,
  lifecycle: Lifecycle
) :
  HomeTilesAdapter<HomeViewHolder>(fragmentActivity, lifecycle) {

  var fragmentActivity: FragmentActivity = fragmentActivity
  /**
   * Holds the most recently created hero view, the one setAllowAdRequest forwards to.
   */
  private var heroView: RootHeroView? = null
  /**
   * Holds every hero view createHolder has made, so that removeObserver can detach all of them
   * from the lifecycle.
   */
  private val heroViews = ArrayList<RootHeroView>()
  /**
   * Holds the sections currently shown: all of originalItems, or only the sections that match the
   * search query.
   */
  private val items = ArrayList<Pair<SectionModel, ArrayList<TileModel>>>()
  /**
   * Holds the full result of the last convertToPair or constructor fill; search always filters
   * this list, so searches do not build on each other.
   */
  private val originalItems = ArrayList<Pair<SectionModel, ArrayList<TileModel>>>()
  private var mListener: OnItemClickListener? = null
  private var mPlayingSong: SongModel? = null
  private var mCurrentShow: ShowModel? = null
  private var mHeroImage: String? = null
  private var mHeroType: HeroType? = null
  private var mHeroRatio: Float = 0f
  /**
   * Always twice items.size, since each section uses one title row and one tile row; a hero row is
   * added on top in getItemsCount.
   */
  private var totalItemsCount: Int = 0
  private var isAdAvailable: Boolean = false
  private var allowAdRequest: Boolean = false
  private var isTileHasMargins: Boolean = false

  private var heroesList: ArrayList<HeroItem>? = null

  /**
   * Margins are used only for a three-column layout with tile margins on; with features missing,
   * both flags keep their false defaults.
   */
  init {
    try {
      val featuresModel = SollavoDataStore.getInstance().featuresModel
      if (featuresModel != null) {
        isTileHasMargins =
          featuresModel.numOfColumns == 3 && featuresModel.useTileMargin
        isAdAvailable = featuresModel.isExtraAdAvailable
      }
    } catch (e: NullPointerException) {
      e.printStackTrace()
      // On a NullPointerException while reading features, tiles get margins and ads are turned
      // off.
      isTileHasMargins = true
      isAdAvailable = false
    }
  }

  /**
   * Copies the given sections into originalItems and then into items, so that a later search still
   * has the full set.
   */
  constructor(
    fragmentActivity: FragmentActivity,
    lifecycle: Lifecycle,
    items: ArrayList<Pair<SectionModel, ArrayList<TileModel>>>
  ) : this(fragmentActivity, lifecycle) {
    originalItems.addAll(items)
    this.items.addAll(originalItems)
    calculateItemsCount()
  }

  companion object {
    private val TAG = SectionHomeAdapter::class.java.simpleName
    private const val TYPE_SHOW = 0
    private const val TYPE_SONG = 1
    private const val TYPE_SECTION_TITLE = 3
    private const val TYPE_SCROLL = 4
    private const val TYPE_SCROLL_HERO = 5
  }

  override fun setOnItemClickListener(listener: OnItemClickListener) {
    mListener = listener
  }

  override fun getItemsCount(): Int {
    // Adds one row for the hero when row 0 is neither a title nor a scroll row. For example, 3
    // sections give 6 rows, or 7 with a hero.
    return if (getItemViewType(0) != TYPE_SCROLL && getItemViewType(0) != TYPE_SECTION_TITLE) totalItemsCount + 1 else totalItemsCount
  }

  override fun getItemType(position: Int): Int {
    // A non-null heroesList wins over mHeroType and makes row 0 a scrolling hero; otherwise the
    // hero type and the show or song present choose the row.
    return if (position == 0 && (mHeroType != null || heroesList != null))
      if (heroesList != null){
        TYPE_SCROLL_HERO
      }else
        when (mHeroType) {
          HeroType.SHOW -> if (mCurrentShow == null) TYPE_SECTION_TITLE else TYPE_SHOW
          // A SONG hero with no song playing falls back to the current show, and to a plain title
          // row when there is no show either.
          HeroType.SONG -> if (mPlayingSong == null) if (mCurrentShow == null) TYPE_SECTION_TITLE else TYPE_SHOW else TYPE_SONG
          HeroType.IMAGE, null -> TYPE_SHOW
          else -> TYPE_SCROLL
        }
    else getFeedType(position)
  }

  /**
   * Shifts adapter positions down by one when row 0 holds a hero, so that position 1 maps to tile
   * position 0.
   */
  override fun getTilePosition(position: Int) =
    if (getItemViewType(0) != TYPE_SCROLL && getItemViewType(0) != TYPE_SECTION_TITLE) position - 1 else position

  private fun calculateHeroHeight(context: Context): Int {
    val height = context.resources.displayMetrics.heightPixels
    // Multiplies before dividing so that integer division keeps precision: a 2340 px screen gives
    // 2340 * 30 / 100 = 702 px.
    return height * 30 / 100
  }

  /**
   * Even positions give titles and odd positions give tile rows. For example, 0 is section 0's
   * title, 1 its tiles, 2 section 1's title and 3 its tiles.
   */
  private fun getFeedType(position: Int): Int {
    var adapterPosition = position

    if (mHeroType != null) {
      adapterPosition = getTilePosition(position)
    }

    // sectionRows grows by two per section, so each loop pass checks one title/tile pair.
    // Positions beyond the last section still fall through to TYPE_SCROLL.
    var sectionRows = 0
    repeat(items.size) {
      //Add section title
      if (adapterPosition == 0) {
        return TYPE_SECTION_TITLE
      }

      //Case when we are out of the number of tiles for specific section
      sectionRows += 2
      if (adapterPosition == sectionRows) {
        return TYPE_SECTION_TITLE
      } else if (adapterPosition <= sectionRows) {
        return TYPE_SCROLL
      }
    }
    return TYPE_SCROLL
  }

  override fun createHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
    Log.d("Timing", "onCreateViewHolder")
    val layoutInflater =
      context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    return when (viewType) {
      TYPE_SHOW, TYPE_SONG -> {
        // Each new hero replaces the heroView field, so only the latest one later gets
        // setAllowAdRequest updates.
        heroView = HeroView(parent.context)
        val heroHeight = calculateHeroHeight(parent.context)
        val layoutParams = ViewGroup.MarginLayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          heroHeight
        )
        heroView?.layoutParams = layoutParams
        heroView?.setAdAvailable(isAdAvailable)
        heroView?.setAllowAdRequest(allowAdRequest)
        heroView?.removeCornerRadius()
        // The hero view is registered as a lifecycle observer and kept in heroViews, so
        // removeObserver releases every hero created.
        lifecycle.addObserver(heroView!!)
        heroViews.add(heroView!!)
        HeroViewHolder(heroView!!)
      }
      TYPE_SCROLL_HERO -> {
        heroView = SectionHeroView(parent.context)
        val heroHeight = calculateHeroHeight(parent.context)
        val layoutParams = ViewGroup.MarginLayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          heroHeight
        )
        heroView?.layoutParams = layoutParams
        heroView?.setAdAvailable(isAdAvailable)
        heroView?.setAllowAdRequest(allowAdRequest)
        heroView?.removeCornerRadius()
        lifecycle.addObserver(heroView!!)
        heroViews.add(heroView!!)
        ScrollHeroViewHolder(
          heroView!!,
          fragmentActivity,
          heroesList
        ){ heroSectionItem, position ->
          if (mListener != null) {
            // A tap on the scrolling hero is passed on only for a SHOW hero type, and only when
            // that position is still a scrolling hero row.
            if(mHeroType == HeroType.SHOW) {
              if (getItemViewType(position) == TYPE_SCROLL_HERO) {
                mListener!!.onHeroClick(mCurrentShow, heroSectionItem)
              }
            }
          }
        }
      }
      TYPE_SECTION_TITLE -> {
        val textView = layoutInflater.inflate(
          R.layout.spinner_item,
          parent, false
        )
        // When the inflated root is not a TextView, styling is skipped, but the margins below are
        // still applied.
        if (textView is TextView) {
          textView.setTextColor(
            ContextCompat.getColor(context, R.color.ad_button_background_color)
          )
          textView.isAllCaps = false
          // For right-to-left locales the title aligns right; otherwise the layout's own gravity
          // is kept.
          if (LocaleUtils.getInstance().isRtlLocale()) textView.gravity = Gravity.RIGHT
          textView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources.getDimensionPixelSize(R.dimen.section_text_size).toFloat()
          )
        }
        val sectionLayoutParams = ViewGroup.MarginLayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        )

        sectionLayoutParams.marginStart =
          context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
        sectionLayoutParams.marginEnd =
          context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)

        textView.layoutParams = sectionLayoutParams
        Logger.logD("$TAG: onCreateViewHolder. Created SectionViewHolder")
        SectionViewHolder(textView)
      }
      else -> {
        val recyclerView =
          layoutInflater.inflate(R.layout.layout_scroll_tiles, parent, false)
        val scrollLayoutParams = ViewGroup.MarginLayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Only the start margin is set here; onBindView adds the end margin for sections that do
        // not scroll.
        scrollLayoutParams.marginStart =
          context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
        recyclerView.layoutParams = scrollLayoutParams

        ScrollableViewHolder(recyclerView)
      }
    }
  }

  override fun isHeader(position: Int): Boolean {
    if (position == 0 && mHeroType != null) {
      // Counts row 0 as a header only when the hero has something to show: a show or image for
      // SHOW and IMAGE, or a song or show for SONG.
      var hasHero = when (mHeroType) {
        HeroType.SHOW, HeroType.IMAGE -> mCurrentShow != null || !TextUtils.isEmpty(
          mHeroImage
        )
        HeroType.SONG -> mPlayingSong != null || mCurrentShow != null
        else -> false
      }

      // When the hero type gives nothing to show, a non-empty heroesList still makes row 0 a
      // header.
      if (!hasHero && heroesList != null) {
        Logger.logD("Check for section header")
        hasHero = heroesList!!.isNotEmpty()
      }

      return hasHero
    }

    // getFeedType returns only these two types, so every section row counts as a header.
    return getItemViewType(position) == TYPE_SECTION_TITLE || getItemViewType(position) == TYPE_SCROLL
  }

  override fun removeObserver() {
    heroViews.forEach { lifecycle.removeObserver(it) }
  }

  override fun search(query: String) {
    val isStringEmpty = TextUtils.isEmpty(query)
    val filteredItems = mutableListOf<Pair<SectionModel, ArrayList<TileModel>>>()

    if (!isStringEmpty) {
      // Keeps, within each section, the tiles whose title contains the query ignoring case.
      // Sections with no match are dropped whole.
      originalItems.forEach { pair ->
        val filteredList = pair.second.filter { item ->
          item.title.contains(query, true)
        }

        if (filteredList.isNotEmpty()) {
          Logger.logD("Add filtered list for the section")
          filteredItems.add(Pair(pair.first, ArrayList(filteredList)))
        }
      }
    } else {
      // An empty query restores every section from originalItems.
      filteredItems.clear()
      filteredItems.addAll(originalItems)
    }

    items.clear()
    items.addAll(filteredItems)
    calculateItemsCount()
    notifyDataSetChanged()
  }

  override fun setAllowAdRequest(allowAdRequest: Boolean) {
    // Stored so that hero views created later in createHolder also receive the value.
    this.allowAdRequest = allowAdRequest
    if (null != heroView) {
      heroView?.setAllowAdRequest(this.allowAdRequest)
    }
  }

  override fun setCurrentShow(show: ShowModel?) {
    Log.d(TAG, "setting current show")
    // When the show has not changed, this returns without a redraw. It also returns when the hero
    // type is SONG and a song plays, because the song hero owns that row and a show change does
    // not alter it; with no song, the row shows the show.
    val hasSameShowBefore = show == mCurrentShow
    if (!hasSameShowBefore) {
      mCurrentShow = show
    }

    if ((mHeroType == HeroType.SONG && mPlayingSong != null) || hasSameShowBefore) {
      return
    }
    Log.d(TAG, "current show is set")
    notifyDataSetChanged()
  }

  override fun setPlayingSong(song: SongModel?) {
    Log.d(TAG, "setting current song")
    val hasSameSongBefore =
      if (mPlayingSong != null && mPlayingSong == song) true else false
    if (!hasSameSongBefore) {
      mPlayingSong = song
    }

    // Skips the redraw when another hero type owns row 0. With no hero type set, a new song still
    // redraws the list.
    if ((mHeroType != null && mHeroType != HeroType.SONG) || hasSameSongBefore) {
      return
    }
    Log.d(TAG, "current song is set")
    notifyDataSetChanged()
  }

  override fun setFeeds(feedModel: Model?, updateAdapter: Boolean) {
    // Models that are not a FeedModel are ignored without any change.
    val myFeedModel: FeedModel? = if (feedModel is FeedModel) feedModel else null
    if (myFeedModel != null) {
      Logger.logD("SectionsAdapter: set feeds model")
      // The feed is processed on the main looper, together with the adapter's notification,
      // because the list reads the rows there and RecyclerView updates must happen on the UI thread.
      Handler(Looper.getMainLooper()).post {
        // heroesList is set before convertToPair, because convertToPair links each hero to its
        // related tile.
        heroesList = myFeedModel.heroesList
        convertToPair(myFeedModel.tiles, myFeedModel.sections)
        // The hero setters run with updateAdapter false, so at most one notifyDataSetChanged runs,
        // and only when updateAdapter is true.
        setHeroType(myFeedModel.heroType, false)
        setHeroImage(myFeedModel.heroImage, false)
        setHeroRatio(myFeedModel.heroRatio, false)
        if (updateAdapter) notifyDataSetChanged()
      }
    }
  }

  /**
   * setFeeds runs convertToPair on the main looper, the thread on which the list reads
   * originalItems and items.
   */
  @Synchronized
  /**
   * We create a list of sections (PairList). The first pair is the section model and the second one is corresponding list of tiles
   * Function gets list of tiles and list of sections. Apply filter by section types and collection ids,
   * and links the heroes to the tiles of their lists.
   * @param sectionsList - represent the list of sectionmodels
   * @param tilesList - contains all the tiles
   */
  private fun convertToPair(
    tilesList: ArrayList<TileModel>,
    sectionsList: ArrayList<SectionModel>?
  ) {
    // Rebuilds originalItems from scratch on each call, then resets items to the same content,
    // which drops any active search filter.
    if (originalItems.size > 0) {
      originalItems.clear()
    }
    Logger.logD("$TAG: Started filtering the Tiles model to specific section model")
    sectionsList?.forEach { section ->
      val pairList = arrayListOf<TileModel>()
      //Filter tiles asccording to collection array
      if (section.supportedCollections.size > 0) {
        // Tiles are gathered collection by collection, so a section's tiles follow the order of
        // supportedCollections and then the order within tilesList.
        section.supportedCollections.forEach { sourceId ->
          //Filter by the type and source
          tilesList.forEach { tile ->
            if (section.supportedTypes.contains(tile.type) && sourceId == tile.source) {
              pairList.add(tile)
            }
          }
        }
      } else {
        //Filter a tiles array only by type
        tilesList.forEach { tile ->
          if (section.supportedTypes.contains(tile.type)) {
            pairList.add(tile)
          }
        }
      }
      // Check if not empty so that we don't have a sections without content
      if (!pairList.isNullOrEmpty()) {
        originalItems.add(Pair(section, pairList))
      }
      // For every tile, the first hero whose openList equals the tile's source gets that tile.
      // When several tiles share a source, the last one in tilesList remains as relatedTile.
      tilesList.forEach { tile ->
        heroesList?.firstOrNull { tile.source == it.openList }?.relatedTile = tile
      }
    }
    items.clear()
    items.addAll(originalItems)
    Logger.logD("$TAG: Finished filtering the Tiles model to specific section model")
    calculateItemsCount()
  }

  /**
   * Returns the section pair for a title/tile pair of rows: positions 0 and 1 give items[0],
   * positions 2 and 3 give items[1]. Past the end it gives null.
   */
  private fun getProperItem(position: Int): Any? {
    var sectionRows = 0
    repeat(items.size) { index ->
      sectionRows += 2
      if (position < sectionRows) {
        return items.get(index)
      }
    }
    return null
  }

  /**
   * Maps title positions to sections: 0 gives items[0], and 2 matches sectionRows 2 on the first
   * pass and gives items[1].
   */
  private fun getSectionItem(position: Int): Any? {
    if (position == 0) {
      return items[0].first
    }
    var sectionRows = 0
    repeat(items.size) { index ->
      sectionRows += 2
      if (position == sectionRows) {
        return items.get(index + 1).first
      }
    }
    return null
  }

  private fun setHeroImage(imagePath: String, updateAdapter: Boolean = false) {
    // A repeated non-null path is ignored. The first call always stores its value, because
    // mHeroImage starts as null.
    if (mHeroImage != null && mHeroImage == imagePath) {
      return
    }
    this.mHeroImage = imagePath
    if (updateAdapter) {
      notifyDataSetChanged()
    }
  }

  private fun setHeroRatio(imageRatio: Float, updateAdapter: Boolean = false) {
    // Because mHeroRatio starts at 0f, a ratio of 0 is ignored until a different ratio has been
    // set.
    if (mHeroRatio == imageRatio) {
      return
    }
    this.mHeroRatio = imageRatio
    if (updateAdapter) {
      notifyDataSetChanged()
    }
  }

  private fun setHeroType(heroType: HeroType, updateAdapter: Boolean = false) {
    // mHeroType starts as null, so the first call always stores the type.
    if (mHeroType != null && mHeroType == heroType) {
      return
    }
    this.mHeroType = heroType
    if (updateAdapter) {
      notifyDataSetChanged()
    }
  }

  private fun calculateItemsCount() {
    totalItemsCount = (items.size * 2)
  }

  //Class for the scrollable domain views
  inner class ScrollableViewHolder(homeView: View) : HomeViewHolder(homeView) {
    override fun handleClick(v: View) {
    }

    override fun onBindView(position: Int) {
      val domainPair = getProperItem(position)
      // Binds nothing when the position does not map to a section pair with a tile list.
      if (domainPair !is Pair<*, *> || domainPair.second !is ArrayList<*>) {
        return
      }
      when (itemView) {
        is NestedScrollableHost -> {
          val scrollableView =
            itemView.findViewById<RecyclerView>(R.id.bottomMenuList).apply {
              layoutDirection =
                if (LocaleUtils.getInstance().isRtlLocale()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
            }

          domainPair.let { pair ->
            (pair.first as? SectionModel)?.let { sectionItem ->
              //If the section is scrollable (true) get 1, otherwise the number of tiles limited by itemsPerRaw
              val columns = if (sectionItem.scroll) 1 else {
                val list = pair.second as ArrayList<TileModel>
                if (list.size > sectionItem.itemsPerRaw) {
                  sectionItem.itemsPerRaw
                } else {
                  list.size
                }
              }

              val scroll = sectionItem.scroll
              val isVertical = !scroll
              // Non scrollable sections are laid out as a vertical grid that doesn't scroll by itself
              val gridLayoutManager =
                object : GridLayoutManager(
                  context,
                  columns,
                  if (isVertical) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL,
                  false
                ) {
                  override fun canScrollVertically(): Boolean =
                    if (isVertical) false else super.canScrollVertically()
                }

              // Grid sections also get an end margin to match the start margin set in
              // createHolder.
              if (!scroll) {
                val layoutParams = itemView.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.marginEnd =
                  context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                itemView.layoutParams = layoutParams
              }

              scrollableView.layoutManager = gridLayoutManager
              // A new ScrollTilesAdapter is made on every bind. mListener must have been set
              // through setOnItemClickListener before rows bind, or the !! throws.
              ScrollTilesAdapter(
                context,
                sectionItem,
                (pair.second as ArrayList<TileModel>),
                mListener!!
              ).also { scrollableView.adapter = it }
            }
          }
        }
      }
    }
  }

  //Class for the Section Title
  inner class SectionViewHolder(homeView: View) : HomeViewHolder(homeView) {
    override fun handleClick(v: View) {
    }

    override fun onBindView(position: Int) {
      when (itemView) {
        is TextView -> {
          (itemView as TextView).text =
            (getSectionItem(position) as SectionModel).title
        }
      }
    }
  }

  inner class HeroViewHolder(itemView: View) : HomeViewHolder(itemView) {
    var heroView: HeroView = itemView as HeroView

    init {
      heroView.needToUseMeasuredDimm(false)
      val isFullSollavoRadio = AppConfigDataStore.getInstance().isFullSollavoRadioApp()
      val isStreachedHero = SollavoDataStore.getInstance().clientFeatures.isStretchedHero
      // A blurred background is used only when the app is neither a full Sollavo radio app nor
      // configured for a stretched hero.
      val needToUseBlurBackground = !isFullSollavoRadio && !isStreachedHero
      heroView.setBlurBackground(needToUseBlurBackground)
    }

    override fun handleClick(v: View) {
      if (mListener != null) {
        // Taps are reported only for a SHOW hero type on a row that is still TYPE_SHOW; song
        // heroes ignore taps here.
        if ((mHeroType == HeroType.SHOW) && getItemViewType(adapterPosition) == TYPE_SHOW) {
          mListener!!.onHeroClick(mCurrentShow, heroView)
        }
      }
    }

    override fun onBindView(position: Int) {
      heroView.setImageRatio(mHeroRatio)
      when (itemViewType) {
        TYPE_SHOW -> {
          // TYPE_SHOW also covers IMAGE heroes. The image replaces the show only for an IMAGE type
          // with a non-empty path, and then the like view is hidden.
          if (!TextUtils.isEmpty(mHeroImage) && mHeroType == HeroType.IMAGE) {
            heroView.hideLikeView()
            heroView.setImage(mHeroImage)
          } else {
            heroView.showLikeView()
            heroView.setShow(mCurrentShow, LikeView.LikeViewState.HOME)
          }
        }
        TYPE_SONG -> {
          heroView.setSong(mPlayingSong, LikeView.LikeViewState.HOME)
        }
      }
    }

  }
}
