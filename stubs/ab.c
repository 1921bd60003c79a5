/* Stand-in for the native library "ab" that com.synelix.NativeLoaderActivity.ll() loads: an empty library. */
void ab_loaded(void) {}
