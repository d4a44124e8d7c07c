/*
 * Shows one hero item's image, title and subtitle, and passes taps on it to a caller-supplied
 * callback. The item can arrive through setImage either before or after the view exists, so two
 * flags record whether the views are bound and whether an item is set. fillData renders only when
 * both are true, so whichever of onViewCreated or setImage runs second does the drawing. Both tap
 * listeners read the current item and callback when the tap happens.
 */
package com.sollavo.v2.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.sollavo.core.models.home.section.HeroItem
import com.sollavo.core.utils.Logger.logD
import com.bralevio.v2.rc.R

class SectionHeroFragment : Fragment() {
    private lateinit var detailsImage: ImageView
    private lateinit var title: TextView
    private lateinit var subtitle: TextView

    private var heroItem: HeroItem? = null
    /**
     * Set once setImage has stored an item; together with viewInitialized it gates rendering.
     */
    private var heroItemSet = false
    private var viewInitialized = false
    private var click: ((HeroItem) -> Unit)? = null
    private var imageUrl: String = ""
    private var scale: ScaleType = ScaleType.FIT_CENTER

    private fun fillData() {
        // The views are lateinit, so touching them before initViews would throw; the check skips
        // rendering until both sides are ready.
        if (viewInitialized && heroItemSet) {
            logD("ScrollHero: fill data")
            loadImage()
            fillText()
        } else {
            logD("ScrollHero: viewsInitialized: $viewInitialized, heroItemSet: $heroItemSet")
        }
    }

    private fun fillText() {
        val heroItem = heroItem ?: return
        val titleText = heroItem.title
        val subtitleText = heroItem.subtitle
        // When both texts are empty, the views are cleared; otherwise only non-empty fields are
        // written, so an empty field keeps whatever text the view already held.
        if (titleText.isNullOrEmpty() && subtitleText.isNullOrEmpty()) {
            title.text = ""
            subtitle.text = ""
            return
        }
        if (!titleText.isNullOrEmpty()) title.text = titleText
        if (!subtitleText.isNullOrEmpty()) subtitle.text = subtitleText
    }

    private fun initViews(v: View) {
        detailsImage = v.findViewById(R.id.detailsImage)
        title = v.findViewById(R.id.hero_title)
        subtitle = v.findViewById(R.id.hero_subtitle)
        viewInitialized = true
        logD("ScrollHero: init views")
    }

    private fun loadImage() {
        detailsImage.scaleType = scale
        // An empty URL shows the bundled placeholder directly and skips Glide.
        if (imageUrl.isEmpty()) {
            detailsImage.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.album_cover_placeholder
                )
            )
        } else {
            Glide.with(requireContext())
                .load(Uri.parse(imageUrl))
                .placeholder(R.drawable.logo_station)
                .run {
                    // Maps the ImageView scale type to the matching Glide transform; any other
                    // type, such as FIT_XY, falls back to fitCenter.
                    when (scale) {
                        ScaleType.CENTER_INSIDE -> centerInside()
                        ScaleType.CENTER_CROP -> centerCrop()
                        else -> fitCenter()
                    }
                }
                .into(detailsImage)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(layout(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews(view)
        detailsImage.setOnClickListener {
            // Reads each var once into a local so the null check and the call see the same value.
            val click = click
            val heroItem = heroItem
            if (click != null && heroItem != null) {
                click(heroItem)
            }
        }
        view.setOnClickListener {
            val click = click
            val heroItem = heroItem
            if (click != null && heroItem != null) {
                click(heroItem)
            }
        }
        fillData()
    }

    @LayoutRes
    private fun layout(): Int = R.layout.layout_image_fragment


    /**
     * Example: if called before onViewCreated, fillData only logs and returns; the later
     * onViewCreated then renders the stored item.
     */
    fun setImage(heroItem: HeroItem, scale: ScaleType, click: (HeroItem) -> Unit) {
        logD("ScrollHero: Set hero item")
        this.heroItem = heroItem
        imageUrl = heroItem.url
        this.scale = scale
        this.click = click
        heroItemSet = true
        fillData()
    }
}
