/*
 * A second EGL context that shares objects with the render context and is driven by a LoaderLoop,
 * so GL actions can run outside the render context. start, stop and runInGLContext forward to the
 * loop, which uses the ILoopable callbacks: onStart builds the context and makes it current, and
 * onEnd tears it down. The context is bound to a 1x1 pbuffer so it can be made current without a
 * window surface.
 */
package app.render;

import android.opengl.EGL14;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLLoaderContext;
import com.ixledex.opengl.LoaderLoop;
import com.ixledex.opengl.helper.GLAction;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

final class EglLoaderContext implements IGLLoaderContext, LoaderLoop.ILoopable {
    private final EGL10 egl;
    private final EGLConfig eglConfig;
    private final EGLContext sharedContext;
    private EGLContext glContext;
    private EGLSurface pbufferSurface;
    private EGLDisplay display;

    private final LoaderLoop loop;
    private final IGLApi api;

    public EglLoaderContext( IGLApi api, EGL10 egl, EGLConfig config, EGLContext sharedContext ) {
        this.api = api;
        this.egl = egl;
        this.eglConfig = config;
        this.sharedContext = sharedContext;
        // The loop gets this object as its callback target for onStart and onEnd.
        this.loop = new LoaderLoop(this);
    }

    @Override
    public final boolean isRunning() {
        return this.loop.isRunning();
    }

    @Override
    public final void onEnd() {
        // display is set only by onStart, so onEnd before any start does nothing.
        if (this.display != null) {
            // Unbinds the context from the calling thread before the context and surface are
            // destroyed.
            this.egl.eglMakeCurrent(this.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            if (this.glContext != null) {
                this.egl.eglDestroyContext(this.display, this.glContext);
                this.glContext = null;
            }
            if (this.pbufferSurface != null) {
                this.egl.eglDestroySurface(this.display, this.pbufferSurface);
                this.pbufferSurface = null;
            }
            // Clearing display marks teardown as done, so a repeated onEnd call is a no-op.
            this.display = null;
        }
    }

    @Override
    public final IGLApi onStart() {
        this.display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // Create an EGL context with client version 2
        int[] contextAttributes = new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        // Passing sharedContext makes buffers and textures created here visible to the render
        // context.
        this.glContext = this.egl.eglCreateContext(this.display, this.eglConfig, this.sharedContext, contextAttributes);

        // Create a pbuffer, 1x1.
        int[] pbufferAttributes = new int[] { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL14.EGL_TEXTURE_TARGET, EGL14.EGL_NO_TEXTURE, EGL14.EGL_TEXTURE_FORMAT, EGL14.EGL_NO_TEXTURE, EGL10.EGL_NONE };
        this.pbufferSurface = this.egl.eglCreatePbufferSurface(this.display, this.eglConfig, pbufferAttributes);

        // Make the context the current context for this thread
        if (!this.egl.eglMakeCurrent(this.display, this.pbufferSurface, this.pbufferSurface, this.glContext)) {
            // The EGL error code is appended to the message.
            throw new IllegalStateException("Could not make EGL context current: " + this.egl.eglGetError());
        }
        return this.api;
    }

    @Override
    public final void runInGLContext( GLAction action ) {
        this.loop.runInGLContext(action);
    }

    @Override
    public final void start() {
        this.loop.start();
    }

    @Override
    public final void stop() {
        this.loop.stop();
    }
}
