/* Stand-in for the native lanrodex-sdk library, which can't be had here: it holds no code, so that
 * NativeLibLoader's System.loadLibrary("lanrodex-sdk") finds a library to load. */
