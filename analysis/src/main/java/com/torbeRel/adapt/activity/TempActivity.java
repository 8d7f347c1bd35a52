package com.torbeRel.adapt.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;

import com.lordalia.analysis.handle.AnalysisHandler;
import com.lordalia.analysis.utils.ALOG;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TempActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLSurfaceView glSurface = new AnalysisGLSurfaceView(this);
		glSurface.setBackgroundColor(Color.WHITE);
		try {
			setContentView(glSurface);
		} catch (Exception e) {
		}
	}

	// Replaces the GL surface with an empty layout once the GPU strings are read. The handler field
	// is built with the activity on the main thread, so the swap runs there.
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			FrameLayout view = new FrameLayout(TempActivity.this);
			setContentView(view);
		}
	};

	private class AnalysisGLSurfaceView extends GLSurfaceView {
		AnalysisRenderer mRenderer;

		public AnalysisGLSurfaceView(Context context) {
			super(context);
			// Red, green, blue and alpha at 8 bits each, with no depth or stencil buffer, because
			// nothing is ever drawn.
			setEGLConfigChooser(8, 8, 8, 8, 0, 0);
			mRenderer = new AnalysisRenderer();
			setRenderer(mRenderer);
		}
	}

	// Reads the GPU strings once the surface exists, reports them and closes the activity.
	private class AnalysisRenderer implements GLSurfaceView.Renderer {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// This runs on the renderer thread once a GL context is current, which glGetString
			// needs.
			String GL_RENDERER = gl.glGetString(GL10.GL_RENDERER);
			String GL_VENDOR = gl.glGetString(GL10.GL_VENDOR);
			String GL_VERSION = gl.glGetString(GL10.GL_VERSION);
			String GL_EXTENSIONS = gl.glGetString(GL10.GL_EXTENSIONS);
			if (ALOG.DEBUG) {
				ALOG.CC("GL_RENDERER = " + GL_RENDERER);
				ALOG.CC("GL_VENDOR = " + GL_VENDOR);
				ALOG.CC("GL_VERSION = " + GL_VERSION);
				ALOG.CC("GL_EXTENSIONS = " + GL_EXTENSIONS);
			}
			AnalysisHandler.getInstance(TempActivity.this).onGetGpuInfo(
					GL_RENDERER, GL_VENDOR, GL_VERSION, GL_EXTENSIONS);
			mHandler.sendEmptyMessage(0);
			// Reporting comes first so the values are handed on before the activity closes.
			finish();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}

		@Override
		public void onDrawFrame(GL10 gl) {
		}
	}
}
