// Stand-in for Expo's expo.modules.ReactActivityDelegateWrapper, whose Android code is published
// only as Gradle/NDK sources. It hands each call that ReactActivity makes on to the wrapped
// delegate; the protected ones by reflection, as they lie in another package.
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactNativeHost
import com.facebook.react.modules.core.PermissionListener

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {

  override fun getMainComponentName(): String? = delegate.mainComponentName
  /**
   * Only forwards to the wrapped delegate, whereas Expo's wrapper also passes onCreate to the
   * activity lifecycle listeners that Expo modules register.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun loadApp(appKey: String?) { callProtected<Unit>("loadApp", arrayOf(String::class.java), appKey) }
  override fun getReactNativeHost(): ReactNativeHost = callProtected("getReactNativeHost")
  override fun getReactDelegate(): ReactDelegate? = callProtected("getReactDelegate")
  override fun getReactInstanceManager() = delegate.reactInstanceManager
  override fun getReactHost() = delegate.reactHost
  override fun onUserLeaveHint() = delegate.onUserLeaveHint()
  override fun onPause() = delegate.onPause()
  override fun onResume() = delegate.onResume()
  override fun onDestroy() = delegate.onDestroy()
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)
  override fun onKeyDown(keyCode: Int, event: KeyEvent?) = delegate.onKeyDown(keyCode, event)
  override fun onKeyUp(keyCode: Int, event: KeyEvent?) = delegate.onKeyUp(keyCode, event)
  override fun onKeyLongPress(keyCode: Int, event: KeyEvent?) = delegate.onKeyLongPress(keyCode, event)
  override fun onBackPressed() = delegate.onBackPressed()
  override fun onNewIntent(intent: Intent?) = delegate.onNewIntent(intent)
  override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)
  override fun onConfigurationChanged(newConfig: Configuration?) = delegate.onConfigurationChanged(newConfig)
  override fun requestPermissions(permissions: Array<String>?, requestCode: Int, listener: PermissionListener?) =
    delegate.requestPermissions(permissions, requestCode, listener)
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) =
    delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)

  @Suppress("UNCHECKED_CAST")
  private fun <T> callProtected(name: String, types: Array<Class<*>> = emptyArray(), vararg args: Any?): T =
    ReactActivityDelegate::class.java.getDeclaredMethod(name, *types)
      .apply { isAccessible = true }
      .invoke(delegate, *args) as T
}
