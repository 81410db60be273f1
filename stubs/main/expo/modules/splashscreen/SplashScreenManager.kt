// Stand-in for Expo's expo.modules.splashscreen.SplashScreenManager, whose Android code is
// published only as Gradle/NDK sources: it shows the splash screen through core-splashscreen.
package expo.modules.splashscreen

import android.app.Activity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {
    activity.installSplashScreen()
  }
}
