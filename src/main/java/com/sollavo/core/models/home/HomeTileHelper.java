/*
 * Declares an empty, final class with no members or behavior.
 */
package com.sollavo.core.models.home;

public final class HomeTileHelper {
}
