/*
 * Evaluates easing curves: given elapsed time t, start value b, total change c and duration d,
 * each function returns a value that runs from b at t=0 to b+c at t=d. getEquationResultforCode
 * maps an integer easing code to one of the private curve functions through a switch and returns
 * that function's result directly. Each curve scales t by d, and the out-in variants split the
 * duration in half: the "out" curve covers the first half of the change and the "in" curve covers
 * the second half. The only shared state is the static DEBUG_MODE flag, which turns on one debug
 * log line per dispatch.
 */
package com.ralvavan.utils.transition;

import android.util.Log;

public class BDTransitionEasing {

    /**
     * Tag passed to Log.d for the per-dispatch debug messages.
     */
    private static final String LOG_TAG = "Easing";

    /**
     * Public and mutable, and read on every dispatch, so setting it affects every caller in the
     * process; when true, each call logs the chosen easing name before computing.
     */
    public static boolean DEBUG_MODE = false;

	/**
	 * Double-precision values of standard constants: e, log2(e), log10(e), ln 2, ln 10, pi, pi/2,
	 * pi/4, 1/pi, 2/pi, 2/sqrt(pi), sqrt 2 and 1/sqrt 2.
	 */
	public final static double M_E = 2.718281828459045;
	public final static double M_LOG2E = 1.4426950408889634;
	public final static double M_LOG10E = 0.4342944819032518;
	public final static double M_LN2 = 0.6931471805599453;
	public final static double M_LN10 = 2.302585092994046;
	public final static double M_PI = 3.141592653589793;
	public final static double M_PI_2 = 1.5707963267948966;
	public final static double M_PI_4 = 0.7853981633974483;
	public final static double M_1_PI = 0.3183098861837907;
	public final static double M_2_PI = 0.6366197723675814;
	public final static double M_2_SQRTPI = 1.1283791670955126;
	public final static double M_SQRT2 = 1.4142135623730951;
	public final static double M_SQRT1_2 = 0.7071067811865476;

	/* EASINGS CODES */
	public static final int AFAveEasingLinear = 1;

	//CIRC
	public static final int AFAveEasingInCirc = 36;
	/**
	 * Every code must stay distinct, because the dispatch switch uses these constants as case
	 * labels and a duplicate label does not compile.
	 */
	public static final int AFAveEasingOutCirc = 37;
	public static final int AFAveEasingInOutCirc = 38;
	public static final int AFAveEasingOutInCirc = 39;
	//ELASTIC
	public static final int AFAveEasingInElastic = 40;
	/**
	 * Code values do not follow family order: OutElastic is 6 while the rest of the elastic family
	 * uses 40, 42 and 43, so callers must use the constants rather than derive codes
	 * arithmetically.
	 */
	public static final int AFAveEasingOutElastic = 6;
	public static final int AFAveEasingInOutElastic = 42;
	public static final int AFAveEasingOutInElastic = 43;
	//BACK
	public static final int AFAveEasingInBack = 44;
	public static final int AFAveEasingOutBack = 45;
	public static final int AFAveEasingInOutBack = 46;
	public static final int AFAveEasingOutInBack = 47;

	//BOUNCE
	public static final int AFAveEasingInBounce = 48;
	/**
	 * OutBounce is 2, outside the 48 to 51 range of the other bounce codes.
	 */
	public static final int AFAveEasingOutBounce = 2;
	public static final int AFAveEasingInOutBounce = 50;
	public static final int AFAveEasingOutInBounce = 51;

	//SINE
	public static final int AFAveEasingInSine = 10;
	public static final int AFAveEasingOutSine = 11;
	public static final int AFAveEasingInOutSine = 12;
	public static final int AFAveEasingOutInSine = 16;
	//EXPO
	public static final int AFAveEasingInExpo = 3;
	public static final int AFAveEasingOutExpo = 4;
	public static final int AFAveEasingInOutExpo = 5;
	public static final int AFAveEasingOutInExpo = 35;
	//CUBIC
	public static final int AFAveEasingInCubic = 21;
	public static final int AFAveEasingOutCubic = 22;
	public static final int AFAveEasingOutInCubic = 23;
	/**
	 * In the cubic family OutIn takes 23 and InOut takes 63, the reverse of the ordering used by
	 * the quart and quint families.
	 */
	public static final int AFAveEasingInOutCubic = 63;
	//QUART
	public static final int AFAveEasingInQuart = 24;
	public static final int AFAveEasingOutQuart = 25;
	public static final int AFAveEasingInOutQuart = 26;
	public static final int AFAveEasingOutInQuart = 27;
	//QUINT
	public static final int AFAveEasingInQuint = 28;
	public static final int AFAveEasingOutQuint = 29;
	public static final int AFAveEasingInOutQuint = 30;
	public static final int AFAveEasingOutInQuint = 31;
	//QUAD
	public static final int AFAveEasingInQuad = 7;
	public static final int AFAveEasingOutQuad = 8;
	public static final int AFAveEasingInOutQuad = 9;
	/**
	 * OutInQuad is 20, separate from the 7 to 9 range of the other quad codes.
	 */
	public static final int AFAveEasingOutInQuad = 20;

