package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.ralvavan.easing.Easing;
import com.ralvavan.utils.SafeHandler;

/**
 * ImageView permettant d'afficher une image en esquissant les mouvements Ken Burns
 * 
 */
public class KenBurnsImageView extends CropImageView {
	/**
	 * Any value other than FIT_MODE_FILL takes the fit branch in initWithAmplitude. The constants
	 * are compared by value, and the fields are not final, so reassigning them changes which mode
	 * a stored _kenFitMode matches.
	 */
	public static int FIT_MODE_FILL = 1100; //le ken burns essaiera toujours de remplir la vue
	public static int FIT_MODE_FIT = 1101; //le ken burns restera en plein cadre

	/**
	 * States go BEFORE, then RUNNING (set only by startAnimation), then AFTER. reinit and reset
	 * bring the state back to BEFORE. applyTransform switches the layer type on RUNNING and AFTER
	 * and leaves it alone on BEFORE.
	 */
	private static final int ANIM_STATE_BEFORE = 0; //avant de démarer le ken burns
	private static final int ANIM_STATE_RUNNING = 1; // ken burns en cours
	private static final int ANIM_STATE_AFTER = 2; // après la fin d'un ken burns. (a besoin d'être reinit)

	/**
	 * amplitude du Ken Burns, amplitude = 0.1f => dezooms de 10% 0 => pas de mouvement de caméra.
	 */
	protected float _amplitude;

	/**
	 * état de l'animation.
	 */
	private int _animationState = ANIM_STATE_BEFORE;

	/**
	 * si l'animation est en cours, on y stock le System.currentTimeMillis() du demarrage de l'animation
	 */
	private long _animationStartTime = 0;

	protected RectF _startFrame = new RectF(); // rect de départ du ken burns
	protected RectF _endFrame = new RectF(); // Le mouvement ken burn sera en translation entre cette position et la frame en cours
	protected RectF _tmpRect = new RectF();// stocke temporairement la position interpolée en cours


	/**
	 * permet de savoir si le mouvement de caméra doit remplir l'écran ou être en plein cadre
	 */
	protected int _kenFitMode = FIT_MODE_FILL;

	/**
	 * determine si le KenBurns demarre automatiquement dès qu'il est prêt
	 */
	private boolean _autoStart = false;
	
	/**
	 * Représent le nombre de ms qu'a mis la vue pour se draw.
	 */
	private long _drawDelay = 0;

	/**
	 * permet de differer l'init d'un kenburns tant que la vue n'a pas de taille !!
	 */
	private Runnable _initRunnable = null;

	/**
	 * Posted by startDelayedAnimation after _delay seconds. stopAnimation and
	 * stopAnimationWithCurrent remove it.
	 */
	Runnable animRunnable = new Runnable() {
		@Override
		public void run() {
			startAnimation();
		}
	};

	/**
	 * One frame tick: it applies the rect stored by the previous anim() call, then computes and
	 * schedules the next one.
	 */
	Runnable applyTransformRunable = new Runnable() {
		@Override
		public void run() {
			applyTransform();
			anim();
		}
	};
	
	private Handler _handler = SafeHandler.getInstance().createHandler();
	/**
	 * -------------------------------------------------------------- *
	 * 
	 * Anim params
	 * 
	 * -------------------------------------------------------------- *
	 */

	/**
	 * courbe d'interpolation.
	 */
	protected Easing _curve;

	/**
	 * délai en s avant le démarage du ken burns.
	 */
	protected float _delay;

	/**
	 * durée en s de l'animation.
	 */
	protected float _duration;




	/**
	 * Default Constructor
	 */
	public KenBurnsImageView(Context context) {
		super(context);
		// Set after super(context), so it replaces the value CropImageView set.
		_fitMode = Matrix.ScaleToFit.FILL;// override cropImageview settings

		//default values
		_curve = Easing.QUADRATIC_IN_OUT;
		_delay = 0;
		// Seconds, so the default run lasts 10 s.
		_duration = 10;
	}

