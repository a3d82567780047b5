/*
 * Plays an image sequence from the app's assets as a live wallpaper, redrawing about every 70 ms
 * while visible. Each engine lists the files in an asset folder picked from the display shape. On
 * each frame it advances curId and stretches that image over the surface. In the last frames of
 * the loop it also overlays an earlier image with rising alpha, so the restart blends in. Redraws
 * chain through mHandler posting mDrawFrame. Preference, surface and offset callbacks force an
 * immediate redraw, and the first two also reload the list, which resets the position.
 */
package com.zalvotec.livewallpapers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;
import com.zalvotec.livewallpaper.ocean.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class LW_WallpaperService extends WallpaperService {

	private static final String TAG = "LW";
	public static final String SHARED_PREFS_NAME = "settings";
	/**
	 * Static and set by every engine's constructor, so it holds the service once any engine
	 * exists; loadImages depends on it.
	 */
	private static Context mContext;
	private String orientation ="auto";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new FrameEngine();
	}

	class FrameEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private final Handler mHandler = new Handler();
		private final Paint mPaint = new Paint();
		private final Runnable mDrawFrame = new Runnable() {
			@Override
			public void run() {
					drawFrame();
			}
		};
		private SharedPreferences mPrefs;
		/**
		 * loadImages overwrites this with fFade-1, so the first drawPicture step lands on fFade.
		 */
		private int curId = -1;
		private int curDir = 1;
		private boolean mVisible;

		ArrayList<String> images;
		String dir, filename, normal_pref, video;

		Bitmap bitmap = null;
		AssetManager am = null;
		String[] list = null;

		/**
		 * Number of leading images kept for the cross-fade. loadImages can lower it, and the lower
		 * value then sticks for later reloads.
		 */
		int fFade = 10;
		/**
		 * API 11 and later support inMutable and inBitmap, which drawImage uses to decode into the
		 * same bitmap each frame.
		 */
		boolean useNewMethod = false;
		boolean forceNewBitmap = false;

		long mEndTime, mStartTime;

		FrameEngine() {
			Log.i(TAG, "FrameEngine()");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) useNewMethod = true;

			final Paint paint = mPaint;
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.STROKE);

			// Context
			mContext = LW_WallpaperService.this;
			// Shared prefs
			mPrefs = LW_WallpaperService.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// A null key applies the stored values now. images is still null here, so loadImages
			// skips listing until the call below.
			onSharedPreferenceChanged(mPrefs, null);

			// Image list
			images = new ArrayList<String>();
			loadImages();
		}

		//Loading images to ArrayList
		public void loadImages() {

			WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			int width = display.getWidth(); // deprecated
			int height = display.getHeight(); // deprecated

			boolean portrait_only = getString(R.string.portrait_only).equals("true");
			if (portrait_only) {
				dir = "Portrait mode";
			} else {
				// A square display counts as landscape.
				if (width < height) {
					dir = "Portrait mode";
				} else {
					dir = "Landscape mode";
				}
			}

			// Guards the constructor's early call, made before the list exists.
			if (images != null) {
				images.clear();
				try {
					am = mContext.getAssets();
					// am.list returns bare names, so drawImage prefixes dir when opening each
					// file; images play in the order returned here.
					list = am.list(dir);

					int i, len = list.length;
					for(i = 0; i < len; i++) {
						filename = list[i];
						images.add(filename);
					}
				} catch(IOException ex) {
					ex.printStackTrace();
				}
				if (images.size() == 0)
					Toast.makeText(mContext, "No images found!", Toast.LENGTH_SHORT).show();
				else {
					// Example: with 5 images, 10 > 4 gives fFade = 2 and curId = 1. With 1 image,
					// fFade becomes 0 and curId becomes -1.
					if (fFade > images.size()-1)
						fFade = images.size()/2;
					curId = fFade-1;
				}
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

			Log.i(TAG, "onSharedPreferenceChanged()");
			orientation = prefs.getString("orientation", "auto");

			Log.i(TAG, "orientation="+orientation);
			loadImages();			

			drawFrame();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			mHandler.removeCallbacks(mDrawFrame);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// mVisible decides whether drawFrame schedules another frame.
			mVisible = visible;
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawFrame);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// The next decode makes a fresh bitmap instead of reusing the old one. The list is
			// reloaded because the folder depends on display width and height.
			forceNewBitmap = true;
			loadImages();
			drawFrame();
		}


		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible stops drawFrame from rescheduling after the surface is gone.
			mVisible = false;
			mHandler.removeCallbacks(mDrawFrame);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset){
			// Offsets only trigger a redraw; the image is never shifted by them.
			drawFrame();
		}

		void drawFrame() {
			mStartTime = SystemClock.elapsedRealtime();

			try {
				final SurfaceHolder holder = getSurfaceHolder();
				Canvas c = null;
				final Rect frame = holder.getSurfaceFrame();
				final int width = frame.width();
				final int height = frame.height();               
				try {
					c = holder.lockCanvas();
					// A null canvas means the surface is not ready. With an empty list, nothing is
					// drawn.
					if (c != null && images.size()>0) {
						drawPicture(c, width, height);
					}
				}catch (Throwable t) {
				} finally {
					if (c!=null) {
						try {
							holder.unlockCanvasAndPost(c);    
						} catch (Throwable e) {
						}                   
					}
				}
			} catch (Throwable t) {
			}


			// Reschedule the next redraw
			mHandler.removeCallbacks(mDrawFrame);
			if (mVisible) {

				mEndTime = SystemClock.elapsedRealtime();
				final long dur = mEndTime-mStartTime;
				final long speed = 70;
				// Keeps a 70 ms frame period. Example: a 25 ms draw waits 45 ms, and an 80 ms draw
				// gives -10, clamped to 1.
				long delay = speed - dur;
				if (delay<1) delay = 1;

				mHandler.postDelayed(mDrawFrame, delay);
			}

		}

		void drawPicture(Canvas c, int width, int height) {

			int count_files = images.size();

			curId += curDir;

			// The loop wraps to fFade, not 0. Images below fFade appear only as fade overlays;
			// with 14 images and fFade 5, the main loop covers 5..13.
			if (curId > count_files-1) {
				curId = fFade;
			}

			drawImage(curId, 255, c, width, height);

			// suppose 14 total img count, 5 fFade, curId is 9 
			if (curId >= count_files-fFade-1) {
				// Integer math for that case: curId 9 gives fIndex 1 and alpha 255*2/7 = 72. curId
				// 13 gives fIndex 5 and alpha 218, just before curId wraps to 5 at full alpha.
				int fIndex = fFade - count_files + 1 + curId;
				int newAlpha = 255*(fIndex+1)/(fFade+2); 
				drawImage(fIndex, newAlpha, c, width, height);
			}

		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		void drawImage(int picIndex, int alpha, Canvas c, int width, int height) {
			// Each call opens and decodes the asset again, so fading frames decode two images.
			String filename = images.get(picIndex);
			String full_path = dir +"/"+filename;
			BufferedInputStream buf;
			try {
				// Before API 11 the previous bitmap is freed before each decode.
				if (!useNewMethod && bitmap!=null) {
					bitmap.recycle();
					bitmap = null;
				}
				buf = new BufferedInputStream(am.open(full_path));
			} catch (Throwable e) {
				e.printStackTrace();
				return;
			}
			if (useNewMethod) {
				if (forceNewBitmap) {
					forceNewBitmap = false;
					final BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inMutable = true;           
					opts.inSampleSize = 1;
					bitmap = BitmapFactory.decodeStream(buf, null, opts);
				} else {
					final BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inMutable = true;
					opts.inBitmap = bitmap;
					opts.inSampleSize = 1;
					try {
						bitmap = BitmapFactory.decodeStream(buf, null, opts);
					} catch (Throwable e) {
						// If decoding into the reused bitmap throws, it reopens the file and retries
						// without inBitmap, and draws nothing if that also fails.
						final BitmapFactory.Options opts2 = new BitmapFactory.Options();
						opts2.inMutable = true;
						opts2.inSampleSize = 1;
						try {
							// The failed decode has consumed part of the stream, so the file is
							// reopened before retrying.
							buf.close();
							buf = new BufferedInputStream(am.open(full_path));
							bitmap = BitmapFactory.decodeStream(buf, null, opts2);
						} catch (Throwable e2) {
							return;
						}
					}
				}
			} else {
				bitmap = BitmapFactory.decodeStream(buf);
			}
			try {			
				buf.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			c.save();
			// mPaint is shared by both draws of a frame, so alpha is set on every call.
			mPaint.setAlpha(alpha);
			if (bitmap != null) {
				// The whole bitmap is stretched to the full surface, ignoring aspect ratio.
				c.drawBitmap(bitmap, new Rect(0,0,bitmap.getWidth(), bitmap.getHeight()),  
					new Rect(0,0, width, height), mPaint);
			}
			// Before API 11 the bitmap is freed right after drawing, so it is null between frames.
			if (!useNewMethod && bitmap!=null) {
					bitmap.recycle();
					bitmap = null;
				}

			c.restore();
		}

	}

}
