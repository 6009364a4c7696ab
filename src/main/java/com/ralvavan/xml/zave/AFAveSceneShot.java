/*
 * Describes one camera shot over a panel: a rectangle plus wait, move and zoom durations, easing
 * codes, a transition code and an alignment code, all public and also reachable through getters
 * and setters. getCamCoord turns the shot rectangle into a camera position by scaling it through a
 * panel rectangle and the page size. It caches the shot's height-to-width ratio on first use and
 * compares it with AFAveDevice.screenRatio to pick the depth and which alignment codes apply. The
 * copy constructor copies every setting except the cached ratio and the reader type, and shares
 * the same RectF instance.
 */
package com.ralvavan.xml.zave;

import android.graphics.RectF;

import com.ralvavan.playeranime.AFAveCamCoord;

public class AFAveSceneShot
{
    /**
     * Neither constructor sets this, so a copied shot keeps this initial value rather than the
     * source's.
     */
    private int _readertype = 710;
    /**
     * Zero means not yet computed; getCamCoord fills it in once and reuses it afterwards.
     */
    public float shotRatio;
    public RectF shotRect;
    public float waitTime;
    public float moveTime;
    public float zoomTime;
    public int moveEasing;
    public int zoomEasing;
    public int transitionType;
    public int alignment;

    /**
     * Alignment codes; None and Middle leave the camera centred, because getCamCoord only acts on
     * Top, Bottom, Left and Right.
     */
    public static final int AFAveSceneShotAlignmentNone = 100;
    public static final int AFAveSceneShotAlignmentTop = 101;
    public static final int AFAveSceneShotAlignmentBottom = 102;
    public static final int AFAveSceneShotAlignmentLeft = 103;
    public static final int AFAveSceneShotAlignmentRight = 104;
    public static final int AFAveSceneShotAlignmentMiddle = 105;


    //Transition types
    public static final int AFAveSceneShotParallel = 230;
    public static final int AFAveSceneShotMove = 231;
    public static final int AFAveSceneShotZoom = 232;
    public static final int AFAveSceneShotWait = 233;
    public static final int AFAveSceneShotZoomAndMove = 234;
    public static final int AFAveSceneShotMoveAndZoom = 235;



    public int getAlignment() {
		return alignment;
	}



    public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

    public int getReadertype() {
		return _readertype;
	}


    public void setReadertype(int _readertype) {
		this._readertype = _readertype;
	}

    public AFAveSceneShot(AFAveSceneShot shot)
    {
        this.moveEasing = 1;
        this.zoomEasing = 1;
        // Reset so the copy recomputes its ratio on its first getCamCoord call.
        this.shotRatio = 0.0f;
        this.waitTime = shot.getWaitTime();
        this.moveTime = shot.getMoveTime();
        this.zoomTime = shot.getZoomTime();
        // The getter returns the field itself, so both shots hold the same RectF and a change to
        // it shows in both.
        this.shotRect = shot.getShotRect();
        this.alignment = shot.getAlignment();
        this.transitionType = shot.getTransitionType();
        this.moveEasing = shot.getMoveEasing();
        this.zoomEasing = shot.getZoomEasing();
    }




