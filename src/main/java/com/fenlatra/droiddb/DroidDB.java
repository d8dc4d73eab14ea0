/*
 * Acts as the entry screen: it finds the storage root that holds the application folders, rewrites
 * the DroidDB_Info.ini file there, and either opens the startup application named by the intent or
 * the ini file, or lists in a spinner each folder that holds a .ddb file of its own name for the
 * user to pick. A chosen application goes through openmEnableDatabaseAndLaunch, which launches at
 * once when there is no .dsn file and otherwise creates a dialog whose answer arrives in
 * onClick(DialogInterface). launch passes the choice to DroidDBMain through the "DroidDB" shared
 * preferences. The fields applicationName, mEnableDialog and noFormsDialog carry state from
 * onCreate and the button handlers to that dialog callback.
 */
package com.fenlatra.droiddb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.zip.ZipOutputStream;

public class DroidDB extends Activity implements View.OnClickListener, DialogInterface.OnClickListener
{
	private static final boolean isSampler = false;

	public static final boolean REPORT_FORMAT_IS_RTF = false;
	public static final int RTF_TWIPS_PER_PIXEL = 15;
	public static final int COMPRESS = ZipOutputStream.DEFLATED;

	public static final boolean SUPPRESS_EMAIL_CHOOSER = false;
	public static final boolean ALTERNATIVE_COMPASS_IMPLEMENTATION = false;
	public static final boolean SUPRESS_AUTO_CORRECT = false;
	public static final boolean FIX_FOR_SQL_SERVER_SYNC_HANG = false;
	public static final int GRID_LANDSCAPE_HORIZONTAL_EXPANSION_FACTOR = 1;
	public static final boolean COMPASS_PITCH_AND_ROLL = false;
	public static final boolean SELECT_FROM_GALLERY_ON_LONG_CLICK = false;
	public static final boolean AUTOSTART_GEOINFO_MOBILE = false;
	public static final boolean NO_FORMS_GEOINFO_MESSAGE = false;
	public static final boolean SET_FOCUS_TO_NULL_BRINGS_UP_MENU = false;
	public static final boolean STRIP_HOST_IP_ADDRESS = false;
	public static final boolean DOUBLE_DROPDOWN_HEIGHT_ON_RAZOR = false;
	
	/**
	 * The private boolean constants in this block are all false, so every public switch built from
	 * them with || is false as well.
	 */
	private static final boolean BERNARD_ARROYO = false;

	private static final boolean GARY_WHEELER = false;
	
	private static final boolean CURTIS_IRWIN = false;
	
	private static final boolean FRANK_VIZZA = false;
	public static final boolean USE_USER_SPECIFIED_FILE_PATHNAME_FOR_IMAGE_CONTROL_IMAGE = FRANK_VIZZA;
	
	private static final boolean ANTONIO_PELLEGRINO = false;
	
	private static final boolean SCOTT_CORDWELL = false; 
	
	private static final boolean MIKE_SCHAEFER = false;
	
	private static final boolean HORST_FERTIG = false;
	
	private static final boolean SHELLEY_COOKE = false;
	
	private static final boolean TOM_LEOGRANDE = false;
	
	private static final boolean MICKY_HUNT = false;
	
	private static final boolean ANDY_KASANICKY = false;
	
	private static final boolean ANGIE_REED = false;
	
	private static final boolean BRIAN_KEELAN = false;

	private static final boolean FRANKLIN_HASS = false;

	public static final boolean NULL_ON_NUMERIC_KEYPAD = false;

	private static final boolean IAN_FRASER = false;
	
	private static final boolean ROB_CASSIDY = false;

	private static final boolean TERRY_RINGS = false;
	
	private static final boolean GOOGLE_PLAY = false;

	public static final String OID = "OID";
	public static final String DESKTOP_OID = OID;
	
