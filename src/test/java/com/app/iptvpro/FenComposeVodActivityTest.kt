package com.app.iptvpro

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FenComposeVodActivityTest {
  @get:Rule val compose = createEmptyComposeRule()

  @Test
  fun showsTheTitle() {
    val intent = Intent(ApplicationProvider.getApplicationContext(), FenComposeVodActivity::class.java)
      .putExtra(FenComposeVodActivity.EXTRA_URL, "http://127.0.0.1:9/none.mp4")
      .putExtra(FenComposeVodActivity.EXTRA_TITLE, "Night Film")
    ActivityScenario.launch<FenComposeVodActivity>(intent).use {
      compose.onNodeWithText("Night Film").assertExists()
    }
  }
}
