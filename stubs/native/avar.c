/* Stand-in for the host reader app's native library libWeldabex_avar.so: MainActivity System.loads
 * it from the folder the host app names. Its real work (PDF rendering) is done by the Robolectric
 * shadows of PdfSupport in stubs/test/java, so this file holds no logic. */
int weldabex_avar_stub(void) { return 0; }
