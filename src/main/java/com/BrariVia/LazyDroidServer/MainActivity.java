/*
 * Hosts the main screen for a background server service. onCreate runs the static initialize step,
 * which copies bundled native libraries into the app data folder and loads settings. It then wires
 * the power button, the billing service and the purchase observer, checks the Wi-Fi sleep policy,
 * registers a receiver for "STATUS_REFRESH" broadcasts, and starts or queries the service. Status
 * is asked for with a "SERVER_RECEIVER" broadcast. Menu items and numbered dialogs cover the
 * change log, FAQ, settings, purchase and restore. The static instance and running fields expose
 * the live activity to other classes, and onDestroy stops the service and ends the process.
 */
package com.BrariVia.LazyDroidServer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.BrariVia.LazyDroidServer.Helpers.AppPaths;
import com.BrariVia.LazyDroidServer.Helpers.AppUtils;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends Activity {
	
    /**
     * Set in onCreate so other classes can reach the activity; onKeyDown finishes through it.
     */
    public static MainActivity instance = null;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean running = false;
	
	/* Dialog ids */
	
	static final int DIALOG_CANNOT_CONNECT_ID = 1;
	/**
	 * Each id is passed to showDialog and mapped to its message dialog in onCreateDialog, so ids
	 * must stay distinct.
	 */
	static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	static final int DIALOG_FULL_MODE = 3;
	static final int DIALOG_DEMO_MODE = 4;
	static final int DIALOG_ALREADY_PURCHASED = 5;
	static final int DIALOG_RESTORED = 6;
	static final int DIALOG_NOT_RESTORED = 7;
	
	TextView statusText, addressText;
	ImageView powerButton;
	SettingsDialog settingsDialog;
	AssetDialog infoDialog;
	public Context appContext;
	public BroadcastReceiver statusReceiver;
    Intent serviceIntent;
    ProgressDialog loadingDialog;
	/**
	 * onDestroy waits while busy is true; serverOn decides whether Back or Home asks for
	 * confirmation before shutdown.
	 */
	boolean busy, serverOn;
	AdView adView;
    private BillingService billingService;
    private PurchaseObserver purchaseObserver;
    private Handler uiHandler;
	
	/* Menu Options */
	
	int menuChangeLog = 0;
	/**
	 * These ids are the item ids in onCreateOptionsMenu and must match the literal cases 0 to 4 in
	 * onOptionsItemSelected.
	 */
	int menuFaq = 1;
	int menuSettings = 2;
	int menuBuy = 3;
	int menuRestorePurchase = 4;
	
	/* Extras */
	
	String statusMessage;
	
	
	
	/* Public OnClickListeners */
	
	public View.OnClickListener  powerClickListener;
	
	/**
	 * Builds a non-cancelable alert with a warning icon and a single OK button that only closes
	 * it.
	 */
	private Dialog createMessageDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(title).setIcon(android.R.drawable.stat_sys_warning)
        	   .setMessage(message)
               .setCancelable(false).setPositiveButton(android.R.string.ok, null);               

        return builder.create();
	}
	
	/**
	 * showDialog calls this the first time an id is used and the platform keeps the dialog, so the
	 * order text of DIALOG_ALREADY_PURCHASED is built once per activity instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) 
		{
        case DIALOG_CANNOT_CONNECT_ID:
            return createMessageDialog("Cannot connect", "The connection to the server has been failed.");

        case DIALOG_BILLING_NOT_SUPPORTED_ID:
            return createMessageDialog("Not supported", "The in-app billing is not supported by your device.");

        case DIALOG_ALREADY_PURCHASED:
        	TransactionStatus ts = AppSettings.loadTransactionState(appContext);
        	
        	// An empty stored order id leaves only the label in the message.
        	String ordersec = "\n\nOrder ID :\n" + ts.orderId;
        	
            return createMessageDialog("Already Purchased", "You have already purchased LazyDroid Web Desktop." + ordersec + "\n\nDevice ID :\n" + LicenseChecker.getDeviceId(MainActivity.this));
            
        case DIALOG_DEMO_MODE:
            return createMessageDialog("Operation Complete", "Lazydroid now works in demo mode. Your money has been refunded.");
            
        case DIALOG_FULL_MODE:
            return createMessageDialog("Operation Complete", "Lazydroid now works in full mode. Thanks for buying.");
            
        case DIALOG_RESTORED:
            return createMessageDialog("Transaction Restored", "Your transaction has been restored.");
            
        case DIALOG_NOT_RESTORED:
            return createMessageDialog("Already Purchased", "Can't restore your transaction. If you already bought lazydroid contact the support with your orderId");
		
		}

        // Any id not listed above gets no dialog.
        return null;
		
	}
	
	
	/**
	 * Ads are requested only when rootDisabled or debugLogging is set; with both false, any
	 * loading is stopped. Called from onCreate and onStart.
	 */
	private void loadAds()
	{
		if ((!AppSettings.rootDisabled)&&(!AppSettings.debugLogging))
		{
			adView.stopLoading();
		}
		else
		{
			AdRequest request = new AdRequest();        
			adView.loadAd(request);
		}
	}
	
    /**
     * Static so it can run with any Context. It records the display size, then copies the lib
     * assets at most once per process, guarded by AppSettings.enabled. The copies go to
     * data/data/<package>/libs, and that path, with a trailing slash, is stored in
     * AppPaths.libraryPath. Settings are loaded only if not already initialized.
     */
    public static void initialize(Context context) {
		
        WindowManager wm = (WindowManager)context.getSystemService(WINDOW_SERVICE);
        Display ds = wm.getDefaultDisplay();
        AppSettings.displayWidth = ds.getWidth();
        AppSettings.displayHeight = ds.getHeight();

    	if (!AppSettings.enabled) {
			
			try {
				
				// Set before copying, so a failed copy is caught and logged but is not retried in
				// this process.
				AppSettings.enabled = true;
				
				File appFolder = new File(Environment.getDataDirectory(), "data");
				        	
				File appLibs = new File(appFolder, context.getPackageName() + "/libs");					
					
				appLibs.mkdirs();
				
				AppPaths.libraryPath = appLibs.getAbsolutePath() + "/";
				
				String[] installers = context.getResources().getAssets().list("lib");
						
				for (String lib: installers)
				{
					// installation stops at the first entry that is not a native library
					if (!lib.startsWith("lib") || !lib.endsWith(".so")) { break; }
						
					Log.d("LIBS_HANDLER","Installing " + lib);
				
					// Each file is copied in 8 KB chunks, and an existing file of the same name is
					// overwritten.
					InputStream input = context.getResources().getAssets().open("lib/" + lib);
							
					FileOutputStream output = new FileOutputStream(new File(appLibs, lib));
							
					byte[] buffer = new byte[8192];
		    
					int len;
		    
					while ((len = input.read(buffer, 0, buffer.length)) > 0) {
		        	
						output.write(buffer, 0, len);
						
					}
		    
					input.close();
					output.close();
				}
				
				Log.d("MAIN_ACTIVITY","Libs installed");
				
			} catch (Exception e) {
				
				// Any error stops the remaining copies; libraries already copied stay in place.
				Log.d("MAIN_ACTIVITY","Can't install libraries");
				e.printStackTrace();
				
			}
        
		}    	
		
        if (!AppSettings.initialized) {
        	AppSettings.loadSettings(context);
        }
        
    }
    
    /**
     * If the service is already running, only a status broadcast is sent. Otherwise a progress
     * dialog is shown and RestartServiceTask starts on a new thread; the dialog stays until
     * dismissLoading is called.
     */
    final void connectToServer() {

        if (ServerService.running)
            requestStatus();
        else {

            loadingDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, false);            
            new Thread(new RestartServiceTask(this)).start();
        }
    }    

    /**
     * The progress dialog stays up until dismissLoading is called.
     */
    final void disconnectFromServer() {

        loadingDialog = ProgressDialog.show(this, "", "Loading. Please wait...", true, false);
        stopService(serviceIntent);
    }
	
    /**
     * Built with appContext, which onCreate sets to this activity. Shutdown goes to
     * FinishDialogListener and keep-on goes to BackgroundDialogListener.
     */
    private void confirmShutdown() {
    	
	    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setMessage("Are you sure you want to shutdown server?")
        
        	   .setCancelable(false)
               
        	   .setPositiveButton("Shutdown Server", new FinishDialogListener(this))
        	   
        	   .setNegativeButton("Keep Server On", new BackgroundDialogListener(this));
        
        AlertDialog alert = builder.create();
        alert.show();
		
	}
	
	/**
	 * Clearing the field makes a repeat call do nothing.
	 */
	public final void dismissLoading() {
    	
        if (loadingDialog != null) {
        	
            loadingDialog.dismiss();
            loadingDialog = null;
            
        }
    }	
	
	/**
	 * The reply path is the receiver that onCreate registers for "STATUS_REFRESH".
	 */
	public final void requestStatus() {
		
		Intent intent = new Intent("SERVER_RECEIVER");
        intent.putExtra("action", "status");
        sendBroadcast(intent);        
        
    }
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        appContext = this;
        instance = this;
        
		// Runs before loadAds so the settings it reads are already loaded.
		initialize(this);
		
		// After a version change, settings are saved and the change log is shown.
		if (AppSettings.versionChanged) {
			
			AppSettings.saveSettings(this);
			
			infoDialog = new AssetDialog(this, "changelog.html", "Change Log");			
			infoDialog.show();
			
		}
		
		/* Initialize variables */
		
		powerButton = (ImageView)findViewById(R.id.ImageViewButton);
	    statusText = (TextView)findViewById(R.id.StatusTextView);
	    addressText = (TextView)findViewById(R.id.AddressTextView);
	    adView = (AdView)findViewById(R.id.adView);
	    
	    busy = false;
	    serverOn = false;
	    statusMessage = "";
	    
    	MainActivity.running = true;
    	serviceIntent = new Intent(getBaseContext(), ServerService.class);
  	        
		serviceIntent.setFlags(Context.MODE_WORLD_READABLE);
		
		/* OnClickListener */
		
	    powerClickListener = new ServerToggleListener(this);
	    	    
	    powerButton.setOnClickListener(powerClickListener);
	    
	    // Created on the UI thread, so PurchaseObserver gets a handler bound to it.
	    uiHandler = new Handler();
	    
        purchaseObserver = new PurchaseObserver(this, uiHandler);
        
        billingService = new BillingService();
        
        billingService.attach(this);
   
        
        // The observer is set here and again in onStart, and cleared in onStop.
        PurchaseDispatcher.setListener(purchaseObserver);
        
        // A failed billing connection only shows a dialog; setup continues.
        if (!billingService.checkConnection()) { showDialog(DIALOG_CANNOT_CONNECT_ID); }
        
        loadAds();
	    
        try {
            // Any policy other than never prompts the user; a missing setting is only logged.
            if(Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY) != Settings.System.WIFI_SLEEP_POLICY_NEVER ) {
            	
            	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
                  builder.setMessage("Your Wifi Sleep Policy is not setted to \"Never\", so when the phone screen become black, the server will not work anymore. Do you want to change wifi sleep policy now?")
                  
           	   	         .setCancelable(false)
                     
           	   	         .setPositiveButton("Yes", new WifiSleepYesListener(this))
           	   	         
                         .setNegativeButton("No", new CancelDialogListener(this));                        
                  
                  AlertDialog alert = builder.create();
                  alert.show();
            	
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        
        statusReceiver = new StatusReceiver(this);
        
        // Registered before connectToServer so a reply to its first status request can be
        // received.
        registerReceiver(statusReceiver, new IntentFilter("STATUS_REFRESH"));
        
        connectToServer();
        
    }    
	
    /* Menu Options */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		// Each item has its own group and uses its id as its order, so items appear in id order.
		menu.add(0, menuChangeLog, 0, "Changelog");
		menu.add(1, menuFaq, 1, "FAQ");
		menu.add(2, menuSettings, 2, "Settings");
		menu.add(3, menuBuy, 3, "Buy Full Version");
		menu.add(4, menuRestorePurchase, 4, "Restore Purchase");		
		
		return true;
		
	}
	
	@Override
	protected void onDestroy() {
		
        super.onDestroy();
        
        // Billing is released, then the service is stopped and all notifications are cleared,
        // ignoring errors.
        billingService.release();
		
		MainActivity.running = false;		
    	
    	try
    	{
    		stopService(serviceIntent);
    	
    		NotificationManager mManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    		mManager.cancelAll();
    	}
    	catch (Exception e)
    	{}   	   	
    	
    	// Blocks in 100 ms steps until busy is false.
    	while (busy)
		{
			
    		AppUtils.pause(100);
    		
		}
    	
    	try
        {
            unregisterReceiver(statusReceiver);	    
        }
        catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	AppUtils.pause(200);
    	// Ends the whole process after a short pause rather than just finishing the activity.
    	System.exit(0);
    		
    }
	
	/**
	 * With the server on, Back or Home opens the shutdown prompt. Back with the server off
	 * finishes the activity. Any other key goes to the default handler. Handled keys return true
	 * so the default Back action does not also run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result = true;
		
		if ((keyCode == KeyEvent.KEYCODE_BACK) && serverOn) {
			
			confirmShutdown();			
			
		}
		else if ((keyCode == KeyEvent.KEYCODE_BACK) && (!serverOn)) {
			
			instance.finish();			
			
		}
		else if ((keyCode == KeyEvent.KEYCODE_HOME) && serverOn) {
			
			confirmShutdown();
			
		}	
		else {
			
			result = super.onKeyDown(keyCode, event);
			
		}

		return result;
		
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		switch(item.getItemId()) {

			case 0:
				
				infoDialog = new AssetDialog(this, "changelog.html", "Change Log");
				infoDialog.show();
				
				break;
			
			case 1:
				
				infoDialog = new AssetDialog(this, "faq.html", "Frequently Asked Questions");
				infoDialog.show();
				
				break;
			
			case 2:
				
				settingsDialog = new SettingsDialog(appContext, instance);
				settingsDialog.show();
				
				break;

			case 3:	
				
				// The licence is checked again before either branch runs.
				if (ServerService.webServer != null) ServerService.webServer.checkLicense();	
					
					// With both flags false, the order info is shown, first restoring transactions
					// when no order id is stored. Otherwise a purchase of the managed item is
					// requested, and a false result shows the not-supported dialog.
					if (!AppSettings.rootDisabled && !AppSettings.debugLogging)  {
						
						TransactionStatus ts = AppSettings.loadTransactionState(appContext);
				
						if (ts.orderId.length() == 0) billingService.restoreTransactions();
				
						showDialog(DIALOG_ALREADY_PURCHASED);
				
					}
					else {
						
						boolean ok = billingService.requestPurchase("lazydroid_web_desktop_managed", AppUtils.getAppKey(appContext));
						
						if (!ok) showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
						
					}
				
			break;
			
			case 4:
				
				// The boolean result of restoreTransactions alone picks which dialog is shown.
				if(billingService.restoreTransactions())
	        	{
	        		showDialog(DIALOG_RESTORED);
	        	}
	        	else
	        	{
	        		showDialog(DIALOG_NOT_RESTORED);
	        	}			    					    	
				
				break;
				
			default:
				
				// Unknown items return false so the default handling can run.
				result = false;
				break;
		
		}
		
		return result;
		
	}
	
	/**
	 * Runs before each display of the menu. With rootDisabled or debugLogging set, the buy item
	 * reads "Buy Full Version" and restore is visible. Otherwise it becomes "Show Order Info" and
	 * restore is hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
					
		if ((AppSettings.rootDisabled)||(AppSettings.debugLogging)) {
			
			menu.findItem(menuBuy).setTitle("Buy Full Version");
			menu.findItem(menuRestorePurchase).setVisible(true);
			
		}
		else {
			
			menu.findItem(menuBuy).setTitle("Show Order Info");
			menu.findItem(menuRestorePurchase).setVisible(false);
			
		}
		
		return true;
		
	}

	@Override
    protected void onStart() {
		
        super.onStart();
        // Reattaches the purchase observer that onStop cleared and restarts or stops ads to match
        // the current flags.
        PurchaseDispatcher.setListener(purchaseObserver);
        loadAds();
        
    }
    
    @Override
    protected void onStop() {        	
        super.onStop();
        
        // Clearing the listener while stopped keeps purchase callbacks from reaching a hidden
        // activity.
        PurchaseDispatcher.clearListener();        
        adView.stopLoading();
        
    }	
	
}
