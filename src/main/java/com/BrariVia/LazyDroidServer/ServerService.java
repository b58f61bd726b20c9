package com.BrariVia.LazyDroidServer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.BrariVia.LazyDroidServer.Helpers.AppUtils;
import com.BrariVia.LazyDroidServer.Helpers.CrashReporter;
import com.BrariVia.LazyDroidServer.dispatchers.AuthDispatcher;
import com.BrariVia.LazyDroidServer.dispatchers.SessionFilter;
import com.BrariVia.LazyDroidServer.dispatchers.LocalFileDispatcher;
import com.BrariVia.LazyDroidServer.dispatchers.ContactsService;
import com.BrariVia.LazyDroidServer.dispatchers.SmsService;
import com.BrariVia.LazyDroidServer.dispatchers.ConfigHandler;
import com.BrariVia.LazyDroidServer.dispatchers.CameraDispatcher;
import com.BrariVia.LazyDroidServer.dispatchers.SensorsHandler;
import com.BrariVia.LazyDroidServer.dispatchers.FileManagerDispatcher;
import com.BrariVia.LazyDroidServer.dispatchers.RemoteControlHandler;
import com.BrariVia.LazyDroidServer.dispatchers.ClipboardHandler;
import com.BrariVia.LazyDroidServer.dispatchers.LicenseDispatcher;
import com.BrariVia.LazyDroidServer.dispatchers.ExternalFileDispatcher;
import com.BrariVia.LazyDroidServer.dispatchers.LogsHandler;
import com.BrariVia.LazyDroidServer.dispatchers.ShellHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Timer;

/**
 * Service that handles and manages all the App logic.
 * It initializes the components and the web server.
 * It also provides a public LicenseChecker object.
 */
public class ServerService extends Service {
    
    /** The server. */
    HttpServer server;
    
    /** The session storage. */
    ServiceContext sessionStore;
    
    /** Global android notification handler. */
    NotificationManager notificationManager;
    
    /** Global android notification pending intent. */
    PendingIntent contentIntent;
    
    /** Global application notification. */
    Notification notification;
    
    /** The web server address. */
    String currentAddress;
    
    /** Host device monitor for SMS receiving. */
    SmsMonitor deviceMonitor;
    
    /** DynDns interface. */
    DynDnsClient dynDnsClient;
    
    /** Refresh timer. */
    Timer refreshTimer;
    
    /** Status Timer. */
    Timer statusTimer;
    
    /** IP checker timer. */
    Timer ipCheckTimer;
    
    /** Server Ready. */
    boolean ready = false;
    
    /** Last known IP. */
    String lastAddress = "";
    
    /** Whether the service is running. */
    public static boolean running = false;
    
    /**
     * Receiver registered for SERVER_RECEIVER broadcasts.
     */
    public BroadcastReceiver serverReceiver = new ServerReceiver(this);
    
