/*
 * Shows a section's related tiles as a row of cards in a RecyclerView, choosing the item layout
 * once from feature settings and then filling each card either with a live web page or with a
 * title, a subtitle, a social icon and an image. At construction the adapter fixes
 * isTileHasMargins and numOfColumns, which every holder then reads. onCreateViewHolder inflates
 * the chosen layout, and TileViewHolder's init gives the item grid size defaults. onBindViewHolder
 * first resizes the item in calculateWidth and then calls onBindView, whose setImage reads that
 * new width to size the image box. Taps and long presses pass the tile at the holder's adapter
 * position to mListener.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.home.TileModel
import com.sollavo.core.models.home.section.SectionModelNew
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.view.TwitterTextView
import com.bralevio.v2.rc.R

import java.util.Locale

import kotlin.math.min

/**
 * Tiles come from section.relatedTiles in list order, and mListener receives both tap and
 * long-press events.
 */
class ScrollTilesAdapterV3(private val context: Context,
                           private val section: SectionModelNew,
                           private var mListener: HomeTilesAdapter.OnItemClickListener) : RecyclerView.Adapter<HomeViewHolder>() {

    companion object {
        /**
         * Used as the prefix of every log message from the adapter and its holders.
         */
        private val TAG = ScrollTilesAdapterV3::class.java.simpleName

        /**
         * Only forwards to the constructor, which takes the same arguments in a different order.
         */
        fun create(section: SectionModelNew, context: Context, listener: HomeTilesAdapter.OnItemClickListener) =
            ScrollTilesAdapterV3(context, section, listener)
    }

    /**
     * When true, the holders use the item_home_tile layout, FIT_CENTER image scaling and
     * tileSubtitle text. This is a public var that onBindView reads on each bind, so changing it
     * later alters binding but not the layouts already inflated.
     */
    var isTileHasMargins: Boolean = false
    /**
     * Never larger than the tile count. For example, itemsPerRaw 3 with 2 tiles gives 2 columns.
     */
    private var numOfColumns = 0

    init {
        try {
            // If featuresModel is null the flag stays false, which selects the new layout. Margins
            // are used only when there are exactly three columns and useTileMargin is set.
            val featuresModel = SollavoDataStore.getInstance().featuresModel
            if (featuresModel != null) {
                //since we have new tiles layout w\o margins we need to know what view we need (old\new)
                this.isTileHasMargins = featuresModel.numOfColumns == 3 && featuresModel.useTileMargin
            }
        } catch (e: NullPointerException) {
            // A NullPointerException while reading the settings falls back to the margined layout.
            e.printStackTrace()
            this.isTileHasMargins = true
        }

        numOfColumns = min(section.itemsPerRaw, section.relatedTiles.size)
    }

    /**
     * Replaces the item's size on every bind. The width is the usable screen width minus padding
     * on both sides, divided by the columns, and the height is scaled by the same ratio. Example:
     * a 1080 px screen in a scrollable section gives 972; with a 16 px padding and 3 columns the
     * width is (972-32)/3 = 313, so a 360x560 item becomes 313x486.
     */
    private fun calculateWidth(holder: HomeViewHolder, position: Int) {
        // Set dynamic size for each item
        //Calculate percentage from width and height for main RecyclerView Grid
        val layoutParams: ViewGroup.LayoutParams? = holder.itemView.layoutParams

        // Skipped when the view has no params. The holder's init normally sets them, so the first
        // ratio is taken against defaultWidth. On a rebind the width is already the computed one,
        // so the ratio is 1 and the size stays the same.
        if (layoutParams != null) {
            val screenWidth = context.resources.displayMetrics.widthPixels
            val screenWidthAvailable =
                    if (section.isScrollable) screenWidth - screenWidth * 10 / 100
                    else screenWidth
            val columns = min(section.itemsPerRaw, section.relatedTiles.size)
            val tilePadding = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
            val calculatedColumnWidth = (screenWidthAvailable - tilePadding * 2) / columns
            //Calculate ratio between the new column width and the current width
            val ratio = calculatedColumnWidth.toFloat() / layoutParams.width
            //Calculate new Height for specified column width
            val newHeight = (layoutParams.height * ratio).toInt()

            // These fresh params have no margins, so only the last tile gets an end margin, equal
            // to the tile padding.
            val  params = ViewGroup.MarginLayoutParams(calculatedColumnWidth, newHeight)
            if (position == section.relatedTiles.size - 1) {
                params.marginEnd = tilePadding
            }
            holder.itemView.layoutParams = params
        }
    }

    private fun createHolder(): HomeViewHolder {
        // The margined flag picks the old layout. Otherwise a single column gets its own layout
        // and any other count gets the shared new one.
        val layoutId = if (isTileHasMargins) {
            Logger.logD(TAG + ": Get OLD tiles layout")
            R.layout.item_home_tile
        } else {
            Logger.logD(TAG + ": Get NEW tiles layout")
            if (numOfColumns == 1) R.layout.item_home_tile_new_single else R.layout.item_home_tile_new
        }
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent, so the root's XML layout params are not applied.
        // TileViewHolder's init sets them instead.
        val view = inflater.inflate(layoutId, null, false)
        Logger.logD(TAG + ": + onCreateViewHolder. Created TileViewHolder")

        return TileViewHolder(view)
    }

    override fun getItemCount(): Int = section.relatedTiles.size

    /**
     * The size is set before the content because setImage reads itemView.layoutParams.width to
     * size the image container.
     */
    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        calculateWidth(holder, position)

        holder.onBindView(position)
    }

    /**
     * viewType is ignored, because every item uses the same holder class and layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        return createHolder()
    }

    /**
     * The views are nullable because init looks each one up and a failure there leaves the rest
     * unset. Binding dereferences them with !!, so the inflated layout must contain them.
     */
    inner class TileViewHolder(itemView: View) : HomeViewHolder(itemView), View.OnLongClickListener {
        private var tvTitle: TextView? = null
        private var socialImg: ImageView? = null
        private var tvSubtitle: TwitterTextView? = null
        private var ivImage: SimpleDraweeView? = null
        private var imagesContainer: ViewGroup? = null
        private var textContainer: ViewGroup? = null
        private var webTile: CardView? = null
        private var originalTile: CardView? = null
        private var tileWebView: WebView? = null
        /**
         * Screen width split evenly across the columns. changeImageContainerSize uses it when the
         * item's params width is not positive.
         */
        private var defaultWidth: Int = 0
        /**
         * The subtitle's original pixel size, captured once so that a recycled holder can go back
         * to it after another tile shrank the text to 12 or 18 sp.
         */
        private var subtitleTextSize = 0f

        init {
            try {
                tvTitle = itemView.findViewById(R.id.home_tile_title)
                socialImg = itemView.findViewById(R.id.social_icon)
                // Titles are right-aligned only in the old layout, in RTL locales, and when
                // isGalatzApp is false.
                if (isTileHasMargins &&
                        !AppConfigDataStore.getInstance().isGalatzApp &&
                        LocaleUtils.getInstance().isRtlLocale()) {

                    tvTitle?.gravity = Gravity.RIGHT
                }
                tvSubtitle = itemView.findViewById(R.id.home_tile_subtitle)
                subtitleTextSize = tvSubtitle?.textSize ?: 0f
                ivImage = itemView.findViewById(R.id.home_tile_image)
                imagesContainer = itemView.findViewById(R.id.images_container)
                textContainer = itemView.findViewById(R.id.tile_text_container)
                webTile = itemView.findViewById(R.id.webTileHolder)
                originalTile = itemView.findViewById(R.id.originalTileHolder)
                tileWebView = itemView.findViewById(R.id.tileWebView)

                // Long presses go to onLongClick. Taps are handled through the handleClick
                // override.
                itemView.setOnLongClickListener(this)

                // Example: 1080 px across 3 columns gives 360 px.
                defaultWidth = itemView.context.resources.displayMetrics.widthPixels / numOfColumns

                // One or two columns give square items. More columns divide by a factor below one,
                // so 360 becomes 560 and the item is taller than it is wide.
                val calculatedHeight = if (numOfColumns <= 2)
                    defaultWidth
                else
                    (defaultWidth / 0.6428571428571429).toInt()
                itemView.layoutParams = GridLayoutManager.LayoutParams(defaultWidth, calculatedHeight)

                // A single-column text area wraps its content. Otherwise it takes a weight of 40
                // with zero height inside its LinearLayout parent.
                if (numOfColumns == 1) {
                    textContainer?.layoutParams?.height = LinearLayout.LayoutParams.WRAP_CONTENT
                } else {
                    textContainer?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 40f)
                }
            } catch (e: Exception) {
                // The exception is printed and swallowed, so any views not yet looked up remain
                // null.
                e.printStackTrace()
            }
        }

        /**
         * In the old layout this does nothing unless isGalatzApp is true.
         */
        private fun changeImageContainerSize(isHiddenImage: Boolean) {
            if (isTileHasMargins) {
                if (!AppConfigDataStore.getInstance().isGalatzApp) return
            }
            val params: LinearLayout.LayoutParams
            // A hidden image collapses its container to its content height and removes any
            // CardView corner radius and compat padding.
            if (isHiddenImage) {
                params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                if (imagesContainer is CardView) {
                    (imagesContainer as CardView).radius = 0f
                    (imagesContainer as CardView).useCompatPadding = false
                }
            } else {
                // Uses the width calculateWidth set. It falls back to defaultWidth when the width
                // is 0 or a MATCH_PARENT or WRAP_CONTENT constant.
                val width = if (itemView.layoutParams.width > 0)
                    itemView.layoutParams.width
                else
                    defaultWidth

                // Example: a width of 486 gives a 273 px image height.
                if (numOfColumns <= 2) {
                    /**
                     * tile images have a 16:9 ratio
                     */
                    params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (width / (16f / 9f)).toInt())
                } else {
                    // With three or more columns the image box is square, less the padding on both
                    // sides. For example, 313 - 2*8 = 297.
                    val tilePadding = context.resources.getDimensionPixelSize(R.dimen.small_padding)
                    params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            width - tilePadding * 2)
                }
            }

            // A single-column item's height wraps so that it follows the resized image.
            if (numOfColumns == 1) {
                itemView.layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            }

            imagesContainer!!.layoutParams = params
        }

        @DrawableRes
        private fun getDrawableResId(tile: TileModel): Int {
            val isRtl = LocaleUtils.getInstance().isRtlLocale()
            var drawableId: Int
            when (tile.type) {
                TileModel.Type.FACEBOOK -> drawableId = if (isRtl) R.drawable.ic_tile_facebook_rtl else R.drawable.ic_tile_facebook
                TileModel.Type.TWITTER,
                TileModel.Type.TWITTER_NEWS -> drawableId = if (isRtl) R.drawable.ic_tile_twitter_rtl else R.drawable.ic_tile_twitter
                TileModel.Type.INSTAGRAM -> drawableId = if (isRtl) R.drawable.ic_tile_instagram_rtl else R.drawable.ic_tile_instagram
                TileModel.Type.VIDEO -> drawableId = if (isRtl) R.drawable.ic_tile_video_rtl else R.drawable.ic_tile_video
                TileModel.Type.LISTEN_AGAIN,
                TileModel.Type.STREAM -> drawableId = if (isRtl) R.drawable.ic_tile_listen_rtl else R.drawable.ic_tile_listen
                TileModel.Type.PODCAST -> drawableId = if (isRtl) R.drawable.ic_tile_podcast_rtl else R.drawable.ic_tile_podcast
                TileModel.Type.PRIVATE_COLLECTION -> drawableId = if (isRtl) R.drawable.ic_tile_private_collection_rtl else R.drawable.ic_tile_private_collection
                TileModel.Type.PAGE_LINK -> drawableId = if (isRtl) R.drawable.link_rtl else R.drawable.link
                else -> {
                    val clickUrl = tile.getClickUrl()
                    drawableId = if (isRtl) R.drawable.ic_tile_article_rtl else R.drawable.ic_tile_article
                    if (!TextUtils.isEmpty(clickUrl)) {
                        // The scheme check ignores case, so "MARKET:..." also matches.
                        if (clickUrl.lowercase(Locale.getDefault()).startsWith("market:"))
                            drawableId = if (isRtl) R.drawable.ic_tile_playmarket_rtl else R.drawable.ic_tile_playmarket
                        else if (clickUrl.lowercase(Locale.getDefault()).startsWith("whatsapp:"))
                            drawableId = if (isRtl) R.drawable.ic_tile_whatsap_rtl else R.drawable.ic_tile_whatsap
                    }
                }
            }
            return drawableId
        }

        override fun handleClick(v: View) {
            // A negative position, meaning the holder no longer maps to an item, is logged instead
            // of being passed on.
            val position = absoluteAdapterPosition

            Logger.logD(TAG + ": Handle tile click at position: " + position)

            if (position >= 0) {
                mListener.onTileClick(section.relatedTiles[position], position, itemView)
            } else {
                Logger.logE("FATAL ERROR: Position less then 0")
            }
        }

        override fun onBindView(position: Int) {
            // The position indexes relatedTiles directly, so it must be below getItemCount.
            val model: TileModel = section.relatedTiles[position]
            Logger.logD(TAG + ": Setup tile at position: " + position)

            // WEB tiles swap the native card for the WebView card, and the page is loaded again on
            // every bind.
            if (model.type == TileModel.Type.WEB) {
                //show WebView
                webTile!!.visibility = View.VISIBLE
                originalTile!!.visibility = View.GONE

                tileWebView!!.clearFocus()
                // Every touch is consumed, so the page itself never scrolls or receives taps.
                // Lifting a finger counts as a tile tap.
                tileWebView!!.setOnTouchListener { view, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        handleClick(view)
                    }
                    true
                }
                // With overview mode on, the wide viewport off and an initial scale of 100, the
                // page renders at its natural size. Zoom is disabled, every load bypasses the
                // cache, and DOM storage and the database are enabled.
                tileWebView!!.settings.loadWithOverviewMode = true
                tileWebView!!.settings.useWideViewPort = false
                tileWebView!!.setInitialScale(100)

                tileWebView!!.settings.builtInZoomControls = true
                tileWebView!!.settings.displayZoomControls = false
                tileWebView!!.settings.setSupportZoom(false)
                tileWebView!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE
                tileWebView!!.settings.databaseEnabled = true
                tileWebView!!.settings.domStorageEnabled = true

                tileWebView!!.isHorizontalScrollBarEnabled = false
                tileWebView!!.isVerticalScrollBarEnabled = false

                tileWebView!!.webChromeClient = WebChromeClient()
                tileWebView!!.webViewClient = WebViewClient()

                val ua = tileWebView!!.settings.userAgentString
                tileWebView!!.settings.userAgentString = ua
                tileWebView!!.loadUrl(model.sourceUrl)
            } else {
                //show Original
                webTile!!.visibility = View.GONE
                originalTile!!.visibility = View.VISIBLE

                // The new multi-column layout rounds the card corners using the tab_indicator
                // dimension.
                if (!isTileHasMargins && numOfColumns > 1) {
                    originalTile!!.radius = context.resources.getDimension(R.dimen.tab_indicator)
                }

                // Here the title is tileName, or title when tileName is empty, and it is hidden
                // when both are empty. In the other branch the title text is not set, so it keeps
                // any earlier text and is hidden only if that text is empty.
                if (!AppConfigDataStore.getInstance().isGalatzApp) {

                    tvTitle!!.visibility = View.VISIBLE
                    val tileName = model.tileName

                    tvTitle!!.text = if (TextUtils.isEmpty(tileName)) model.title else tileName
                    if (TextUtils.isEmpty(tvTitle!!.text)) {
                        tvTitle!!.visibility = View.GONE
                    }

                    tvSubtitle!!.setTextColor(ContextCompat.getColor(context, R.color.tiles_subtitle_color))
                } else {
                    if (TextUtils.isEmpty(tvTitle!!.text)) {
                        tvTitle!!.visibility = View.GONE
                    }
                    tvSubtitle!!.setTextColor(ContextCompat.getColor(context, R.color.gray7))
                }

                // Social tiles hide the title. TWITTER_NEWS is not in this set, so it keeps its
                // title but still gets the icon below.
                if (setOf(TileModel.Type.FACEBOOK,
                                TileModel.Type.TWITTER,
                                TileModel.Type.VIDEO,
                                TileModel.Type.INSTAGRAM).contains(model.type)) {
                    tvTitle!!.visibility = View.GONE
                }


                // INVISIBLE rather than GONE keeps the icon's space in the layout when no icon is
                // shown.
                socialImg!!.visibility = View.INVISIBLE
                if (setOf(TileModel.Type.FACEBOOK,
                                TileModel.Type.TWITTER,
                                TileModel.Type.VIDEO,
                                TileModel.Type.TWITTER_NEWS,
                                TileModel.Type.INSTAGRAM).contains(model.type)) {
                    socialImg!!.setImageResource(getDrawableResId(model))
                    socialImg!!.visibility = View.VISIBLE
                }
                // setSuppressFormatting is passed false only for TWITTER tiles, so every other
                // type passes true.
                tvSubtitle!!.setSuppressFormatting(model.type != TileModel.Type.TWITTER)

                // The old layout without isGalatzApp shows tileSubtitle, or title for STREAM
                // tiles. Every other case shows title when the title view is hidden, and subtitle
                // otherwise.
                if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp) {
                    if (model.type == TileModel.Type.STREAM) {
                        tvSubtitle!!.text = model.title
                    } else {
                        tvSubtitle!!.text = model.tileSubtitle
                    }
                } else {
                    if (tvTitle!!.visibility == View.GONE) {
                        tvSubtitle!!.text = model.title
                    } else {
                        tvSubtitle!!.text = model.subtitle
                    }
                }

                // Sizes are reset on every bind because holders are recycled. A hidden title
                // enlarges the subtitle (18 sp for one column, 12 sp otherwise) and moves the
                // title's top padding onto it, while a visible title restores the captured pixel
                // size.
                if (!isTileHasMargins) {
                    if (tvTitle!!.visibility == View.GONE) {
                        tvSubtitle!!.textSize = if (numOfColumns == 1) 18f else 12f
                        tvSubtitle!!.setPadding(0, tvTitle!!.paddingTop, 0, 0)
                    } else {
                        tvTitle!!.textSize = 14f
                        tvSubtitle!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize)
                        tvSubtitle!!.setPadding(0, 0, 0, 0)
                        tvTitle!!.setPadding(0, tvTitle!!.paddingTop, 0, 0)
                    }
                }

                // Called last, after the text, so that changeImageContainerSize runs with the
                // tile's final layout.
                setImage(model)
            }
        }

        /**
         * Returning true consumes the long press.
         */
        override fun onLongClick(v: View): Boolean {
            val position = absoluteAdapterPosition
            Logger.logD(TAG + ": Handle long tile click at position: " + position)
            if (position >= 0) {
                mListener.onLongTileClick(section.relatedTiles[position], position, itemView)
            } else {
                Logger.logE("FATAL ERROR: Position less then 0")
            }
            return true
        }

        fun setImage(tile: TileModel) {
            val url = tile.getImageUrl()
            // The image is hidden only when the URL is empty and isGalatzApp is false. With
            // isGalatzApp true, an empty URL loads the station logo URL instead.
            val isHideImage = TextUtils.isEmpty(url) && !AppConfigDataStore.getInstance().isGalatzApp
            changeImageContainerSize(isHideImage)

            if (isHideImage) {
                ivImage!!.visibility = View.GONE
            } else {
                ivImage!!.visibility = View.VISIBLE
                val stationInfo = SollavoDataStore.getInstance().currentStationInfo
                // A logo id of 0 falls back to the bundled station logo, which is used as the
                // placeholder and the failure image.
                var logoId = stationInfo.stationLogoResourceId

                if (logoId == 0) logoId = R.drawable.logo_station
                val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(
                        if (TextUtils.isEmpty(url)) AppConfigDataStore.getInstance().stationLogoUrl else url))
                        .setProgressiveRenderingEnabled(true)
                        .build()
                // Passing the view's current controller lets Fresco reuse it when the holder is
                // recycled.
                val controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(ivImage!!.controller)
                        .setAutoPlayAnimations(true)
                        .setImageRequest(request)
                        .build()
                // The old layout fits the whole image inside the box, while the new layout crops
                // it to fill the box.
                val type =
                        if (isTileHasMargins)
                            ScalingUtils.ScaleType.FIT_CENTER
                        else
                            ScalingUtils.ScaleType.CENTER_CROP
                val hierarchy = GenericDraweeHierarchyBuilder(context.resources)
                        .setFailureImage(logoId, ScalingUtils.ScaleType.FIT_CENTER)
                        .setPlaceholderImage(logoId, ScalingUtils.ScaleType.FIT_CENTER)
                        .setActualImageScaleType(type)
                        .build()

                // The hierarchy is set before the controller, so the new controller draws into
                // this placeholder and scaling setup.
                ivImage!!.hierarchy = hierarchy
                ivImage!!.controller = controller
            }
        }
    }

}
