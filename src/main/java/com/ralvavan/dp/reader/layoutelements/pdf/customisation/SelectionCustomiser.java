/*
 * Runs the contextual action bar for a selected PDF text annotation while the user customises it.
 * When the selection stage passes an annotation to onCustomiseSelection, it stores it and starts
 * one support action mode with itself as callback. Menu clicks then restyle the annotation, copy
 * its excerpt, ask for a note through the dispatch manager, or delete it through the provider. The
 * stored annotation is shared state for all these actions; it is cleared when the selection ends
 * or a deletion succeeds. Results go to the customisation listener, which the setter can replace.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.customisation;

import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.Annotation;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.ZalteroTextCrossOut;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.ZalteroTextHighlight;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.ZalteroTextUnderline;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.PDFTextAnnotation;
import com.ralvavan.dp.reader.layoutelements.pdf.data.ZalteroAnnotationProvider;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.ContextHelper;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.PDFTextHelper;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.SelectionStageListener;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;

// # CUSTOMISATION

public class SelectionCustomiser implements SelectionStageListener, SelectionCustomisationActionModeCallback, SelectionCustomisationListener
{

	/**
	 * Icon alpha for the delete item, on the 0–255 scale; 77 gives about 30% opacity (77/255 ≈
	 * 0.30) when the item is greyed out.
	 */
	private static final int	ENABLED_ALPHA		= 255;
	private static final int	DISABLED_ALPHA		= 77;

	private ContextHelper											_contextHelper;
	private PDFTextHelper											_textHelper;
	private ZalteroAnnotationProvider						_provider;
	private SelectionCustomisationListener		_customisationListener;
	private DefaultAnnotationDecorator				_annotationEnhancer;
	/**
	 * Null while no action bar is shown; it is set the first time a selection is customised and
	 * reset in onEndSelection.
	 */
	private ActionMode																_customisationMode;
	/**
	 * Changes whenever a style is applied, because underline, cross-out and highlight each replace
	 * it with a new decorator built on its original.
	 */
	private PDFTextAnnotation									_customisingAnnotation;

	/**
	 * Written by createNote from the value the note listener returns.
	 */
	boolean isManaged = false;

	/**
	 * Listeners of this type are reached through DispatchListenersManager when the add-note item
	 * is pressed.
	 */
	public interface OnCreateNoteRequest
	{
		boolean onCreateNote(IAnnotation annotation);
	}

	public SelectionCustomiser(SelectionCustomisationListener customisationListener, ContextHelper contextHelper, PDFTextHelper textHelper,
			ZalteroAnnotationProvider provider)
	{
		// Helpers
		_contextHelper = contextHelper;
		_textHelper = textHelper;
		_provider = provider;

		// Default enhancer
		_customisationListener = customisationListener;
		_annotationEnhancer = new DefaultAnnotationDecorator();
	}

	private void configureItem(boolean bEnable)
	{
		// The menu may not be inflated yet, so this does nothing in that case; callers must make
		// sure the action mode itself exists.
		if (_customisationMode.getMenu() == null)
			return;

		MenuItem pdf_selection_action_bar_delete = _customisationMode.getMenu().findItem(R.id.pdf_selection_action_bar_delete);
		if (bEnable)
		{
			pdf_selection_action_bar_delete.setEnabled(true);
			pdf_selection_action_bar_delete.getIcon().setAlpha(ENABLED_ALPHA);
		}
		else
		{
			pdf_selection_action_bar_delete.setEnabled(false);
			pdf_selection_action_bar_delete.getIcon().setAlpha(DISABLED_ALPHA);
		}
	}

	public boolean canDeleteAnnotation()
	{
		// Only annotations that already have an id can be deleted. A new annotation gets its id
		// from SqlPDFTextAnnotationMapper.getId the first time it is saved.
		return (_customisingAnnotation != null && !TextUtils.isEmpty(_customisingAnnotation.getOriginal().getId()));
	}

	// ## CLOSING ##

	public void close(PDFTextAnnotation annotation)
	{
		// Forwards to closed, so the listener learns which annotation's action bar went away.
		closed(annotation);
	}

	@Override
	public void closed(Annotation annotation)
	{
		_customisationListener.closed(annotation);
	}

	// ## ENHANCING COLOR ##

	public void color(final int paintColor)
	{
		// Builds the highlight from the original, not from the current wrapper, and uses the
		// default highlight options; the highlight is reused if the annotation already has one.
		if (!_customisingAnnotation.has(ZalteroTextHighlight.class))
			_customisingAnnotation = new ZalteroTextHighlight(_customisingAnnotation.getOriginal(), _textHelper, _annotationEnhancer.getHighlightOptions());

		// Recolours the shared paint of the highlight's draw options in place, then tells the
		// listener the annotation changed.
		_customisingAnnotation.get(ZalteroTextHighlight.class).getDrawOption().getPaint().setColor(paintColor);
		_customisationListener.customized();
	}

	public void color(CustomisationColor paintColor)
	{
		int color;
		// Maps the menu colour to the decorator's constant, so YELLOW becomes
		// DefaultAnnotationDecorator.YELLOW.
		switch (paintColor)
		{
			case YELLOW:
				color = DefaultAnnotationDecorator.YELLOW;
				break;

			case GREEN:
				color = DefaultAnnotationDecorator.GREEN;
				break;

			case BLUE:
				color = DefaultAnnotationDecorator.BLUE;
				break;

			case PINK:
				color = DefaultAnnotationDecorator.PINK;
				break;

			// Any colour not listed above falls back to the decorator's DEFAULT colour.
			default:
				color = DefaultAnnotationDecorator.DEFAULT;
		}
		color(color);
	}

	@Override
	public void copied()
	{
		_customisationListener.copied();
	}

	// ## COPYING ##

	public void copy()
	{
		// The clipboard call uses the application context, so it does not hold on to the activity.
		_textHelper.copyToClipboard(_contextHelper.getApplicationContext(), _customisingAnnotation.getExcerpt());
		_customisationListener.copied();
	}

	// ## ENHANCING ##

	protected void createNote()
	{
		// The event goes to the registered OnCreateNoteRequest listeners, and every dispatch call
		// overwrites isManaged. If several listeners are called, the last one decides the value.
		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnCreateNoteRequest>(OnCreateNoteRequest.class)
		{
			@Override
			public void dispatch(OnCreateNoteRequest listener)
			{
				isManaged = listener.onCreateNote(_customisingAnnotation);
			}
		});
	}

	public void crossOut()
	{
		// Works like underline: it wraps the original in a cross-out decorator with the default
		// cross-out options, unless one is already present.
		if (!_customisingAnnotation.has(ZalteroTextCrossOut.class))
			_customisingAnnotation = new ZalteroTextCrossOut(_customisingAnnotation.getOriginal(), _textHelper, _annotationEnhancer.getCrossOutOptions());

		_customisationListener.customized();
	}

	@Override
	public void customized()
	{
		_customisationListener.customized();
	}

	// ## DELETING ##

	public void delete()
	{
		// The reference is kept in a local before the checks, so the listener still receives the
		// annotation after the field is set to null.
		PDFTextAnnotation lastCustomisingAnnotation = _customisingAnnotation;
		if (!canDeleteAnnotation())
			return;


		// The field is cleared only when deletion succeeds, so a failed deletion keeps the
		// annotation in customisation.
		lastCustomisingAnnotation.setModificationDate(System.currentTimeMillis());
		// The field is cleared and the listener notified only when the provider reports success.
		if (_provider.delete(lastCustomisingAnnotation.getOriginal()))
		{
			_customisingAnnotation = null;
			deleted(lastCustomisingAnnotation);
		}
	}

	@Override
	public void deleted(Annotation annotation)
	{
		_customisationListener.deleted(annotation);
	}

	// # TEXT CUSTOMISATION IMPLEMENTATION


	@Override
	public SelectionCustomisationListener getAnnotationCustomisationListener()
	{
		// Returns this customiser rather than the inner listener, so callers get a wrapper that
		// forwards to whichever listener is set.
		return this;
	}

	// ## GETTERS ##

	public AnnotationEnhancer getAnnotationEnhncer()
	{
		return _annotationEnhancer;
	}

	public PDFTextAnnotation getCustomzingAnnotation()
	{
		return _customisingAnnotation;
	}

	public ActionMode getMode()
	{
		return _customisationMode;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		// Clicks that arrive with no annotation are swallowed; returning true tells the action
		// mode the click was handled.
		if (_customisingAnnotation == null)
			return true;
		// The item ids are compared one by one. An id that matches nothing does nothing but is
		// still reported as handled.
		if (item.getItemId() == R.id.pdf_selection_action_bar_underline)
			underline();
		else if (item.getItemId() == R.id.pdf_selection_action_bar_cross_out)
			crossOut();
		else if (item.getItemId() == R.id.pdf_selection_action_bar_copy)
			copy();
		else if (item.getItemId() == R.id.pdf_selection_action_bar_add_note)
			createNote();
		else if (item.getItemId() == R.id.pdf_selection_action_bar_color_blue)
			color(CustomisationColor.BLUE);
		else if (item.getItemId() == R.id.pdf_selection_action_bar_color_green)
			color(CustomisationColor.GREEN);
		else if (item.getItemId() == R.id.pdf_selection_action_bar_color_pink)
			color(CustomisationColor.PINK);
		else if (item.getItemId() == R.id.pdf_selection_action_bar_color_yellow)
			color(CustomisationColor.YELLOW);
		else if (item.getItemId() == R.id.pdf_selection_action_bar_delete)
			delete();

		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.pdf_text_selection_contextual_menu, menu);
		return true;
	}

	// # SELECTION LISTENER IMPLEMENTATION

	@Override
	public void onCustomiseSelection(Annotation container)
	{
		// Passing the same annotation again changes nothing. A null container also leaves here,
		// because it fails the instanceof check below.
		if (container != null && container.equals(_customisingAnnotation))
			return;

		if (!(container instanceof PDFTextAnnotation))
			return;

		_customisingAnnotation = (PDFTextAnnotation) container;
		// The action mode is started only once. Later selections just swap the field, so the tag
		// keeps the annotation that started the mode.
		if (_customisationMode == null)
		{
			_customisationMode = _contextHelper.getActivity().startSupportActionMode(this);
			_customisationMode.setTitleOptionalHint(true);
			_customisationMode.setTag(_customisingAnnotation);
		}
		// Enables the delete item only when canDeleteAnnotation finds an id, for example an
		// annotation loaded from the database.
		configureItem(canDeleteAnnotation());
	}

	@Override
	public void onDestroyActionMode(ActionMode mode)
	{
		// The tag holds the annotation stored when the mode started, and that is what the listener
		// receives on close.
		close((PDFTextAnnotation) mode.getTag());
	}

	@Override
	public void onEndSelection()
	{
		// Finishing the mode leads to onDestroyActionMode, which reports the close; both fields
		// are then reset for the next selection.
		if (_customisationMode != null)
			_customisationMode.finish();

		_customisationMode = null;
		_customisingAnnotation = null;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
	{

		// Returns false for the bar's own mode, meaning its menu did not change. It returns true
		// for a null or a different mode.
		return mode == null || !mode.equals(_customisationMode);
	}

	// ## SAVING ##

	public void save()
	{
		// Save needs an annotation. It stamps the current time in milliseconds as the modification
		// date before writing.
		if (_customisingAnnotation == null)
			return;

		_customisingAnnotation.setModificationDate(System.currentTimeMillis());
		save(_customisingAnnotation);
	}

	public void save(PDFTextAnnotation annotation)
	{
		// The provider returns true only when both the reference-cache save and the annotation
		// save succeed.
		boolean success = _provider.save(annotation);
		saved(annotation, success);
	}

	@Override
	public void saved(Annotation annotation, Boolean success)
	{
		// Saves made while no action bar is shown do not update the menu and do not reach the
		// listener.
		if (_customisationMode == null)
			return;

		// A successful save enables delete, because saving gave the annotation an id; a failed
		// save greys delete out.
		configureItem(success);
		_customisationListener.saved(annotation, success);
	}

	@Override
	public void setAnnotationCustomisationListener(SelectionCustomisationListener customisationListener)
	{
		_customisationListener = customisationListener;

	}

	public void underline()
	{
		// Wraps the original in an underline decorator with the default underline options, unless
		// one is already present; listeners are then notified.
		if (!_customisingAnnotation.has(ZalteroTextUnderline.class))
			_customisingAnnotation = new ZalteroTextUnderline(_customisingAnnotation.getOriginal(), _textHelper, _annotationEnhancer.getUnderlineOptions());

		_customisationListener.customized();
	}
}
