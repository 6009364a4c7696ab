/*
 * Builds and shows three alert dialogs entirely in code: an error message whose OK button finishes
 * a given activity, a scrolling instructions page, and a settings page with two checkboxes bound
 * to PlayerSettings. Each show method makes a fresh AlertDialog.Builder on the stored context. It
 * takes icons and images from AFPlayerRessources and every visible string from AFLocalizedStrings
 * by key. It keeps the created dialog in a field so the button listener can reach it. The
 * PlayerSettings instance is fetched once in the constructor, and the settings dialog both reads
 * it and writes to it.
 */
package com.ralvavan.playerscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.playerscreen.globalization.AFLocalizedStrings;
import com.ralvavan.utils.players.PlayerSettings;

public class AFDialogManager {

	/**
	 * Context for every builder and view made here; showing an AlertDialog needs a context that
	 * can host a window, such as an Activity.
	 */
	private Context _context = null;
	
	/**
	 * Dialogs are kept in fields so the anonymous button listeners can reach them; each show
	 * method overwrites its field on every call.
	 */
	private AlertDialog _settingsDial = null;
	private AlertDialog _instructionsDial = null;
	private AlertDialog _errorDial = null;
	
	/**
	 * Shared settings object; the settings dialog's checkboxes write into it directly and its OK
	 * button calls save().
	 */
	private PlayerSettings _playerSettings = null;
	
	public AFDialogManager(Context context) {
		_context = context;
		_playerSettings = PlayerSettings.getInstance(_context);
	}
	
	
	/**
	 * Shows msgError as white text in a padded container. The OK button closes the dialog and
	 * finishes app. Because the dialog is cancelable and has no cancel listener, closing it with
	 * back only dismisses it and leaves app running.
	 */
	public void showErrorComicExist(final Activity app, String msgError)
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
	   	builder.setCancelable(true);
	   	builder.setIcon(AFPlayerRessources.getInstance(_context).ic_menu_instructions);
	   	builder.setTitle(AFLocalizedStrings.getInstance().getString("dialog_error_title"));
	   
	   	LinearLayout scrollViewContainer = new LinearLayout(_context);
	   	scrollViewContainer.setPadding(10, 10, 10, 10);
	   	LinearLayout.LayoutParams scrollViewContainerParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	   	scrollViewContainerParam.gravity = Gravity.CENTER_HORIZONTAL;
	   	scrollViewContainer.setLayoutParams(scrollViewContainerParam);
	   	
	   	TextView msg = new TextView(_context);
	   	// Text colour is fixed to white on every text view in this class, whatever the dialog
	   	// theme is.
	   	msg.setTextColor(Color.parseColor("#FFFFFF"));
	   	msg.setText(msgError);
	   	LinearLayout.LayoutParams paramsTextMsg = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	paramsTextMsg.weight = 1;
	   	msg.setLayoutParams(paramsTextMsg);

	   	scrollViewContainer.addView(msg);
	   	
	   	builder.setView(scrollViewContainer);
	   	_errorDial = builder.create();
	   	
