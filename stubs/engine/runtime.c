/*
 * Stand-in for the two libraries that the native engine is linked against and that
 * com.talnelix.SceneGraph.loadLibraries loads before it: the shared C++ runtime (libc++_shared)
 * and the AR platform library (libarcore_sdk_c). The stand-in engine (engine.c) needs neither,
 * so each is built from this empty unit. Built by the Maven build (pom.xml).
 */
typedef int stand_in_runtime_unit;
