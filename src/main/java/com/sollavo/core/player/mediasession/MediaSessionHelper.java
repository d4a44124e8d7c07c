/*
 * Declares an empty final class that has no members and no behavior.
 */
package com.sollavo.core.player.mediasession;

public final class MediaSessionHelper {
}
