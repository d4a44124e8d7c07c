package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;

/**
 * The like mark of a banner: it stands for the show or song the banner shows, which it names for
 * accessibility.
 */
public class LikeView extends AppCompatImageView {

    /**
     * The screen the like mark is on.
     */
    public enum LikeViewState {
        /**
         * The only screen so far.
         */
        HOME
    }

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * likeViewState is not used. A null show clears the description.
     */
    public void setShow(ShowModel show, LikeViewState likeViewState) {
        setContentDescription(show != null ? show.getName() : null);
    }

    /**
     * likeViewState is not used. A null song clears the description.
     */
    public void setSong(SongModel song, LikeViewState likeViewState) {
        setContentDescription(song != null ? song.getTitle() : null);
    }
}
