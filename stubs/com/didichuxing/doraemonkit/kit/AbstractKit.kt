// Stand-in for DoKit's AbstractKit (served only as an AAR whose dependencies are not served): a
// tool of DoKit's tool panel, with the members the plugin overrides.
package com.didichuxing.doraemonkit.kit

import android.app.Activity
import android.content.Context

abstract class AbstractKit {
  abstract fun getCategory(): Int
  abstract fun getIcon(): Int
  abstract fun getName(): Int
  abstract fun isInnerKit(): Boolean
  abstract fun onAppInit(context: Context)
  abstract fun onClickWithReturn(activity: Activity): Boolean
  abstract fun innerKitId(): String
}
