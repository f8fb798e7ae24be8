package com.zalvinor.android;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.zalvinor.android.client.ZalvinorClient;
import com.zalvinor.android.util.Database;
import com.zalvinor.android.util.Settings;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for activities in the application. This provides a few features that are shared
 * throughout the application.
 */
public abstract class ZalvinorActivity extends Activity {
	
	/**
	 * Subclasses must call this first, because it sets up Database, Settings and ZalvinorClient
	 * before they use them.
	 */
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		setUp(this);
	}
	
	/**
	 * Shared by ZalvinorListActivity, which cannot extend this class.
	 */
	static void setUp(Activity activity){
		// window pixel format and dithering for smoother images
		activity.getWindow().setFormat(PixelFormat.RGBA_8888);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		// initialize the database
		Database.setContext(activity);
		
		// initialize settings
		Settings.setContext(activity);
		
		// initialize endpoint context
		ZalvinorClient.init(activity);
	}
	
	// (only intended for internal use)
	protected byte[] getResourceAsBytes(int resourceId){
		try{
	        InputStream inputStream = this.getResources().openRawResource(resourceId);
	        // The buffer is sized from available(). An IOException gives an empty array, never
	        // null.
	        byte[] resourceBuffer = new byte[inputStream.available()];
	        inputStream.read(resourceBuffer); 
	        inputStream.close();
	        return resourceBuffer;
		} catch(IOException e){
			return new byte[0];
		}
	}
	
	public String getResourceAsString(int resourceId){
		// The bytes are decoded with the platform's default charset.
		return new String(getResourceAsBytes(resourceId));
	}
	
	public String getResourceAsBase64String(int resourceId){
		return Base64.encodeToString(getResourceAsBytes(resourceId), Base64.NO_WRAP);
	}
	
	public String getString(String id){
		try{
			// fetch the resource id
			int resourceId = getResources().getIdentifier(id, "string", getPackageName());
			// An unknown name gives identifier 0, and getString(0) then throws NotFoundException.
			// In that case the name itself is returned as the text.
			return getString(resourceId);
		}
		catch(Resources.NotFoundException e){
			return id;
		}
	}
	
	public View findViewById(String id){
		try{
			
			// fetch the resource id
			int resourceId = getResources().getIdentifier(id, "id", getPackageName());
			// An unknown name gives identifier 0, which matches no view, so the caller gets null.
			return findViewById(resourceId);
		}
		catch(Resources.NotFoundException e){
			return null;
		}
	}
}
