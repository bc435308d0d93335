/*
 * Builds the screens of a printer-control app from one Fragment class, picking a layout by the
 * "index" argument: an error page, a print page, a prepare page with movement and temperature
 * controls, a terminal page and two test pages. Views found during inflation are kept in static
 * fields, so every instance shares them, and each field holds whatever the latest inflation of its
 * page put there. Spinner choices and the SD/local switch are saved to the default
 * SharedPreferences and restored when a page is inflated again, while custom command buttons are
 * reloaded from preferences in onResume. Touch listeners refresh the file spinners, either by
 * sending G-code to the printer or by listing a local directory, and tint the arrow buttons while
 * they are pressed.
 */
package com.soltelin.controller;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltelin.lib.MyAlertBox;
import com.soltelin.lib.MyAlertBoxWithCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * Serves as the item-selection listener for the step and temperature spinners, using each
 * spinner's id as part of the preference key.
 */
public class MainFragment extends Fragment implements AdapterView.OnItemSelectedListener {

	
	/**
	 * Fetched in onCreateView; onResume and the listeners use it, so they depend on onCreateView
	 * having run first.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * Static flag meaning the activity's current Intent has not yet been handled; onResume reads
	 * it and clears it, so the Intent is acted on only once.
	 */
	static boolean flagNewIntent;
	
	/**
	 * Prepare-page views; they are assigned only when index 2 is inflated and stay null until
	 * then.
	 */
	static LinearLayout containerPrepare;
	static TextView txtExtruder;
	static TextView txtTerminalSmallPrepare;
	static LinearLayout llTerminalSmallPrepare;
	static TextView txtDummyBottomPrepare;

	/**
	 * Print-page views; they are assigned only when index 1 is inflated.
	 */
	static LinearLayout containerPrint;
	static LinearLayout llTerminalSmallPrint;
	static TextView txtTerminalSmallPrint;
	static TextView txtDummyBottomPrint;

	
    /**
     * Position and temperature displays: names ending in "bis" come from the print page, the
     * others from the prepare page, because the same view ids are looked up in two different
     * layouts.
     */
    static ImageButton btnHome;
    static ImageView imgHome;
    static ImageView imgHomeBis;
    static TextView positionX;
    static TextView positionY;
    static TextView positionZ;
    static TextView positionZbis;
    static TextView positionE;
    static TextView temperatureExtruder1;
    static TextView temperatureExtruder2;
    static TextView temperatureBed;
    static TextView temperatureExtruder1bis;
    static TextView temperatureExtruder2bis;
    static TextView temperatureBedbis;

    /**
     * Test-page views, assigned when index 4 is inflated.
     */
    static Button btnTest1;
    static Button btnTest2;
    static TextView out1;
    static TextView out2;
    
    
    static TextView btnCustomCmdMore;
    
    static RadioGroup switchSd;
    static RadioButton switchSd1;
    static RadioButton switchSd2;
    static Button btnStart;
    static Button btnStart2;
    static Button btnStop;
    static Button btnStop2;
    static Button btnReconnect;
    static Button btnUpload2;
    static Button btnMotorsOff;
    static Button btnTemperaturesOff;
    /**
     * One slot per custom command button, filled on the prepare page and read by onResume and by
     * the More/Less toggle.
     */
    static Button[] btnCustomCmd = new Button[K.N_CUSTOM_COMMANDS];
    
    static LinearLayout layoutSd1;
    static LinearLayout layoutSd2;
    static LinearLayout layoutProgressPrint;
    static TextView progressPrintTxt1, progressPrintTxt2, progressPrintTxt3;
    static ProgressBar progressPrintBar;

    
    static LinearLayout layoutXY;

    static Spinner spinnerXYstep;
    static Spinner spinnerZstep;
    static Spinner spinnerExtruder1;
    static Spinner spinnerExtruder2;
    static Spinner spinnerBed;
    static Spinner spinnerFan;
    static Spinner spinnerSdFiles;
    static Spinner spinnerSd2Files;
    
