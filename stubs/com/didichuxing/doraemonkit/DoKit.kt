// Stand-in for DoKit's entry point (served only as an AAR whose dependencies are not served): it
// keeps the Application and a copy of the kits of the last build, and whether the floating entry
// and the tool panel show, for the host to read. No views.
package com.didichuxing.doraemonkit

import android.app.Application
import com.didichuxing.doraemonkit.kit.AbstractKit

object DoKit {
  var application: Application? = null
    private set
  var kits: List<AbstractKit> = emptyList()
    private set
  var isShowing = false
    private set
  var isToolPanelShowing = false
    private set

  fun show() { isShowing = true }
  fun hide() { isShowing = false }
  fun showToolPanel() { isToolPanelShowing = true }
  fun hideToolPanel() { isToolPanelShowing = false }

  class Builder(private val app: Application) {
    private var customKits: List<AbstractKit> = emptyList()

    fun customKits(kits: List<AbstractKit>) = apply { customKits = kits.toList() }

    fun build() {
      application = app
      kits = customKits
    }
  }
}
