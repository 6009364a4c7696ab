/*
 * Describes one reader action as a numeric type code plus shared data (content ID, group ID,
 * channel, trigger type, stat tag, action key, type ID), and builds action objects from strings.
 * createActionDescription takes a string that is either a decimal code or a name, turns it into a
 * code with Integer.parseInt or nameToType, and picks the matching subclass, an AveGenAction, or a
 * plain AveActionDescription. nameFromType maps codes back to names for getActionName. Subclasses
 * pass their own code to the int constructor and add their own fields. Instances are Serializable,
 * so the fields declared here are part of every subclass's serialized form.
 */
package com.ralvavan.dp.reader.model.actions;

import com.ralvavan.dp.reader.model.actions.draw.AveActionSimpleDraw;

import java.io.Serializable;

public class AveActionDescription implements Serializable, Comparable<AveActionDescription>
{
	/**
	 * -1 has two jobs: it is the code for generic actions, and createActionDescription starts from
	 * it to mean "not resolved yet".
	 */
	public static final int ACTION_TYPE_GENERIC = -1;
	public static final int ACTION_TYPE_GOTOWEB = 800;
	public static final int ACTION_TYPE_GOTOARTICLE = 801;
	public static final int ACTION_TYPE_CHANGECONTENTINDEX = 802;
	public static final int ACTION_TYPE_COLLECTIONSHOWFULLSCREEN = 803;
	public static final int ACTION_TYPE_HIDEELEMENT = 804;
	public static final int ACTION_TYPE_SHOWPOPUP = 805;
	public static final int ACTION_TYPE_SHOWOVERLAYFULLSCREEN = 806;
	public static final int ACTION_TYPE_GOTOREFLOW = 807;
	public static final int ACTION_TYPE_SIMPLEDRAW = 809;
	public static final int ACTION_TYPE_READMODALAVE = 810;
	public static final int ACTION_TYPE_START = 812;
	public static final int ACTION_TYPE_RESET = 813;
	public static final int ACTION_TYPE_PAUSE = 814;
	public static final int ACTION_TYPE_TOGGLE = 815;
	public static final int ACTION_TYPE_QUIT = 816;
	public static final int ACTION_TYPE_SENDMAIL = 817;
	public static final int ACTION_TYPE_STARTANIMATION = 818;
	public static final int ACTION_TYPE_STOPANIMATION = 819;
	public static final int ACTION_TYPE_GOTOANCHOR = 820;
	public static final int ACTION_TYPE_BROADCAST_NOTIFICATION = 821;
	public static final int ACTION_TYPE_STARTRECORD = 822;
	public static final int ACTION_TYPE_STOPRECORD = 823;
	public static final int ACTION_TYPE_DELETERECORD = 824;
	public static final int ACTION_TYPE_SHOWGALLERY = 825;
	public static final int ACTION_TYPE_ZOOMINTEXT = 829;
	public static final int ACTION_TYPE_ZOOMOUTTEXT = 830;
	public static final int ACTION_TYPE_CAPTURE = 832;
	public static final int ACTION_TYPE_GOTO_LOCATION = 834;
	public static final int ACTION_TYPE_TOGGLE_READER_UI = 833;
	public static final int ACTION_TYPE_SHOW_BOOKMARK = 836;
	public static final int ACTION_TYPE_SHOW_SEARCH = 837;
	
	public static final int ACTION_TYPE_SCREENSHOT = 831;
	
	/**
	 * nameToType accepts this string as another name for ACTION_TYPE_GOTOARTICLE (801).
	 */
	public static final String ACTION_TYPE_GOTOARTICLEBIS = "801Bis";

	/**
	 * Negative codes for special actions; those without a case in nameFromType come out as decimal
	 * strings there, so -21 becomes "-21".
	 */
	public static final int SPECIAL_ACTION_TYPE_MEDIA_GOTO = -20;
	public static final int SPECIAL_ACTION_TYPE_MAP_GOTO_LOCATION = -22;
	public static final int SPECIAL_ACTION_TYPE_GOTO_MARKER = -21;
	public static final int SPECIAL_ACTION_BIND_SUBLAYOUT = -28;
	public static final int SPECIAL_ACTION_TYPE_GOTOSCENE = -23;
	public static final int SPECIAL_ACTION_TYPE_GOTO_ROOT_SUMMARY = -24;
	public static final int SPECIAL_ACTION_TYPE_GOTO_KIOSK = -25;
	public static final int SPECIAL_ACTION_SET_TAP_ACTIONS = -26;
	public static final int SPECIAL_ACTION_SET_IMAGE_FILESOURCE = -27;
	public static final int SPECIAL_ACTION_BIND_IMAGE_TO_CHECKBOX = -29;
	public static final int SPECIAL_ACTION_QUIZ_EVENT = -30;