    static LinearLayout layoutTemperatureExtruder1;
    static LinearLayout layoutTemperatureExtruder2;
    static LinearLayout layoutTemperatureBed;
    static Button btnExtruder1;
    static Button btnExtruder2;
    static Button btnBed;
    static Button btnFan;

    /**
     * Each adapter keeps a reference to one of the static lists below, so clearing or adding to
     * SdFiles or Sd2Files and then calling notifyDataSetChanged changes what the spinner shows.
     */
    static ArrayAdapter<String> adapterSdFiles;
    static ArrayAdapter<String> adapterSd2Files;
    /**
     * SdFiles holds names from the printer's SD card and Sd2Files holds names from the local
     * G-code directory; being static, both survive re-inflation of the print page.
     */
    static ArrayList<String> SdFiles = new ArrayList<String>();
    static ArrayList<String> Sd2Files = new ArrayList<String>();

    /**
     * Terminal-page views, assigned when index 3 is inflated.
     */
    static ScrollView viewTerminal;
    static TextView txtTerminal;
    
    ViewTreeObserver observer;
    
    
    static MainFragment newInstance(int sectionNumber) {
    	MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        // Stores sectionNumber + 1, so section 0 opens the print page (index 1), section 1 opens
        // the prepare page, and so on; index 0, the error page, would need sectionNumber -1.
        args.putInt("index", sectionNumber + 1);
        fragment.setArguments(args);
        return fragment;
    }

    public MainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// An index outside 0 to 5 matches no branch, so rootView stays null and null is returned
    	// as the view.
    	int index = getArguments().getInt("index");
    	MainActivity.mLogSystem.write("onCreateView() - index = " +index, this);
    	mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	
    	View rootView = null;

    	if (index == 0) {
        	rootView = inflater.inflate(R.layout.fragment_error, container, false);
    	}

    	
    	if (index == 1) {
    		rootView = inflater.inflate(R.layout.fragment_print, container, false);

    		containerPrint = rootView.findViewById(R.id.container);

    		layoutSd1 = rootView.findViewById(R.id.layoutSd1);
    		layoutSd2 = rootView.findViewById(R.id.layoutSd2);
    		
    		positionZbis = rootView.findViewById(R.id.positionZ);
    		temperatureExtruder1bis = rootView.findViewById(R.id.temperatureExtruder1);
    		temperatureExtruder2bis = rootView.findViewById(R.id.temperatureExtruder2);
    		temperatureBedbis = rootView.findViewById(R.id.temperatureBed);

    		switchSd = rootView.findViewById(R.id.switchSd);
    		switchSd1 = rootView.findViewById(R.id.switchSd1);
    		switchSd2 = rootView.findViewById(R.id.switchSd2);
    		
    		// Both radio buttons read the same preference with default true, so a fresh install
    		// starts on the printer SD list and the two buttons are set opposite to each other.
    		switchSd1.setChecked(mSharedPreferences.getBoolean("pref_hiddenSwitchSd", true));
    		switchSd2.setChecked(!mSharedPreferences.getBoolean("pref_hiddenSwitchSd", true));
    		
    		// Only switchSd1 gets a listener; inside the RadioGroup, checking switchSd2 unchecks
    		// switchSd1, which fires the listener with false, so one listener covers both choices.
    		switchSd1.setOnCheckedChangeListener(switchSd_OnCheckedChanged);
    		
    		btnStart = rootView.findViewById(R.id.btnStart);
    		btnStop = rootView.findViewById(R.id.btnStop);
    		btnReconnect = rootView.findViewById(R.id.btnReconnect);
    		
    		btnStart2 = rootView.findViewById(R.id.btnStart2);
    		btnStop2 = rootView.findViewById(R.id.btnStop2);
    		btnUpload2 = rootView.findViewById(R.id.btnUpload2);
    		
    		btnHome = rootView.findViewById(R.id.btnHome);
    		
    		btnTemperaturesOff = rootView.findViewById(R.id.btnTemperaturesOff);	
    		btnMotorsOff = rootView.findViewById(R.id.btnMotorsOff);	

    		// The static lists outlive the view: the placeholder goes only into an empty list.
    		if (SdFiles.isEmpty()) SdFiles.add(getString(R.string.SdFiles_emptyList));
    		if (Sd2Files.isEmpty()) Sd2Files.add(getString(R.string.Sd2Files_emptyList));
    		spinnerSdFiles = rootView.findViewById(R.id.spinnerSdFiles);
    		spinnerSd2Files = rootView.findViewById(R.id.spinnerSd2Files);

    		adapterSdFiles = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, SdFiles);
    		adapterSdFiles.setDropDownViewResource(android.R.layout.simple_list_item_1);
    		spinnerSdFiles.setAdapter(adapterSdFiles);
        	// Touching this spinner asks the printer for a fresh SD listing.
        	spinnerSdFiles.setOnTouchListener(spinnerSdFiles_OnTouch);