	/**
	 * Fait avancer l'animation d'1 itération
	 */
	private void anim() {
		if (_animationState == ANIM_STATE_RUNNING) {//Si on est dans un ken
			float time = System.currentTimeMillis() - _animationStartTime;// on regarde depuis combien de temps on est dans l'animation

			// The rect is stored before the end test, so the last tick still applies the rect
			// eased for the elapsed time.
			_relativeContentRect.set(interpolatePosition(time));

			if (animShouldEnd(time)) {// fin du ken burns
				_animationState = ANIM_STATE_AFTER;
				_animationStartTime = 0;

				applyTransform();

			} else {// on continu avec Une itération
				// Removing before posting keeps at most one pending tick.
				_handler.removeCallbacks(applyTransformRunable);
				// Aims at about 30 ms per frame, less the last draw time. A 12 ms draw gives an 18
				// ms delay, and a draw of 30 ms or more posts with no delay.
				_handler.postDelayed(applyTransformRunable, Math.max(30 - _drawDelay, 0));
			}
		}
	}

	private boolean animShouldEnd(float deltaTime) {

		// _duration is in seconds and deltaTime is in ms. A duration of 0 ends the animation on
		// the first tick.
		return deltaTime >= (_duration * 1000f);
	}

	private void initWithAmplitude(RectF frame, float amplitude) {
		if (frame == null || frame.isEmpty()) {
			throw new IllegalStateException(" Must setRelativeScaleFrame !");
		}
		// frame is in relative coordinates. A negative amplitude is clamped to 0. If the view has
		// no height yet, only _relativeContentRect and _amplitude are set and _endFrame is left as
		// it was.
		if (_imgWidth == 0 || _imgHeight == 0) {
			throw new IllegalStateException(" can't init kenburns without knowing img size, please set ImagBitmap before !");
		}

		_relativeContentRect.set(frame);

		if ((amplitude) <= 0){
			amplitude = 0;
		}

		_amplitude = amplitude;

		float viewRatio = 0;
		// A 1600x1200 image gives 1.333.
		float imgRatio = _imgWidth / (_imgHeight * 1f);
		if (getHeight() == 0) {
			return;
		} else {
			viewRatio = getWidth() / (getHeight() * 1f);
		}

		if (_kenFitMode == FIT_MODE_FILL) {

			// on mets a jour la frame d'arrivee:

			float fitWidth = imgRatio >= viewRatio ? getHeight() * imgRatio : getWidth();

			// The end frame grows by amplitude (width 1.0 and amplitude 0.1 give 1.1). Its origin
			// moves by a random amount of up to plus or minus amplitude times the size.
			float endWidth = frame.width() * (1 + amplitude);
			float endHeight = frame.height() * (1 + amplitude);;
			float endLeft = (float) (frame.left + frame.width() * amplitude * (Math.random() * 2 - 1));
			float endTop = (float) (frame.top + frame.height() * amplitude * (Math.random() * 2 - 1));

			// Left and top are kept at 0 or below.
			endLeft = Math.min(0, endLeft);
			endTop = Math.min(0, endTop);

			//si l'efface est plus petit que la vue et qu'on a 80% de chance :
			//-> on recentre le ken burns sur X et Y

			if (Math.random() > 0.2
					&& getWidth() * (1 - amplitude) >= fitWidth) {
				// Taken 80% of the time, and only when the view width shrunk by amplitude still
				// covers fitWidth.
				endWidth = frame.width() * (1 - amplitude);
				endHeight = frame.height() * (1 - amplitude);
				// With width 1.0 and amplitude 0.1, endWidth is 0.9, so the first term is 0.1 and
				// the clamp below brings endLeft to 0.
				endLeft = (float) Math.max(frame.width() - endWidth, frame.left + frame.width() * amplitude * Math.random());
				endTop = (float) Math.max(frame.height() - endHeight, frame.top + frame.height() * amplitude * Math.random());


				endLeft = Math.min(0, endLeft);
				endTop = Math.min(0, endTop);
			}

			_endFrame.left = endLeft;
			_endFrame.top = endTop;
			_endFrame.right = endLeft + endWidth;
			_endFrame.bottom = endTop + endHeight;

		} else { //Fit
			// Shrinks by amplitude around the same centre, with left and top not below 0.
			// (0,0,1,1) with amplitude 0.1 gives (0.05,0.05,0.95,0.95).
			_endFrame.left = (float) Math.max(0, frame.left + frame.width() * amplitude / 2.0);
			_endFrame.top = (float) Math.max(0, frame.top + frame.height() * amplitude / 2.0);
			_endFrame.right = _endFrame.left + frame.width() * (1 - amplitude);
			_endFrame.bottom = _endFrame.top + frame.height() * (1 - amplitude);

			// Width in pixels of the image when scaled to fit inside the view.
			float fitWidth = imgRatio >= viewRatio ? getWidth() : getHeight() * imgRatio;

			//si l'efface est plus petit que la vue/ratio fit et qu'on a 80% de chance :
			//on recentre le ken burns sur X et Y

			if (Math.random() > 0.2
					&& getWidth() * (1 + amplitude) <= fitWidth) {
				_endFrame.left = frame.left - frame.width() * amplitude / 2;
				_endFrame.top = frame.top - frame.height() * amplitude / 2;
				_endFrame.right = _endFrame.left + frame.width() * (1 + amplitude);
				_endFrame.bottom = _endFrame.top + frame.height() * (1 + amplitude);
			}
		}

		applyTransform();
	}

