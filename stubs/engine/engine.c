/*
 * Stand-in for the native AR engine and renderer (libscenegraph) behind the com.talnelix SDK.
 * It does no engine work: every native method of the Java code has a plain body here that
 * does nothing and returns a neutral value (0, false, an empty string). nativeAPIOK is the
 * SDK's key check and always refuses. The profanity regex calls return the Base64 of a
 * pattern that matches nothing, so no word list ships.
 * Built by the Maven build with the machine's gcc (pom.xml, maven-antrun-plugin).
 */
#include <jni.h>

/* "(?!)": an empty negative lookahead, which matches nowhere. */
static const char *NO_MATCH_REGEX_BASE64 = "KD8hKQ==";

/* com.talnelix.SceneGraph */
JNIEXPORT void JNICALL Java_com_talnelix_SceneGraph_initWithoutContext(JNIEnv *env, jclass cls,
		jstring rootPackagesDirectory, jstring publicDataFolderPath, jstring privateDataFolderPath,
		jstring deviceLanguage, jstring deviceLanguageSimple, jstring packageName, jobject context,
		jboolean useCamera2Api) {}
JNIEXPORT void JNICALL Java_com_talnelix_SceneGraph_setHostAppData(JNIEnv *env, jclass cls, jstring licenseData) {}
JNIEXPORT jint JNICALL Java_com_talnelix_SceneGraph_nativeGetSceneGraphApiVersion(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jstring JNICALL Java_com_talnelix_SceneGraph_nativeGetSceneGraphApiCommit(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jboolean JNICALL Java_com_talnelix_SceneGraph_nativeSupportsNEON(JNIEnv *env, jclass cls) { return JNI_FALSE; }

/* com.talnelix.AndroidSceneGraph.SceneGraph (the viewer fragment) */
JNIEXPORT jboolean JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeAPIOK(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeClearResources(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeOnCreate(JNIEnv *env, jobject obj, jstring packageName, jbyteArray apiKey) {}
JNIEXPORT void JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeOnDestroy(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeOnGif(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeOnPhoto(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeOnSnapshotCallback(JNIEnv *env, jclass cls, jboolean didSave, jboolean didShare) {}
JNIEXPORT void JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeOnSwitchCamera(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativePerformEditText(JNIEnv *env, jclass cls, jstring value, jboolean cancelled) {}
JNIEXPORT void JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativePerformUpdateToolbar(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeRescan(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeStartLink(JNIEnv *env, jclass cls, jstring deepLink, jint launchMethod) {}
JNIEXPORT void JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeToggleTorch(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeSetActivity(JNIEnv *env, jobject obj, jobject activity) {}
JNIEXPORT void JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeConstructStandardController(JNIEnv *env, jclass cls, jint glVersion) {}
JNIEXPORT void JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeContextLoss(JNIEnv *env, jclass cls) {}
JNIEXPORT jstring JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeGetPartWordRegex(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, NO_MATCH_REGEX_BASE64); }
JNIEXPORT jstring JNICALL Java_com_talnelix_AndroidSceneGraph_SceneGraph_nativeGetWordRegex(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, NO_MATCH_REGEX_BASE64); }

/* com.talnelix.module: a module hands its launch to the engine */
JNIEXPORT void JNICALL Java_com_talnelix_module_Standard_nativeCreate(JNIEnv *env, jobject obj, jstring packageName, jstring packagesDirectory) {}
JNIEXPORT void JNICALL Java_com_talnelix_module_Zapcode_nativeCreate(JNIEnv *env, jobject obj, jstring deepLink, jint launchMethod) {}

/* com.talnelix.NativeRenderer */
JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeSurfaceCreated(JNIEnv *env, jobject obj) {}
JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeSurfaceChanged(JNIEnv *env, jobject obj, jint width, jint height) {}
JNIEXPORT void JNICALL Java_com_talnelix_NativeRenderer_nativeDrawFrame(JNIEnv *env, jobject obj, jstring keys,
		jboolean f0active, jint f0x, jint f0y, jboolean f1active, jint f1x, jint f1y) {}

/* com.talnelix.StatsManager */
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_nativeInit(JNIEnv *env, jclass cls, jstring cachesPath) {}
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_nativeSetGlobalData(JNIEnv *env, jclass cls, jstring applicationId,
		jstring version, jstring platform, jstring platformVersion, jstring deviceName) {}
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_appSessionStart(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_appSessionEnd(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_nativeResetStatsManager(JNIEnv *env, jclass cls) {}
JNIEXPORT jboolean JNICALL Java_com_talnelix_StatsManager_isFirstRun(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_persistAppSession(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_submitStats(JNIEnv *env, jclass cls) {}
JNIEXPORT jlong JNICALL Java_com_talnelix_StatsManager_postZapSessionStart(JNIEnv *env, jclass cls, jstring barcodeValue, jstring pageInfo) { return 0; }
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_postCustomEvent(JNIEnv *env, jclass cls, jlong zapSessionId, jstring eventName) {}
JNIEXPORT void JNICALL Java_com_talnelix_StatsManager_postZapSessionEnd(JNIEnv *env, jclass cls, jlong zapSessionId) {}

/* com.talnelix.Download */
JNIEXPORT void JNICALL Java_com_talnelix_Download_setLength(JNIEnv *env, jobject obj, jlong downloadPtr, jlong length) {}
JNIEXPORT void JNICALL Java_com_talnelix_Download_setStatus(JNIEnv *env, jobject obj, jlong downloadPtr, jint status) {}
JNIEXPORT void JNICALL Java_com_talnelix_Download_supplyData(JNIEnv *env, jobject obj, jlong downloadPtr, jbyteArray data, jlong length) {}

/* com.talnelix.FroyoCamera and com.talnelix.Camera2: camera frames go nowhere */
JNIEXPORT void JNICALL Java_com_talnelix_FroyoCamera_setCameraDimensions(JNIEnv *env, jobject obj, jint width, jint height) {}
JNIEXPORT void JNICALL Java_com_talnelix_FroyoCamera_processData(JNIEnv *env, jobject obj, jbyteArray data, jboolean isMirrored, jint rotation) {}
JNIEXPORT void JNICALL Java_com_talnelix_FroyoCamera_nativeClose(JNIEnv *env, jobject obj) {}
JNIEXPORT void JNICALL Java_com_talnelix_FroyoCamera_nativeOpen(JNIEnv *env, jobject obj) {}
JNIEXPORT void JNICALL Java_com_talnelix_Camera2_processData(JNIEnv *env, jobject obj,
		jobject yBuffer, jint yRowStride, jobject uBuffer, jint uRowStride, jint uPixelStride,
		jobject vBuffer, jint vRowStride, jboolean mirror, jint rotation) {}

/* com.talnelix.SharingManager */
JNIEXPORT void JNICALL Java_com_talnelix_SharingManager_savingComplete(JNIEnv *env, jobject obj, jint token) {}
