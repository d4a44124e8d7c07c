package com.sollavo.core.models;

/**
 * The user's rating of a show: liked, disliked or neither.
 */
public enum Rating {
    /**
     * NONE is a rating of its own, for a show neither liked nor disliked.
     */
    NONE, LIKE, DISLIKE
}
