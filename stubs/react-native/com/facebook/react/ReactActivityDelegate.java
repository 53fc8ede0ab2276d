// Stand-in for React Native's ReactActivityDelegate: it loads the component through the
// application's ReactHost into a plain root view.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    if (mainComponentName != null) {
      loadApp(mainComponentName);
    }
  }

  protected void loadApp(String appKey) {
    ReactHost host = ((ReactApplication) activity.getApplication()).getReactHost();
    activity.setContentView(host.createRootView(activity, appKey));
  }
}