	// t: elapsed time, b: start value, c: change in value, d: duration; unknown codes fall back to linear
	public static float getEquationResultforCode(int code, float t, float b, float c, float d) {


		// Every case returns immediately, so no case falls through. Example with code 1 (linear):
		// t=250, b=0, c=100, d=1000 gives 100*250/1000 + 0 = 25.
		switch (code) {



			case AFAveEasingOutInSine:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : FAveEasingOutInSine");
				}
				return easeOutInSine(t, b, c, d);
			case AFAveEasingInOutSine:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInOutSine");
				}

				return easeInOutSine(t, b, c, d);
			case AFAveEasingOutInBounce:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutInBounce");
				}
				return easeOutInBounce(t, b, c, d);
			case AFAveEasingInOutBounce:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInOutBounce");
				}
				return easeInOutBounce(t, b, c, d);
			case AFAveEasingInOutBack:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInOutBack");
				}
				return easeInOutBack(t, b, c, d);
			case AFAveEasingOutInBack:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutInBack");
				}
				return easeOutInBack(t, b, c, d);

			case AFAveEasingOutBack:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutBack");
				}
				return easeOutBack(t, b, c, d);

			case AFAveEasingInBack:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInBack");
				}
				return easeInBack(t, b, c, d);

			case AFAveEasingInElastic:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInElastic");
				}
				return easeInElastic(t, b, c, d);
			case AFAveEasingOutInCirc:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutInCirc");
				}
				return easeOutInCirc(t, b, c, d);

			case AFAveEasingInOutCirc:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInOutCirc");
				}
				return easeInOutCirc(t, b, c, d);

			case AFAveEasingOutCirc:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutCirc");
				}
				return easeOutCirc(t, b, c, d);

			case AFAveEasingInCirc:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInCirc");
				}
				return easeInCirc(t, b, c, d);

			case AFAveEasingOutInExpo:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutInExpo");
				}
				return easeOutInExpo(t, b, c, d);
			case AFAveEasingOutInCubic:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutInCubic");
				}
				return easeOutInCubic(t, b, c, d);
			case AFAveEasingOutCubic:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutCubic");
				}
				return easeOutCubic(t, b, c, d);

			case AFAveEasingOutInQuart:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutInQuart");
				}
				return easeOutInQuart(t, b, c, d);
			case AFAveEasingInOutQuart:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInOutQuart");
				}
				return easeInOutQuart(t, b, c, d);

			case AFAveEasingOutQuart:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutQuart");
				}
				return easeOutQuart(t, b, c, d);

			case AFAveEasingInQuart:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : .AFAveEasingInQuart");
				}
				return easeInQuart(t, b, c, d);
			case AFAveEasingOutInQuint:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutInQuint");
				}
				return easeOutInQuint(t, b, c, d);
			case AFAveEasingInOutQuint:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInOutQuint");
				}
				return easeInOutQuint(t, b, c, d);
			case AFAveEasingOutQuint:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutQuint");
				}
				return easeOutQuint(t, b, c, d);
			case AFAveEasingInQuint:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInQuint");
				}
				return easeInQuint(t, b, c, d);

			case AFAveEasingInCubic:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInCubic");
				}
				return easeInCubic(t, b, c, d);

			case AFAveEasingInQuad:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInQuad");
				}
				return easeInQuad(t, b, c, d);
			case AFAveEasingOutInQuad:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutInQuad");
				}
				return easeOutInQuad(t, b, c, d);
			case AFAveEasingInOutQuad:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInOutQuad");
				}
				return easeInOutQuad(t, b, c, d);

			case AFAveEasingOutQuad:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutQuad");
				}
				return easeOutQuad(t, b, c, d);
			case AFAveEasingInOutElastic:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInOutElastic");
				}
				return easeInOutElastic(t, b, c, d);
			case AFAveEasingOutInElastic:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutInElastic");
				}
				return easeOutInElastic(t, b, c, d);
			case AFAveEasingOutElastic:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutElastic");
				}
				return easeOutElastic(t, b, c, d);

			case AFAveEasingInSine:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInSine");
				}
				return easeInSine(t, b, c, d);

			case AFAveEasingOutSine:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutSine");
				}
				return easeOutSine(t, b, c, d);

			case AFAveEasingInOutExpo:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInOutExpo");
				}
				return easeInOutExpo(t, b, c, d);

			case AFAveEasingOutExpo:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutExpo");
				}

				return easeOutExpo(t, b, c, d);

			case AFAveEasingInExpo:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInExpo");
				}
				return easeInExpo(t, b, c, d);

			case AFAveEasingOutBounce:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingOutBounce");
				}
				return easeOutBounce(t, b, c, d);

			case AFAveEasingInOutCubic:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInOutCubic");
				}
				return easeInOutCubic(t, b, c, d);

			case AFAveEasingInBounce:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingInBounce");
				}
				return easeInBounce(t, b, c, d);

			case AFAveEasingLinear:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : AFAveEasingLinear");
				}
				return easeNoneLinear(t, b, c, d);

			default:
				if (DEBUG_MODE) {
                    Log.d(LOG_TAG, "Easing : Linear (DEFAULT)");
				}
				return easeNoneLinear(t, b, c, d);
		}
	}

	/* PRIVATE METHOD */
	private static float easeInBack(float t,float b,float c,float d) {
		// 1.70158 is the default overshoot amount passed to the five-argument form.
		return easeInBack(t,b,c,d,1.70158f);
	}

	private static float easeInBack(float t,float b,float c,float d, float s) {
		// A zero overshoot is replaced by the default, so passing 0 cannot switch the overshoot
		// off.
		if(s == 0)s = 1.70158f;
		// The compound assignment t/=d runs first, and the later reads of t see the normalized u =
		// t/d. The result is c*u²*((s+1)u - s) + b. At u=0.5 with the default s this gives
		// c*0.25*(1.35079 - 1.70158), which dips about 8.8% of c below b.
		return c*(t/=d)*t*((s+1)*t - s) + b;
	}

	private static float easeInBounce(float t,float b,float c,float d) {
		// Mirrors out-bounce by running it on reversed time d-t from base 0 and subtracting from
		// c. At t=0, easeOutBounce(d,0,c,d) returns c, so the result is exactly b.
		return c - easeOutBounce (d-t, 0, c, d) + b;
	}

	private static float easeInCirc(float t,float b,float c,float d) {
		// Math.sqrt of a negative number is NaN, so t beyond d, where u² exceeds 1, yields NaN.
		return (float)(-c * (Math.sqrt(1 - (t/=d)*t) - 1) + b);
	}

	private static float easeInCubic(float t,float b,float c,float d) {
		return c*(t/=d)*t*t + b;
	}

	private static float easeInElastic(float t,float b,float c,float d) {
		// Amplitude defaults to c and period to 0.3 of the duration.
		return easeInElastic (t, b, c, d, c, d * 0.3f);
	}

	private static float easeInElastic(float t,float b,float c,float d,float a,float p) {
		float s;
		// Both endpoints return exact values before any trigonometry runs. A zero period falls
		// back to 0.3*d.
		if (t==0) return b;  if ((t/=d)==1) return b+c;  if (p == 0) p = d*(0.3f);
		// An amplitude of zero, or one smaller than |c|, is replaced by c with phase p/4.
		// Otherwise the phase comes from asin(c/a). With the default a=c and positive c, the else
		// branch gives asin(1)=pi/2, which is also p/4.
		if (a == 0 || a < Math.abs(c)) { a=c; s= p/4; }
		else s = (float)(p/(2*Math.PI) * Math.asin (c/a));
		// t-=1 executes before the sine argument is evaluated, so both factors see the shifted
		// time. 2^(10(u-1)) grows from about 1/1024 toward 1, so the oscillation widens toward the
		// end.
		return (float)(-(a*Math.pow(2,10*(t-=1)) * Math.sin( (t*d-s)*(2*Math.PI)/p )) + b);
	}

	private static float easeInExpo(float t,float b,float c,float d) {
		// t==0 is handled separately because the formula would give b + c/1024 there rather than
		// b.
		return (float)((t==0) ? b : c * Math.pow(2, 10 * (t/d - 1)) + b);
	}

	private static float easeInOutBack(float t,float b,float c,float d) {
		return easeInOutBack(t,b,c,d,1.70158f);
	}

	private static float easeInOutBack(float t,float b,float c,float d, float s) {
		if (s == 0) s = 1.70158f;
		// Dividing by d/2 maps t onto 0..2, and the first half uses values below 1. The overshoot
		// is scaled by 1.525, and this happens once because only one return runs.
		if ((t/=d/2) < 1)
			return c/2*(t*t*(((s*=(1.525))+1)*t - s)) + b;
		// t-=2 moves the second half onto -1..0, mirroring the first half so the curve ends at
		// b+c.
		return c/2*((t-=2)*t*(((s*=(1.525))+1)*t + s) + 2) + b;
	}

	private static float easeInOutBounce(float t,float b,float c,float d) {
		// The first half plays in-bounce at double speed and halves it. The second half plays
		// out-bounce from t*2-d, offset by c/2. At t=d/2 the second branch gives
		// easeOutBounce(0,0,c,d)=0, so the result is b + c/2.
		if (t < d/2) return easeInBounce(t*2, 0, c, d) * 0.5f + b;
		return easeOutBounce(t*2-d, 0, c, d) * 0.5f + c*0.5f + b;
	}

	private static float easeInOutCirc(float t,float b,float c,float d) {
		// Same half-split as the other in-out curves, giving the circle quadrant twice.
		if ((t /= d / 2) < 1) return (float)(-c/2 * (Math.sqrt(1 - t*t) - 1) + b);
		return (float)(c/2 * (Math.sqrt(1 - (t-=2)*t) + 1) + b);
	}

	private static float easeInOutCubic(float t,float b,float c,float d) {
		// At t=d/2, u is exactly 1 and so takes the second branch: c/2*((1-2)³ + 2) = c/2.
		if ((t/=d/2) < 1) return c/2*t*t*t + b;
		return c/2*((t-=2)*t*t + 2) + b;
	}

	private static float easeInOutElastic(float t,float b,float c,float d) {
		// The period defaults to 0.45*d, which is 1.5 times the single-direction default, because
		// the curve spans both halves.
		return easeInOutElastic(t, b, c, d, c, (float)(d * (0.15 * 3)));
	}

	private static float easeInOutElastic(float t,float b,float c,float d,float a,float  p) {
		float s;
		// After t/=d/2, the end of the range is u==2 rather than 1, and that is where b+c is
		// returned.
		if (t==0) return b;  if ((t/=d/2)==2) return b+c;  if (p == 0) p = d*(0.15f * 3);
		if (a == 0 || a < Math.abs(c)) { a=c; s= p/4; }
		else s = (float)(p/(2*Math.PI) * Math.asin (c/a));
		// First half: a growing oscillation at half amplitude, with the same shifted-time trick as
		// in-elastic.
		if (t < 1) return (float)(-0.5f*(a*Math.pow(2,10*(t-=1)) * Math.sin( (t*d-s)*(2*Math.PI)/p )) + b);
		// Second half: a decaying oscillation around b+c, with the exponent negated so it settles
		// toward the end.
		return (float)(a*Math.pow(2,-10*(t-=1)) * Math.sin( (t*d-s)*(2*Math.PI)/p )*0.5f + c + b);
	}

	private static float easeInOutExpo(float t,float b,float c,float d) {
		// The exact endpoint returns avoid the residual 2^-10 term at each end.
		if (t==0) return b;
		if (t==d) return b+c;
		if ((t/=d/2) < 1) return (float)(c/2 * Math.pow(2, 10 * (t - 1)) + b);
		// --t decrements before the exponent, moving the second half onto 0..1 after
		// normalization.
		return (float)(c/2 * (-Math.pow(2, -10 * --t) + 2) + b);
	}

	private static float easeInOutQuad(float t,float b,float c,float d) {
		if ((t/=d/2) < 1) return (c/2)*t*t + b;
		// The predecrement also affects (t-2). At t=0.75d, u=1.5 becomes 0.5, and -c/2*(0.5*-1.5 -
		// 1) gives 0.875c.
		return -c/2 * ((--t)*(t-2) - 1) + b;
	}

	public static float easeInOutQuart(float t,float b,float c,float d) {
		if ((t/=d/2) < 1) return c/2*t*t*t*t + b;
		// t-=2 shifts onto -1..0, and because the fourth power stays positive, the sign and the -2
		// restore the upward curve.
		return -c/2 * ((t-=2)*t*t*t - 2) + b;
	}

	private static float easeInOutQuint(float t,float b,float c,float d) {
		if ((t/=d/2) < 1) return c/2*t*t*t*t*t + b;
		// The odd fifth power keeps the sign of the shifted t, so +2 is added here instead of
		// negating as in the quart version.
		return c/2*((t-=2)*t*t*t*t + 2) + b;
	}
	public static float easeInOutSine(float t,float b,float c,float d) {
		// One cosine over half a period covers both halves, so no branch is needed. At t=d/2 it
		// gives b + c/2.
		return (float)(-c/2 * (Math.cos(Math.PI*t/d) - 1) + b);
	}

	private static float easeInQuad(float t,float b,float c,float d) {
		return c*(t/=d)*t + b;
	}

	private static float easeInQuart(float t,float b,float c,float d) {
		return c*(t/=d)*t*t*t + b;
	}

	private static float easeInQuint(float t,float b,float c,float d) {
		return c*(t/=d)*t*t*t*t + b;
	}

	private static float easeInSine(float t,float b,float c,float d) {
		// At t=d, cos(pi/2) in doubles is not exactly zero, so the result is b+c only to within
		// rounding.
		return (float)(-c * Math.cos(t/d * (Math.PI/2)) + c + b);
	}

	private static float easeNoneLinear(float t,float b,float c,float d) {
		// Evaluated as (c*t)/d. A zero d gives Infinity or NaN under float division rather than an
		// exception.
		return c*t/d + b;
	}

	private static float easeOutBack(float t,float b,float c,float d) {
		return easeOutBack(t,b,c,d,1.70158f);
	}

	private static float easeOutBack (float t, float b, float c, float d, float s) {
		if (s == 0)s = 1.70158f;
		// t=t/d-1 maps onto -1..0. The cubic term is zero at the end, so the result lands on b+c,
		// and it overshoots past b+c before that.
		return c*((t=t/d-1)*t*((s+1)*t + s) + 1) + b;
	}

	private static float easeOutBounce(float t,float b,float c,float d) {
		// Four parabolas split at 1/2.75, 2/2.75 and 2.5/2.75. 7.5625 is 2.75², so the first arc
		// reaches 1 exactly at u=1/2.75. Each later arc is recentered and floored at 0.75, 0.9375
		// and 0.984375. Example: at u=0.5, (0.5-0.5455)²*7.5625 + 0.75 ≈ 0.7656.
		if ((t/=d) < (1/2.75))
			return c*(7.5625f*t*t) + b;
		else if (t < (2/2.75))
			return c*(7.5625f*(t-=(1.5f/2.75f))*t + .75f) + b;
		else if (t < (2.5/2.75f))
			return c*(7.5625f*(t-=(2.25f/2.75f))*t + .9375f) + b;
		else
			return c*(7.5625f*(t-=(2.625f/2.75f))*t + .984375f) + b;
	}
	private static float easeOutCirc(float t,float b,float c,float d) {
		// After shifting to u-1 in -1..0, the square root traces the upper quarter-circle up to 1.
		return (float)(c * Math.sqrt(1 - (t=t/d-1)*t) + b);
	}

	private static float easeOutCubic(float t,float b,float c,float d) {
		// t=t/d-1 shifts onto -1..0, so the cube ends at 0 and the result reaches b+c.
		return c*((t=t/d-1)*t*t + 1) + b;
	}

	private static float easeOutElastic(float t,float b,float c,float d) {
		// Same defaults as in-elastic: amplitude c and period 0.3*d.
		return easeOutElastic(t, b, c, d, c, d * 0.3f);
	}

	private static float easeOutElastic(float t,float b,float c,float d,float a,float p) {
		float s;
		if (t==0) return b;  if ((t/=d)==1) return b+c;  if (p == 0) p = d*(0.3f);
		if (a == 0 || a < Math.abs(c)) { a=c; s= p/4; }
		else s = (float)(p/(2*Math.PI) * Math.asin (c/a));
		// 2^(-10u) shrinks the sine swing as u approaches 1, leaving the value settling around
		// b+c.
		return (float)(a*Math.pow(2,-10*t) * Math.sin( (t*d-s)*(2*Math.PI)/p ) + c + b);
	}

	public static float easeOutExpo(float t,float b,float c,float d) {
		// t==d is special-cased because 1 - 2^-10 would leave the result short of b+c. At t=0, pow
		// gives 1, so the result is b without a check.
		return (float)((t==d) ? b+c : c * (-Math.pow(2, -10 * t/d) + 1) + b);
	}

	private static float easeOutInBack(float t,float b,float c,float d) {
		// Out-in pattern used by all the out-in functions below: the first half runs the out curve
		// at double speed over half the change. The second half runs the in curve from t*2-d,
		// starting at b+c/2. Example: d=1000, t=750 calls easeInBack(500, b+c/2, c/2, 1000).
		if (t < d/2) return easeOutBack(t*2, b, c/2, d);
		return easeInBack((t*2)-d, b+c/2, c/2, d);
	}

	private static float easeOutInBounce(float t,float b,float c,float d) {
		if (t < d/2) return easeOutBounce (t*2, b, c/2, d);
		// The second half still reaches b+c, because in-bounce itself is built by mirroring
		// out-bounce.
		return easeInBounce((t*2)-d, b+c/2, c/2, d);
	}

	private static float easeOutInCirc(float t,float b,float c,float d) {
		if (t < d/2) return easeOutCirc(t*2, b, c/2, d);
		return easeInCirc((t*2)-d, b+c/2, c/2, d);
	}

	private static float easeOutInCubic(float t,float b,float c,float d) {
		if (t < d/2) return easeOutCubic(t*2, b, c/2, d);
		return easeInCubic((t*2)-d, b+c/2, c/2, d);
	}

	private static float easeOutInElastic(float t,float b,float c,float d) {
		// The elastic halves pick up their defaults from the arguments they receive, so the
		// amplitude is c/2 while the period stays 0.3 of the full d.
		if (t < d/2) return easeOutElastic(t*2, b, c/2, d);
		return easeInElastic((t*2)-d, b+c/2, c/2, d);
	}

	private static float easeOutInExpo(float t,float b,float c,float d) {
		if (t < d/2) return easeOutExpo(t*2, b, c/2, d);
		// Each half keeps its own exact endpoint: out-expo at t*2==d and in-expo at t==0.
		return easeInExpo((t*2)-d, b+c/2, c/2, d);
	}

	private static float easeOutInQuad(float t,float b,float c,float d) {
		if (t < d/2) return easeOutQuad(t*2, b, c/2, d);
		return easeInQuad((t*2)-d, b+c/2, c/2, d);
	}

	private static float easeOutInQuart(float t,float b,float c,float d) {
		if (t < d/2) return easeOutQuart(t*2, b, c/2, d);
		return easeInQuart((t*2)-d, b+c/2, c/2, d);
	}

	private static float easeOutInQuint(float t,float b,float c,float d) {
		if (t < d/2) return easeOutQuint(t*2, b, c/2, d);
		return easeInQuint((t*2)-d, b+c/2, c/2, d);
	}

	private static float easeOutInSine(float t,float b,float c,float d) {
		if (t < d/2) return easeOutSine(t*2, b, c/2, d);
		return easeInSine((t*2)-d, b+c/2, c/2, d);
	}

	private static float easeOutQuad(float t,float b,float c,float d) {
		// Equivalent to c*(2u - u²) + b, with a slope that falls from 2c at the start to zero at
		// u=1.
		return -c * (t/=d)*(t-2) + b;
	}

	private static float easeOutQuart(float t,float b,float c,float d) {
		// The fourth power of the shifted time is positive, so the expression is negated and has 1
		// subtracted to rise toward b+c.
		return -c * ((t=t/d-1)*t*t*t - 1) + b;
	}

	private static float easeOutQuint(float t,float b,float c,float d) {
		// The odd fifth power is negative on -1..0, so adding 1 gives a rise to exactly b+c at
		// u=0.
		return c*((t=t/d-1)*t*t*t*t + 1) + b;
	}
	private static float easeOutSine(float t,float b,float c,float d) {
		// A quarter sine wave, steep at the start and flat at t=d.
		return (float)(c * Math.sin(t/d * (Math.PI/2)) + b);
	}

}
