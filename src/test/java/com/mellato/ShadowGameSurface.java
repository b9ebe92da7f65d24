package com.mellato;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part: Robolectric's SurfaceView has no surface, so this holder hands out a Canvas
 * over a Bitmap of the screen size and fires the surface callbacks.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {
	/**
	 * Every getHolder call returns this one holder, which tests reach through holderOf.
	 */
	private final BitmapHolder holder = new BitmapHolder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static BitmapHolder holderOf(SurfaceView view) {
		return ((ShadowGameSurface) Shadow.extract(view)).holder;
	}

	public static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Held from lockCanvas until unlockCanvasAndPost, so snapshot waits out a frame being
		 * drawn and copies only posted ones.
		 */
		private final ReentrantLock lock = new ReentrantLock();
		private Bitmap bitmap;
		/**
		 * Counted by the drawing thread and read by tests, hence volatile.
		 */
		public volatile int frames;

		/** Creates the surface at the given size, as the system does when the view is shown. */
		public void create(int width, int height) {
			// The bitmap exists before the callbacks run, so a surfaceCreated that draws at once
			// already gets a canvas.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			for (SurfaceHolder.Callback callback : getCallbacks()) {
				callback.surfaceCreated(this);
			}
			emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Before create: null, without taking the lock.
			if (bitmap == null) {
				return null;
			}
			lock.lock();
			return new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frames++;
			lock.unlock();
		}

		@Override
		public Rect getSurfaceFrame() {
			return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		/** A copy of the last posted frame. */
		public Bitmap snapshot() {
			lock.lock();
			try {
				return bitmap.copy(Bitmap.Config.ARGB_8888, false);
			} finally {
				lock.unlock();
			}
		}
	}
}
