/*
 * Picks an EGL framebuffer configuration for GLSurfaceView, and through a static helper queries
 * the GL extension list using a throwaway offscreen context. chooseConfig calls getConfigFor with
 * four depth and stencil combinations in order of preference. getConfigFor scans the configs the
 * display reports and returns the first whose attributes pass the size, client-version and
 * surface-type checks. getExtensions builds a chooser for client version 1 and pbuffer surfaces,
 * makes a context and a 32x32 pbuffer current, logs and returns the extensions, then terminates
 * its display and makes the previously current context current again.
 */
package com.talnelix;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class ConfigChooser
        implements GLSurfaceView.EGLConfigChooser
{

    /**
     * These are the renderable-type bits checked in getConfigFor for client versions 1, 2 and 3.
     */
    public static final int EGL_OPENGL_ES_BIT = 1;
    public static final int EGL_OPENGL_ES2_BIT = 4;
    public static final int EGL_OPENGL_ES3_BIT_KHR = 64;
    /**
     * Client version whose renderable bit a config must carry: 1, 2 and 3 each test their own bit,
     * and any other value skips the renderable check.
     */
    private int mEGLContextClientVersion;
    /**
     * Bitmask of EGL surface-type bits; 0 disables the surface check, otherwise a config must
     * share at least one bit with it.
     */
    private int mSurfaceType;

    public ConfigChooser(int eglContextClientVersion, int surfaceType)
    {
        mEGLContextClientVersion = eglContextClientVersion;
        mSurfaceType = surfaceType;
    }

    // Returns the first config meeting the depth, red and stencil sizes (stencil -1 means any),
    // the requested client version and the requested surface type.
    private EGLConfig getConfigFor(EGL10 egl, EGLDisplay display, int depthSize, int redSize, int stencilSize)
    {
        // Two-call pattern: the first eglGetConfigs with a null array only reports the count,
        // which sizes the array filled by the second call.
        int numConfigs[] = new int[1];
        egl.eglGetConfigs(display, null, 0, numConfigs);
        int count = numConfigs[0];
        EGLConfig configs[] = new EGLConfig[count];
        egl.eglGetConfigs(display, configs, count, numConfigs);
        int index = 0;
        // The labelled block is the loop body: "break checkConfig" rejects the current config and
        // falls through to index++, while running past count returns null.
        do
        {
checkConfig:
            {
                EGLConfig config = null;
                if(index < count)
                {
                    int depthValue[] = new int[1];
                    int redValue[] = new int[1];
                    int stencilValue[] = new int[1];
                    int renderableValue[] = new int[1];
                    int surfaceValue[] = new int[1];
                    egl.eglGetConfigAttrib(display, configs[index], EGL10.EGL_DEPTH_SIZE, depthValue);
                    egl.eglGetConfigAttrib(display, configs[index], EGL10.EGL_RED_SIZE, redValue);
                    egl.eglGetConfigAttrib(display, configs[index], EGL10.EGL_STENCIL_SIZE, stencilValue);
                    egl.eglGetConfigAttrib(display, configs[index], EGL10.EGL_RENDERABLE_TYPE, renderableValue);
                    egl.eglGetConfigAttrib(display, configs[index], EGL10.EGL_SURFACE_TYPE, surfaceValue);
                    // Stencil -1 accepts any stencil size; otherwise the stencil must match
                    // exactly, so a (24, 8, 0) request takes depth 32, red 8, stencil 0 but skips
                    // depth 24, stencil 8.
                    if(stencilSize == -1)
                    {
                        if(depthValue[0] >= depthSize && redValue[0] >= redSize)
                            config = configs[index];
                    } else
                    if(depthValue[0] >= depthSize && redValue[0] >= redSize && stencilValue[0] == stencilSize)
                        config = configs[index];
                    if(config != null)
                    {
                        // Renderable bits are tested by AND, so a config reporting 5 (bits 1 and
                        // 4) passes for versions 1 and 2 but fails version 3, which needs bit 64.
                        if(mEGLContextClientVersion == 1 && (renderableValue[0] & EGL_OPENGL_ES_BIT) == 0)
                            config = null;
                        if(mEGLContextClientVersion == 2 && (renderableValue[0] & EGL_OPENGL_ES2_BIT) == 0)
                            config = null;
                        if(mEGLContextClientVersion == 3 && (renderableValue[0] & EGL_OPENGL_ES3_BIT_KHR) == 0)
                            config = null;
                        if(mSurfaceType != 0 && (mSurfaceType & surfaceValue[0]) == 0)
                            config = null;
                        if(config == null)
                            break checkConfig;
                        return config;
                    }
                    break checkConfig;
                }
                return null;
            }
            index++;
        } while(true);
    }

    public static String[] getExtensions()
    {
        Log.d("GLQUERY", "EGL===============");

        Log.d("GLQUERY", "==================");
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext previousContext = egl.eglGetCurrentContext();
        EGLDisplay previousDisplay = egl.eglGetCurrentDisplay();
        EGLSurface previousReadSurface = egl.eglGetCurrentSurface(EGL10.EGL_READ);
        EGLSurface previousDrawSurface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, null);
        int initError = egl.eglGetError();
        // Each failure returns a one-element array such as "Err:12289" instead of extensions,
        // leaving whatever EGL objects were already created.
        if(initError != EGL10.EGL_SUCCESS)
            return new String[] {
                    "Err:" + initError
            };
        EGLConfig config = new ConfigChooser(1, EGL10.EGL_PBUFFER_BIT).chooseConfig(egl, display);
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
        int contextError = egl.eglGetError();
        if(contextError != EGL10.EGL_SUCCESS)
            return new String[] {
                    "Err:" + contextError
            };
        // A 32x32 pbuffer is enough to make the context current; EGL_LARGEST_PBUFFER set to 1 lets
        // EGL hand back the largest available pbuffer when that size cannot be allocated.
        EGLSurface surface = egl.eglCreatePbufferSurface(display, config, new int[] {
                EGL10.EGL_WIDTH, 32, EGL10.EGL_HEIGHT, 32, EGL10.EGL_LARGEST_PBUFFER, 1, EGL10.EGL_NONE
        });
        int surfaceError = egl.eglGetError();
        if(surfaceError != EGL10.EGL_SUCCESS)
            return new String[] {
                    "Err:" + surfaceError
            };
        egl.eglMakeCurrent(display, surface, surface, context);
        int makeCurrentError = egl.eglGetError();
        if(makeCurrentError != EGL10.EGL_SUCCESS)
            return new String[] {
                    "Err:" + makeCurrentError
            };
        GL10 gl = (GL10) context.getGL();
        String extensionString = gl.glGetString(GL10.GL_EXTENSIONS);
        // Falls back to a single empty string when glGetString returns null, so callers always get
        // a non-null array.
        String extensions[] = {
                ""
        };
        if(extensionString != null)
            extensions = extensionString.split("\\s+");
        for(String extension : extensions)
        {
            Log.d("GLQUERY", extension);
        }

        Log.d("GLQUERY", "Version: " + gl.glGetString(GL10.GL_VERSION));
        EGLSurface noSurface = EGL10.EGL_NO_SURFACE;
        // Releases the temporary context and surface before eglTerminate, then makes the earlier
        // display, surfaces and context current again.
        egl.eglMakeCurrent(display, noSurface, noSurface, EGL10.EGL_NO_CONTEXT);
        egl.eglTerminate(display);
        egl.eglMakeCurrent(previousDisplay, previousDrawSurface, previousReadSurface, previousContext);
        return extensions;
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
    {
        // Preference order: 24-bit depth with no stencil, 24-bit with any stencil, 16-bit with no
        // stencil, 16-bit with any stencil, each needing red of at least 8; null comes back when
        // none match.
        EGLConfig config = getConfigFor(egl, display, 24, 8, 0);
        if(config != null)
            return config;
        config = getConfigFor(egl, display, 24, 8, -1);
        if(config != null)
            return config;
        config = getConfigFor(egl, display, 16, 8, 0);
        if(config != null)
            return config;
        else
            return getConfigFor(egl, display, 16, 8, -1);
    }
}
