package com.sollavo.v2.presenters;

/**
 * The premium podcasts screen: the extras it is opened with.
 */
public class PremiumPodcastPresenter {
    public static final String PREMIUM_TITLE_KEY = "PREMIUM_TITLE_KEY";
    public static final String PREMIUM_DESCRIPTION_KEY = "PREMIUM_DESCRIPTION_KEY";
    public static final String PREMIUM_IMAGE_KEY = "PREMIUM_IMAGE_KEY";
    public static final String PREMIUM_LIST_SOURCE_KEY = "PREMIUM_LIST_SOURCE_KEY";
    public static final String PREMIUM_SKU_NAME_KEY = "PREMIUM_SKU_NAME_KEY";
}