    public AFAveCamCoord getCamCoord(RectF panelRect, AFAvePageReference pageRef)
    {
        // Cached after the first call, so later calls with a different panel or page keep the
        // first ratio. Example: shot 0.5 by 0.5, panel 1 wide by 0.5 high, page 1000 by 2000 gives
        // height 0.5*0.5*2000 = 500 over width 0.5*1*1000 = 500, so the ratio is 1.
        if (this.shotRatio == 0.0f){
            shotRatio = shotRect.height() * panelRect.height() * pageRef.getPageSize().getHeight() / (shotRect.width() * panelRect.width() * pageRef.getPageSize().getWidth());
        }

        //Align the cam in the middle of the shot rect
        float camX = -((shotRect.width() / 2.0f + shotRect.left) * panelRect.width() * pageRef.getPageSize().getWidth());
        // The coordinates are the negated shot centre in page units; with left 0.25 and width 0.5
        // on a panel 1 wide and a 1000-wide page, camX = -(0.5*1*1000) = -500.
        float camY = -((shotRect.height() / 2.0f + shotRect.top) * panelRect.height() * pageRef.getPageSize().getHeight());
        float camZ;

        // Equal ratios fall into the else branch.
        if (AFAveDevice.screenRatio < shotRatio)
        {
            //The shot is proportionally taller than the screen : align the shot horizontally in the scroll view
            camZ = -shotRect.height() * panelRect.height() * pageRef.getPageSize().getHeight() * 0.5f; // place further away

            // The visible width is the shot height divided by screenRatio, and half the spare
            // width shifts the camera. Example: height 1000, width 500, screenRatio 1.5 gives
            // (666.7 - 500) / 2 = 83.3 added to camX.
            if (alignment == AFAveSceneShotAlignmentRight)
            {
                camX += (1.0f / AFAveDevice.screenRatio * shotRect.height() * panelRect.height() * pageRef.getPageSize().getHeight() - shotRect.width() * panelRect.width() * pageRef.getPageSize().getWidth()) / 2.0f;
            }
            else if (alignment == AFAveSceneShotAlignmentLeft)
            {
                camX -= (1.0f / AFAveDevice.screenRatio * shotRect.height() * panelRect.height() * pageRef.getPageSize().getHeight() - shotRect.width() * panelRect.width() * pageRef.getPageSize().getWidth()) / 2.0f;
            }
        }
        else
        {
            //The shot is proportionally wider than the screen : align the shot vertically in the scroll view
            camZ = -shotRect.width() * panelRect.width() * pageRef.getPageSize().getWidth() * 0.33f; // place further away

            // Mirror of the horizontal case: the visible height is screenRatio times the shot
            // width, and half the spare height is subtracted from camY for Top and added for
            // Bottom.
            if (alignment == AFAveSceneShotAlignmentTop)
            {
                camY -= (AFAveDevice.screenRatio * shotRect.width() * panelRect.width() * pageRef.getPageSize().getWidth() - shotRect.height() * panelRect.height() * pageRef.getPageSize().getHeight()) / 2.0f;
            }
            else if (alignment == AFAveSceneShotAlignmentBottom)
            {
                camY += (AFAveDevice.screenRatio * shotRect.width() * panelRect.width() * pageRef.getPageSize().getWidth() - shotRect.height() * panelRect.height() * pageRef.getPageSize().getHeight()) / 2.0f;
            }
        }

        return new AFAveCamCoord(camX,camY,camZ);
    }

    /**
     * shotRect stays null here, so setShotRect must be called before getCamCoord or toString; the
     * codes 233 and 100 match AFAveSceneShotWait and AFAveSceneShotAlignmentNone.
     */
    public AFAveSceneShot()
    {
        this.shotRatio = 0.0f;
        this.waitTime = 500;
        this.moveTime = 500;
        this.zoomTime = 500;

        this.moveEasing = 1;
        this.zoomEasing = 1;

        this.transitionType = 233;//Wait
        this.alignment = 100;//No align
    }


    public int getMoveEasing() {
        return moveEasing;
    }

    public void setMoveEasing(int easing) {
        this.moveEasing = easing;
    }
    public float getMoveTime() {
        return moveTime;
    }

    public void setMoveTime(float time) {
        this.moveTime = time;

    }
    public RectF getShotRect() {
        return shotRect;
    }

    public void setShotRect(RectF rect) {
        this.shotRect = rect;
    }


    public int getTransitionType() {
        return transitionType;
    }

    public void setTransitionType(int type) {
        this.transitionType = type;
    }

    public float getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(float time) {
        this.waitTime = time;
    }
    public int getZoomEasing() {
        return zoomEasing;
    }
    public void setZoomEasing(int easing) {
        this.zoomEasing = easing;
    }


    public float getZoomTime() {
        return zoomTime;
    }

    public void setZoomTime(float time) {
        this.zoomTime = time;
    }
    @Override

    public String toString()
    {
        return ("Shot " + this.getShotRect().toString()) + " wait=" + this.getWaitTime() + "  move=" + this.getMoveTime() + " (easing=" + moveEasing + ")  zoom=" + this.getZoomTime() + " (easing=" + zoomEasing + ")  type=" + transitionType;
    }
}