	/**
	 * Name of the settings file this activity reads and writes inside the DroidDB folder under the
	 * resolved root.
	 */
	public static final String DEFAULT_DROIDDB_INFO_INI = "DroidDB_Info.ini";

	public static final String DROIDDB_LOGFILE = "DroidDB.log";
	
	public static final boolean DIAGNOSTIC = false; 

	public static final boolean ALLOW_EMPTY_DOWNLOAD_OPTION = false;
	
	public static final boolean USE_INTENTS_TO_TAKE_OR_SELECT_PICTURE = true;

	public static final boolean DISABLE_GPS_ON_PAUSE = true;

	public static final boolean GET_DEVICENAME_EARLY_IF_STARTUP = false;

	public static final boolean GET_DEVICE_NAME_FROM_ANDROID_OS = false;

	public static final boolean INTEGRITY_CONSTRAINT_VIOLATION = false;
	
	public static final boolean WAKE_LOCK = BRIAN_KEELAN || MIKE_SCHAEFER;

	public static final boolean CLOSE_KEYBOARD_ON_EDIT_STRING_CONTROL_LOOSE_FOCUS = false;

	public static final boolean TWENTYFOUR_HOUR_TIME = MICKY_HUNT;

	public static final boolean PREFIX_SEARCH = true;
	
	public static final boolean VERTICAL_LINES_IN_GRID = SCOTT_CORDWELL || ANTONIO_PELLEGRINO || ANDY_KASANICKY || ANGIE_REED || CURTIS_IRWIN;

	public static final boolean NO_QUOTES_ON_EXPORT = ANDY_KASANICKY || ANGIE_REED;

	public static final boolean IGNORE_QUIET_IF_NO_DEFAULT_FOR_MENABLE_HOST = ANGIE_REED;

	public static final boolean DELETE_OLD_FILES = true;

	public static final boolean PREVENT_FLIP_FLOP_WHEN_GOING_LANDSCAPE_TO_LANDSCAPE = ANGIE_REED; 

	public static final boolean LONG_CLICK_TO_BRING_UP_INTEGER_NUMBERPAD = ANTONIO_PELLEGRINO;
	
	public static final boolean MULTIPLE_FILTER_CRITERIA = ANTONIO_PELLEGRINO || CURTIS_IRWIN;

	public static final boolean DISABLE_SMS_SEND_RECEIVE = BERNARD_ARROYO;

	public static final boolean LOOK_IN_GRAPHICS_FOLDER = ANTONIO_PELLEGRINO;

	public static final boolean ENLARGE_NUMBER_PAD = ANTONIO_PELLEGRINO;

	public static final boolean ALL_FORMS_SCROLL = HORST_FERTIG || CURTIS_IRWIN;

	public static final boolean MOVE_TASK_TO_BACKGROUND_ON_BACK_BUTTON = CURTIS_IRWIN;

	public static final boolean DISABLE_BACK_BUTTON_ON_FORM = ANTONIO_PELLEGRINO;

	public static final String UTF8 = "UTF-8";

