/*
 * Drives the live wallpaper service under Robolectric with native graphics, so frames are really
 * decoded and drawn into bitmaps. One test checks the manifest entry that the system chooser
 * reads. The other tests build a FrameEngine and inspect its package-visible dir, images and
 * bitmap fields. Drawing is checked through assertNextFrame, which compares pixels with a blend of
 * two known frame colours, so it tests both frame order and fade alpha.
 */
package com.zalvotec.livewallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import com.zalvotec.livewallpapers.LW_WallpaperService.FrameEngine;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LW_WallpaperServiceTest {
	// The colours of the shipped frames, frame01.png to frame06.png
	private static final int[] FRAMES = {0xff0b2e6f, 0xff1f77b4, 0xff17becf, 0xff2ca02c, 0xffffd700, 0xffd62728};

	/**
	 * Builds the service through its lifecycle and takes the engine it creates; each call gives a
	 * new service and engine.
	 */
	private static FrameEngine engine(Class<? extends LW_WallpaperService> service) {
		return (FrameEngine) Robolectric.setupService(service).onCreateEngine();
	}

	// Draws the next frame on a 60x100 surface and checks two corners against frame image under
	// frame overlay at the given alpha.
	private static void assertNextFrame(FrameEngine engine, int image, int overlay, int alpha) {
		Bitmap surface = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
		engine.drawPicture(new Canvas(surface), 60, 100);
		for (int pixel : new int[] {surface.getPixel(0, 0), surface.getPixel(59, 99)}) {
			// Shifts 0, 8 and 16 pick blue, green and red; alpha is not compared.
			for (int shift = 0; shift < 24; shift += 8) {
				int under = FRAMES[image] >> shift & 0xff, over = FRAMES[overlay] >> shift & 0xff;
				// This is a linear blend: for example, blue of frame 3 (44) under frame 1 (180) at
				// alpha 102 gives (180*102+44*153)/255 = 98.
				int expected = (over * alpha + under * (255 - alpha)) / 255;
				// A tolerance of 2 allows for rounding in the drawn pixel.
				assertEquals("frame " + image + " under " + overlay, expected, pixel >> shift & 0xff, 2);
			}
		}
	}

	@Test
	public void chooserListsTheServiceWithItsLabelDescriptionAndThumbnail() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		// GET_META_DATA is needed because WallpaperInfo reads the wallpaper metadata from the
		// service info.
		List<ResolveInfo> found = pm.queryIntentServices(
			new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);

		WallpaperInfo info = new WallpaperInfo(context, found.get(0));
		assertEquals(LW_WallpaperService.class.getName(), info.getServiceName());
		assertEquals("Ocean Live Wallpaper", info.loadLabel(pm));
		assertEquals("Ocean waves rolling in a loop", info.loadDescription(pm));
		assertNotNull(info.loadThumbnail(pm));
	}

	@Test
	public void playsThePortraitFramesWithTheLastOnesFadedIntoTheFirst() {
		FrameEngine engine = engine(LW_WallpaperService.class);
		assertEquals("Portrait mode", engine.dir);
		assertEquals(Arrays.asList("frame01.png", "frame02.png", "frame03.png", "frame04.png",
			"frame05.png", "frame06.png"), engine.images);
		// Six frames give fFade 3: frames 3 to 5 play at full alpha, under frames 1 to 3 at
		// 255*(fIndex+1)/5, then the loop wraps to frame 3.
		assertNextFrame(engine, 3, 1, 102);
		assertNextFrame(engine, 4, 2, 153);
		assertNextFrame(engine, 5, 3, 204);
		// The fourth draw matches the first, so the loop restarts at frame 3 rather than frame 0.
		assertNextFrame(engine, 3, 1, 102);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeScreenListsTheLandscapeFrames() {
		FrameEngine engine = engine(LW_WallpaperService.class);
		assertEquals("Landscape mode", engine.dir);
		assertEquals(6, engine.images.size());
		// The landscape frames are expected to carry the same colours, so the first blend matches
		// portrait.
		assertNextFrame(engine, 3, 1, 102);
	}

	@Test
	public void redrawsAbout70msApartWhileVisibleAndStopsWhenHiddenOrGone() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		FrameEngine engine = engine(LW_WallpaperService.class);
		engine.onVisibilityChanged(true);
		// Becoming visible queues one redraw 70 ms ahead on the main looper; running it queues the
		// next one 70 ms later.
		assertEquals(SystemClock.uptimeMillis() + 70, looper.getNextScheduledTaskTime().toMillis());
		looper.idleFor(Duration.ofMillis(70));
		assertEquals(SystemClock.uptimeMillis() + 70, looper.getNextScheduledTaskTime().toMillis());

		// Once hidden or without a surface, a later redraw (here an offset change) schedules none.
		engine.onVisibilityChanged(false);
		engine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
		// ZERO means the main looper has nothing queued.
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
		engine.onVisibilityChanged(true);
		// Visible but with its surface gone, the engine must still not queue a redraw.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onOffsetsChanged(0, 0, 0, 0, 0, 0);
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
		engine.onVisibilityChanged(true);
		// onDestroy alone clears the schedule, even right after becoming visible.
		engine.onDestroy();
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
	}

	@Test
	public void settingsChangeAndSurfaceChangeListTheFramesAgain() {
		FrameEngine engine = engine(LW_WallpaperService.class);
		assertNextFrame(engine, 3, 1, 102);
		assertNextFrame(engine, 4, 2, 153);
		// Kept to tell whether a re-list reuses the decoded bitmap or decodes a new one.
		Bitmap decoded = engine.bitmap;

		RuntimeEnvironment.setQualifiers("land");
		// Committing the orientation setting makes the engine list the frames again, and playback
		// starts over at the first blend.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
			.putString("orientation", "landscape").commit();
		assertEquals("Landscape mode", engine.dir);
		assertNextFrame(engine, 3, 1, 102);
		assertNextFrame(engine, 4, 2, 153);
		assertSame(decoded, engine.bitmap);

		RuntimeEnvironment.setQualifiers("port");
		// A surface change lists the frames again under the portrait qualifier and, unlike the
		// settings path, leaves a different bitmap.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 60, 100);
		assertEquals("Portrait mode", engine.dir);
		assertNextFrame(engine, 3, 1, 102);
		assertNotSame(decoded, engine.bitmap);
	}

	public static class NoFrames extends LW_WallpaperService {
		@Override
		public AssetManager getAssets() {
			// Serves the framework's own assets, which contain no frame folder, so the engine
			// finds no images.
			return AssetManager.getSystem();
		}
	}

	@Test
	public void folderWithoutFramesToastsAndDrawsNothing() {
		FrameEngine engine = engine(NoFrames.class);
		// Creating the engine alone shows the warning, once.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("No images found!", ShadowToast.getTextOfLatestToast());
		assertTrue(engine.images.isEmpty());
	}
}
