/*
 * Draws a two-button audio bar over a background image and turns taps on it into calls on the
 * application's background audio. The left 50 pixels hold a play/stop toggle and the area to their
 * right a sound/mute toggle. Two flags record the state of each toggle, and onDraw picks the
 * matching scaled icon for each. Showing the view loads the icons and sets both flags on, while
 * hiding it drops the icons and clears the flags. An exception from any audio call hides the view.
 */
package com.galtero.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.GalneRen.GalneRen.R;
import com.galtero.GalteRoApplication;

public class AudioControlsView extends ImageView{

	/**
	 * Icon resources are read through the application instance; the context passed to a
	 * constructor is used only for the background drawable.
	 */
	private Context mContext;
	/**
	 * Edge length in pixels of each scaled icon and also the x boundary between the two touch
	 * areas; the sound and mute icons are drawn at the same offset of 50.
	 */
	private final int BUTTON_SIZE=50;
	private Bitmap play;
	private Bitmap stop;
	private Bitmap mute;
	private Bitmap sound;
	private boolean isPlaying=false;
	private boolean isSoundOn=false;
	
	
	
	/**
	 * True while the four icons are loaded; onDraw adds no icons while it is false.
	 */
	private boolean bitmapsOk=false;
	
	
	
	public AudioControlsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext=GalteRoApplication.getInstance();
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.audiocontrols));
		
	}
	
	public AudioControlsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=GalteRoApplication.getInstance();
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.audiocontrols));
		
	}
	public AudioControlsView(Context context) {
		super(context);
		mContext=GalteRoApplication.getInstance();
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.audiocontrols));
		
	}


	
	/**
	 * Decodes each icon and scales it to a BUTTON_SIZE square; the guard keeps repeated VISIBLE
	 * calls from decoding the icons again.
	 */
	private void loadScaledBitmaps(){
		if(!bitmapsOk){
			play=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(),R.drawable.backgroundaudioplay), BUTTON_SIZE, BUTTON_SIZE, true);
			stop=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(),R.drawable.backgroundaudiostop), BUTTON_SIZE, BUTTON_SIZE, true);
			mute=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(),R.drawable.backgroundaudiomute), BUTTON_SIZE, BUTTON_SIZE, true);
			sound=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(),R.drawable.backgroundaudiosound), BUTTON_SIZE, BUTTON_SIZE, true);
			bitmapsOk=true;
		}
		
	}
	
	
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Becoming visible assumes playback and sound are on, so the stop and sound icons show
		// first.
		if(visibility==View.VISIBLE){
			isPlaying=true;
			isSoundOn=true;
			loadScaledBitmaps();
		}else{
			// Any visibility other than VISIBLE releases the icons, so the next VISIBLE call
			// decodes them again.
			sound=null;
			mute=null;
			stop=null;
			play=null;
			bitmapsOk=false;	
			isSoundOn=false;
			isPlaying=false;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(bitmapsOk){
			if(isPlaying)drawStop(canvas);
			else{
				if(!isPlaying)drawPlay(canvas);
			}
			if(isSoundOn)drawSound(canvas);
			else{
				if(!isSoundOn)drawMute(canvas);
			}
		}
			
			
	}
	
	


	private void drawPlay(Canvas c){
		Paint p= new  Paint();
		p.setColor(0x40FF0000);
		 c.drawBitmap(play, 0, 0,p);
	}
	
	private void drawStop(Canvas c){
		Paint p= new  Paint();
		p.setColor(0x40FF0000);
		 c.drawBitmap(stop, 0, 0,p);
	}
	
	
	private void drawMute(Canvas c){
		Paint p= new  Paint();
		p.setColor(0x40000000);
		 c.drawBitmap(mute, 50, 0,p);
	}
	
	private void drawSound(Canvas c){
		Paint p= new  Paint();
		p.setColor(0x40000000);
		 c.drawBitmap(sound, 50, 0,p);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Only ACTION_UP toggles state: a release at x up to 50 flips playback, and a release
		// further right flips sound. For example, an up event at x=30 pauses while playing, and
		// one at x=80 mutes while sound is on.
		if(event.getX()<=BUTTON_SIZE&&event.getAction()==MotionEvent.ACTION_UP){
			isPlaying=!isPlaying;
			if(!isPlaying){
				try{
				GalteRoApplication.getInstance().getBackgroundAudio().pause();
				}catch(Exception e){setVisibility(GONE);}
			}else{
				try{
				GalteRoApplication.getInstance().getBackgroundAudio().start();
				}catch(Exception e){setVisibility(GONE);}
			}
		}else{
			if(event.getAction()==MotionEvent.ACTION_UP){
				isSoundOn=!isSoundOn;
				if(!isSoundOn){
					
					try{
					GalteRoApplication.getInstance().getBackgroundAudio().setVolime(0, 0);
					}catch(Exception e){setVisibility(GONE);}
				}else{
					try{
					GalteRoApplication.getInstance().getBackgroundAudio().setVolime(1, 1);
					}catch(Exception e){setVisibility(GONE);}
				}
			}
		}
		// Redraws after every event, whether or not a flag changed, so the icons follow the flags.
		invalidate();
		return !super.onTouchEvent(event);
	}

}
