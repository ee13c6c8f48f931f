/*
 * Keeps the context and CA bundle asset name of the most recent load in one static field; each
 * call to set replaces them.
 */
package app.lanrodex;

import android.content.Context;

/**
 * Holds the settings of the last load.
 */
final class LoaderConfig {
  static Settings settings;

  private LoaderConfig() {
  }

  static void set(Settings settings) {
    LoaderConfig.settings = settings;
  }

  static final class Settings {
    final Context context;
    final String caBundleAssetName;

    Settings(Context context, String caBundleAssetName) {
      this.context = context;
      this.caBundleAssetName = caBundleAssetName;
    }
  }
}