	/**
	 * Resolves the data root by trying these in order: the first line of DroidDB_Redirect in
	 * external storage; external/DCIM when DCIM/DroidDB holds the ini file; external itself when
	 * its DroidDB folder holds the ini file; the first child of external's parent whose DroidDB
	 * folder holds the ini file; the first such child of external; external/DCIM if it is a
	 * directory; and finally external itself. For example, with external at /storage/emulated/0
	 * and only /storage/emulated/legacy/DroidDB/DroidDB_Info.ini present, the result is
	 * /storage/emulated/legacy.
	 */
	public static String getExternalStorageDirectory()
	{
		String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

		File sdcard = new File(extStorage);
		File file0 = new File(sdcard, "DroidDB_Redirect");
		
		String name = null;
		
		// A redirect file holds the root directory to use on its first line
		if (file0.isFile())
		{
			DroidDBInputStreamReader dis = null;
			
			try
			{
				try
				{
					dis =  new DroidDBInputStreamReader (new FileInputStream(file0), UTF8);
				}
				catch (UnsupportedEncodingException e)
				{
					// Falls back to the platform default charset if UTF-8 is rejected.
					dis =  new DroidDBInputStreamReader (new FileInputStream(file0));
				}

				name = dis.readLine();
			
				dis.close();
			}
			catch (Exception e)
			{
				// Any failure while opening or reading closes the reader if it was opened and
				// discards the name, so the folder search below runs instead.
				if (dis != null)
				{
					try
					{
						dis.close();
					}
					catch (IOException e1)
					{
					}
				}

				name = null;
			}
		}

		if (name != null)
			extStorage = name;
		else
		{
			// Otherwise look for a DroidDB folder holding the ini file
			File directory = new File(extStorage, "DCIM");
			File inifile = new File(new File(directory, "DroidDB"), DEFAULT_DROIDDB_INFO_INI);
		
			if (inifile.isFile())
				extStorage = directory.getAbsolutePath();
			else
			{
				File dir = new File(extStorage);
				File subdir = new File(dir, "DroidDB");
				inifile = new File(subdir, DEFAULT_DROIDDB_INFO_INI);
			
				if (!inifile.isFile())
				{
					File sdcard0 = new File(extStorage);
					String sdcard1 = sdcard0.getParent();
					File path = new File(sdcard1);
					
					File[] list0 = path.listFiles();

					boolean gotIt = false;
					
					// The loop stops at the first match, and a null from listFiles, when the
					// folder can't be listed, skips the scan.
					for (int i=0; !gotIt && list0 != null && i < list0.length; i++)
					{
						File file1 = new File(list0[i].getAbsolutePath());
						File folder1 = new File(file1, "DroidDB");
						File file2 = new File(folder1, DEFAULT_DROIDDB_INFO_INI);
						
					    if (file2.isFile())
					    {
							extStorage = file1.getAbsolutePath();
							
							gotIt = true;
					    }
					}
					
					if (!gotIt)
					{
						File[] list1 = new File(extStorage).listFiles();

						for (int i=0; !gotIt && list1 != null && i < list1.length; i++)
						{
							File file1 = new File(list1[i].getAbsolutePath());
							File folder1 = new File(file1, "DroidDB");
							File file2 = new File(folder1, DEFAULT_DROIDDB_INFO_INI);
							
						    if (file2.isFile())
						    {
								gotIt = true;
								
								extStorage = file1.getAbsolutePath();
						    }
						}

						if (!gotIt)
						{
							File dcimDir = new File(extStorage, "DCIM");

							if (dcimDir.isDirectory()) 
								extStorage = dcimDir.getAbsolutePath();
						}
					}
				}
			}
		}
		
		return extStorage;
	}

	/**
	 * Reads Name from the [DroidDB] section of the ini file under the resolved root, with an empty
	 * string as the default. The DroidDB folder is created first if it is missing.
	 */
	public static String getDeviceName(Context context)
	{
		String deviceName;
		
		File root = new File(getExternalStorageDirectory());
		
		File droidDBDir = new File(root, "DroidDB");

		droidDBDir.mkdir();

		File iniFile = new File(droidDBDir, DEFAULT_DROIDDB_INFO_INI);

		DroidDBIniFile iniFile0 = new DroidDBIniFile(iniFile);

		deviceName = iniFile0.get("DroidDB", "Name", "");
		
		if (deviceName != null && deviceName.length() == 0)
		{
		}
		
		return deviceName;
	}