	public enum TriggerType
	{
		Default,
		FinishedMedia,
		Click,
		Scroll,
		FinishedGoToArticlePage
	}

	// Temporary action types.
	public static final int TMP_ACTION_GOTO_PREVPAGE = -850;
	public static final int TMP_ACTION_GOTO_NEXTPAGE = -851;
	public static final int TMP_ACTION_GOTO_PREVARTICLE = -852;
	public static final int TMP_ACTION_GOTO_NEXTARTICLE = -853;

	/**
	 * Set only by the constructors and never changed afterwards, because there is no setter.
	 */
	private int _type;
	private String _contentID;
	private boolean _isResetAction;
	private String _statInfo;
	private String _actionKey;
	private String _groupID;
	private TriggerType _triggerType;

	private int _channel; // -1 is the default channel

	/**
	 * Kept apart from _type; neither the int constructor nor the factory sets it, so it stays null
	 * until setTypeId is called.
	 */
	private String _typeId;

	private static final long serialVersionUID = 1L;

	/**
	 * Sets channel -1, trigger Default and the reset flag off; content ID and group ID are set to
	 * null, and stat tag, action key and type ID are left at null.
	 */
	public AveActionDescription(int type)
	{
		_type = type;
		_triggerType = TriggerType.Default;
		_contentID = null;
		_groupID = null;
		_channel = -1;
		_isResetAction = false;
	}

	/**
	 * Copies only the fields declared in this class, so new AveActionDescription(x) is a base
	 * instance even when x is a subclass, and x's subclass fields are not carried over; a null
	 * argument throws NullPointerException.
	 */
	public AveActionDescription(AveActionDescription action)
	{
		this._type = action._type;
		this._triggerType = action._triggerType;
		this._contentID = action._contentID;
		this._groupID = action._groupID;
		this._channel = action._channel;
		this._statInfo = action._statInfo;
		this._actionKey = action._actionKey;
		this._isResetAction = action._isResetAction;
		this._typeId = action._typeId;
	}

	/**
	 * Resolves a decimal code or a name and returns a new action whose other fields keep their
	 * constructor defaults. A null name makes parseInt throw NumberFormatException, which is
	 * caught, and then the string switch in nameToType throws NullPointerException.
	 */
	public static AveActionDescription createActionDescription(String name)
	{
		int type = ACTION_TYPE_GENERIC;

		try
		{
			// Accepts signed decimals as well, so "805" gives ACTION_TYPE_SHOWPOPUP and "-23"
			// gives SPECIAL_ACTION_TYPE_GOTOSCENE.
			type = Integer.parseInt(name);
		}
		catch (NumberFormatException nfe)
		{
		} // nop

		// Reached when the parse failed or the name was "-1"; for example "goToPage" fails to
		// parse and nameToType turns it into 801.
		if (type == ACTION_TYPE_GENERIC)
			type = nameToType(name);

		AveActionDescription result = null;

		// Each subclass constructor sets its own type code, so type only chooses the class here;
		// it is passed on only in the default branch.
		switch (type)
		{
			case ACTION_TYPE_GOTOWEB:
				result = new AveActionGoToWeb();
				break;

			case ACTION_TYPE_GOTOANCHOR:
				result = new AveActionGoToAnchor();
				break;

			case ACTION_TYPE_CHANGECONTENTINDEX:
				result = new AveActionChangeContentIndex();
				break;

			case ACTION_TYPE_GOTOARTICLE:
				result = new AveActionGoToArticle();
				break;

			case ACTION_TYPE_HIDEELEMENT:
				result = new AveActionHideElement();
				break;

			case ACTION_TYPE_SHOWPOPUP:
				result = new AveActionShowPopup();
				break;

			case ACTION_TYPE_GOTOREFLOW:
				result = new AveActionGoToReflow();
				break;

			case SPECIAL_ACTION_TYPE_GOTOSCENE:
				result = new AveActionGoToScene();
				break;

			case SPECIAL_ACTION_SET_TAP_ACTIONS:
				result = new AveActionSetTapActions();
				break;

			case SPECIAL_ACTION_SET_IMAGE_FILESOURCE:
				result = new AveActionSetImageFileSource();
				break;

			case ACTION_TYPE_SIMPLEDRAW:
				result = new AveActionSimpleDraw();
				break;

			case ACTION_TYPE_READMODALAVE:
				result = new AveActionReadModalAVE();
				break;

			case ACTION_TYPE_SHOWOVERLAYFULLSCREEN:
				result = new AveActionShowOverlayFullScreen();
				break;

			case ACTION_TYPE_QUIT:
				result = new AveActionQuit();
				break;

			case ACTION_TYPE_SENDMAIL:
				result = new AveActionSendMail();
				break;

			case ACTION_TYPE_STARTANIMATION:
				result = new AveActionStartAnimation();
				break;

			case ACTION_TYPE_STOPANIMATION:
				result = new AveActionStopAnimation();
				break;

			case ACTION_TYPE_SHOWGALLERY:
				result = new AveActionStartGallery();
				break;

			case ACTION_TYPE_BROADCAST_NOTIFICATION:
				result = new AveActionBroadcastNotification();
				break;

			case ACTION_TYPE_CAPTURE:
				result = new AveActionPhotoCapture();
				break;

			case ACTION_TYPE_GOTO_LOCATION:
				result = new AveActionGoToLocation();
				break;

			// These codes keep the original string, so "start", which nameToType does not know and
			// maps to -1, and "812" both become an AveGenAction built from that text.
			case ACTION_TYPE_ZOOMINTEXT:
			case ACTION_TYPE_ZOOMOUTTEXT:
			case ACTION_TYPE_START:
			case ACTION_TYPE_GENERIC:
				result = new AveGenAction(name);
				break;

			// Any other code, such as "813", gives a plain AveActionDescription that carries only
			// that type and no extra fields.
			default:
				result = new AveActionDescription(type);
				break;
		}

		return result;
	}

