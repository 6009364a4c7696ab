/*
 * Describes a jump to an article page and adds four possible targets: article ID, page index,
 * single page ID and scene ID. Its getters give priority to the single page ID and then the scene
 * ID, and refuse to return the article ID or the page index while either of those is set.
 */
package com.ralvavan.dp.reader.model.actions;

import android.util.Log;

public class AveActionGoToArticle extends AveActionDescription
{

    private String articleId;
    private int pageIndex;
    private String singlePageId;
    private int sceneId;

    /**
     * The -1 values for the page index and the scene ID mean "not set"; singlePageId starts null.
     */
    public AveActionGoToArticle()
    {
        super(ACTION_TYPE_GOTOARTICLE);
        articleId = null;
        pageIndex = -1;
        sceneId = -1;
    }

    /**
     * Returns null and logs an error if singlePageId is non-null or sceneId is not -1, checking
     * singlePageId first; otherwise it returns articleId.
     */
    public String getArticleID()
    {
        String articleIdRetour = null;
        if (singlePageId != null)
        {
            Log.e("AveActionGoToArticle", "illegal state error : singlePageId is define, you should use it instead of article id.");
        }
        else if (sceneId != -1)
        {
            Log.e("AveActionGoToArticle", "illegal state error : sceneId is define, you should use it instead of page index.");
        }
        else
            articleIdRetour = articleId;
        return articleIdRetour;
    }

    /**
     * Same guards as getArticleID, but it returns -1 when blocked. Example: after setSceneId(3)
     * and setPageIndex(2) it logs and returns -1, and setSceneId(-1) makes it return 2 again.
     */
    public int getPageIndex()
    {
        int pageIndexRetour = -1;
        if (singlePageId != null)
        {
            Log.e("AveActionGoToArticle", "illegal state error : singlePageId is define, you should use it instead of page index.");
        }
        else if (sceneId != -1)
        {
            Log.e("AveActionGoToArticle", "illegal state error : sceneId is define, you should use it instead of page index.");
        }
        else
            pageIndexRetour = pageIndex;
        return pageIndexRetour;
    }
    
    public int getSceneId()
    {
        return sceneId;
    }

    public String getSinglePageId()
    {
        return singlePageId;
    }

    public void setArticleId(String articleId)
    {
        this.articleId = articleId;
    }

    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    public void setSceneId(int sceneId)
    {
        this.sceneId = sceneId;
    }
    
    public void setSinglePageId(String singlePageId)
    {
        this.singlePageId = singlePageId;
    }

    /**
     * Reads the raw fields directly, so it shows articleId and pageIndex even when the getters
     * would block them.
     */
    @Override
    public String toString()
    {
        return "(AveActionGoToArticle articleId=" + articleId + ", pageIndex=" + pageIndex + ")";
    }

    private static final long serialVersionUID = 6621L;

}