	/**
	 * Rewrites the ini file with a fixed set of keys. Name, Startup and SyncByUSB are carried over
	 * from the old file, Root and SearchDepth are written with no value, and a [Screen] section
	 * gets the window's width, height and density. The work is posted to a Handler on the calling
	 * thread, so when called from onCreate it runs only after onCreate returns, after getStartup
	 * has already read the old file.
	 */
	private void createIniFile ()
	{	 	
    	Handler handler = new Handler();
    	
    	handler.post(
        	new Runnable ()
        	{
    	 		public void run()
    	 		{
					File root = new File(getExternalStorageDirectory());
					
					File droidDBDir = new File(root, "DroidDB");

					droidDBDir.mkdir();

					File iniFile = new File(droidDBDir, DEFAULT_DROIDDB_INFO_INI);

					DroidDBIniFile iniFile0 = new DroidDBIniFile(iniFile);

					// Sets the activity field, so launch can use it once this has run.
					deviceName = iniFile0.get("DroidDB", "Name", "");
					String startup = iniFile0.get("DroidDB", "Startup", "");
					String syncByUSB = iniFile0.get("DroidDB", "SyncByUSB", "");
			    	

					DroidDBScreen screen = new DroidDBScreen(getWindowManager(), getWindow());
					
					DroidDBBufferedTextOutputStream dos;
				
					try
					{
						// Opening with append false truncates the old file, so its values were
						// read into locals first to keep them.
						dos = new DroidDBBufferedTextOutputStream(new FileOutputStream(iniFile, false));
					}
					catch (FileNotFoundException e)
					{
						return;
					}

					boolean gotIt;
					
					do
					{
						try
						{
							dos.writeString("[DroidDB]", true);

							dos.writeString("Root=", true);

							if (deviceName != null)
							{
								dos.writeString("Name=", false);		
								dos.writeString(deviceName, true);
							}
							
							// Startup is written even when the old file had no value for it.
							dos.writeString("Startup=", startup == null);
							
							if (startup != null)
							dos.writeString(startup, true);

							// SyncByUSB is kept only when it had a non-empty value.
							if (!(syncByUSB == null || syncByUSB.length() == 0))
							{
								dos.writeString("SyncByUSB=", false);		
								dos.writeString(syncByUSB, true);
							}
							
							dos.writeString("SearchDepth=", true);

							dos.writeString("", true);

							dos.writeString("[Screen]", true);
							dos.writeString("width=", false);
							dos.writeInteger(screen.getWidth(), true);
							dos.writeString("height=", false);
							dos.writeInteger(screen.getHeight(), true);
							dos.writeString("density=", false);
							dos.writeInteger(screen.getDensity(), true);

							gotIt = true;
						}
						catch (IOException e)
						{
							// A write failure closes the stream and deletes the file rather than
							// leave a truncated ini behind.
							try
							{
								dos.close();
							}
							catch (IOException e1)
							{
							}
							
							iniFile.delete();
								
							return;
						}
					}
					while (!gotIt);

					try
					{
						dos.close();
					}
					catch (IOException e)
					{
						// A failed close also removes the file.
						iniFile.delete();
					}
    			}
    		   }
    		 );
	}
    
	/**
	 * Returns the startup application name. A non-empty "parameter" string extra on the launching
	 * intent wins over the Startup key of the ini file.
	 */
	private String getStartup()
	{
		Intent intent = getIntent();

		Bundle extras = intent.getExtras();
		String object;

		if (extras != null)
			if ((object=extras.getString("parameter")) != null && object.length() != 0)
				return object;
        
		File root = new File(getExternalStorageDirectory());

		File droidDBDir = new File(root, "DroidDB");

		droidDBDir.mkdir();

		File iniFile = new File(droidDBDir, DEFAULT_DROIDDB_INFO_INI);

		DroidDBIniFile iniFile0 = new DroidDBIniFile(iniFile);
		
		object = iniFile0.get("DroidDB", "Startup", "");

		return object;
	}

