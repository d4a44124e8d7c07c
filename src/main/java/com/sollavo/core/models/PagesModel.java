/*
 * Turns a pages array into a list of PageModel, skipping entries that are not objects. It looks
 * pages up by type and by an optional sub key. Each lookup scans the list in order and returns the
 * first match.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A station's pages, in the server's order.
 */
public class PagesModel {
    private final List<PageModel> pages = new ArrayList<>();

    public PagesModel(JSONArray pagesJson) {
        // A null array gives an empty list.
        if (pagesJson == null) {
            return;
        }
        for (int i = 0; i < pagesJson.length(); i++) {
            JSONObject pageJson = pagesJson.optJSONObject(i);
            if (pageJson != null) {
                pages.add(new PageModel(pageJson));
            }
        }
    }

    public List<PageModel> getPages() {
        // Returns the live list, not a copy, so changes to it change what the lookups see.
        return pages;
    }

    /**
     * A null type finds the first page whose type string was unknown.
     */
    public PageModel getPage(PageModel.Type type) {
        for (PageModel page : pages) {
            if (page.getType() == type) {
                return page;
            }
        }
        return null;
    }

    /**
     * The page of that type whose key is subKey.
     */
    public PageModel getPage(PageModel.Type type, String subKey) {
        for (PageModel page : pages) {
            // getSubKey is never null, so a null subKey matches nothing.
            if (page.getType() == type && page.getSubKey().equals(subKey)) {
                return page;
            }
        }
        return null;
    }

    public Object getParam(PageModel.Type type, String name) {
        // Uses the first page of the type, whatever its sub key.
        PageModel page = getPage(type);
        return page != null ? page.getParam(name) : null;
    }
}