	private RectF interpolatePosition(float time) {
		// Each edge is eased on its own from the start frame to the end frame over _duration in
		// ms.
		_tmpRect.left = _curve.ease(time, _startFrame.left, _endFrame.left - _startFrame.left, _duration * 1000f);
		_tmpRect.top = _curve.ease(time, _startFrame.top, _endFrame.top - _startFrame.top, _duration * 1000f);
		_tmpRect.right = _curve.ease(time, _startFrame.right, _endFrame.right - _startFrame.right, _duration * 1000f);
		_tmpRect.bottom = _curve.ease(time, _startFrame.bottom, _endFrame.bottom - _startFrame.bottom, _duration * 1000f);

		return _tmpRect;
	}

	/**
	 * return true si le rectangle ne doit pas être affiché.
	 * seuls une largeur ou une hauteur négatives ou nulles rendent le rect vide.
	 */
	private boolean isRectEmptyWithRalvavanDefinition(RectF rect) {
		return rect.right - rect.left <= 0 || rect.bottom - rect.top <= 0;
	}

	@Override
	protected void applyTransform() {

		// Software layer while running, back to hardware once finished.
		if (_animationState == ANIM_STATE_RUNNING) {
			if (getLayerType() == View.LAYER_TYPE_HARDWARE){
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		} else if (_animationState == ANIM_STATE_AFTER) {
			if (getLayerType() == View.LAYER_TYPE_SOFTWARE){
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		} 

		super.applyTransform();
	}

	public float getAmplitude() {
		return _amplitude;
	}

	public int getAnimationState() {
		return _animationState;
	}

	public RectF getCurrentFrame() {
		return _relativeContentRect;
	}

	public Easing getCurve() {
		return _curve;
	}

	public float getDelay() {
		return _delay;
	}

	public float getDuration() {
		return _duration;
	}

	public RectF getEndFrame() {
		return _endFrame;
	}


	public RectF getStartFrame() {
		return _startFrame;
	}

	public RectF getTmpRect() {
		return _tmpRect;
	}

	/**
	 * crée une animation de caméra aleatoire de magnitude , à appliquer sur une photo.
	 * @param amplitude , zoom maximal entre le rect de depart et le rect d'arrivee du ken burns
	 */
	public void initWithAmplitude(final float amplitude) {
		// Uses _startFrame as the base. Before layout the call is deferred to onSizeChanged, and
		// only the last deferred call is kept.
		if (getWidth() > 0 && getHeight() > 0){
			initWithAmplitude(_startFrame, amplitude);
		} else {
			_initRunnable = new Runnable() {
				@Override
				public void run() {
					// If the sizes are still zero when it runs, the deferred init does nothing
					// instead of throwing.
					if (getWidth() > 0 && getHeight() > 0 && _imgWidth != 0 && _imgHeight != 0) {
						initWithAmplitude(_startFrame, amplitude);
					} 
				}
			};
		}
	}

	/**
	 * initialise l'image avec un rect de départ et un rect d'arrivée du KenBurns, en pixels de l'image.
	 * => la position actuelle prendra les valeurs de startFrame
	 * 
	 * exemple: je veux redimensioner une image de 1600x1200 dans une contentView de 800x600
	 * 	=> je passe startFrame = (200,150,1600,1200) car je veux commencer par mon image entiere
	 * PUIS
	 *  => je passe endFrame = (0,0,800,600) car je veux finir par avoir une  2eme vue de mon  image qui a la taille de ma ContentView (full frame)
	 */
	public void initWithStartEndFrames(RectF startFrame, RectF endFrame) {
		if (_imgWidth == 0 || _imgHeight == 0) {
			throw new IllegalStateException(" can't init kenburns without knowing img size, please set ImagBitmap before !");
		}

		// Converts pixels to relative coordinates. Left 200 on a 1600-wide image gives 0.125.
		_startFrame.left = startFrame.left * (1f / _imgWidth);
		_startFrame.top = startFrame.top * (1f / _imgHeight);
		_startFrame.right = startFrame.right * (1f / _imgWidth);
		_startFrame.bottom = startFrame.bottom * (1f / _imgHeight);


		_endFrame.left = endFrame.left * (1f / _imgWidth);
		_endFrame.top = endFrame.top * (1f / _imgHeight);
		_endFrame.right = endFrame.right * (1f / _imgWidth);
		_endFrame.bottom = endFrame.bottom * (1f / _imgHeight);

		_relativeContentRect.set(_startFrame);

		applyTransform();
	}

	/**
	 * initialise l'image avec un rect de départ et un rect d'arrivée du KenBurns, en coordonnées relatives.
	 * => la position actuelle prendra les valeurs de startFrame
	 * 
	 * exemple: je veux redimensioner une image de 1600x1200 dans une contentView de 800x600
	 * 	=> je passe startFrame = (0.5,0.75,1.0,1.0) car je veux commencer par mon image entiere
	 * PUIS
	 *  => je passe endFrame = (0,0,1.0,1.0) car je veux finir par avoir une  2eme vue de mon  image qui a la taille de ma ContentView (full frame)
	 */
	public void initWithStartEndRelativeFrames(RectF startFrame, RectF endFrame, boolean relative) {
		if (_imgWidth == 0 || _imgHeight == 0) {
			throw new IllegalStateException(" can't init kenburns without knowing img size, please set ImagBitmap before !");
		}

		// Both frames are copied as given, in relative coordinates.
		_amplitude = 0;

		_startFrame.set(startFrame);
		_relativeContentRect.set(_startFrame);

		_endFrame.set(endFrame);

		applyTransform();
	}

	/**
	 * retourne true si l'animation est en cours.
	 */
	public boolean isAnimationRunning() {
		return _animationState == ANIM_STATE_RUNNING;
	}

	public boolean isAutoStart() {
		return _autoStart;
	}

	/**
	 * 
	 * @return true si startFrame et endframe sont definis et non vides
	 */
	public boolean isKenBurnsReady() {
		return _startFrame != null && !isRectEmptyWithRalvavanDefinition(_startFrame)
				&& _endFrame != null && !isRectEmptyWithRalvavanDefinition(_endFrame);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		long time = System.currentTimeMillis();
		super.onDraw(canvas);
		// The draw time is used by anim() to shorten the next frame delay.
		_drawDelay = System.currentTimeMillis() - time;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The deferred init runs once, with the new size, before super.onSizeChanged.
		if (_initRunnable != null) {
			_initRunnable.run();
			_initRunnable = null;
		}
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (isKenBurnsReady() && _autoStart) {
			startDelayedAnimation();
			// The auto start fires at most once.
			_autoStart = false;
		}
	}
	
	/**
	 * Re-Cale la vue sur `startFrame`sans tout reseter
	 */
	public void reinit() {
		if (isAnimationRunning()){
			stopAnimation();
		}

		if (_relativeContentRect != null && isKenBurnsReady()) {
			_relativeContentRect.set(_startFrame);
		}

		// stopAnimation leaves the state at AFTER, so it is forced back to BEFORE here.
		_animationState = ANIM_STATE_BEFORE;
		_animationStartTime = 0;

		applyTransform();
	}

	/**
	 * reset l'animation du ken burns.
	 */
	@Override
	public void reset() {
		if (isAnimationRunning()){
			stopAnimation();
		}

		_animationState = ANIM_STATE_BEFORE;
		_animationStartTime = 0;

		_amplitude = 0;

		super.reset();

		// Done after super.reset(), so the start frame is what remains.
		if (_relativeContentRect != null && isKenBurnsReady()) {
			_relativeContentRect.set(_startFrame);
		}

		applyTransform();
	}

	public void setAnimationState(int animationState) {
		_animationState = animationState;
	}

	public void setAutoStart(boolean autoStart) {
		_autoStart = autoStart;
	}

	public void setCurrentFrame(RectF currentFrame) {
		_relativeContentRect.set(currentFrame);
	}

	public void setCurve(Easing curve) {
		_curve = curve;
	}

	public void setCurve(String curve) {
		// A null name keeps the current curve. Any name other than the four below throws.
		if (curve != null){
			if (curve.contentEquals("easeInOut")){
				_curve = Easing.QUADRATIC_IN_OUT;
			} else if (curve.contentEquals("easeIn")){
				_curve = Easing.QUADRATIC_IN;
			} else if (curve.contentEquals("easeOut")){
				_curve = Easing.QUADRATIC_OUT;
			} else if (curve.contentEquals("linear")){
				_curve = Easing.LINEAR_IN_OUT;
			} else {
				throw new IllegalArgumentException("KenBurnsImageView setCurve(String) can get only 4 values : \n easeInOut , easeIn , easeOut , linear");
			}
		}
	}

	public void setDelay(float delay) {
		_delay = delay;
	}

	public void setDuration(float duration) {
		_duration = duration;
	}

	/**
	 * Permet de changer la zone finale du mouvement de caméra ou de changer la zone de départ.
	 * peu etre utile pour utilser un kenburns pour une iteration a dire : changer les start/end frames
	 * et repartir dans le même sens = on copie endFrame dans startFrame et on mets ton endframe ou tu veux. 
	 */
	public void setEndFrame(RectF rect) {
		this._endFrame.set(rect);
	}

	public void setFitMode(int fitMode) {
		_kenFitMode = fitMode;
	}

	@Override
	public void setRelativeContentRect(RectF relativeContentRect) {
		super.setRelativeContentRect(relativeContentRect);
		//on reini le rect de reference aussi 
		_startFrame.set(relativeContentRect);
	}

	public void setStartFrame(RectF startingRect) {
		_startFrame.set(startingRect);
	}

	public void setTmpRect(RectF tmpRect) {
		// Replaces the object that interpolatePosition writes into and getTmpRect returns.
		_tmpRect = tmpRect;
	}

	public void startAnimation() {
		if (_animationState == ANIM_STATE_RUNNING) {
			// Ignored while running, so the start time is not reset.
			return;//impossible de se relancer soit même si on es déja en train de tourner !
		}
		if (!isKenBurnsReady()) {
			Log.e("KenBurnsImageView", " startAnimation() you have to call initwithAmplitude  OR setEndfram/startFrame");
			return;
		}
		_animationStartTime = System.currentTimeMillis();

		_animationState = ANIM_STATE_RUNNING;

		// The first tick runs synchronously.
		anim();
	}

	public void startDelayedAnimation() {
		if (!isKenBurnsReady()) {
			throw new IllegalStateException(" you have to call initwithAmplitude  OR setEndfram/startFrame");
		}

		// _delay is in seconds. 0.5 gives 500 ms.
		_handler.postDelayed(animRunnable, (long)(_delay * 1000f));
	}

	/**
	 * Stope le KenBurns et replace l'image sur startFrame.
	 */
	public void stopAnimation() {
		// Cancels both the pending frame tick and a pending delayed start.
		_handler.removeCallbacks(applyTransformRunable);
		_handler.removeCallbacks(animRunnable);
		_animationState = ANIM_STATE_AFTER;
		if (_relativeContentRect != null) {
			_relativeContentRect.set(_startFrame);
		}
		applyTransform();
	}

	/**
	 * Stope le KenBurns et laisse l'image dans son état actuel, pour reprendre le kenburns depuis là ou il s'est arreté faire : <br>
	 * kb._startFrame.set(kb._relativeContentRect);<br>
	 * kb.startAnimation();
	 */
	public void stopAnimationWithCurrent() {
		_handler.removeCallbacks(applyTransformRunable);
		_handler.removeCallbacks(animRunnable);
		// _relativeContentRect keeps the last interpolated value.
		_animationState = ANIM_STATE_AFTER;
		applyTransform();
	}

	/**
	 *  Stope le KenBurns et remplis l'espace actuel avec l'image finale du ken burns. <br>
	 */
	public void stopAnimationWithFill() {
		_handler.removeCallbacks(applyTransformRunable);
		_handler.removeCallbacks(animRunnable);
		_animationState = ANIM_STATE_AFTER;
		if (_relativeContentRect != null) {
			_relativeContentRect.set(_endFrame);
		}
		applyTransform();
	}
}