	/**
	 * Depends on nameFromType, so types without a case there return their number as text.
	 */
	public String getActionName()
	{
		return nameFromType(getType());
	}

	/**
	 * Matching is exact and case-sensitive; unknown names return ACTION_TYPE_GENERIC. The default
	 * branch sits among the other cases, but its position in a switch has no effect on which case
	 * matches.
	 */
	private static int nameToType(String name)
	{
		switch (name)
		{

			case "goToWeb":
				return ACTION_TYPE_GOTOWEB;

			case "goToArticle":
			case "goToPage":
			case "801Bis":
				return ACTION_TYPE_GOTOARTICLE;

			case "changeContentIndex":
				return ACTION_TYPE_CHANGECONTENTINDEX;

			case "collectionShowFullScreen":
				return ACTION_TYPE_COLLECTIONSHOWFULLSCREEN;

			case "hideElement":
				return ACTION_TYPE_HIDEELEMENT;

			case "showPopup":
				return ACTION_TYPE_SHOWPOPUP;

			case "goToReflow":
				return ACTION_TYPE_GOTOREFLOW;

			case "809":
			case "readModalAVE":
				return ACTION_TYPE_READMODALAVE;

			case "setTapActions":
				return SPECIAL_ACTION_SET_TAP_ACTIONS;

			case "setImageFileSource":
				return SPECIAL_ACTION_SET_IMAGE_FILESOURCE;

			case "goToScene":
				return SPECIAL_ACTION_TYPE_GOTOSCENE;

			case "showOverlayFullScreen":
				return ACTION_TYPE_SHOWOVERLAYFULLSCREEN;

			case "quit":
				return ACTION_TYPE_QUIT;

			default:
				return ACTION_TYPE_GENERIC;

			case "goToLocation":
				return ACTION_TYPE_GOTO_LOCATION;
				
			case "showGallery":
				return ACTION_TYPE_SHOWGALLERY;
		}
	}

