/*
 * Supplies an Android GL wrapper and a scene target to code that works through IGLApi. The
 * constructor creates the AndroidGL. When a surface view is given, it asks the view for an OpenGL
 * ES 2 context and for that context to be kept on pause, which matches the value 20 from
 * getGLEsVersion.
 */
package com.ixledex.opengl.android;

import android.opengl.GLSurfaceView;

import com.ixledex.io.log.Log;
import com.ixledex.memory.BufferPool;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.IGLContext;
import com.ixledex.scene.ISceneTarget;

import app.render.AndroidGL;

public class AndroidApi
      implements IGLApi {
   private final AndroidGL gl;
   private final ISceneTarget sceneTarget;
   public final AndroidApi sharedContext = null;

   public AndroidApi(ISceneTarget sceneTarget, GLSurfaceView view) {
      this.sceneTarget = sceneTarget;
      GLc glc;
      if(this.sharedContext != null) {
         glc = this.sharedContext.gl.getGLc();
      } else {
         glc = null;
      }

      this.gl = new AndroidGL(glc);
      if(view != null) {
         view.setEGLContextClientVersion(2);

         try {
            // looked up reflectively since older Android versions lack this method
            view.getClass().getMethod("setPreserveEGLContextOnPause", new Class[]{Boolean.TYPE}).invoke(view, new Object[]{Boolean.valueOf(true)});
         } catch (Throwable e) {
            // A failed lookup or call is only logged, and construction goes on with the view's
            // default pause behaviour.
            Log.printStack(e);
         }
      }

   }

   @Override
   public final IGL getGL() {
      return this.gl;
   }

   @Override
   public final IGLContext getGLContext() {
      // No context object is exposed; callers always receive null.
      return null;
   }

   public final int getGLEsVersion() {
      return 20;
   }

   @Override
   public final ISceneTarget getSceneTarget() {
      return this.sceneTarget;
   }

   public final void update() {
      BufferPool.rewind();
   }
}
