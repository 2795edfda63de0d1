/*
 * Creates and destroys the GLSurfaceView's OpenGL ES 2 contexts for one scene target, and ties a
 * background loader context's lifetime to them. createContext builds a loader that shares the new
 * context and starts it, but only when the target holds none yet. destroyContext clears and stops
 * that loader before destroying the render context. The target, reached through static accessors,
 * is the state the two calls share.
 */
package app.render;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.scene.target.android.SceneTarget_android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public final class EglContextFactory implements GLSurfaceView.EGLContextFactory {
    private SceneTarget_android target;

    public EglContextFactory( SceneTarget_android target ) {
        this.target = target;
    }

    @Override
    public final EGLContext createContext( EGL10 egl, EGLDisplay display, EGLConfig eglConfig ) {
        // Client version 2, the same version EglLoaderContext requests, so the two contexts can
        // share objects.
        int[] contextAttributes = new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttributes);

        // The first created context starts a loader context that shares it.
        if (SceneTarget_android.loaderContextOf(this.target) == null) {
            SceneTarget_android.setLoaderContext(this.target, new EglLoaderContext(
                    SceneTarget_android.glApiOf(this.target), egl, eglConfig, context));
            SceneTarget_android.loaderContextOf(this.target).start();
        }
        return context;
    }

    @Override
    public final void destroyContext( EGL10 egl, EGLDisplay display, EGLContext context ) {
        // The loader context is stopped along with the context.
        IGLLoaderContext loopContext = SceneTarget_android.loaderContextOf(this.target);
        // Cleared before stopping, so the next createContext sees null and starts a fresh loader.
        SceneTarget_android.setLoaderContext(this.target, null);
        if (loopContext != null) {
            loopContext.stop();
        }
        egl.eglDestroyContext(display, context);
    }
}