	/**
	 * When the application folder has no <name>.dsn file, the application is launched with no
	 * mEnable configuration and this activity finishes. Otherwise a DroidDBDialogmEnable is
	 * created with this activity as its listener, and the name is kept in applicationName for
	 * onClick(DialogInterface). For example, for "Sales" the file checked is
	 * <root>/Sales/Sales.dsn.
	 */
	private void openmEnableDatabaseAndLaunch (String applicationName)
	{
		File droidDBDir = new File(getExternalStorageDirectory());
		File appDir = new File(droidDBDir, applicationName);
		File dsnFile = new File(appDir,  applicationName + ".dsn");

		if (!dsnFile.isFile())
		{
			launch(applicationName, null);

			finish();
		}

		else
		{
			mEnableDialog = new DroidDBDialogmEnable(this, this);
			this.applicationName = applicationName;
			
			// Cleared so the dialog callback can match only the mEnable dialog.
			noFormsDialog = null;
		}
	}

	/**
	 * Stores the application name (also used as the form name), the device name and the mEnable
	 * configuration path in the private "DroidDB" preferences. The path is null when there is no
	 * .dsn file. They are committed before DroidDBMain is started. The device name falls back to
	 * reading the ini file because the posted ini rewrite may not yet have set the field.
	 */
	private void launch (String applicationName, String mEnableConfig)
	{
		SharedPreferences settings = getSharedPreferences("DroidDB", 0);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putString("application", applicationName);
		preferencesEditor.putString("formName", applicationName);
		preferencesEditor.putString("deviceName", deviceName != null ? deviceName : getDeviceName(this));

 	 		preferencesEditor.putString("mEnableConfig", mEnableConfig);
 	 		
 	 		preferencesEditor.commit();
 	 		
 	 	Intent intent = new Intent(getApplicationContext(), DroidDBMain.class);	

 	 	startActivity(intent);
	}

	/**
	 * Non-null only while the no-forms message is up, so onClick(DialogInterface) can tell it
	 * apart from the mEnable dialog by identity.
	 */
	private AlertDialog noFormsDialog;

	private String deviceName;

	/**
	 * Non-null from openmEnableDatabaseAndLaunch until its button is handled; applicationName
	 * holds the application it belongs to.
	 */
	private DroidDBDialogmEnable mEnableDialog;

	private String applicationName;

	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    deviceName = null;
	    noFormsDialog = null;
	    mEnableDialog = null;
	    applicationName = null;
	    
	    // Only schedules the ini rewrite, so getStartup below still reads the file as it was.
	    createIniFile();
	    
	    String startup = getStartup();

	    File dir = new File(getExternalStorageDirectory());
	    
		String formName = startup;
		
    	// The startup name is used as both folder and file stem: startup "Sales" needs
    	// <root>/Sales/Sales.ddb.
    	File droidDBFile = new File(dir, formName);
    	File dbFile = new File(droidDBFile, formName + ".ddb");