	   	builder.setNeutralButton(AFLocalizedStrings.getInstance().getString("dialog_button_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_errorDial.dismiss();
				app.finish();
			}
		});
	   	
	   	// show() builds a dialog from the builder's current state, so it includes the OK button
	   	// set just above.
	   	builder.show();
	}

	
	
	/**
	 * The outer vertical LinearLayout, centred with 5 dp padding, holds a ScrollView. The
	 * ScrollView holds one vertical LinearLayout with the title, the zones image, three zone
	 * sections and four footer lines. The ScrollView lets the long text scroll inside the dialog
	 * when it is taller than the screen.
	 */
	public void showInstructionsDialog()
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
	   	builder.setCancelable(true);
	   	builder.setIcon(AFPlayerRessources.getInstance(_context).ic_dialog_instructions);
	   	builder.setTitle(AFLocalizedStrings.getInstance().getString("dialog_instructions_title"));
	   	LinearLayout scrollViewSuperContainer = new LinearLayout(_context);
	   	scrollViewSuperContainer.setGravity(Gravity.CENTER);
	   	scrollViewSuperContainer.setOrientation(LinearLayout.VERTICAL);
	   	// 5 dp is converted to pixels once. The same value pads the outer container and the scroll
	   	// content, so the text sits 10 dp in from the dialog edge in total.
	   	int pad = Pixels.convertDipsToPixels(5);
	   	scrollViewSuperContainer.setPadding(pad, pad, pad, pad);
	   	LinearLayout.LayoutParams scrollViewSuperContainerParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	scrollViewSuperContainer.setLayoutParams(scrollViewSuperContainerParam);
	   	
	   	// A ScrollView takes only one direct child, so all rows go into scrollViewContainer and
	   	// only that container is added to it.
	   	ScrollView scrollView = new ScrollView(_context);
	   	LinearLayout.LayoutParams scrollViewParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	scrollView.setLayoutParams(scrollViewParam);
	   	
	   	LinearLayout scrollViewContainer = new LinearLayout(_context);
	   	scrollViewContainer.setOrientation(LinearLayout.VERTICAL);
	   	LinearLayout.LayoutParams scrollViewContainerParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	scrollViewContainer.setLayoutParams(scrollViewContainerParam);
	   	scrollViewContainer.setPadding(pad, pad, pad, pad);
	   	
	   	
	   	TextView title1 = new TextView(_context);
	   	title1.setTextColor(Color.parseColor("#FFFFFF"));
	   	// The title, the image and each section heading get 10 dp of top padding to separate the
	   	// blocks. The content lines under a heading get none, so they sit directly below it.
	   	title1.setPadding(0, Pixels.convertDipsToPixels(10), 0, 0);
	   	title1.setText(AFLocalizedStrings.getInstance().getString("instructions_title"));
	   	LinearLayout.LayoutParams paramsTitle1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	paramsTitle1.weight = 1;
	   	title1.setLayoutParams(paramsTitle1);
	   	
	   	
	   	ImageView zonesMap = new ImageView(_context);
	   	zonesMap.setPadding(0, Pixels.convertDipsToPixels(10), 0, 0);
	   	// CENTER_INSIDE scales the zones image down to fit without cropping and never enlarges it.
	   	zonesMap.setScaleType(ScaleType.CENTER_INSIDE);
	   	zonesMap.setImageBitmap(AFPlayerRessources.getInstance(_context).zone_lecture);
	   	LinearLayout.LayoutParams paramsZonesMap = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	paramsZonesMap.gravity = Gravity.CENTER_HORIZONTAL;
	   	zonesMap.setLayoutParams(paramsZonesMap);
	   	
	   	
	   	// Each section is a heading TextView followed by its content lines. Every string is looked
	   	// up by key, and zone 3's content is split over three keys.
	   	TextView zone1Title = new TextView(_context);
	   	zone1Title.setTextColor(Color.parseColor("#FFFFFF"));
	   	zone1Title.setPadding(0, Pixels.convertDipsToPixels(10), 0, 0);
	   	zone1Title.setText(AFLocalizedStrings.getInstance().getString("instructions_zone1_title"));
	   	LinearLayout.LayoutParams paramsZone1Title = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	paramsZone1Title.weight = 1;
	   	zone1Title.setLayoutParams(paramsZone1Title);
	   	
	   	TextView zone1Content = new TextView(_context);
	   	zone1Content.setTextColor(Color.parseColor("#FFFFFF"));
	   	zone1Content.setText(AFLocalizedStrings.getInstance().getString("instructions_zone1_content"));
	   	LinearLayout.LayoutParams paramsZone1Content = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	paramsZone1Content.weight = 1;
	   	zone1Content.setLayoutParams(paramsZone1Content);
	   	
	   	
	   	TextView zone2Title = new TextView(_context);
	   	zone2Title.setTextColor(Color.parseColor("#FFFFFF"));
	   	zone2Title.setPadding(0, Pixels.convertDipsToPixels(10), 0, 0);
	   	zone2Title.setText(AFLocalizedStrings.getInstance().getString("instructions_zone2_title"));
	   	LinearLayout.LayoutParams paramsZone2Title = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	paramsZone2Title.weight = 1;
	   	zone2Title.setLayoutParams(paramsZone2Title);
	   	
	   	TextView zone2Content = new TextView(_context);
	   	zone2Content.setTextColor(Color.parseColor("#FFFFFF"));
	   	zone2Content.setText(AFLocalizedStrings.getInstance().getString("instructions_zone2_content"));
	   	LinearLayout.LayoutParams paramsZone2Content = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	paramsZone2Content.weight = 1;
	   	zone2Content.setLayoutParams(paramsZone2Content);
	   	
	   	
	   	TextView zone3Title = new TextView(_context);
	   	zone3Title.setTextColor(Color.parseColor("#FFFFFF"));
	   	zone3Title.setPadding(0, Pixels.convertDipsToPixels(10), 0, 0);
	   	zone3Title.setText(AFLocalizedStrings.getInstance().getString("instructions_zone3_title"));
	   	LinearLayout.LayoutParams paramsZone3Title = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	paramsZone3Title.weight = 1;
	   	zone3Title.setLayoutParams(paramsZone3Title);
	   	
	   	TextView zone3Part1 = new TextView(_context);
	   	zone3Part1.setTextColor(Color.parseColor("#FFFFFF"));
	   	zone3Part1.setText(AFLocalizedStrings.getInstance().getString("instructions_zone3_content_part1"));
	   	LinearLayout.LayoutParams paramsZone3Part1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	paramsZone3Part1.weight = 1;
	   	zone3Part1.setLayoutParams(paramsZone3Part1);

	   	TextView zone3Part2 = new TextView(_context);
	   	zone3Part2.setTextColor(Color.parseColor("#FFFFFF"));
	   	zone3Part2.setText(AFLocalizedStrings.getInstance().getString("instructions_zone3_content_part2"));
	   	LinearLayout.LayoutParams paramsZone3Part2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	paramsZone3Part2.weight = 1;
	   	zone3Part2.setLayoutParams(paramsZone3Part2);
	   	
	   	TextView zone3Part3 = new TextView(_context);
	   	zone3Part3.setTextColor(Color.parseColor("#FFFFFF"));
	   	zone3Part3.setText(AFLocalizedStrings.getInstance().getString("instructions_zone3_content_part3"));
	   	LinearLayout.LayoutParams paramsZone3Part3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	paramsZone3Part3.weight = 1;
	   	zone3Part3.setLayoutParams(paramsZone3Part3);
	   	
	   	// The footer text is spread over four keys, each shown as its own TextView; only the first
	   	// one gets top padding.
	   	TextView footer1 = new TextView(_context);
	   	footer1.setTextColor(Color.parseColor("#FFFFFF"));
	   	footer1.setPadding(0, Pixels.convertDipsToPixels(10), 0, 0);
	   	footer1.setText(AFLocalizedStrings.getInstance().getString("instructions_footer_part1"));
	   	LinearLayout.LayoutParams paramsFooter1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	paramsFooter1.weight = 1;
	   	footer1.setLayoutParams(paramsFooter1);
	   	
	   	TextView footer2 = new TextView(_context);
	   	footer2.setTextColor(Color.parseColor("#FFFFFF"));
	   	footer2.setText(AFLocalizedStrings.getInstance().getString("instructions_footer_part2"));
	   	LinearLayout.LayoutParams paramsFooter2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	paramsFooter2.weight = 1;
	   	footer2.setLayoutParams(paramsFooter2);
	   	
	   	TextView footer3 = new TextView(_context);
	   	footer3.setTextColor(Color.parseColor("#FFFFFF"));
	   	footer3.setText(AFLocalizedStrings.getInstance().getString("instructions_footer_part3"));
	   	LinearLayout.LayoutParams paramsFooter3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	paramsFooter3.weight = 1;
	   	footer3.setLayoutParams(paramsFooter3);
	   	
	   	TextView footer4 = new TextView(_context);
	   	footer4.setTextColor(Color.parseColor("#FFFFFF"));
	   	footer4.setText(AFLocalizedStrings.getInstance().getString("instructions_footer_part4"));
	   	LinearLayout.LayoutParams paramsFooter4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   	paramsFooter4.weight = 1;
	   	footer4.setLayoutParams(paramsFooter4);
	   	
	   	
	   	
	   	// The order of addView calls is the order on screen from top to bottom.
	   	scrollViewContainer.addView(title1);
	   	scrollViewContainer.addView(zonesMap);
	   	scrollViewContainer.addView(zone1Title);
	   	scrollViewContainer.addView(zone1Content);
	   	scrollViewContainer.addView(zone2Title);
	   	scrollViewContainer.addView(zone2Content);
	   	scrollViewContainer.addView(zone3Title);
	   	scrollViewContainer.addView(zone3Part1);
	   	scrollViewContainer.addView(zone3Part2);
	   	scrollViewContainer.addView(zone3Part3);
	   	scrollViewContainer.addView(footer1);
	   	scrollViewContainer.addView(footer2);
	   	scrollViewContainer.addView(footer3);
	   	scrollViewContainer.addView(footer4);
	   	
	   	scrollView.addView(scrollViewContainer);
	   	
	   	scrollViewSuperContainer.addView(scrollView);
	   	builder.setView(scrollViewSuperContainer);
	   	// The OK listener dismisses through _instructionsDial. That field is assigned by create()
	   	// below, before the dialog is shown and before it can be clicked.
	   	builder.setNeutralButton(AFLocalizedStrings.getInstance().getString("dialog_button_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_instructionsDial.dismiss();
			}
		});
	   	
	   	_instructionsDial = builder.create();
	   	// FLAG_FULLSCREEN is set on the dialog window before show(), so the status bar is hidden
	   	// from the moment the instructions appear.
	   	_instructionsDial.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
	   	_instructionsDial.show();
	}
	
	
	
	/**
	 * Builds a TableLayout with two rows, one for the mask option and one for the keypad option.
	 * In each row a label with weight 1 takes the spare width and a checkbox sits at its natural
	 * size on the right.
	 */
	public void showSettingDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setCancelable(true);
		builder.setIcon(AFPlayerRessources.getInstance(_context).ic_dialog_settings);
		builder.setTitle(AFLocalizedStrings.getInstance().getString("dialog_settings_title"));
		
		TableLayout settingsContainer = new TableLayout(_context);
		settingsContainer.setOrientation(TableLayout.VERTICAL);
		settingsContainer.setGravity(Gravity.CENTER);
		// The table gets 10 dp of padding on all sides, and each row adds another 10 dp on the
		// left and right only, so labels start 20 dp from the table edge.
		int padding = Pixels.convertDipsToPixels(10);
		settingsContainer.setPadding(padding, padding, padding, padding);
		settingsContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		TableRow maskSettingContainer = new TableRow(_context);
		maskSettingContainer.setOrientation(TableRow.HORIZONTAL);
		int padding2 = Pixels.convertDipsToPixels(10);
		maskSettingContainer.setPadding(padding2, 0, padding2, 0);
		maskSettingContainer.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		TextView maskLabel = new TextView(_context);
		maskLabel.setText(AFLocalizedStrings.getInstance().getString("settings_mask"));
		maskLabel.setTextColor(Color.parseColor("#FFFFFF"));
		TableRow.LayoutParams maskLabelParam = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		maskLabelParam.weight = 1;
		maskLabel.setLayoutParams(maskLabelParam);
		
		CheckBox maskCBox = new CheckBox(_context);
		// WRAP_CONTENT keeps the checkbox at its own size, so the weighted label takes the rest of
		// the row.
		maskCBox.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		maskSettingContainer.addView(maskLabel);
		maskSettingContainer.addView(maskCBox);
		
		
		TableRow keypadSettingContainer = new TableRow(_context);
		keypadSettingContainer.setOrientation(TableRow.HORIZONTAL);
		int padding3 = Pixels.convertDipsToPixels(10);
		keypadSettingContainer.setPadding(padding3, 0, padding3, 0);
		keypadSettingContainer.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		TextView keypadLabel = new TextView(_context);
		keypadLabel.setText(AFLocalizedStrings.getInstance().getString("settings_keypad"));
		keypadLabel.setTextColor(Color.parseColor("#FFFFFF"));
		TableRow.LayoutParams keypadLabelParam = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		keypadLabelParam.weight = 1;
		keypadLabel.setLayoutParams(maskLabelParam);
		
		CheckBox keypadCBox = new CheckBox(_context);
		keypadCBox.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		keypadSettingContainer.addView(keypadLabel);

		keypadSettingContainer.addView(keypadCBox);
		
		// The mask row is added before the keypad row, which sets their order on screen.
		settingsContainer.addView(maskSettingContainer);
		settingsContainer.addView(keypadSettingContainer);
		
		builder.setView(settingsContainer);
		_settingsDial = builder.create();
		
		// Each checkbox is set from the current setting before its listener is attached, so this
		// first setChecked does not trigger the listener and write the value back.
		maskCBox.setChecked(_playerSettings.isDisplayMask());
		maskCBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Every toggle goes straight into _playerSettings. The only save() call in this
				// class is in the OK button below, so closing the dialog with back never reaches
				// it.
				_playerSettings.setDisplayMask(isChecked);
			}
		});

		keypadCBox.setChecked(_playerSettings.isKeypadActivated());
		keypadCBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_playerSettings.setKeypadActivated(isChecked);
			}
		});
		
		builder.setNeutralButton(AFLocalizedStrings.getInstance().getString("dialog_button_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_settingsDial.dismiss();
				// Settings are saved when OK is pressed, after the toggles made while the dialog
				// was open.
				_playerSettings.save();
			}
		});
		builder.show();
	}
}
