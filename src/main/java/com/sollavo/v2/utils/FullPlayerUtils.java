package com.sollavo.v2.utils;

import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;

import java.util.ArrayList;
import java.util.List;

/**
 * What the full player lists next to the playing item: the posts of the page it was opened from.
 */
public class FullPlayerUtils {
    private static FullPlayerUtils instance;

    private List<PostModel> playlistItems = new ArrayList<>();
    private PageModel.Type playlistType;

    public static synchronized FullPlayerUtils getInstance() {
        if (instance == null) {
            instance = new FullPlayerUtils();
        }
        return instance;
    }

    public void setPlaylistItems(List<PostModel> items, PageModel.Type type) {
        // Copied, so later changes to the caller's list leave the playlist as it was.
        playlistItems = new ArrayList<>(items);
        playlistType = type;
    }

    public List<PostModel> getPlaylistItems() {
        // This is the held list itself. Before the first set it is empty and the type is null.
        return playlistItems;
    }

    public PageModel.Type getPlaylistType() {
        return playlistType;
    }
}