	    if (startup.length() != 0 && dbFile.isFile())
	    {
			
			// A non-empty "@var(0)" extra is stored as variable 0 of the startup application
			// before it opens.
			Bundle bundle = this.getIntent().getExtras();
			
			if (bundle != null)
			{
				String variable0 = bundle.getString("@var(0)");

				if (variable0 != null && variable0.length() != 0)
					DroidDBVariable.setString(this, startup, (short) 0, variable0);
			}

			openmEnableDatabaseAndLaunch (startup);
	    }
	    else
	    {
        	// With no usable startup application, the picker screen is shown with its promo, url
        	// and samples views hidden.
        	setContentView(R.layout.getformname);
        	
        	View button;
        	
        	button = findViewById(R.id.promo);
    		button.setVisibility(View.INVISIBLE);

        	button = findViewById(R.id.url);
    		button.setVisibility(View.INVISIBLE);

        	button = findViewById(R.id.samples);
    		button.setVisibility(View.INVISIBLE);

        	button = findViewById(R.id.ok);
        	button.setOnClickListener(this);

        	button = findViewById(R.id.cancel);
        	button.setOnClickListener(this);
    		
    		SharedPreferences settings = getSharedPreferences("DroidDB", 0);
    		// The last application passed to launch, used to preselect the spinner.
    		String lastApplicationName = settings.getString("application", "");
        	
    		Spinner spinner = (Spinner) findViewById(R.id.applications);

    		ArrayAdapter<CharSequence> adapter;
    		adapter = new ArrayAdapter<CharSequence>(getApplicationContext(), android.R.layout.simple_spinner_item);
    		
    		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		
			spinner.setAdapter(adapter);
			
			File file[] = dir.listFiles();

			// Every folder holding a .ddb file of its own name is an application
			if (file != null)
				for (int i=0; i < file.length; i++)
				{
					File file0 = file[i];
					
					if (file0.isDirectory())
					{
						String applicationName = file0.getName();
				    	File ddbFile = new File(file0, applicationName + ".ddb");

					    if (ddbFile.isFile())
						    adapter.add(applicationName);
					}
				}
	
			if (spinner.getCount() != 0)
			{
				// Sorted ignoring case, so "alpha" comes before "Beta".
				adapter.sort
				(
					new Comparator<CharSequence>()
					{
						public int compare(CharSequence object1, CharSequence object2)
						{
							return object1.toString().compareToIgnoreCase(object2.toString());
						}
					}
				);
				
				// Selects the first entry that equals the last application, ignoring case. If none
				// matches, no selection is set here.
				for (int i=0; i < adapter.getCount(); i++)
				{
					String string = new String(adapter.getItem(i).toString());

					if (string.equalsIgnoreCase(lastApplicationName))
					{
						spinner.setSelection(i);

						break;
					}
				}
			}
			else
			{
				 // With no applications found, the message names the searched root. This activity
				 // is its listener, so its button finishes the activity through
				 // onClick(DialogInterface).
				 noFormsDialog = DroidDBMessageBox.showOk(this, null, getString(R.string.err_no_forms1)
				 + " " + getExternalStorageDirectory() + getString(R.string.err_no_forms2), this);
				 
				 mEnableDialog = null;
				 applicationName = null;
			}
		}
    }

	/**
	 * Dialogs are told apart by identity against the stored fields. For the mEnable dialog, the
	 * positive button launches with the absolute path of <root>/<app>/<app>.dsn as the mEnable
	 * configuration, and either way the activity then finishes.
	 */
	public void onClick (DialogInterface dialog, int which)
	{
    	if (dialog == mEnableDialog)
		{    
        	String menableConfig = null;
        	
        	// Any other button ends the activity without launching.
        	if (which == DialogInterface.BUTTON_POSITIVE)
        	{
				File droidDBDir = new File(getExternalStorageDirectory());
   	 	 		File appDir = new File(droidDBDir, applicationName);
   		 		File dsnFile = new File(appDir,  applicationName + ".dsn");
   		 		
   	 	 		menableConfig = dsnFile.getAbsolutePath();        		

   	 	 		launch(applicationName, menableConfig);
          	}
        	
	 		mEnableDialog = null;
	 		applicationName = null;
        	
			finish();
		}
    	
    	else if (dialog == noFormsDialog)
    	{
    		finish();
    		
    		noFormsDialog = null;
    	}
	}

	/**
	 * Only the OK button opens an application; any other view passed here, such as Cancel,
	 * finishes the activity.
	 */
	public void onClick(View button)
	{
		if (button == findViewById(R.id.ok))
		{
        	Spinner spinner = (Spinner) findViewById(R.id.applications);
    		// The selected view's text is the folder name that was added to the adapter.
    		String applicationName = ((TextView) spinner.getSelectedView()).getText().toString();

    		openmEnableDatabaseAndLaunch(applicationName);
		}
		else finish();
	}
	
	/**
	 * Always false, because isSampler is a constant.
	 */
	public static boolean getIsSampler()
	{
		return isSampler;
	}
}