	/**
	 * Maps a code to its display name. The set of names here is not the same as the set nameToType
	 * accepts, so a name from this method is not always understood by the factory.
	 */
	public static String nameFromType(int type)
	{
		String result = null;

		switch (type)
		{
			case ACTION_TYPE_GOTOWEB:
				result = "goToWeb";
				break;
			case ACTION_TYPE_GOTOARTICLE:
				result = "goToArticle";
				break;
			case ACTION_TYPE_CHANGECONTENTINDEX:
				result = "changeContentIndex";
				break;
			case ACTION_TYPE_COLLECTIONSHOWFULLSCREEN:
				result = "collectionShowFullScreen";
				break;
			case ACTION_TYPE_HIDEELEMENT:
				result = "hideElement";
				break;
			case ACTION_TYPE_SHOWPOPUP:
				result = "showPopup";
				break;
			case ACTION_TYPE_SHOWGALLERY:
				result = "showGallery";
				break;
			case ACTION_TYPE_SHOWOVERLAYFULLSCREEN:
				result = "showOverlayFullScreen";
				break;
			case ACTION_TYPE_GOTOREFLOW:
				result = "goToReflow";
				break;
			case ACTION_TYPE_READMODALAVE:
				result = "readModalAVE";
				break;
			case ACTION_TYPE_START:
				result = "start";
				break;
			case ACTION_TYPE_PAUSE:
				result = "pause";
				break;
			case ACTION_TYPE_RESET:
				result = "reset";
				break;
			case ACTION_TYPE_TOGGLE:
				result = "toogle";
				break;
			case ACTION_TYPE_QUIT:
				result = "quit";
				break;
			case ACTION_TYPE_SENDMAIL:
				result = "mail";
				break;
			case ACTION_TYPE_STARTANIMATION:
				result = "playAnimation";
				break;
			case ACTION_TYPE_STOPANIMATION:
				result = "stopAnimation";
				break;
			case ACTION_TYPE_GOTOANCHOR:
				result = "goToAnchor";
				break;
			case ACTION_TYPE_BROADCAST_NOTIFICATION:
				result = "sendNotification";
				break;
			case ACTION_TYPE_STARTRECORD:
				result = "startRecord";
				break;
			case ACTION_TYPE_STOPRECORD:
				result = "stopRecord";
				break;
			case ACTION_TYPE_DELETERECORD:
				result = "removeRecord";
				break;
			case ACTION_TYPE_ZOOMINTEXT:
				result = "textZoomIn";
				break;
			case ACTION_TYPE_ZOOMOUTTEXT:
				result = "textZoomOut";
				break;
			case ACTION_TYPE_CAPTURE:
 				result = "CameraCapture";
 				break;	
 			case ACTION_TYPE_SCREENSHOT:
 				result = "Screenshot";
 				break;
			case ACTION_TYPE_TOGGLE_READER_UI:
 				result = "ToggleTopBar";
 				break;
			case ACTION_TYPE_GOTO_LOCATION:
 				result = "goToLocation";
 				break;
			case ACTION_TYPE_SHOW_BOOKMARK:
				result = "showBookmarkNotesList";
				break;
			case SPECIAL_ACTION_TYPE_GOTOSCENE:
				result = "goToScene";
				break;
			case SPECIAL_ACTION_SET_TAP_ACTIONS:
				result = "setTapActions";
				break;
			case SPECIAL_ACTION_SET_IMAGE_FILESOURCE:
				result = "setImageFileSource";
				break;
			case SPECIAL_ACTION_BIND_SUBLAYOUT:
			case SPECIAL_ACTION_TYPE_MAP_GOTO_LOCATION:
			case SPECIAL_ACTION_TYPE_GOTO_MARKER:
			case SPECIAL_ACTION_TYPE_MEDIA_GOTO:
			case SPECIAL_ACTION_TYPE_GOTO_ROOT_SUMMARY:
			case SPECIAL_ACTION_TYPE_GOTO_KIOSK:
			case SPECIAL_ACTION_BIND_IMAGE_TO_CHECKBOX:
			// Listed special types and any unknown code give their decimal form, so -28 becomes
			// "-28".
			default:
				result = "" + type;
				break;
		}
		return result;
	}

	public int getType()
	{
		return _type;
	}

	public String getTypeId()
	{
		return _typeId;
	}

	public void setChannel(int channel)
	{
		_channel = channel;
	}

	public int getChannel()
	{
		return _channel;
	}

	public void setContentId(String contentId)
	{
		_contentID = contentId;
	}

	public String getContentID()
	{
		return _contentID;
	}

	public String getGroupID()
	{
		return _groupID;
	}

	public void setGroupID(String groupID)
	{
		this._groupID = groupID;
	}

	public String getActionKey()
	{
		return _actionKey;
	}

	public void setActionKey(String actionKey)
	{
		this._actionKey = actionKey;
	}

	public void setTypeId(String typeId)
	{
		_typeId = typeId;
	}

	/**
	 * Returns 0 only when equals reports the two actions equal. For every other pair the result is
	 * 1, except -1 when this action is not a goToArticle and the other one is.
	 */
	@Override
	public int compareTo(AveActionDescription another)
	{
		int result = 0;

		if (!this.equals(another))
		{
			// Example: a hideElement (804) compared with a goToArticle (801) gives -1, the reverse
			// comparison gives 1, and two different non-article actions give 1 in both directions.
			if (this.getType() != ACTION_TYPE_GOTOARTICLE && another.getType() == ACTION_TYPE_GOTOARTICLE)
				result = -1;
			else
				result = 1;
		}

		return result;
	}

	/**
	 * The tag is stored in _statInfo and read back through getStatTag.
	 */
	public void setStatTag(String stat)
	{
		this._statInfo = stat;
	}

	public String getStatTag()
	{
		return this._statInfo;
	}

	public void setTriggerType(TriggerType triggerType)
	{
		this._triggerType = triggerType;
	}

	public TriggerType getTriggerType()
	{
		return _triggerType;
	}

	public boolean isResetAction()
	{
		return _isResetAction;
	}

	public void setResetAction(boolean isResetAction)
	{
		this._isResetAction = isResetAction;
	}

	/**
	 * Shows only the content ID and the numeric type; subclasses that do not override this print
	 * the same text.
	 */
	@Override
	public String toString()
	{
		return "(AveActionDescription contentID:" + getContentID() + " type:" + _type + ")";
	}
}
