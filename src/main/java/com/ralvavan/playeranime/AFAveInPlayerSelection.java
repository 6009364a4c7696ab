/*
 * Builds and fills a comic detail panel that sits over the player. The constructor creates the
 * whole view tree once: a cover and text column, a buy row, a next button, and a row with back and
 * close buttons, all inside mainView, which is added to this layout. Callers must call
 * setSelection before displaySelection. displaySelection then fills the views from the stored
 * comic, starts a background cover download and picks which buttons show from the host activity's
 * player mode. Button clicks cast the context to MainPlayerGL and either hide the panel or set a
 * result code and return to the library with a comic id.
 */
package com.ralvavan.playeranime;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvavan.playeranime.globalization.AFLocalizedStrings;
import com.ralvavan.utils.ResourceUtils;
import com.ralvavan.xml.zave.AFAveDevice;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;

public class AFAveInPlayerSelection extends LinearLayout{

	/**
	 * Fetches one bitmap from the first URL off the UI thread and hands it to the ImageView given
	 * at construction. On any exception the result stays null, so the ImageView is left with no
	 * bitmap.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * Only urls[0] is read; any further arguments passed to execute are ignored.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			InputStream in = null;
			try {
				in = new URL(urldisplay).openStream();
				// BitmapFactory returns null when the stream is not a decodable image, which also
				// leads to a null result.
				mIcon11 = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			} finally {
				// The stream is closed whether decoding succeeded or threw; in stays null if the
				// URL failed to open.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return mIcon11;
		}

		/**
		 * Runs on the UI thread, which is where the ImageView may be changed.
		 */
		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
		}
	}


	/**
	 * Changes the text color of text buttons while they are pressed
	 */
	public static OnTouchListener myTextButtonTL =
			new OnTouchListener(){
		// Casts v to TextView, so this listener may only be set on TextViews. Only DOWN and UP
		// change the color. Returning false lets the touch go on to the view's click listener.
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN){//si l'utilisateur appuie sur le bouton
				//On met le texte en couleur
				( (TextView) v).setTextColor(Color.parseColor("#FFB200"));
			}else if(event.getAction()==MotionEvent.ACTION_UP){
				//Au contraire on remet le texte en blanc
				( (TextView) v).setTextColor(Color.WHITE);
			}

			return false;
		}
	};

	/**
	 * Appelé pour les boutons
	 */
	public static final OnTouchListener buttonOnTouchListener =
			new OnTouchListener(){
		// Requires the view to have a background. It darkens the background with translucent black
		// while pressed and removes the filter on up, outside or cancel. Any other action, such as
		// a move, returns before the redraw.
		public boolean onTouch(View v, MotionEvent event){
			if(event.getAction()==MotionEvent.ACTION_DOWN){//si l'utilisateur appuie sur l'image
				//On met un Color Filter sur l'image. Couleur, et Mode
				v.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
			}else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_OUTSIDE || event.getAction()==MotionEvent.ACTION_CANCEL){
				//Au contraire on enlève le filtre
				v.getBackground().setColorFilter(null);
			} else {
				return false;
			}

			/* forces the background to be redrawn */
			v.setBackgroundDrawable(v.getBackground());

			return false;
		}
	};

	public final boolean DEBUG=true;

	private TextView _titleTextView;		 //Titre et numéro
	private TextView _artistTextView;		 //Artist / Dessinatrice
	private TextView _publisherTextView;	 //Editeur
	private ImageView[] _IVStars;			 //Image étoile notation
	private TableRow _ratingTableRow;       //Ligne de notation
	private TextView _languageTextView;      //Language selected
	private TextView _pageTextView;       	 //Page number

	/**
	 * Set by setSelection. The next, back and buy click handlers dereference it, so it must be set
	 * before those buttons can be tapped.
	 */
	private AFAvePlayerComic currentComic;
	AlertDialog tmpAlertPayment;
	public LinearLayout mainView=null;
	private ImageView cover;
	private LinearLayout buyLayout;
	private TextView _priceTextView;	//PriceTextView (Buy)
	private TextView buyButton;
	private TextView nextButton;
	private TextView backButton;
	private TextView closeButton;

	private String currentLanguageName="";

	@SuppressWarnings("deprecation")
	public AFAveInPlayerSelection(Context context) {
		super(context);
		if (DEBUG)
			Log.d("PlayerAnime", "Image InPlayerSelection instanciation.");

		// Holds the whole visible panel: white, vertical, with 10 px margins. The constructor ends
		// by adding it as this layout's only child.
		mainView=new LinearLayout(context);
		FrameLayout.LayoutParams parameters;
		parameters=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		MarginLayoutParams params = new ViewGroup.MarginLayoutParams(parameters);
		params.setMargins(10, 10, 10, 10);
		mainView.setLayoutParams(params);
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setBackgroundColor(Color.WHITE);

		//  Layout cover + text
		LinearLayout vued=new LinearLayout(context);
		vued.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		vued.setOrientation(LinearLayout.HORIZONTAL);
		vued.setGravity(Gravity.CENTER_VERTICAL);
		vued.setPadding(10, 10, 10, 10);
		//  Couverture
		cover=new ImageView(getContext());
		// The cover box is a fixed 130 by 180 px, with FIT_CENTER keeping the image's aspect ratio
		// inside it.
		cover.setLayoutParams(new LinearLayout.LayoutParams(130,180));
		cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
		cover.setImageDrawable(ResourceUtils.getDrawable(context, this.getClass(),"com/ralvavan/playeranime/ressources/wait133.png", 0));
		cover.setPadding(5, 5, 0, 0);
		//  Layout text
		LinearLayout vue=new LinearLayout(context);
		// Weight 1 lets the text column take the width left beside the cover.
		vue.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,(float)1.0));
		vue.setOrientation(LinearLayout.VERTICAL);
		vue.setPadding(10, 0, 0, 0);
		//  Titre
		_titleTextView=new TextView(getContext());
		_titleTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,1));
		_titleTextView.setTextColor(0xFF0D2E4A);
		_titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		_titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
		_titleTextView.setGravity(Gravity.LEFT);

		_artistTextView=new TextView(getContext());
		_artistTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		_artistTextView.setTextColor(0xFF477EAD);
		_artistTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		_artistTextView.setGravity(Gravity.LEFT);

		_publisherTextView=new TextView(getContext());
		_publisherTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		_publisherTextView.setTextColor(Color.BLACK);
		_publisherTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		_publisherTextView.setGravity(Gravity.LEFT);

		//Ligne étoile de notation
		_ratingTableRow = new TableRow(context);
		// A width of 128 px matches five stars at the capped size: 320 times 0.4 is 128.
		_ratingTableRow.setLayoutParams(new LinearLayout.LayoutParams(128, LayoutParams.WRAP_CONTENT));
		_ratingTableRow.setBackgroundColor(Color.TRANSPARENT);

		//  language
		_languageTextView=new TextView(getContext());
		_languageTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		_languageTextView.setTextColor(Color.BLACK);
		_languageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		_languageTextView.setGravity(Gravity.LEFT);

		//  page number
		_pageTextView=new TextView(getContext());
		_pageTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		_pageTextView.setTextColor(Color.BLACK);
		_pageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		_pageTextView.setGravity(Gravity.LEFT);

		//  buy
		buyLayout=new LinearLayout(getContext());
		buyLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		buyLayout.setOrientation(LinearLayout.HORIZONTAL);
		buyLayout.setGravity(Gravity.CENTER_VERTICAL);
		buyLayout.setPadding(5, 10, 5, 5);

		_priceTextView=new TextView(getContext());
		_priceTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		_priceTextView.setTextColor(0xFF477EAD);
		_priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		_priceTextView.setTypeface(Typeface.DEFAULT_BOLD);
		_priceTextView.setGravity(Gravity.CENTER);

		buyButton=new TextView(context);
		buyButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		buyButton.setTextColor(Color.WHITE);
		buyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		buyButton.setTypeface(Typeface.DEFAULT_BOLD);
		buyButton.setShadowLayer((float) 1.2, (float) 1.2, (float) 1.2, 0xFF000000);
		buyButton.setGravity(Gravity.CENTER);
		buyButton.setPadding(5, 3, 10, 3);
		buyButton.setOnTouchListener(myTextButtonTL);
		Bitmap bitmap;

		bitmap=ResourceUtils.getBitmap(context, this.getClass(), "com/ralvavan/playeranime/ressources/button_blue.png");
		buyButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
		buyButton.setText(AFLocalizedStrings.getInstance().getString("inSelection_buy_button"));

		buyLayout.addView(_priceTextView);
		buyLayout.addView(buyButton);

		//  next comic
		nextButton=new TextView(getContext());
		nextButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		nextButton.setTextColor(Color.WHITE);
		nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		nextButton.setTypeface(Typeface.DEFAULT_BOLD);
		nextButton.setShadowLayer((float) 1.2, (float) 1.2, (float) 1.2, 0xFF000000);
		nextButton.setGravity(Gravity.CENTER);
		nextButton.setPadding(3, 3, 3, 3);
		nextButton.setOnTouchListener(myTextButtonTL);
		nextButton.setText(AFLocalizedStrings.getInstance().getString("inSelection_display_next"));
		nextButton.setBackgroundDrawable(ResourceUtils.getDrawable(context, this.getClass(), "com/ralvavan/playeranime/ressources/button_blue.png", 0));
		// Reports result 2 and returns to the library with the follow comic's id. displaySelection
		// only makes this button visible when such an id exists.
		nextButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				( (MainPlayerGL) getContext() ).setResult(2);
				( (MainPlayerGL) getContext() ).backToLibrary(currentComic.getFollowComic());
			}
		});


		//  ajout des "views"
		vue.addView(_titleTextView);
		vue.addView(_artistTextView);
		vue.addView(_publisherTextView);
		vue.addView(_ratingTableRow);
		vue.addView(_languageTextView);
		vue.addView(_pageTextView);
		vue.addView(buyLayout);
		vue.addView(nextButton);


		vued.addView(cover);
		vued.addView(vue);

		//Layout button
		LinearLayout vueButton=new LinearLayout(context);
		vueButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		vueButton.setOrientation(LinearLayout.HORIZONTAL);
		vueButton.setGravity(Gravity.CENTER_HORIZONTAL);
		vueButton.setPadding(10, 10, 10, 10);

		//  back to library
		AFLocalizedStrings.getInstance().getString("inSelection_back_librairy");
		backButton=new TextView(context);
		backButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		backButton.setTextColor(0xFF0D2E4A);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		backButton.setTypeface(Typeface.DEFAULT_BOLD);
		backButton.setGravity(Gravity.CENTER);
		backButton.setPadding(3, 3, 3, 3);
		backButton.setText(AFLocalizedStrings.getInstance().getString("inSelection_back_librairy"));
		backButton.setOnTouchListener(buttonOnTouchListener);

		bitmap=ResourceUtils.getBitmap(context, this.getClass(), "com/ralvavan/playeranime/ressources/button_white.png");

		backButton.setBackgroundDrawable(new BitmapDrawable(bitmap));

		//  close window
		closeButton=new TextView(context);
		closeButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		closeButton.setTextColor(0xFF0D2E4A);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		closeButton.setTypeface(Typeface.DEFAULT_BOLD);
		closeButton.setGravity(Gravity.CENTER);
		closeButton.setPadding(3, 3, 3, 3);
		closeButton.setText(AFLocalizedStrings.getInstance().getString("inSelection_close_window"));
		closeButton.setOnTouchListener(buttonOnTouchListener);

		bitmap=ResourceUtils.getBitmap(context, this.getClass(), "com/ralvavan/playeranime/ressources/button_white.png");
		closeButton.setBackgroundDrawable(new BitmapDrawable(bitmap));


		//  ajout des "views"
		vueButton.addView(backButton);
		vueButton.addView(closeButton);


		mainView.addView(vued);
		mainView.addView(vueButton);

		// Pads the label with two spaces on each side, widening the button around its background
		// bitmap; the back button gets the same treatment below.
		closeButton.setText("  "+closeButton.getText()+"  ");
		closeButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				( (MainPlayerGL) getContext() ).hideSelection();
			}
		});

		backButton.setText("  "+backButton.getText()+"  ");
		// Reports result 0 and returns to the library with the current comic's own id.
		backButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				( (MainPlayerGL) getContext() ).setResult(0);
				( (MainPlayerGL) getContext() ).backToLibrary(currentComic.getComicId());
			}
		});


		// Screens narrower than 320 px get 33 px of space under the star row.
		if(AFAveDevice.screenWidth<320){
			_ratingTableRow.setPadding(0, 0, 0, 1*33);
		}

		// Rating stars, sized from the screen width (capped at 320)
		_IVStars=new ImageView[5];
		for (int i=0; i<5; i++){
			_IVStars[i]=new ImageView(context);
			// Star edge is min(width, 320) times 0.4, divided by 5 in integer division. For
			// example, width 480 gives 128 / 5 = 25 px, and width 240 gives 96 / 5 = 19 px.
			_IVStars[i].setLayoutParams(new TableRow.LayoutParams((int) (Math.min(AFAveDevice.screenWidth, 320)*0.4F)/5, (int) (Math.min(AFAveDevice.screenWidth, 320)*0.4F)/5));
			_ratingTableRow.addView(_IVStars[i]);
		}

		this.addView(mainView);

	}

	/**
	 * Only stores the values; nothing on screen changes until displaySelection runs.
	 */
	public void setSelection(AFAvePlayerComic comic,String tmplanguageName){
		currentComic=comic;
		currentLanguageName=tmplanguageName;

	}

	/**
	 * Returns false without touching any view when no comic is set, and true once every view has
	 * been filled.
	 */
	public boolean displaySelection(){
		if (currentComic==null) return false; //errreur

		buyButton.setTextColor(Color.WHITE);
		// A comic with no main product id logs a warning and asks the activity to hide the panel.
		// The method still goes on to fill the views.
		if (currentComic==null || currentComic.getMainProductId()==null){
			Log.w("displaySelection", "comic :"+currentComic+", main product must be null...");
			( (MainPlayerGL) this.mainView.getContext() ).hideSelection();
		}

		mainView.setClickable(true);
		if (currentComic==null ) {( (MainPlayerGL) this.mainView.getContext() ).hideSelection(); return false;}

		mainView.setClickable(true);

		buyButton.setClickable(true);


		// With a path, the cover is downloaded asynchronously. Without one, the wait placeholder
		// is shown again so a previous comic's cover does not remain.
		if (currentComic.get_imagePath()!=null)
			// Download image
			new DownloadImageTask(cover).execute(currentComic.get_imagePath());
		else cover.setImageDrawable(ResourceUtils.getDrawable(this.getContext(), this.getClass(),"com/ralvavan/playeranime/ressources/wait133.png", 0));
		float rating=currentComic.getRating();
		_titleTextView.setText(currentComic.getTitle());
		_languageTextView.setText(currentLanguageName);
		_artistTextView.setText(currentComic.getArtists());
		_publisherTextView.setText(currentComic.publisherName);
		String pageString="";
		// Builds lines such as "48 pages - 12.5Mo" (12500000 / 1000000 = 12.5). Either part is
		// dropped when its value is 0 or less, and the separator is added only when both are
		// present.
		if (currentComic.getNbPages()>0) pageString=currentComic.getNbPages()+" "+AFLocalizedStrings.getInstance().getString("pages");
		if (currentComic.zaveLength>0) { // weight
			if (pageString.length()>0) pageString+=" - ";
			// Formats with the default locale, so the decimal mark may be a comma. Because at most
			// three integer digits are kept, values of 1000 or more lose their leading digits.
			NumberFormat nf=NumberFormat.getInstance();
			nf.setMaximumIntegerDigits(3);
			pageString+= nf.format(((float) currentComic.zaveLength)/1000000.0F)+"Mo";
		}

		_pageTextView.setText(pageString);

		// In every mode other than 1, the buy row is hidden. The next button shows only when the
		// follow id is non-null, non-empty and not the literal text "null".
		if (((MainPlayerGL) this.mainView.getContext()).currentPlayerMode!=1){ // normal mode (mode 1 : buy)
			buyLayout.setVisibility(LinearLayout.GONE);
			nextButton.setVisibility(TextView.GONE);
			if (currentComic.getFollowComic()!=null&&!(currentComic.getFollowComic().equals(""))&&!(currentComic.getFollowComic().equals("null"))) {
				nextButton.setVisibility(TextView.VISIBLE);
			}
		}  else{	// mode buy
			_priceTextView.setText(currentComic.localizedPrice);
			buyLayout.setVisibility(LinearLayout.VISIBLE);
			nextButton.setVisibility(TextView.GONE);
			// The listener is replaced on every display. It reports result 1 and returns to the
			// library with the current comic's id.
			buyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					( (MainPlayerGL) getContext() ).setResult(1);

					( (MainPlayerGL) getContext() ).backToLibrary(currentComic.getComicId());

				}});
			buyButton.setClickable(true);	}

		// Clears any touch listener on the star row, so the rating is display only.
		_ratingTableRow.setOnTouchListener(null);
		// Star i is lit when i <= rating - 1, so lit stars equal the whole part of the rating, at
		// most five. For example, rating 3.5 gives i <= 2.5, lighting stars 0, 1 and 2; a rating
		// of 0 or less lights none.
		for (int i=0; i<5; i++)
			if (i<=rating-1) _IVStars[i].setImageDrawable(ResourceUtils.getDrawable(getContext(), this.getClass(), "com/ralvavan/playeranime/ressources/star_jaune_on.png",0));
			else _IVStars[i].setImageDrawable(ResourceUtils.getDrawable(getContext(), this.getClass(), "com/ralvavan/playeranime/ressources/star_jaune_off.png",0));
		return true;
	}
}
