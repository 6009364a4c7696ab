/*
 * Describes how pages change: a transition type, a duration, a fade flag, an id, and a parallax
 * setting held in an inner ParallaxItem. Starting values come from initWithDocumentType. The
 * no-argument constructor runs it for the PDF type, and getDefault runs it a second time for the
 * requested type. The outer parallax getters and setters delegate to the stored ParallaxItem, so
 * they change whatever object setParallaxItem last stored. Both enums map a string or number to a
 * constant and return null when nothing matches.
 */
package com.ralvavan.dp.reader.model;

public class PageTransition
{
	/**
	 * A ParallaxItem is a non-static inner class, so it can only be created through an enclosing
	 * PageTransition instance, as initWithDocumentType does.
	 */
	public class ParallaxItem
	{
		private float _amplitude;
		private ParallaxType _type;

		public ParallaxItem()
		{
			setType(ParallaxType.NONE);
			setAmplitude(0);
		}

		/**
		 * Copies type and amplitude field by field; a null argument throws NullPointerException.
		 */
		public ParallaxItem(ParallaxItem parallaxItem)
		{
			setType(parallaxItem.getType());
			setAmplitude(parallaxItem.getAmplitude());
		}

		public ParallaxItem(ParallaxType pType, float pAmplitude)
		{
			setType(pType);
			setAmplitude(pAmplitude);
		}

		public float getAmplitude()
		{
			return _amplitude;
		}

		public ParallaxType getType()
		{
			return _type;
		}

		public void setAmplitude(float pAmplitude)
		{
			_amplitude = pAmplitude;
		}

		public void setType(ParallaxType pType)
		{
			_type = pType;
		}
	}

	/**
	 * For a type other than Mag or Pdf the switch takes its empty default branch, so the result
	 * keeps the PDF values the constructor already set.
	 */
	public static PageTransition getDefault(Constants.AVEDocumentType pDocumentType)
	{
		PageTransition pageTransitionTmp = new PageTransition();
		pageTransitionTmp.initWithDocumentType(pDocumentType);
		return pageTransitionTmp;
	}

	private String _id;
	/**
	 * The constructor's PDF setup overwrites this 0.7, so new PageTransition() has a duration of
	 * 0.0.
	 */
	private float _duration = 0.7f;
	private TransitionType _transitionType;
	private boolean _useFade;
	private ParallaxItem _parallaxItem;

	public PageTransition()
	{
		initWithDocumentType(Constants.AVEDocumentType.AVEDocumentTypePdf);
	}

	private void initWithDocumentType(Constants.AVEDocumentType pDocumentType)
	{
		switch (pDocumentType)
		{
			case AVEDocumentTypeMag:
				_id = "";
				_duration = 0.7f;
				_transitionType = TransitionType.PUSH;
				_useFade = false;
				_parallaxItem = new ParallaxItem();
				break;
			case AVEDocumentTypePdf:
				_id = "";
				_duration = 0.0f;
				_transitionType = TransitionType.SCROLL;
				_useFade = false;
				_parallaxItem = new ParallaxItem();
				break;
			default:
				break;
		}
	}

	public float getDuration()
	{
		return _duration;
	}

	/**
	 * @return true if use fade is active
	 */
	public boolean isUseFade()
	{
		return _useFade;
	}

	public String getId()
	{
		return _id;
	}

	/**
	 * The stored ParallaxItem must be non-null: after setParallaxItem(null), this method and the
	 * other parallax delegates throw NullPointerException.
	 */
	public float getParallaxAmplitude()
	{
		return _parallaxItem.getAmplitude();
	}

	public ParallaxItem getParallaxItem()
	{
		return _parallaxItem;
	}

	public ParallaxType getParallaxType()
	{
		return _parallaxItem.getType();
	}

	public TransitionType getType()
	{
		return _transitionType;
	}

	public void setDuration(float duration)
	{
		_duration = duration;
	}

	/**
	 * @param type
	 *            : true if use fade is active
	 */
	public void setUseFade(boolean type)
	{
		_useFade = type;
	}

	public void setId(String _id)
	{
		this._id = _id;
	}

	public void setParallaxAmplitude(float pAmplitude)
	{
		_parallaxItem.setAmplitude(pAmplitude);
	}

	public void setParallaxItem(ParallaxItem _parallaxItem)
	{
		this._parallaxItem = _parallaxItem;
	}

	public void setParallaxType(ParallaxType pType)
	{
		_parallaxItem.setType(pType);
	}

	public void setType(TransitionType transitionType)
	{
		_transitionType = transitionType;
	}

	public enum TransitionType
	{
		NONE("none"),

		SCROLL("scroll"),

		PUSH("local.typePush"),
		REVEAL("local.typeReveal"),
		MOVE_IN("local.typeMoveIn"),
		DISSOLVE("local.typeDissolve"),

		CROSSFADE("local.typeCrossFade"),
		FADE_THROUGH_BLACK("local.typeFadeThroughBlack"),
		PAGE_CURL("local.typePageCurl"),
		PAGE_CURL_REVERSE("local.typePageCurlReverse"),
		FLIP("local.typeFlip");

		/**
		 * Compares each constant's string ignoring case, so "Local.TypePush" gives PUSH, while an
		 * unknown or null argument gives null.
		 */
		public static TransitionType getTransitionType(String pType)
		{
			for (TransitionType mediaDisplay : values())
			{
				if (mediaDisplay.getValue().equalsIgnoreCase(pType))
					return mediaDisplay;
			}
			return null;
		}

		private String _value;

		private TransitionType(String pValue)
		{
			_value = pValue;
		}

		public String getValue()
		{
			return _value;
		}
	}

	public enum ParallaxType
	{
		NONE(0),
		SIMPLE(4),
		DOUBLE(5),
		MULTIPLE(6);

		/**
		 * Needs an exact match on the stored number: 5 gives DOUBLE, while 1 gives null.
		 */
		public static ParallaxType getParallaxType(int id)
		{
			for (ParallaxType parallaxType : values())
			{
				if (parallaxType.getValue() == id)
					return parallaxType;

			}
			return null;
		}

		private int _value;

		private ParallaxType(int pValue)
		{
			_value = pValue;
		}

		public int getValue()
		{
			return _value;
		}
	}
}
