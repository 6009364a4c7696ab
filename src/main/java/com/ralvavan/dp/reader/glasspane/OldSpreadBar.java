/*
 * Puts a SpreadBar browse bar into the glasspane, built from the browse-bar description of the
 * document's best layout and docked full-width at the bottom. It forwards article changes to the
 * bar and requests one relayout on the first fade-in.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.browsebar.spreadbar.SpreadBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.framework.utils.view.Pixels;

import java.util.List;

/**
 * <pre>
 * Implementation details:
 * Group ID = STRIP_BAR (2)
 * Masks ID = NONE (0)
 * </pre>
 */
@Deprecated
public class OldSpreadBar extends Glasspane.GlasspaneBar {

	protected SpreadBar _spreadBar;

	public OldSpreadBar(@NonNull Glasspane glasspane) {
		super(glasspane, 2, 0);
	}

	@NonNull
	@Override
	public View getView() {
		return _spreadBar;
	}

	@NonNull
	@Override
	public View initView(@NonNull Context context, @Nullable String layoutVariant, @NonNull AVEDocument document, List<Reader> readers, @NonNull ReaderView readerView) {
		// Built only once; later calls return the existing bar unchanged.
		if (_spreadBar == null) {

			// The layout's browse bar must be a SpreadBarDescription or the cast throws; a null
			// description passes the cast and is covered by the 44-dip fallback below.
			SpreadBarDescription spreadBarDescription = (SpreadBarDescription) document.getBestLayout(context).getBrowseBar();

			_spreadBar = new SpreadBar(context, document, spreadBarDescription, document.isRightToLeftMode()) {
				/**
				 * {@inheritDoc}
				 */
				@Override
				protected void onAttachedToWindow() {
					super.superclassOnAttachedToWindow();
				}
			};

			final int defaultMeasure = Pixels.convertDipsToPixels(spreadBarDescription != null ? spreadBarDescription.getHeight() : 44);
			_spreadBar.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(defaultMeasure, View.MeasureSpec.EXACTLY), GlasspaneLayout.LayoutParams.Position.BOTTOM));
			// Bar events go to the hosting ReaderActivity, so the context must be one.
			_spreadBar.setBrowseBarListener((ReaderActivity) context);
		}
		return _spreadBar;
	}

	protected boolean _firstBoot;

	@Override
	public void onFadeIn(boolean animated) {
		super.onFadeIn(animated);
		// _firstBoot starts false, so only the first fade-in requests a layout; it then stays true
		// for the life of this bar.
		if (!_firstBoot) {
			_spreadBar.requestLayout();
			_firstBoot = true;
		}
	}

	@Override
	public void onNewDocumentPosition(int articlePosition, int pagePosition, int positionInPage) {
		// Only the article index is forwarded; page and in-page positions are dropped.
		_spreadBar.isAtArticle(articlePosition);
	}

	@Override
	public void onApplyTheme(@NonNull UserInterfaceService.Theme theme) {
	}
}
