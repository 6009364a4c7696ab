package com.ralvavan.playeranime;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Popup of text lines that fades in, then fades out after a delay. Text views are prepared in
 * toDisplay but only attached to the layout in show(). Both constructors set
 * vertical orientation.
 */
public class PopupDialog extends LinearLayout
{
	private Vector<TextView> toDisplay = null;
	private AlphaAnimation _animFadeIn;
	private AlphaAnimation _animFadeOut;
	private long _time = 3000;
	public Handler _handler = null;
	private Context _context;
	
	public PopupDialog(Context context,String [] strings)
	{
		super(context);
		_context = context;
		_handler = new Handler();
		toDisplay = new Vector<TextView>();
		// The views are created but not attached yet; show() adds them.
		for (int i = 0; i < strings.length; i++)
		{
			TextView t = new TextView(_context);
			t.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			t.setText(strings[i]);
			t.setBackgroundColor(0x77888888);
			t.setShadowLayer(1, -1, 1, 0xFF000000);
			t.setTextColor(0xFFFFFFFF);
			toDisplay.add(t);
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);
		setOrientation(LinearLayout.VERTICAL);

		setAnimations();
		
	}

	public PopupDialog(Context context)
	{
		super(context);
		_context = context;
		_handler = new Handler();
		toDisplay = new Vector<TextView>();
		FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		setLayoutParams(fl);

		setOrientation(LinearLayout.VERTICAL);

		setAnimations();
	}
	
	
	/** Définit les deux animations d'apprition et de disparition
	 * 
	 */
	private void setAnimations()
	{
		
		//Animation
		{
			_animFadeIn = new AlphaAnimation(0, 1);
			_animFadeIn.setDuration(300);
			// Fill-after keeps the final alpha, so after the fade-out the popup stays invisible
			// but still attached.
			_animFadeIn.setFillAfter(true);
			_animFadeIn.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation)
				{
				}
	
				public void onAnimationRepeat(Animation animation)
				{
				}
	
				public void onAnimationEnd(Animation animation)
				{
				}
			});
	
			_animFadeOut = new AlphaAnimation(1, 0);
			_animFadeOut.setDuration(300);
			_animFadeOut.setFillAfter(true);
			_animFadeOut.setAnimationListener(new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation)
				{
				}
	
				public void onAnimationRepeat(Animation animation)
				{
				}
	
				public void onAnimationEnd(Animation animation)
				{
					@SuppressWarnings("deprecation")
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					// Resets layout params to wrap content at the end of the fade-out. The view is
					// not removed.
					setLayoutParams(params);
				}
			});
		}		
	}
	
	/**
	 * Ajoute une chaine de caractères au texte du popup
	 * 
	 * @param str
	 */
	public void addString(String str)
	{
		TextView t = new TextView(_context);
		t.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		t.setText(str);
		t.setBackgroundColor(0x77888888);
		t.setShadowLayer(1, -1, 1, 0xFF000000);
		t.setTextColor(0xFFFFFFFF);
		toDisplay.add(t);
	}

	/**
	 * Démarre l'animation de disparition
	 */
	public void dismiss()
	{
		// Only starts the fade-out animation; the view stays in its parent.
		startAnimation(_animFadeOut);
		
	}
	
	/**
	 * Retourne le temps pendant lequel le popup est affiche en millisecondes
	 * @return
	 */
	public long getTimeInMillis()
	{
		return _time;
	}
	
	/**
	 * Remplace les chaines de caractères affichées par le popup
	 * 
	 * @param strings
	 */
	public void setStrings(String [] strings)
	{
		// Clears both the attached views and the pending list before rebuilding.
		removeAllViews();
		toDisplay.removeAllElements();
		for (int i = 0; i < strings.length; i++)
		{
			TextView t = new TextView(_context);
			t.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			t.setText(strings[i]);
			t.setBackgroundColor(0x77888888);
			// Only strings set here get text size 17. The constructor and addString keep the
			// default size.
			t.setTextSize(17);
			t.setShadowLayer(1, -1, 1, 0xFF000000);
			t.setTextColor(0xFFFFFFFF);
			toDisplay.add(t);
		}
	}
	
	
	public void setTimeInMillis(long time)
	{
		_time = time;
	}
	
	/**
	 * Démarre l'animation et gère son état
	 * 
	 */
	public void show()
	{
		// Each line is preceded by a full-width spacer 5 pixels high.
		removeAllViews();
		for (int i = 0; i < toDisplay.size(); i++)
		{
			View s = new View(_context);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 5);
			s.setLayoutParams(p);
			
			addView(s);
			
			toDisplay.get(i).setPadding(5, 2, 5, 2);
			addView(toDisplay.get(i));
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		
		startAnimation(_animFadeIn);
		// Dismissal is scheduled _time ms after show. The Timer thread posts through _handler, so
		// dismiss runs on the thread that created the popup.
		final Date date = new Date(System.currentTimeMillis() + _time);
		final Timer timer = new Timer();
		timer.schedule(new TimerTask(){
		    @Override
		    public void run() {
		        timer.cancel();
		        _handler.post(new Runnable(){
		            public void run() {
		            	dismiss();
		            }
		        });
		    }

		}, date); 
	}
}
