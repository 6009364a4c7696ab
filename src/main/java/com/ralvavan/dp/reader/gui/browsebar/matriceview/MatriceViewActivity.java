/*
 * Activity that shows every page of a document in a scrolling grid and returns the tapped
 * position. The document and an optional view description come from ActivityExtraReference, and
 * the selected page index and right-to-left flag come from the intent. Device type sets the cell
 * width and item class. onCreate then builds the grid, fills it from each article's pages for the
 * best layout, and scrolls to the selected page. A tap sets RESULT_OK with the grid position and
 * finishes with a fade.
 */
package com.ralvavan.dp.reader.gui.browsebar.matriceview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.gui.SpreadScreenViewDescription;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MatriceViewActivity extends Activity implements AdapterView.OnItemClickListener
{

    /**
     * Stays -1 until onCreate sets it. Grid cells read it when they build their views, so it must
     * be set before the adapter creates any cell.
     */
    public static int WIDTH_GRID_ITEM = -1;
    /**
     * Both keys share one string. The incoming value is read as a String page index, while the
     * result carries the clicked position as an int.
     */
    public static final String INTENT_EXTRA_ARTICLE_INDEX = "ArticleID";
    public static final String PARAM_ARTICLE_INDEX = "ArticleID";
    public final static String PARAM_RIGHT_TO_LEFT = "rightToLeft";

    private AVEDocument _aveDocument;
    private SpreadScreenViewDescription _desc;
    private boolean _isRightToLeft = false;

    /** data manager. */
    private List<PageView> _dataPages;
    /** adapter. */
    private AFGenAdapter<PageView> _adapterPages;
    /** data displays. */
    private GridView _productsGridView;

    private Class< ? > _classItem;

    /** Variable that manage the current slot selected */
    private String _selectedArticleID;

    

    /**
     * Tiles the background in both directions; the cast requires the drawable to be a
     * BitmapDrawable.
     */
    public static SpreadScreenViewDescription createDefaultDescription(Context context)
    {
        SpreadScreenViewDescription descriptionParam = new SpreadScreenViewDescription();
        descriptionParam.setBackground(context.getResources().getDrawable(R.drawable.afdpreader_matrice_view_bg));
        ((BitmapDrawable) descriptionParam.getBackground()).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        return descriptionParam;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // No enter animation; the leaving screen fades out.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null)
        {
            _selectedArticleID = intent.getExtras().getString(MatriceViewActivity.PARAM_ARTICLE_INDEX);
            _isRightToLeft = intent.getExtras().getBoolean(PARAM_RIGHT_TO_LEFT);
        }
        // Index 0 must hold the document and index 1 the description, which may be null. Without
        // any extras the activity finishes at once.
        Object[] extras = ActivityExtraReference.getInstance().getExtras(MatriceViewActivity.class);
        if (extras == null)
        {
            Log.e("MatriceViewActivity", "ActivityExtraReference.getExtras returned null, you should pass some extras before calling that activity.");
            finish();
            return;
        }

        _aveDocument = (AVEDocument) extras[0];

        if ((_desc = (SpreadScreenViewDescription) extras[1]) == null)
        {
            _desc = createDefaultDescription(this);
        }

        // Phones use 160 dp cells with MatricePageGridItem; other devices use 220 dp cells with
        // the tablet item class.
        if (DeviceUtils.DeviceType.PHONE == DeviceUtils.getDeviceType(this))
        {
            WIDTH_GRID_ITEM = Pixels.convertDipsToPixels(160);
            _classItem = MatricePageGridItem.class;
        }
        else
        {
            WIDTH_GRID_ITEM = Pixels.convertDipsToPixels(220);
            _classItem = MatricePageGridItemForTablet.class;
        }

        // The order matters. buildUI creates the adapter that update fills, and setPosition
        // searches the filled list.
        buildUI();
        update();
        setPosition(_selectedArticleID);
    }

    protected void buildUI()
    {
        _productsGridView = new GridView(MatriceViewActivity.this);
        LinearLayout.LayoutParams thumbLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        _productsGridView.setLayoutParams(thumbLayoutParams);

        AQViewUtils.setBackgroundDrawable(_productsGridView, _desc.getBackground());
        _productsGridView.setFastScrollEnabled(true);
        _productsGridView.setCacheColorHint(Color.TRANSPARENT);
        _productsGridView.setSelector(android.R.color.transparent);
        _productsGridView.setOnItemClickListener(MatriceViewActivity.this);

        // As many columns of WIDTH_GRID_ITEM as fit, stretched to fill the width.
        _productsGridView.setNumColumns(GridView.AUTO_FIT);
        _productsGridView.setColumnWidth(WIDTH_GRID_ITEM);
        _productsGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        
        if (_isRightToLeft)
        {
            _productsGridView.setRotationY(180);
        }

        _dataPages = new ArrayList<PageView>();
        _adapterPages = new AFGenAdapter<PageView>(MatriceViewActivity.this, _dataPages, _classItem);
        _productsGridView.setAdapter(_adapterPages);

        setContentView(_productsGridView);
    }

    /**
     * Publishes the selection to every cell through the static field and rebinds visible cells. It
     * then counts pages up to the first match: indices "a", "b", "c" with "b" selected give 1.
     */
    public void setPosition(String selectedArticleID)
    {
    	MatricePageGridItem.SELECTED_ITEM = selectedArticleID;
    	
    	_adapterPages.notifyDataSetChanged();
    	
    	// Stays at the number of pages when no page matches
    	int count = 0;
    
    	if (_dataPages.size() > 0)
    	{
    		Iterator<PageView> iterPages = _dataPages.iterator();
    		while (iterPages.hasNext())
    		{
                PageView pageView = iterPages.next();
                if (pageView._page.getIndex().equals(selectedArticleID))
               {
                    break;
                }
    			else
    			{
    				count++;
    			}
    		}
    		
    		_productsGridView.setSelection(count);
    	}
    	
    }
    
    /**
     * Appends pages in article order and then page order; each call adds to _dataPages rather than
     * replacing it.
     */
    public void update()
    {
        List<PageView> listPages = new ArrayList<PageView>();

        if (_aveDocument != null)
        {
            LayoutDescription layoutDescription = _aveDocument.getBestLayout(this);

            Iterator<Article> iter = _aveDocument.getArticles().iterator();
            while (iter.hasNext())
            {
                Article article = iter.next();
                List<Page> pages = article.getLayout(layoutDescription).getPages();

                

                for (Page p : pages)
                {
                    listPages.add(new PageView(_aveDocument, p, _desc, _isRightToLeft));
                }
            }
            _dataPages.addAll(listPages);
            _adapterPages.notifyDataSetChanged();
        }

    }

    /**
     * Per-cell model that bundles the document, the page, the shared description and the direction
     * flag.
     */
    class PageView
    {

        public AVEDocument _doc;
        public Page _page;
        public SpreadScreenViewDescription _viewDesc;
        public boolean _isRightToLeft;

        public PageView(AVEDocument aveDocument, Page page, SpreadScreenViewDescription desc, boolean isRightToLeft)
        {
            super();
            _doc = aveDocument;
            _page = page;
            _viewDesc = desc;
            _isRightToLeft = isRightToLeft;
        }
    }

    @Override
    public void onItemClick(AdapterView< ? > container, View view, int position, long id)
    {
        Intent intent = new Intent();
        // The result is the adapter position of the tapped cell, not the page's index string.
        intent.putExtra(INTENT_EXTRA_ARTICLE_INDEX, position);
        setResult(RESULT_OK, intent);

        finish();

        overridePendingTransition(0, android.R.anim.fade_out);

    }

}
