/*
 * Parses a top-chart JSON object into TopChartUserModel and checks the chart's own level fields
 * and its list of users. Robolectric's runner supplies a working org.json for the test.
 */
package com.sollavo.core

import com.sollavo.core.models.TopChartUserModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopChartTest {

    @Test
    fun theTopChartListsItsUsersInOrder() {
        val chart = TopChartUserModel(JSONObject("""
            {"currentLevel": 3, "currentLevelMessage": "Gold listener", "userFullName": "Dana",
             "monthlyListeningTime": "12h", "totalListeningTime": "80h",
             "users": [{"position": 1, "badgeLevel": 4, "userFullName": "Ari", "totalListeningTime": "120h"},
                       {"position": 2, "badgeLevel": 3, "userFullName": "Dana"}]}
        """))
        assertEquals(3, chart.currentLevel)
        assertEquals("Gold listener", chart.currentLevelMessage)
        // The users keep the order of the JSON array.
        assertEquals(listOf("Ari", "Dana"), chart.chartUsersList.map { it.userFullName })
        assertEquals(4, chart.chartUsersList[0].badgeLevel)
        // The second user has no totalListeningTime in the JSON, and the model gives an empty
        // string for it rather than null.
        assertEquals("", chart.chartUsersList[1].totalListeningTime)
    }
}
