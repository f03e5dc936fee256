/* Stand-in for the game engine's native library (cocos2dlua), which is not rebuilt here.
 * NozomiActivity loads it with System.loadLibrary; this empty library lets that load succeed. */
