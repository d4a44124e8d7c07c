/*
 * Checks that putMap copies a map into a Bundle as typed extras and leaves out the two reserved
 * intent keys.
 */
package com.sollavo.v2.extension

import android.os.Bundle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SollavoExtensionsTest {

	@Test
	fun aMapBecomesExtrasWithoutTheReservedIntentKeys() {
		val bundle = Bundle()
		bundle.putMap(
			mapOf(
				"SOLLAVO_INTENT_ACTION" to "play", "SOLLAVO_INTENT_FLAGS" to 4,
				"station" to "rock", "id" to 7, "ids" to intArrayOf(1, 2), "missing" to null, "other" to Any()
			)
		)
		assertFalse(bundle.containsKey("SOLLAVO_INTENT_ACTION"))
		assertFalse(bundle.containsKey("SOLLAVO_INTENT_FLAGS"))
		assertEquals("rock", bundle.getString("station"))
		assertEquals(7, bundle.getInt("id"))
		// The int array stays an int array extra and is read back with getIntArray.
		assertArrayEquals(intArrayOf(1, 2), bundle.getIntArray("ids"))
		// null and unknown values are skipped
		assertFalse(bundle.containsKey("missing"))
		assertFalse(bundle.containsKey("other"))
		// Of the seven entries, only station, id and ids are kept, so exactly three keys remain.
		assertEquals(3, bundle.keySet().size)
	}
}