    		adapterSd2Files = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, Sd2Files);
    		adapterSd2Files.setDropDownViewResource(android.R.layout.simple_list_item_1);
    		spinnerSd2Files.setAdapter(adapterSd2Files);
        	spinnerSd2Files.setOnTouchListener(spinnerSd2Files_OnTouch);
    		
    		layoutProgressPrint = rootView.findViewById(R.id.layoutProgressPrint);
    		// INVISIBLE rather than GONE keeps the progress row's space in the layout, so showing
    		// it later does not shift the page.
    		layoutProgressPrint.setVisibility(LinearLayout.INVISIBLE);
    		progressPrintTxt1 = rootView.findViewById(R.id.progressPrintTxt1);
    		progressPrintTxt2 = rootView.findViewById(R.id.progressPrintTxt2);
    		progressPrintTxt3 = rootView.findViewById(R.id.progressPrintTxt3);
    		progressPrintBar = rootView.findViewById(R.id.progressPrintBar);

    		txtTerminalSmallPrint = rootView.findViewById(R.id.txtTerminalSmall);
    		// ScrollingMovementMethod lets the small terminal TextView scroll its own text.
    		txtTerminalSmallPrint.setMovementMethod(new ScrollingMovementMethod());
    		
    		llTerminalSmallPrint = rootView.findViewById(R.id.layout6);   

    		txtDummyBottomPrint = rootView.findViewById(R.id.dummy_bottom);

    		// The print page's home button gets the same press tinting as the arrows; its id is
    		// not one of the homing ids, so setColorFilter does not tint imgHome for it.
    		buttonArrowSetup(rootView.findViewById(R.id.btnHome));

        	imgHomeBis = rootView.findViewById(R.id.btnHome);
            
    		//set image button width = height
    		imgHomeBis.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        		 int n = 0;
        		 @Override
        		 public void onGlobalLayout() {
        			 n++;
        			 int h = imgHomeBis.getHeight();
        			 // The 5-pixel tolerance ends the cycle: resizing triggers another layout pass
        			 // and this listener again, but once width is within 5 px of height nothing
        			 // changes. Example: height 96 and width 180 set the width to 96, and the next
        			 // pass sees a difference of 0 and does nothing.
        			 if (Math.abs(imgHomeBis.getWidth()-h) > 5)	{
        	    		 imgHomeBis.getLayoutParams().width = h;
            			 imgHomeBis.requestLayout();
        			 }
        		 }
        	});
    		// Runs the switch listener once by hand, with a null button it never reads, so the SD
    		// or local layout matches the restored check state; the setChecked calls above ran
    		// before the listener was attached. It also writes the same value back to preferences.
    		switchSd_OnCheckedChanged.onCheckedChanged(null, switchSd1.isChecked());
    	} //if (index == 1) 

    	
    	if (index == 2) {
    		rootView = inflater.inflate(R.layout.fragment_prepare, container, false);

    		containerPrepare = rootView.findViewById(R.id.container);
    		
    		spinnerXYstep = rootView.findViewById(R.id.spinnerXYstep);
    		spinnerZstep = rootView.findViewById(R.id.spinnerZstep);

    		positionX = rootView.findViewById(R.id.positionX);
    		positionY = rootView.findViewById(R.id.positionY);
    		positionZ = rootView.findViewById(R.id.positionZ);
			positionE = rootView.findViewById(R.id.positionE);
    		temperatureExtruder1 = rootView.findViewById(R.id.temperatureExtruder1);
    		temperatureExtruder2 = rootView.findViewById(R.id.temperatureExtruder2);
    		temperatureBed = rootView.findViewById(R.id.temperatureBed);

    		txtExtruder = rootView.findViewById(R.id.txtE);
    		btnCustomCmdMore = rootView.findViewById(R.id.btnCustomCmdMore);
    		btnCustomCmdMore.setOnClickListener(btnCustomCmdMore_onClick); 	
    		// Each id from "btnCustomCmd1" up to the array length is looked up by name in the
    		// layout; buttons past K.N_CUSTOM_COMMANDS_VISIBLE start hidden until "More" is
    		// tapped.
    		for (int i=1; i<=btnCustomCmd.length; i++) {
    			int resId = getResources().getIdentifier("btnCustomCmd" + i, "id", getActivity().getPackageName());
    			btnCustomCmd[i-1] = rootView.findViewById(resId);
    			if (i>K.N_CUSTOM_COMMANDS_VISIBLE) btnCustomCmd[i-1].setVisibility(View.GONE);
    		}

    		String[] dataXY = getResources().getStringArray(R.array.spinner_stepXY);
    		String[] dataZ = getResources().getStringArray(R.array.spinner_stepZ);
    		ArrayList<String> XYstep = new ArrayList<String>(Arrays.asList(dataXY));
    		ArrayList<String> Zstep = new ArrayList<String>(Arrays.asList(dataZ));
    		ArrayAdapter<String> adapterXYstep = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_right, XYstep);
    		ArrayAdapter<String> adapterZstep = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_right, Zstep);
    		adapterXYstep.setDropDownViewResource(android.R.layout.simple_list_item_1);
    		adapterZstep.setDropDownViewResource(android.R.layout.simple_list_item_1);
    		spinnerXYstep.setAdapter(adapterXYstep);
    		spinnerZstep.setAdapter(adapterZstep);
    		// Spinner ids are replaced with fixed numbers (1, 2, 10, 11, 20) because
    		// onItemSelected builds the preference key from the id; the XY step, for example, is
    		// stored under "pref_hiddenSpinner1".
    		spinnerXYstep.setId(1);
    		spinnerZstep.setId(2);
    		// The saved text is looked up in the adapter by value. On first run the default "" is
    		// not in the list, and getPosition returns -1.
    		spinnerXYstep.setSelection(adapterXYstep.getPosition(mSharedPreferences.getString("pref_hiddenSpinner" + spinnerXYstep.getId(), "")));
    		spinnerZstep.setSelection(adapterZstep.getPosition(mSharedPreferences.getString("pref_hiddenSpinner" + spinnerZstep.getId(), "")));
    		spinnerXYstep.setOnItemSelectedListener(this);
    		spinnerZstep.setOnItemSelectedListener(this);

    		txtTerminalSmallPrepare = rootView.findViewById(R.id.txtTerminalSmall);
    		txtTerminalSmallPrepare.setMovementMethod(new ScrollingMovementMethod());
    		
    		llTerminalSmallPrepare = rootView.findViewById(R.id.layout6);   
    		
    		txtDummyBottomPrepare = rootView.findViewById(R.id.dummy_bottom);

    		// Masking with SCREENLAYOUT_SIZE_MASK keeps only the size class: small, normal, large,
    		// xlarge or undefined.
    		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    		switch (screenSize) {
    			case Configuration.SCREENLAYOUT_SIZE_SMALL:
    			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
    	    		if (App.isLandscape(getActivity())) {
                		// for screenSize small or normal in landscape mode display Terminal also in smallPrepare
                		llTerminalSmallPrepare.setVisibility(LinearLayout.VISIBLE);    			
                		txtExtruder.setVisibility(TextView.GONE);
    	    		} else {
                		// in portrait mode hide Terminal
    	    			llTerminalSmallPrepare.setVisibility(LinearLayout.GONE);    	    		
                		txtExtruder.setVisibility(TextView.VISIBLE);
    	    		}
    	    		break;
    	    	// Large, extra-large and undefined sizes have room for both the small terminal and
    	    	// the extruder label.
    	    	default:
    	    		llTerminalSmallPrepare.setVisibility(LinearLayout.VISIBLE);    			
            		txtExtruder.setVisibility(TextView.VISIBLE);
    	    	    break;
    		}
    		
    		imgHome = rootView.findViewById(R.id.btnHome);
    		buttonArrowSetup(rootView.findViewById(R.id.btnXleft));
    		buttonArrowSetup(rootView.findViewById(R.id.btnXright));
    		buttonArrowSetup(rootView.findViewById(R.id.btnYup));
    		buttonArrowSetup(rootView.findViewById(R.id.btnYdown));
    		buttonArrowSetup(rootView.findViewById(R.id.btnZup));
    		buttonArrowSetup(rootView.findViewById(R.id.btnZdown));
    		buttonArrowSetup(rootView.findViewById(R.id.btnEup));
    		buttonArrowSetup(rootView.findViewById(R.id.btnEdown));
    		buttonArrowSetup(rootView.findViewById(R.id.btnHomeX));
    		buttonArrowSetup(rootView.findViewById(R.id.btnHomeY));
    		buttonArrowSetup(rootView.findViewById(R.id.btnHomeZ));
    		buttonArrowSetup(rootView.findViewById(R.id.btnHomeAll));

    		layoutTemperatureExtruder1 = rootView.findViewById(R.id.layoutT1);
    		layoutTemperatureExtruder2 = rootView.findViewById(R.id.layoutT2);
    		layoutTemperatureBed = rootView.findViewById(R.id.layoutT3);

    		btnExtruder1 = rootView.findViewById(R.id.btnExtruder1);
    		btnExtruder2 = rootView.findViewById(R.id.btnExtruder2);
    		btnBed = rootView.findViewById(R.id.btnBed);
    		btnFan = rootView.findViewById(R.id.btnFan);

    		String[] dataExtruder = getResources().getStringArray(R.array.spinner_temperatureExtruder);
    		ArrayList<String> temperatureExtruder = new ArrayList<String>(Arrays.asList(dataExtruder));
    		ArrayAdapter<String> adapterTemperatureExtruder = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_right, temperatureExtruder);
    		adapterTemperatureExtruder.setDropDownViewResource(android.R.layout.simple_list_item_1);
    		spinnerExtruder1 = rootView.findViewById(R.id.spinnerExtruder1);
    		spinnerExtruder1.setAdapter(adapterTemperatureExtruder);
    		spinnerExtruder1.setId(10);
    		spinnerExtruder1.setSelection(adapterTemperatureExtruder.getPosition(mSharedPreferences.getString("pref_hiddenSpinner" + spinnerExtruder1.getId(), "")));
    		spinnerExtruder1.setOnItemSelectedListener(this);
    		spinnerExtruder2 = rootView.findViewById(R.id.spinnerExtruder2);
    		// Both extruder spinners share one adapter and so show the same list; their selections
    		// are still saved separately under ids 10 and 11.
    		spinnerExtruder2.setAdapter(adapterTemperatureExtruder);
    		spinnerExtruder2.setId(11);
    		spinnerExtruder2.setSelection(adapterTemperatureExtruder.getPosition(mSharedPreferences.getString("pref_hiddenSpinner" + spinnerExtruder2.getId(), "")));
    		spinnerExtruder2.setOnItemSelectedListener(this);

    		String[] dataBed = getResources().getStringArray(R.array.spinner_temperatureBed);
    		ArrayList<String> temperatureBed = new ArrayList<String>(Arrays.asList(dataBed));
    		ArrayAdapter<String> adapterTemperatureBed = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_right, temperatureBed);
    		adapterTemperatureBed.setDropDownViewResource(android.R.layout.simple_list_item_1);
    		spinnerBed = rootView.findViewById(R.id.spinnerBed);
    		spinnerBed.setAdapter(adapterTemperatureBed);
    		spinnerBed.setId(20);
    		spinnerBed.setSelection(adapterTemperatureBed.getPosition(mSharedPreferences.getString("pref_hiddenSpinner" + spinnerBed.getId(), "")));
    		spinnerBed.setOnItemSelectedListener(this);

    		layoutXY = rootView.findViewById(R.id.layoutXY);

    		//set XY layout height = 2/3 of width plus the step spinner height
    		layoutXY.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        		 int n = 0;
        		 @Override
        		 public void onGlobalLayout() {
        			 n++;
        			 // Integer math multiplies before dividing. A width of 600 and a spinner 48 px
        			 // high give 600*2/3 + 48 = 448, and a width of 601 gives 1202/3 = 400, so 448
        			 // again. The 5-pixel tolerance below stops the layout passes from repeating
        			 // once the height is close.
        			 int h = layoutXY.getWidth()*2/3+spinnerXYstep.getHeight();
        			 if (Math.abs(layoutXY.getHeight()-h) > 5)	{
        				 layoutXY.getLayoutParams().height = h;
            			 layoutXY.requestLayout();
        			 }
        		 }
        	});

    	}
    	
    	
    	if (index == 3) {
    		rootView = inflater.inflate(R.layout.fragment_terminal, container, false);

        	viewTerminal = rootView.findViewById(R.id.viewTerminal);
    		
        	txtTerminal = rootView.findViewById(R.id.txtTerminal);
    		txtTerminal.setMovementMethod(new ScrollingMovementMethod());

    	}

    	
    	if (index == 4) {
    		rootView = inflater.inflate(R.layout.fragment_test, container, false);
    	
        	out1 = rootView.findViewById(R.id.out1);
        	out2 = rootView.findViewById(R.id.out2);
        	btnTest1 = rootView.findViewById(R.id.btnTest1);
        	btnTest2 = rootView.findViewById(R.id.btnTest2);
        }

    	if (index == 5) {
    		rootView = inflater.inflate(R.layout.fragment_test_ui, container, false);
        }
    	
		return rootView;
    }

    
	@Override
	public void onResume() {
		// Reloads labels and commands on every resume, so changes to those preferences since the
		// last pause show up. The tag holds the command plus a trailing newline, so a pref_cmd3 of
		// "G28" gives the tag "G28\n". The slots are filled together, so the loop stops at once
		// while the prepare page has never been inflated.
		for (int i=1; i<=btnCustomCmd.length; i++) {
			if (btnCustomCmd[i-1]!=null) {
				btnCustomCmd[i-1].setText(mSharedPreferences.getString("pref_cmd" + i + "desc", ""));
				btnCustomCmd[i-1].setTag(mSharedPreferences.getString("pref_cmd" + i, "") + "\n");
			} else break;
		}
		// check if I come here from the Intent
		if (MainFragment.flagNewIntent) {
			Intent intent=getActivity().getIntent();
			// The flag is cleared before the action is checked, so an Intent with any other action
			// also counts as handled.
			flagNewIntent=false; // avoid to repeat this check (delivering the intent)
			if ("com.soltelin.controller.3DFOX_PRINT".equals(intent.getAction())) {
				// user want to print from files received by other apps
				String filename = intent.getStringExtra("FILE_NAME");
				// Unchecking switchSd1 fires its listener with false, which shows the local-files
				// layout; the received file name then becomes the only entry of the local list.
				switchSd1.setChecked(false);
				switchSd2.setChecked(true);
				Sd2Files.clear();
				Sd2Files.add(filename);
				adapterSd2Files.notifyDataSetChanged();
			} 
		}
		super.onResume();
	}

    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
            int position, long id) {
    	// Saves the chosen text rather than its position, so getPosition can find it again even if
    	// the list order changes; commit() writes synchronously on the UI thread.
    	mSharedPreferences.edit().putString("pref_hiddenSpinner" + parentView.getId(), parentView.getSelectedItem().toString()).commit();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parentView) {
    }

    private Button.OnClickListener btnCustomCmdMore_onClick = new Button.OnClickListener() {
    	
		@Override
		public void onClick(View v) {
			TextView btn = (TextView) v;
			// The current label decides the direction: "More" shows buttons seven through the last
			// and switches the label to "Less", while any other label hides them again and
			// restores "More".
			if (btn.getText().equals("More")) {
				btn.setText("Less");
				btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less, 0);
				for (int i=7; i<=btnCustomCmd.length; i++)
					btnCustomCmd[i-1].setVisibility(View.VISIBLE);
			} else {
				btn.setText("More");
				btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more, 0);
				for (int i=7; i<=btnCustomCmd.length; i++)
					btnCustomCmd[i-1].setVisibility(View.GONE);
			}
		}

    };

    private CompoundButton.OnCheckedChangeListener switchSd_OnCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	// show the SD layout if "SD" is checked, otherwise the local files layout
        	mSharedPreferences.edit().putBoolean("pref_hiddenSwitchSd", isChecked).commit();
        	// All four visibilities come from one flag, so the SD half and the local half are
        	// always opposite.
        	layoutSd1.setVisibility(isChecked ? LinearLayout.VISIBLE : LinearLayout.GONE);
        	layoutSd2.setVisibility(isChecked ? LinearLayout.GONE : LinearLayout.VISIBLE);
        	spinnerSdFiles.setVisibility(isChecked ? Spinner.VISIBLE : Spinner.GONE);
        	spinnerSd2Files.setVisibility(isChecked ? Spinner.GONE : Spinner.VISIBLE);
        }
    };

    private View.OnTouchListener spinnerSdFiles_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
        	// Only ACTION_DOWN acts, so one tap refreshes once. The list is cleared, then M21
        	// (initialise SD card) and M20 (list SD card), standard RepRap G-code, are sent in one
        	// string; the sleep pauses the UI thread for 200 ms. Returning false passes the event
        	// on to the spinner, so its dropdown still opens.
        	if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        		SdFiles.clear();
        		((MainActivity) getActivity()).sendGcode("M21   \n" + "M20   \n");
        		SystemClock.sleep(200);
        	}
			return false;
		}
    };

    /**
     * Request code passed with the storage permission request so its result can be told apart from
     * other requests.
     */
    private final static int REQUEST_PERMISSION_STORAGE = K.REQUEST_REQUEST_PERMISSION_STORAGE;
    
    private View.OnTouchListener spinnerSd2Files_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
        	if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            	File sdcard = new File(Environment.getExternalStorageDirectory(), K.DIRECTORY_GCODE);
        		// File.list() returns null when the path is not a directory or cannot be read,
        		// which is why the check below covers both null and an empty array.
        		String[] contentList = sdcard.list();
        		Sd2Files.clear();
        		if (contentList != null && contentList.length > 0) {
        			for (String s : contentList) {
						// Matches .g, .gco and .gcode case-insensitively; Locale.US stops
						// lowercasing from changing letters under locales such as Turkish.
						// "Part.GCODE" is kept, but "part.stl" and "gcode.txt" are not.
						if (s.toLowerCase(Locale.US).endsWith(".g") || s.toLowerCase(Locale.US).endsWith(".gco") || s.toLowerCase(Locale.US).endsWith(".gcode")) {
							Sd2Files.add(s);
        				}
        			}
        		}
        		// An empty result gets the placeholder entry. Without storage permission the user
        		// is asked, with an explanation dialog when the system says one should be shown,
        		// and the no-permission box appears in both cases; with permission, the box names
        		// the empty directory.
        		if (Sd2Files.isEmpty()) {
        			Sd2Files.add(getString(R.string.Sd2Files_emptyList));
        			// ask for the permission 
        			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
       				
        				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        					new MyAlertBoxWithCallback("Info", K.PERMISSIONS_EXPLAIN, new String[]{"","OK"}, getFragmentManager(), K.switchOnDialogClick.REQUEST_PERMISSION_STORAGE.toString());        					
        				} else {
        					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
        				}     					
        				new MyAlertBoxWithCallback("Info", "No permission to access files on your device.", new String[]{"","OK"}, getFragmentManager(), K.switchOnDialogClick.NULL.toString());
        			} else {
        				new MyAlertBox("Info", "No G-code files available in directory \n" + sdcard.getAbsolutePath(), getActivity());
        			}
        		} 
        		// String natural order is case-sensitive, so "Zeta.g" sorts before "alpha.g";
        		// after the adapter is notified, the selection goes back to the first entry.
        		Collections.sort(Sd2Files);
        		adapterSd2Files.notifyDataSetChanged();
        		spinnerSd2Files.setSelection(0);
        	}
			return false;
		}
    };

    private View.OnTouchListener buttonArrow_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int colorNormal, colorPressed;
			// A tag starting with "E" marks the extruder buttons, which use their own pair of
			// colours; a null tag falls back to the normal arrow colours.
			if (v.getTag() != null && v.getTag().toString().startsWith("E")) {
				colorNormal = getResources().getColor(R.color.arrowE);
				colorPressed = getResources().getColor(R.color.arrowE_pressed);
			} else {
				colorNormal = getResources().getColor(R.color.arrow);
				colorPressed = getResources().getColor(R.color.arrow_pressed);
			}
        	// DOWN applies the pressed colour, and UP or CANCEL restores the normal one; other
        	// actions such as MOVE leave the tint as it is. Returning false lets click handling
        	// and the rest of the touch sequence go on.
        	switch (event.getActionMasked()) {
            	case MotionEvent.ACTION_DOWN:
        			setColorFilter((ImageView) v, colorPressed);
    				break;
            	case MotionEvent.ACTION_CANCEL:
            	case MotionEvent.ACTION_UP:
            		setColorFilter((ImageView) v, colorNormal);
            		break;
        	}
        	return false;
		}
    };

    
    private void buttonArrowSetup(ImageView btn){
		btn.setOnTouchListener(buttonArrow_OnTouch);
		// A synthetic ACTION_CANCEL sent through the same listener paints the button in its normal
		// colour before any real touch.
		buttonArrow_OnTouch.onTouch(btn, MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
    }

    public void setColorFilter(ImageView imageView, int color){
    	// The non-short-circuit | evaluates all four id comparisons; the result is true only for
    	// the four homing buttons.
    	boolean homing = (imageView.getId() == R.id.btnHomeAll | imageView.getId() == R.id.btnHomeX | imageView.getId() == R.id.btnHomeY | imageView.getId() == R.id.btnHomeZ);
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        imageView.invalidate();
        if (homing) {
            // Homing buttons also tint imgHome, the prepare page's home image, so it lights up
            // together with them.
            imgHome.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            imgHome.invalidate();
        	
        }
    }

}
