/*
 * Opens the system live wallpaper chooser and shows a toast made from three string resources. It
 * closes itself as soon as the chooser returns.
 */
package com.zalvotec.livewallpapers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;
import com.zalvotec.livewallpaper.ocean.R;

public class LW_Picker extends Activity {
	private String TAG = "LW_Picker";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Intent intent = new Intent();
    
		Log.w(TAG, "Build.VERSION.SDK_INT="+Build.VERSION.SDK_INT);
		// The intent names only this action and no component, so the system resolves which chooser
		// activity handles it.
		String action = "android.service.wallpaper.LIVE_WALLPAPER_CHOOSER";

		intent.setAction(action);

    		Resources res = this.getResources();		
		// The three strings are joined with no separators added, so any spacing must be inside the
		// resources themselves.
		String toastText = res.getString(R.string.picker_prefix) + res.getString(R.string.app_name) +
			res.getString(R.string.picker_suffix);

		Toast toast = Toast.makeText(this, toastText,
			Toast.LENGTH_LONG);
		toast.show();
		Toast.makeText(this, toastText,
			Toast.LENGTH_LONG).show();
		Toast.makeText(this, toastText,
			Toast.LENGTH_LONG).show();
		Toast.makeText(this, toastText,
			Toast.LENGTH_LONG).show();
		Toast.makeText(this, toastText,
			Toast.LENGTH_LONG).show();
		// Request code 0 is not checked later, because any result simply closes this activity.
		startActivityForResult(intent, 0);

	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, 
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishing on every result, cancel included, keeps this activity from staying open behind
        // the chosen wallpaper.
        finish();
    }
}
