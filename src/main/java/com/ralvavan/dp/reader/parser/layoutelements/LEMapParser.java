/*
 * Builds a map layout element from SAX start tags: map options, a start position, annotations,
 * toolbar items and three kinds of image button. Boolean flags record which element is open so
 * that the next fileSource is given to the right owner. The map flag is cleared by its first
 * fileSource, and the button flags are cleared by their end tags. While the inherited
 * _actionParser is set, both handlers return right after the base class, leaving those elements to
 * it.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapCoordinatesGPS;
import com.ralvavan.dp.reader.model.layoutelements.map.MapImageButtonDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapStartPosition;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEMapParser extends LEParser<LEMapDescription> {

	/**
	 * Routing flags for fileSource; when more than one is set, the order in the fileSource branch
	 * decides the owner.
	 */
	boolean _isMap = false;
	boolean _isImageButton = false;
	boolean _isImageButtonFullScreen = false;
	boolean _isImageButtonQuitFullScreen = false;

	public LEMapParser(AVEDocument aveDocument) {
		super(aveDocument);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		
		// Inside an action, end tags belong to the action parser and must not clear the button
		// flags.
		if(_actionParser!=null){
			return;
		}
		
		// _isMap is not cleared here; the fileSource branch clears it.
		if (localName.contentEquals("imageButton")) {
			_isImageButton = false;
		} else if (localName.contentEquals("imageButtonFullScreen")) {
			_isImageButtonFullScreen = false;
		} else if (localName.contentEquals("imageButtonQuitFullScreen")) {
			_isImageButtonQuitFullScreen = false;
		}

	}

	@Override
	public LEMapDescription getLayoutElementDescription() {
		if (_layoutElementDescription == null) {
			_layoutElementDescription = new LEMapDescription();
			_layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
		}
		return _layoutElementDescription;
	}

	@Override
	public boolean isParsingChildLayoutElement() {
		return false;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		if(_actionParser!=null){
			return;
		}
		
		if (localName.contentEquals("map")) {
			_isMap = true;

			// Each map option is applied only when its attribute is present, so absent attributes
			// leave the description unchanged.
			if (attributes.getValue("mapType") != null) {
				_layoutElementDescription.setMapType(LEMapDescription.LEMapType
						.getMapType(Constants.parseInt(attributes
								.getValue("mapType"))));
			}

			if (attributes.getValue("panEnabled") != null) {
				_layoutElementDescription.setPanEnabl(Constants
						.parseBoolean(attributes.getValue("panEnabled")));
			}

			if (attributes.getValue("showUserLocation") != null) {
				_layoutElementDescription.setShowUserLocation(Constants
						.parseBoolean(attributes.getValue("showUserLocation")));
			}

			if (attributes.getValue("zoomEnabled") != null) {
				_layoutElementDescription.setZoomEnabl(Constants
						.parseBoolean(attributes.getValue("zoomEnabled")));
			}

		} else if (localName.contentEquals("startPosition")) {
			// Coordinates, meters and zoom are read with the Constants parse helpers.
			MapCoordinatesGPS coordinates = new MapCoordinatesGPS();
			coordinates.setLatitude(Constants.parseFloat(attributes
					.getValue("latitude")));
			coordinates.setLongitude(Constants.parseFloat(attributes
					.getValue("longitude")));

			MapStartPosition startPosition = new MapStartPosition();
			startPosition.setLatLng(coordinates);
			startPosition.setLatitudinalMeters(Constants.parseFloat(attributes
					.getValue("latitudinalMeters")));
			startPosition.setLongitudinalMeters(Constants.parseFloat(attributes
					.getValue("longitudinalMeters")));
			startPosition.setZoom(Constants.parseInt(attributes
					.getValue("zoom")));

			_layoutElementDescription
					.setStartPosition(startPosition);

		} else if (localName.contentEquals("imageButton")) {
			// Each imageButton creates a new toolbar button, replacing any earlier one.
			_isImageButton = true;
			MapImageButtonDescription button = new MapImageButtonDescription();
			_layoutElementDescription
					.setToolBarImageButton(button);
		} else if (localName.contentEquals("item")) {
			// The integer mapItem attribute is turned into an item value through getMapItem.
			_layoutElementDescription.setToolBarItems(LEMapDescription.LEMapItems
					.getMapItem(Constants.parseInt(attributes
							.getValue("mapItem"))));
		} else if (localName.contentEquals("imageButtonFullScreen")) {
			_isImageButtonFullScreen = true;

			MapImageButtonDescription button = new MapImageButtonDescription();
			_layoutElementDescription
					.setImageButtonFullScreen(button);

		} else if (localName.contentEquals("imageButtonQuitFullScreen")) {
			_isImageButtonQuitFullScreen = true;

			MapImageButtonDescription button = new MapImageButtonDescription();
			_layoutElementDescription
					.setImageButtonQuitFullScreen(button);

		} else if (localName.contentEquals("annotation")) {
			MapCoordinatesGPS coordinates = new MapCoordinatesGPS();
			coordinates.setLatitude(Constants.parseFloat(attributes
					.getValue("latitude")));
			coordinates.setLongitude(Constants.parseFloat(attributes
					.getValue("longitude")));

			// Annotations are appended in document order, with the pin color mapped from its
			// integer attribute.
			MapAnnotationDescription annotationDescription = new MapAnnotationDescription();

			annotationDescription.setLatLng(coordinates);
			annotationDescription
					.setPinColor(MapAnnotationDescription.MapPinColor.getPinColor(Constants
							.parseInt(attributes.getValue("pinColor"))));
			annotationDescription.setTitle(attributes.getValue("title"));
			annotationDescription.setSubTitle(attributes.getValue("subtitle"));
			annotationDescription.setShowCallOut(Constants
					.parseBoolean(attributes.getValue("showCallOut")));

			_layoutElementDescription.getAnnotations().add(annotationDescription);

		} else if (localName.contentEquals("fileSource")) {
			MapImageButtonDescription button = null;
			FileSource fileSource = null;

			// The map takes the first fileSource after its start tag. If, for example, an
			// imageButton appears before the map's own fileSource, that button's file goes to the
			// map and the button gets none.
			if (_isMap) {
				fileSource = parserFileSource(attributes);
				_layoutElementDescription.setFileSource(fileSource);
				_isMap = false;
				return;
			} else if (_isImageButton) {
				button = _layoutElementDescription.getToolBarImageButton();
			} else if (_isImageButtonFullScreen) {
				button = _layoutElementDescription.getImageButtonFullScreen();
			} else if (_isImageButtonQuitFullScreen) {
				button = _layoutElementDescription
						.getImageButtonQuitFullScreen();
			} else {
				// A fileSource outside the map and the three buttons is ignored.
				return;
			}

			fileSource = parserFileSource(attributes);
			button.setFileSource(fileSource);
		}
	}
}
