/*
 * WebChromeClient that moves HTML5 video out of the page into a separate activity. When the page
 * shows a custom view whose focused child is a VideoView, the video's URI is read by reflection.
 * That URI is passed to VideoViewActivity through an intent started from the activity given to the
 * constructor. Reflection errors are reported and printed, and nothing further happens. The
 * MediaPlayer completion callback is empty.
 */
package me.welretor.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.reflect.Field;

import me.welretor.util.CrashReportUtils;

public class InredisChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{

	/**
	 * Layout parameters that fill the parent both ways, with the content centred.
	 */
	final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER =
			new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT,
					Gravity.CENTER);

	private Activity interfazWeb;
	public InredisChromeClient (Activity  interfazWeb) {
		super();
		this.interfazWeb = interfazWeb;

	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false tells the MediaPlayer that the error was not handled here.
		return false;
	}



	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// The default handling runs first; the redirect happens only for a ViewGroup whose focused
		// child is a VideoView.
		super.onShowCustomView(view, callback);
		
		if (view instanceof ViewGroup){
			ViewGroup customViewGroup = (ViewGroup) view;

			
			if (customViewGroup.getFocusedChild() instanceof VideoView){
				
				VideoView videoView = ((VideoView) ((ViewGroup) view).getFocusedChild());
				
				// read the private video URI via reflection
				try {
					// Relies on VideoView's private field name; if the field is absent,
					// NoSuchFieldException is reported and no activity starts.
					final Field uriField = VideoView.class.getDeclaredField("mUri");
					uriField.setAccessible(true);
					final Uri uri = (Uri) uriField.get(videoView);		
					
					// A VideoView with no URI set starts nothing.
					if (uri != null){
			            Intent intent = VideoViewActivity.createIntent(interfazWeb, uri);
						
			            interfazWeb.startActivity(intent);	
					}

				} catch (NoSuchFieldException e) {
					CrashReportUtils.reportException(e);
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					CrashReportUtils.reportException(e);
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					CrashReportUtils.reportException(e);
					e.printStackTrace();
				} 

			}
		}
	}

}