    /**
     * Build global notification.
     *
     * @param url the notification text
     * @return the notification object
     */
    private Notification buildNotification(final String url) {
        // The notification and its pending intent are built once and reused; later calls only
        // replace the text, so the same object is updated each time.
        if (notification == null) {
            notification = new Notification(R.drawable.icon, "LazyDroid Web Desktop", System.currentTimeMillis());
            // FLAG_NO_CLEAR keeps the entry from being removed when the user clears notifications;
            // it goes away only when cancelled in code.
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        if (contentIntent == null) {
            // FLAG_UPDATE_CURRENT reuses a matching pending intent and refreshes its extras
            // instead of creating another one.
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notification.setLatestEventInfo(this, "LazyDroid Server", "Running on " + url, contentIntent);
        return notification;
    }
    
    /**
     * Called when the application starts the web server. Initialize the component,
     * start the server inside a Thread, then after initialization update the IP address.
     */
    private void startServer() {
        // A new session store is made on every start, and saved sessions are loaded into it before
        // any component receives it.
        sessionStore = new ServiceContext(getApplicationContext());
        server = new HttpServer(AppSettings.port, AppSettings.maxRetries);
        
        // Load session info
        try {
            // The path is data directory / "data" / package name / "sessions/sessions.dat", the
            // same one onDestroy writes to, so both must change together.
            final File dataDirectory = Environment.getDataDirectory();
            final File myDataDirectory = new File(dataDirectory, "data");
            final File fullDir = new File(myDataDirectory, appContext.getPackageName());
            final File sessionFile = new File(fullDir, "sessions/sessions.dat");
            final ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
            // On a first run the file doesn't exist; the exception is caught below and the store
            // keeps the sessions it was created with.
            final FileInputStream in = new FileInputStream(sessionFile);
            final byte[] buffer = new byte[8192];
            int bcount = 0;
            // Reads in 8192-byte chunks until read returns -1; a 20000-byte file takes three reads
            // of 8192, 8192 and 3616 bytes.
            while ((bcount = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, bcount);
            }
            in.close();
            final Object obj = AppUtils.deserialize(out.toByteArray());
            // If the data isn't a HashMap, the cast throws, the catch below only prints it, and
            // the sessions are left as they were.
            sessionStore.sessionManager.sessions = (HashMap)obj;
            out.close();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        
        // Set up session manager
        final SessionFilter session = new SessionFilter();
        // Every component gets this same store, so the sessions loaded above are visible to all of
        // them.
        session.setStore(sessionStore);
        server.addPreHandler(session);
        
        // Set up authentication
        final AuthDispatcher auth = new AuthDispatcher();
        auth.setStore(sessionStore);
        server.addPreHandler(auth);
        
        // Dispatch of local files
        final LocalFileDispatcher fls = new LocalFileDispatcher();
        fls.setStore(sessionStore);
        server.addHandler(fls);
        
        // Provide contacts
        final ContactsService cts = new ContactsService();
        cts.setStore(sessionStore);
        server.addHandler(cts);
        
        // Provide SMS service
        final SmsService sms = new SmsService();
        sms.setStore(sessionStore);
        server.addHandler(sms);
        
        // Manage configuration
        final ConfigHandler cnf = new ConfigHandler();
        cnf.setStore(sessionStore);
        server.addHandler(cnf);
        
        // Camera service
        final CameraDispatcher cmr = new CameraDispatcher();
        cmr.setStore(sessionStore);
        server.addHandler(cmr);
        
        // Sensors
        final SensorsHandler sns = new SensorsHandler();
        sns.setStore(sessionStore);
        server.addHandler(sns);
        
        // Files Utils
        final FileManagerDispatcher fmg = new FileManagerDispatcher();
        fmg.setStore(sessionStore);
        server.addHandler(fmg);
        
        // Remote control
        final RemoteControlHandler rcs = new RemoteControlHandler();
        rcs.setStore(sessionStore);
        server.addHandler(rcs);
        
        // Clipboard
        final ClipboardHandler cbs = new ClipboardHandler();
        cbs.setStore(sessionStore);
        server.addHandler(cbs);
        
        // Licensing
        final LicenseDispatcher lid = new LicenseDispatcher(webServer);
        // webServer is created in onStartCommand before startServer is called, so the license
        // dispatcher receives that checker.
        lid.setStore(sessionStore);
        server.addHandler(lid);
        
        // External File Dispatching
        final ExternalFileDispatcher efd = new ExternalFileDispatcher();
        efd.setStore(sessionStore);
        server.addHandler(efd);
        
        // Logs handling
        final LogsHandler log = new LogsHandler();
        log.setStore(sessionStore);
        server.addHandler(log);
        
        // Console handler
        final ShellHandler sh = new ShellHandler();
        sh.setStore(sessionStore);
        server.addHandler(sh);
        
        // Start server
        server.thread = new Thread(new ServerLoop(server));
        // The server loop runs on its own thread, and this method then polls until it is up.
        server.thread.start();
        // Waits at most 10 x 500 ms = 5 seconds for both server.running and ready, then continues
        // anyway. An interrupted sleep doesn't count as a try.
        int count = 0;
        while (!server.running || !ready) {
            if (count == 10) {
                break;
            }
            try {
                Thread.sleep(500);
                ++count;
            } catch (final InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        // If the server still isn't running, updateAddress sends TURN_OFF and clears the
        // notification.
        updateAddress();
    }
    
    /** The wifi lock if applied. */
    public static WifiManager.WifiLock wifiLock = null;
    
    /**
     * Enable wifi lock if app setting says so.
     *
     * @param context Current context
     */
    public static void updateWifiLock(final Context context) {
        // The lock is static, so it is created once per process and shared by every service
        // instance.
        if (wifiLock == null) {
            wifiLock = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).createWifiLock("LazyDroid Server");
        }
        
        // Failures are reported instead of thrown, so start-up continues without the lock.
        try {
            if (AppSettings.keepWifiOn) {
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            } else if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (final Exception ex) {
            CrashReporter.reportException(context, ex, "keepWifi");
        }
    }
    
    /** Indicates if the App should identify against DynDns. */
    boolean useExternal = false;
    
    /**
     * Called then starting the server. It identify the IP address against DynDns if settings says so,
     * otherwise will just update the address using the local IP (easy server in the Wifi network). 
     */
    final void updateAddress() {
        // Does nothing when the server was never created.
        if (server != null) {
            if (server.running) {
                // Falls back to the loopback address when no local IP is known. The DynDns branch
                // below is then skipped because it also needs a local IP.
                AppSettings.serverName = (server.getLocalIpAddress() != null) ? server.getLocalIpAddress() : "127.0.0.1";
                
                currentAddress = "";
                if (AppSettings.useDynDns && server.getLocalIpAddress() != null) {
                    Log.d("SERVER_SERVICE", "Use DynDns");
                    // A result of "ERROR" makes the method return early, with no status broadcast
                    // and no change to the notification.
                    final String ip = dynDnsClient.fetchPublicIp();
                    if (!ip.equalsIgnoreCase("ERROR")) {
                        Log.d("SERVER_SERVICE", "Ip From DynDns: " + ip);
                        // The external hostname is used only when the public IP equals the local
                        // one, so the device holds the public address itself, or when DynDns is
                        // forced on Wi-Fi.
                        if (ip.equalsIgnoreCase(AppSettings.serverName) || AppSettings.forceDynDnsOnWifi) {
                            Log.d("SERVER_SERVICE", "Using external connection");
                            Log.d("SERVER_SERVICE", "CURRENT: " + lastAddress + "\t\tNEW: " + AppSettings.serverName);
                            
                            // Test address changed
                            if (!lastAddress.equalsIgnoreCase(AppSettings.serverName)) {
                                Log.d("SERVER_SERVICE", "Address has changed: " + currentAddress + "\t\tOLD: " + lastAddress);
                                if (dynDnsClient.updateHostname()) {
                                    Log.d("SERVER_SERVICE", "DynDns Registered");
                                    currentAddress = "http://" + AppSettings.dynDnsHostname + ":" + String.valueOf(AppSettings.port);
                                    Log.d("SERVER_SERVICE", "Address has changed: " + currentAddress + "\t\tOLD: " + lastAddress);
                                    useExternal = true;
                                } else {
                                    Log.d("SERVER_SERVICE", "DynDns not Registered");
                                    currentAddress = "http://" + AppSettings.serverName + ":" + String.valueOf(AppSettings.port);
                                    useExternal = false;
                                }
                                Toast.makeText(this, dynDnsClient.lastResult, Toast.LENGTH_LONG).show();
                                
                                // This stores the local IP, not the hostname, so the next
                                // comparison with serverName matches when nothing has changed.
                                lastAddress = server.getLocalIpAddress();
                                showNotification(currentAddress);
                            } else {
                                // With an unchanged address, useExternal keeps the earlier choice
                                // between hostname and local IP.
                                if (useExternal) {
                                    currentAddress = "http://" + AppSettings.dynDnsHostname + ":" + String.valueOf(AppSettings.port);
                                } else {
                                    currentAddress = "http://" + AppSettings.serverName + ":" + String.valueOf(AppSettings.port);
                                }
                                Log.d("SERVER_SERVICE", "Address hasn't changed: " + currentAddress);
                            }
                        } else {
                            Toast.makeText(this, "Can't use DynDns. Probably you are behind a firewall.", Toast.LENGTH_LONG).show();
                            Log.d("SERVER_SERVICE", "Not using external connection");
                            currentAddress = "http://" + AppSettings.serverName + ":" + String.valueOf(AppSettings.port);
                            Log.d("SERVER_SERVICE", "Current address: " + currentAddress);
                            if (!lastAddress.equalsIgnoreCase(AppSettings.serverName)) {
                                Log.d("SERVER_SERVICE", "Address has changed");
                                lastAddress = AppSettings.serverName;
                                showNotification(currentAddress);
                            }
                        }
                    } else {
                        return;
                    }
                } else {
                    Log.d("SERVER_SERVICE", "Not use DynDns");
                    currentAddress = "http://" + AppSettings.serverName + ":" + String.valueOf(AppSettings.port);
                    Log.d("SERVER_SERVICE", "Current address: " + currentAddress);
                    // The notification is shown again only when the address changes, not on every
                    // periodic check.
                    if (!lastAddress.equalsIgnoreCase(AppSettings.serverName)) {
                        Log.d("SERVER_SERVICE", "Address has changed");
                        lastAddress = AppSettings.serverName;
                        showNotification(currentAddress);
                    }
                }
                
                // Notify UI address
                final Intent intent = new Intent("STATUS_REFRESH");
                intent.putExtra("address", currentAddress);
                intent.putExtra("action", "TURN_ON");
                sendBroadcast(intent);
            } else {
                // Notify UI status
                final Intent intent = new Intent("STATUS_REFRESH");
                intent.putExtra("action", "TURN_OFF");
                intent.putExtra("message", "Error: verify port and internet connection.");
                sendBroadcast(intent);
                
                // Clearing both names makes the next successful check count as an address change,
                // which shows the notification again.
                AppSettings.serverName = "";
                lastAddress = "";
                
                clearNotification();
            }
        }
    }
    
    /** The wake lock if applied. */
    public static PowerManager.WakeLock wakeLock = null;
    
    /** The web server license checker. */
    public static LicenseChecker webServer;
    
    /** The app context. */
    public static Context appContext;
    
    /**
     * Update wake lock based on settings.
     *
     * @param context the app context
     */
    public static void updateWakeLock(final Context context) {
        // SCREEN_DIM_WAKE_LOCK keeps the CPU running and the screen on, dimmed. The lock is static
        // and created once, like the Wi-Fi lock.
        if (wakeLock == null) {
            wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LazyDroid Server");
        }
        
        try {
            if (AppSettings.wakeLock) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } else if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (final Exception ex) {
            CrashReporter.reportException(context, ex, "wakeLock");
        }
    }
    
    /**
     * Show the global notification with the given address.
     *
     * @param url the notification text
     */
    private void showNotification(final String url) {
        // buildNotification returns the same shared object both times, with only its text updated.
        // A foreground notification's id must not be 0.
        startForeground(1, buildNotification(url));
        notificationManager.notify(1, buildNotification(url));
    }
    
    /**
     * Cancel current notification.
     */
    private void clearNotification() {
        // Resetting lastAddress makes the next address check show the notification again.
        lastAddress = "";
        this.stopForeground(true);
        this.notificationManager.cancelAll();
    }
    
    @Override
    public IBinder onBind(final Intent intent) {
        // The service is only started, never bound.
        return null;
    }
    
    @Override
    public void onCreate() {
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        Log.d("SERVER_SERVICE", "Destroying server service");
        
        // Save session info
        try {
            // Sessions are saved to the path startServer reads, and mkdirs creates the sessions
            // folder on the first save. Failures only print a stack trace.
            final byte[] data = AppUtils.serialize(sessionStore.sessionManager.sessions);
            final File dataDirectory = Environment.getDataDirectory();
            final File myDataDirectory = new File(dataDirectory, "data");
            final File fullDir = new File(myDataDirectory, appContext.getPackageName());
            final File path = new File(fullDir, "sessions/sessions.dat");
            path.getParentFile().mkdirs();
            final FileOutputStream out = new FileOutputStream(path);
            out.write(data);
            out.close();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        
        // Kill the status receiver
        try {
            // Unregistering a receiver that isn't registered throws; the exception is caught so
            // shutdown goes on.
            unregisterReceiver(serverReceiver);
            Log.d("SERVER_SERVICE", "Receiver unregistered");
        } catch (final Exception ex) {
            Log.d("SERVER_SERVICE", "Cannot unregister receiver");
        }
        
        // Kill dyndns
        try {
            // dynDnsClient is null if onStartCommand never ran; the resulting exception is caught
            // here.
            final DynDnsClient dns = dynDnsClient;
            try {
                if (dns.lastRequest != null) {
                    dns.lastRequest.abort();
                    dns.lastRequest = null;
                }
                dns.httpClient = null;
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        
        // Stop the server
        server.stop();
        Log.d("SERVER_SERVICE", "Waiting for serverstop");
        while (server.running) {
            try {
                Thread.sleep(500);
            } catch (final InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // Wait for the thread to stop
        Log.d("SERVER_SERVICE", "Waiting for thread death");
        while (server.thread.isAlive()) {
            try {
                Thread.sleep(500);
            } catch (final InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        
        // Clear notifications
        try {
            // notificationManager is null if onStartCommand never ran, so the call is guarded.
            clearNotification();
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        
        // Remove timers
        try {
            // The timers were created non-daemon, so they are cancelled here. Each one is checked
            // for null because onDestroy can run without onStartCommand.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
        catch (final Exception ex) {}
        try {
            if (statusTimer != null) {
                statusTimer.cancel();
                statusTimer = null;
            }
        }
        catch (final Exception ex) {}
        try {
            if (ipCheckTimer != null) {
                ipCheckTimer.cancel();
                ipCheckTimer = null;
            }
        }
        catch (final Exception ex) {}
        
        // Kill SMS monitor
        if (deviceMonitor != null) {
            deviceMonitor.close();
            deviceMonitor = null;
        }
        
        // Kill web server object
        webServer = null;
        
        // Release locks
        try {
            // release throws when a lock isn't held, so only a held lock is released. Other
            // failures are reported instead of ending shutdown.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (final Exception ex) {
            CrashReporter.reportException(appContext, ex, "closing");
        }
        
        // Notify UI destroyed
        running = false;
        // running is cleared before the final TURN_OFF broadcast, which carries an empty message.
        final Intent intent = new Intent("STATUS_REFRESH");
        intent.putExtra("action", "TURN_OFF");
        intent.putExtra("message", "");
        sendBroadcast(intent);
    }
    
    @Override
    public void onLowMemory() {
        Log.d("SERVER_SERVICE", "Closing - Low Memory");
        super.onLowMemory();
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Set the current context
        appContext = this;
        
        // Keep the device awake
        updateWifiLock(this);
        // appContext is set first because startServer and onDestroy use it to build the session
        // file path.
        updateWakeLock(this);
        
        MainActivity.initialize(this);
        
        // Set the running flag
        running = true;
        
        // Register status receiver for the running server
        try {
            // Unregistering first stops a repeated start command from registering the receiver
            // twice. The exception on the first start is ignored.
            unregisterReceiver(serverReceiver);
        } catch (final Exception ex) {}
        registerReceiver(serverReceiver, new IntentFilter("SERVER_RECEIVER"));
        
        // Initialize dyndns client
        dynDnsClient = new DynDnsClient();
        
        // Initialize the license checker
        webServer = new LicenseChecker(this);
        // The checker exists before startServer runs, which passes it to the license dispatcher.
        webServer.checkLicense();
        
        // Initialize sms monitor
        if (AppSettings.useSmsTimeFix) {
            // The monitor exists only when the setting is on; onDestroy checks it for null.
            deviceMonitor = new SmsMonitor(this);
        }
        
        // Raise the thread priority to foreground
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        
        // Notify resource
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Refresh threads timed task
        refreshTimer = new Timer(false);
        // The first run is after 30000 ms = 30 s, then every 30 s. With scheduleAtFixedRate, late
        // runs are caught up.
        refreshTimer.scheduleAtFixedRate(new StartThreadTask(this, this), 30000, 30000);
        
        // Status checker timed task
        statusTimer = new Timer(false);
        // The status ping runs every 5000 ms = 5 s.
        statusTimer.scheduleAtFixedRate(new PingTask(this), 5000, 5000);
        
        // IP checker timed task
        ipCheckTimer = new Timer(false);
        // The IP check runs every 300000 ms = 5 minutes.
        ipCheckTimer.scheduleAtFixedRate(new ScheduledCheckTask(this), 300000, 300000);
        
        // Cleanup the mess
        (new Thread(new CleanupTask(this))).start();
        
        // Start the server
        startServer();
        
        // START_STICKY lets the system restart the service after killing it, passing a null
        // intent. The intent isn't read here.
        return Service.START_STICKY;
    }
}
