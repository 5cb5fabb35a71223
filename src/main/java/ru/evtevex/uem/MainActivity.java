/*
 * Home screen for a managed work device, built entirely in code from the "launcher" JSON and other
 * values in Client.prefs. Each render picks one of three screens: a lost-mode screen, a compact
 * layout for small displays, or a full layout. Each screen also has separate registered and
 * unregistered forms. Registration input arrives from a deep link, a QR scan result, the manual
 * dialog or a stored pending token. It flows through confirm or enrollManaged, which enroll on a
 * worker thread and then call render and sync on the UI thread. While the screen is visible, a
 * 15-second tick refreshes the live status lines, a package receiver and two static hooks redraw
 * it, and sync re-arms itself every 60 seconds. Kiosk pinning is deferred through pinningRequested
 * until the window has focus and the keyguard is unlocked.
 */
package ru.evtevex.uem;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Bound to the main looper, so every posted Runnable (tick, refresh, pinning, static-hook
     * work) touches views on the UI thread; worker threads in confirm, enrollManaged and sync
     * return through runOnUiThread instead.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * body is the root column of whatever screen was last built; appArea, tabs and categoryBar
     * exist only after appsSection, and a null appArea makes drawApps a no-op.
     */
    LinearLayout body, appArea, tabs, categoryBar;
    /**
     * These point at views of the current screen or are null when that screen lacks them; tick and
     * refreshKioskStatus check each for null before writing.
     */
    TextView status, networkLine, kioskLine, locationLine, clock;
    /**
     * Set before a worker thread starts and cleared on the UI thread when it ends; sync,
     * enrollManaged and the connect button all refuse to start while it is set.
     */
    boolean busy = false;
    /**
     * True from onResume (after the forwarding check) until onPause; gates the tick chain, the 60
     * s refresh, receiver redraws and the static hooks.
     */
    boolean visible = false;
    /**
     * Recomputed by palette from config: any theme value other than "light", including a missing
     * one, gives the dark scheme.
     */
    boolean dark = true;
    /**
     * Raised by handleIntent when KioskActivity.consumePinningRequest accepts the intent;
     * tryPinLauncher lowers it once it makes an attempt or finds a profile owner.
     */
    boolean pinningRequested = false;
    /**
     * Either "all" or "favorites"; together with category it is written to and restored from the
     * saved instance state.
     */
    String currentTab = "all";
    /**
     * Empty means no category filter; drawApps resets it to empty when no installed app declares
     * that category any more.
     */
    String category = "";
    /**
     * Reparsed from the "launcher" preference on every render; falls back to an empty object when
     * the stored text is not valid JSON.
     */
    JSONObject config = new JSONObject();
    /**
     * Keeps registration of packagesChanged paired: onResume registers only when false, and
     * onPause unregisters only when true.
     */
    boolean watchingPackages;
    /**
     * Array of app objects whose type, target, name, category and favorite fields drawApps,
     * favorite and appIntent read; reloaded from InstalledApps.list on render, on package
     * broadcasts and through hubAppsChanged.
     */
    JSONArray installedApps = new JSONArray();
    /**
     * The four theme colours stay zero until palette runs in the first render.
     */
    int foreground;
    int muted;
    int background;
    int card;
    /**
     * The accent colour does not change with the theme.
     */
    int accent = Color.rgb(43, 205, 192);
    /**
     * Weak reference to the instance currently on screen, so the static hooks can reach it without
     * keeping a finished activity alive; onPause clears it only if it still points at this
     * instance.
     */
    static WeakReference<MainActivity> currentHome = new WeakReference<>(null);

    /**
     * Can be called from any thread because it only posts to the activity's handler; once on the
     * UI thread it reloads the app list and redraws just the app area, and only if that instance
     * is still visible and not finishing.
     */
    static void hubAppsChanged() {
        MainActivity activity = currentHome.get();
        if (activity != null) activity.handler.post(() -> {
            if (activity.visible && !activity.isFinishing()) {
                activity.installedApps = InstalledApps.list(activity);
                activity.drawApps();
            }
        });
    }

    /**
     * Unlike hubAppsChanged, this rebuilds the whole screen, so a change in management state can
     * switch between lost mode, compact and full layouts.
     */
    static void managementChanged() {
        MainActivity activity = currentHome.get();
        if (activity != null) activity.handler.post(() -> {
            if (activity.visible && !activity.isFinishing()) activity.render();
        });
    }

    /**
     * Registered only between onResume and onPause. It passes the raw intent to
     * HubApps.packageRemoved before reloading the list, and it redraws only when the screen is
     * visible.
     */
    final BroadcastReceiver packagesChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            HubApps.packageRemoved(MainActivity.this, intent);
            installedApps = InstalledApps.list(MainActivity.this);
            if (visible) drawApps();
        }
    };

    /**
     * Rounds to whole pixels; for example, 16 dp at density 2.75 gives 44 px.
     */
    int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    GradientDrawable shape(int color,int radius){GradientDrawable g=new GradientDrawable();g.setColor(color);g.setCornerRadius(dp(radius));return g;}
    TextView label(String text,int size,int color){TextView t=new TextView(this);t.setText(text);t.setTextSize(size);t.setTextColor(color);return t;}
    TextView bold(String text,int size,int color){TextView t=label(text,size,color);t.setTypeface(null,Typeface.BOLD);return t;}
    void gap(LinearLayout parent,int dpHeight){parent.addView(new Space(this),new LinearLayout.LayoutParams(1,dp(dpHeight)));}

    LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    LinearLayout row(){LinearLayout l=new LinearLayout(this);l.setGravity(Gravity.CENTER_VERTICAL);return l;}

    /**
     * Builds a focusable 48 dp-minimum button whose ripple colour follows the theme; the white
     * shape is the ripple mask, and the spoken description is the button text.
     */
    TextView action(String text,Runnable run){TextView b=bold(text,14,foreground);b.setGravity(Gravity.CENTER);b.setPadding(dp(14),dp(12),dp(14),dp(12));b.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.parseColor(dark?"#385574":"#DDEAF6")),shape(card,12),shape(Color.WHITE,12)));b.setMinHeight(dp(48));b.setContentDescription(text);b.setFocusable(true);b.setOnClickListener(v->run.run());return b;}
    /**
     * Appended to body at full width and 52 dp tall, with an 8 dp gap above.
     */
    void fullButton(String text,Runnable run){TextView b=action(text,run);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(52));p.setMargins(0,dp(8),0,0);body.addView(b,p);}

    /**
     * Enrollment scoping runs before anything else, and the API 33+ back callback routes to
     * onBackPressed. The tab and category are restored before handleIntent. No view is built here:
     * the first render happens in onResume.
     */
    @Override protected void onCreate(Bundle saved){super.onCreate(saved);WorkProfileProvisioning.scopeHome(this);if(Build.VERSION.SDK_INT>=33){getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::onBackPressed);}SyncService.schedule(this);InstalledApps.observe(this);if(saved!=null){currentTab=saved.getString("tab","all");category=saved.getString("category","");}handleIntent(getIntent());}
    /**
     * Only the filter state is saved; everything else is rebuilt from preferences on the next
     * render.
     */
    @Override protected void onSaveInstanceState(Bundle out){super.onSaveInstanceState(out);out.putString("tab",currentTab);out.putString("category",category);}
    /**
     * setIntent is needed because onResume passes getIntent() to ExitPolicy.forwardPausedHome;
     * without it, the stale launch intent would be checked.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);handleIntent(intent);}

    /**
     * The pin attempt is posted so it runs after this pass, when onResume may have set visible. A
     * data URI with the custom registration scheme is parsed into enrollment data; a parse error
     * is shown as a dialog.
     */
    void handleIntent(Intent intent){ExitPolicy.resumeFromExplicitLaunch(this,intent);if(KioskActivity.consumePinningRequest(intent)){pinningRequested=true;handler.post(this::tryPinLauncher);}if(intent.getData()!=null&&"asdmaxuem".equals(intent.getData().getScheme())){try{confirm(Client.parseCode(intent.getData().toString()));}catch(Exception e){message(e.getMessage());}}}

    @Override protected void onResume(){
        super.onResume();
        // Outside lost mode, ExitPolicy may forward this home and return true. Returning early
        // then leaves visible false, registers no receiver and builds no views.
        if(!DeviceSecurity.active(this)&&ExitPolicy.forwardPausedHome(this,getIntent()))return;
        visible=true;
        // A fresh reference every resume makes this instance the target of hubAppsChanged and
        // managementChanged.
        currentHome=new WeakReference<>(this);
        // Package broadcasts carry a package: data URI, so the filter must declare that scheme or
        // nothing matches; on API 33+ the receiver is registered as not exported.
        if(!watchingPackages){IntentFilter filter=new IntentFilter();filter.addAction(Intent.ACTION_PACKAGE_ADDED);filter.addAction(Intent.ACTION_PACKAGE_REMOVED);filter.addAction(Intent.ACTION_PACKAGE_CHANGED);filter.addAction(Intent.ACTION_PACKAGE_REPLACED);filter.addDataScheme("package");if(Build.VERSION.SDK_INT>=33)registerReceiver(packagesChanged,filter,Context.RECEIVER_NOT_EXPORTED);else registerReceiver(packagesChanged,filter);watchingPackages=true;}
        render();
        // Pinning is posted after render so the new content is attached first; tryPinLauncher
        // still requires window focus and retries from onWindowFocusChanged.
        handler.post(this::tryPinLauncher);
        // Removing first ensures only one tick chain runs even if onResume repeats without a
        // matching onPause.
        handler.removeCallbacks(tick);handler.post(tick);
        // A registered device syncs at once. Otherwise a stored pendingToken resumes enrollment:
        // managed devices enroll directly without a dialog, and others go through the confirm
        // dialog.
        if(registered())sync();
        else if (!Client.prefs(this).getString("pendingToken","").isEmpty()) {try{JSONObject data=new JSONObject().put("server",Client.prefs(this).getString("pendingServer","")).put("token",Client.prefs(this).getString("pendingToken",""));if(WorkProfileProvisioning.managed(this))enrollManaged(data);else confirm(data);}catch(Exception e){message(e.getMessage());}}
    }
    /**
     * Stops the receiver, the tick and the scheduled refresh. A sync thread already running still
     * finishes, but its UI callback checks visible and skips rendering and rescheduling.
     */
    @Override protected void onPause(){visible=false;if(currentHome.get()==this)currentHome.clear();if(watchingPackages){unregisterReceiver(packagesChanged);watchingPackages=false;}handler.removeCallbacks(refresh);handler.removeCallbacks(tick);super.onPause();}
    /**
     * Drops every pending callback, including delayed kiosk-status refreshes posted through method
     * references.
     */
    @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null);super.onDestroy();}

    /**
     * Scheduled only by sync, 60 s after each completed sync while visible.
     */
    final Runnable refresh=() -> {if(visible)sync();};
    /**
     * Re-posts itself every 15 s and returns without re-posting once visible is false, which ends
     * the chain until onResume starts it again. The formatter is created per tick so it follows
     * the current default locale.
     */
    final Runnable tick=new Runnable(){@Override public void run(){if(!visible)return;if(clock!=null)clock.setText(new SimpleDateFormat("HH:mm",Locale.getDefault()).format(new Date()));if(networkLine!=null)networkLine.setText(networkSummary());refreshKioskStatus();if(locationLine!=null)locationLine.setText(LocationTracker.summary(MainActivity.this));handler.postDelayed(this,15000);}};

    /**
     * A device counts as registered as soon as a non-empty token is stored; the other stored
     * fields are not checked.
     */
    boolean registered(){return !Client.prefs(this).getString("token","").isEmpty();}
    /**
     * Skipped while finishing, since showing a dialog on a finishing activity can fail.
     */
    void message(String text){if(isFinishing())return;new AlertDialog.Builder(this).setTitle("evtevex Launcher").setMessage(text).setPositiveButton("Понятно",null).show();}

    /**
     * Also tints the status and navigation bars with the background colour and requests dark
     * status icons only for the light theme.
     */
    void palette(){dark=!"light".equals(config.optString("theme","dark"));foreground=Color.parseColor(dark?"#F4F8FF":"#172B49");muted=Color.parseColor(dark?"#99ADC7":"#6C7D96");background=Color.parseColor(dark?"#0A1424":"#F1F5FB");card=Color.parseColor(dark?"#14243A":"#FFFFFF");getWindow().setStatusBarColor(background);getWindow().setNavigationBarColor(background);getWindow().getDecorView().setSystemUiVisibility(dark?0:View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);}
    GradientDrawable outline(int color,int stroke,int radius){GradientDrawable g=shape(color,radius);g.setStroke(dp(1),stroke);return g;}
    /**
     * A themed card: a 20 dp radius and a 1 dp border in a theme-dependent colour.
     */
    LinearLayout surface(int padding){LinearLayout l=column();l.setPadding(dp(padding),dp(padding),dp(padding),dp(padding));l.setBackground(outline(card,Color.parseColor(dark?"#253951":"#DFE7F1"),20));return l;}
    /**
     * Cards span the full width; only the bottom margin varies between callers.
     */
    void addCard(LinearLayout card,int bottomDp){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.bottomMargin=dp(bottomDp);body.addView(card,p);}


    void openWifi(){startActivity(new Intent(this,WifiActivity.class));}
    /**
     * A work-profile owner controls only the profile, so the kiosk screen is not opened and an
     * explanation is shown instead.
     */
    void openKiosk(){if(WorkProfileProvisioning.profileOwner(this)){message("Рабочий профиль управляет только рабочими приложениями. Домашний экран, киоск и личная часть устройства остаются под управлением пользователя.");return;}startActivity(new Intent(this,KioskActivity.class));}
    void openLocation(){startActivity(new Intent(this,LocationActivity.class));}
    void openMessages(){startActivity(new Intent(this,MessagesActivity.class));}
    /**
     * The card appears only if there are unread admin messages or a locate ring is sounding. The
     * stop button is added only while ringing, and the whole card opens the messages screen.
     */
    void managementCard(){int unread=DeviceCommands.unread(this);if(unread==0&&!DeviceCommands.ringing())return;LinearLayout layout=surface(15);layout.addView(bold("Сообщения организации",compactMode()?15:17,foreground));layout.addView(label(unread>0?"Непрочитанных: "+unread:"Входящие администратора",12,muted));layout.setFocusable(true);layout.setOnClickListener(v->openMessages());if(DeviceCommands.ringing()){TextView stop=action("Остановить сигнал поиска",()->DeviceCommands.stopRing(this));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.topMargin=dp(10);layout.addView(stop,p);}addCard(layout,compactMode()?12:16);}
    /**
     * Stores the summary line in locationLine so each tick can rewrite it without rebuilding the
     * card.
     */
    void locationCard(){LinearLayout layout=surface(15);LinearLayout top=row();top.addView(bold("Местоположение GPS",compactMode()?15:17,foreground),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));top.addView(bold("›",25,accent));layout.addView(top);locationLine=label(LocationTracker.summary(this),11,muted);locationLine.setPadding(0,dp(5),0,0);layout.addView(locationLine);layout.setFocusable(true);layout.setContentDescription("Местоположение GPS. "+LocationTracker.summary(this));layout.setOnClickListener(v->openLocation());addCard(layout,compactMode()?12:16);}

    /**
     * Reads current lock-task state through KioskPolicy each time, so it can be called repeatedly
     * after delays.
     */
    void refreshKioskStatus(){if(kioskLine!=null)kioskLine.setText(KioskPolicy.status(this,config));}
    /**
     * Hidden for a profile owner, matching openKiosk; kioskLine is stored here so tick and
     * tryPinLauncher can refresh the status text.
     */
    void kioskCard(){if(WorkProfileProvisioning.profileOwner(this))return;LinearLayout layout=surface(15);LinearLayout top=row();top.addView(bold("Киоск",17,foreground),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));top.addView(bold("›",25,accent));layout.addView(top);kioskLine=label(KioskPolicy.status(this,config),11,muted);kioskLine.setPadding(0,dp(5),0,0);layout.addView(kioskLine);layout.setFocusable(true);layout.setContentDescription("Киоск. "+KioskPolicy.status(this,config));layout.setOnClickListener(v->openKiosk());addCard(layout,16);}

    /**
     * Window focus is a precondition of tryPinLauncher, so gaining focus retries a deferred pin.
     * The status is read now and again 500 ms later to pick up lock-task state that changes after
     * focus returns.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus){super.onWindowFocusChanged(hasFocus);if(hasFocus){tryPinLauncher();refreshKioskStatus();handler.postDelayed(this::refreshKioskStatus,500);}}

    /**
     * Attempts to pin the home screen into lock-task mode when a pin was requested.
     */
    void tryPinLauncher(){
        // A profile owner never pins the home screen, so the request is discarded rather than kept
        // pending.
        if(WorkProfileProvisioning.profileOwner(this)){pinningRequested=false;return;}
        // The request stays pending when the screen is hidden or unfocused; onResume and
        // onWindowFocusChanged call this again.
        if(!pinningRequested||!visible||!hasWindowFocus())return;
        // Pinning is also deferred while the keyguard is showing.
        if(((KeyguardManager)getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked())return;
        // The flag is cleared before the attempt, so a failure does not retry on every focus
        // change; a new pin request is needed.
        pinningRequested=false;
        try{
            // As device owner, the kiosk is entered only after registration. Otherwise
            // startLockTask is called only when no lock task mode is active.
            if(ManagedHome.owner(this)){if(!registered()){message("Сначала завершите регистрацию UEM через корпоративный QR-код.");return;}KioskPolicy.enter(this,config);}
            else if(KioskPolicy.mode(this)==ActivityManager.LOCK_TASK_MODE_NONE)startLockTask();
            // Status is shown at once and again after 1.5 s, because lock-task mode may become
            // active only after this call returns.
            refreshKioskStatus();
            handler.postDelayed(this::refreshKioskStatus,1500);
        }catch(Exception e){message("Android не смог включить киоск. Проверьте настройку «Закрепление приложения» в разделе «Киоск».");refreshKioskStatus();}
    }

    /**
     * Checks transports in a fixed order, so a network reporting both Wi-Fi and cellular shows as
     * Wi-Fi. No active network yields null capabilities and the "no connection" text; any
     * exception yields a "check connection" text.
     */
    String networkSummary(){try{ConnectivityManager manager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);Network network=manager.getActiveNetwork();NetworkCapabilities capabilities=manager.getNetworkCapabilities(network);if(capabilities==null)return "Нет подключения";if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))return "Wi-Fi подключён";if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))return "Мобильная сеть";if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))return "Проводная сеть";return "Сеть подключена";}catch(Exception e){return "Проверьте подключение";}}

    /**
     * Builds one of two equal-weight tiles in a row: the first tile gets a right margin and the
     * second a left one, giving a 12 dp gap. The accent variant inverts the colours, and the drawn
     * glyph switches on whether the title is exactly "Wi-Fi".
     */
    void quick(LinearLayout row,String glyph,String title,String desc,boolean accentCard,Runnable run,boolean first){LinearLayout item=column();item.setPadding(dp(16),dp(16),dp(16),dp(16));item.setGravity(Gravity.CENTER_VERTICAL);item.setBackground(outline(accentCard?Color.parseColor("#2BCDC0"):card,Color.parseColor(accentCard?"#2BCDC0":dark?"#253951":"#DFE7F1"),18));item.setMinimumHeight(dp(112));item.setFocusable(true);item.setContentDescription(title+". "+desc);item.setOnClickListener(v->run.run());WorkspaceGlyph icon=new WorkspaceGlyph(this,"Wi-Fi".equals(title),accentCard?Color.parseColor("#073C42"):accent);item.addView(icon,new LinearLayout.LayoutParams(dp(26),dp(26)));TextView h=bold(title,17,accentCard?Color.parseColor("#073C42"):foreground);h.setPadding(0,dp(10),0,dp(3));item.addView(h);item.addView(label(desc,11,accentCard?Color.parseColor("#245D62"):muted));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);if(first)p.rightMargin=dp(6);else p.leftMargin=dp(6);row.addView(item,p);}

    /**
     * Compact when the model name contains US20, the smallest width is at most 360 dp, or the
     * height is at most 600 dp; zero values mean undefined and are ignored. For example, a 360×640
     * dp phone is compact by width.
     */
    boolean compactMode(){Configuration c=getResources().getConfiguration();return Build.MODEL.toUpperCase(Locale.ROOT).contains("US20")||(c.smallestScreenWidthDp>0&&c.smallestScreenWidthDp<=360)||(c.screenHeightDp>0&&c.screenHeightDp<=600);}
    /**
     * Two equal-weight buttons sharing a row with an 8 dp gap between them.
     */
    void compactPair(LinearLayout row,String leftText,Runnable left,String rightText,Runnable right){TextView a=action(leftText,left),b=action(rightText,right);a.setTextSize(14);b.setTextSize(14);a.setMinHeight(dp(48));b.setMinHeight(dp(48));LinearLayout.LayoutParams leftParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1),rightParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);leftParams.rightMargin=dp(4);rightParams.leftMargin=dp(4);row.addView(a,leftParams);row.addView(b,rightParams);}

    /**
     * Clears the status-line references first so that timers do not write into views of the
     * replaced screen; window insets become padding on the scroll view so content clears the
     * system bars.
     */
    void renderCompact(){appArea=null;status=null;networkLine=null;kioskLine=null;locationLine=null;clock=null;ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setVerticalScrollBarEnabled(false);scroll.setBackgroundColor(background);scroll.setOnApplyWindowInsetsListener((view,windowInsets)->{view.setPadding(windowInsets.getSystemWindowInsetLeft(),windowInsets.getSystemWindowInsetTop(),windowInsets.getSystemWindowInsetRight(),windowInsets.getSystemWindowInsetBottom());return windowInsets;});body=column();body.setPadding(dp(14),dp(10),dp(14),dp(20));scroll.addView(body);setContentView(scroll);

    // The logo drawable is looked up by resource name at runtime.
    LinearLayout header=row();ImageView mark=new ImageView(this);mark.setImageResource(getResources().getIdentifier("evtevex_mark","drawable",getPackageName()));mark.setPadding(dp(5),dp(5),dp(5),dp(5));mark.setBackground(shape(Color.WHITE,10));LinearLayout.LayoutParams markParams=new LinearLayout.LayoutParams(dp(36),dp(36));markParams.rightMargin=dp(10);header.addView(mark,markParams);LinearLayout titleBox=column();titleBox.addView(bold("EVTEVEX",19,foreground));titleBox.addView(label("Рабочее место",11,muted));header.addView(titleBox,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView menuButton=action("•••",this::menu);menuButton.setContentDescription("Сведения и настройки рабочего устройства");menuButton.setMinWidth(dp(48));header.addView(menuButton,new LinearLayout.LayoutParams(dp(48),ViewGroup.LayoutParams.WRAP_CONTENT));body.addView(header);gap(body,12);

        // The unregistered compact screen offers Wi-Fi, QR scan and manual entry, then the app
        // section, and returns. Request code 42 is what onActivityResult expects for a scan
        // result.
        if(!registered()){LinearLayout setupCard=surface(14);setupCard.addView(bold("Подключение к UEM",20,foreground));gap(setupCard,8);setupCard.addView(label("1. Подключите Wi-Fi\n2. Сканируйте QR организации\n3. Откройте рабочие приложения",14,muted));addCard(setupCard,12);LinearLayout row=row();compactPair(row,"Wi-Fi",this::openWifi,"QR-код",()->startActivityForResult(new Intent(this,ScanActivity.class),42));body.addView(row);gap(body,12);kioskCard();fullButton("Ввести адрес и код",this::manual);gap(body,10);body.addView(label("EVTEVEX Launcher "+Client.versionName(this)+" · Android 8+",11,muted));gap(body,14);appsSection();return;}

        // For registered devices, the compact screen lists apps first, then the cards and
        // controls. It then enters kiosk mode; on failure, the message is saved under kioskError
        // and the status line says the kiosk was not applied.
        appsSection();gap(body,16);managementCard();locationCard();LinearLayout info=surface(12);String owner=Client.prefs(this).getString("owner","");TextView ownerLabel=bold(owner.isEmpty()?"Рабочее устройство":owner,15,foreground);ownerLabel.setSingleLine(true);ownerLabel.setEllipsize(TextUtils.TruncateAt.END);info.addView(ownerLabel);String name=Client.prefs(this).getString("name","");TextView model=label(name.isEmpty()?Build.MANUFACTURER+" "+Build.MODEL:name,13,muted);model.setSingleLine(true);model.setEllipsize(TextUtils.TruncateAt.END);info.addView(model);networkLine=label(networkSummary(),12,accent);networkLine.setPadding(0,dp(5),0,0);info.addView(networkLine);status=label(statusText(),11,muted);info.addView(status);kioskLine=label(KioskPolicy.status(this,config),11,muted);kioskLine.setPadding(0,dp(4),0,0);info.addView(kioskLine);addCard(info,12);LinearLayout row=row();compactPair(row,"HUB",()->startActivity(new Intent(this,HubActivity.class)),"Wi-Fi",this::openWifi);body.addView(row);gap(body,8);LinearLayout second=row();compactPair(second,"Киоск",this::openKiosk,"Синхронизация",this::sync);body.addView(second);gap(body,14);if(!RemoteAccess.current().isEmpty()){TextView stop=action("Остановить удалённый сеанс",()->{RemoteAccess.stop(this);render();});body.addView(stop,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));gap(body,12);}gap(body,14);body.addView(label("EVTEVEX · "+Client.versionName(this),10,muted));try{KioskPolicy.enter(this,config);refreshKioskStatus();}catch(Exception e){Client.prefs(this).edit().putString("kioskError",e.getMessage()).apply();if(status!=null)status.setText("Киоск не применён. Откройте «Киоск».");}}


    /**
     * Shown whenever DeviceSecurity.active is true: a full-screen lock notice replacing all apps
     * and controls.
     */
    void renderLostMode(){
        appArea=null;status=null;networkLine=null;kioskLine=null;locationLine=null;
        // FLAG_SECURE blocks screenshots and previews of this screen; render clears it again only
        // on the non-lost path.
        palette();getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        ScrollView scroll=new ScrollView(this);
        body=column();body.setPadding(dp(22),dp(30),dp(22),dp(30));body.setBackgroundColor(background);
        scroll.setFillViewport(true);scroll.addView(body);setContentView(scroll);
        body.addView(bold("EVTEVEX · РЕЖИМ УТРАТЫ",12,accent));gap(body,30);
        body.addView(bold("Устройство заблокировано организацией",compactMode()?25:32,foreground));gap(body,20);
        body.addView(label(DeviceSecurity.message(this),18,foreground));
        // The contact line appears only when one is set.
        String contact=DeviceSecurity.contact(this);if(!contact.isEmpty()){gap(body,18);body.addView(bold(contact,19,accent));}
        gap(body,24);body.addView(label("Для восстановления доступа свяжитесь с администратором. Рабочие приложения временно недоступны.",13,muted));
        // Sync stays available so the device can reach the organisation, and a later render can
        // leave lost mode.
        gap(body,20);fullButton("Проверить связь с организацией",this::sync);
        status=label(statusText(),11,muted);body.addView(status);
        // Kiosk entry is retried on each lost-mode render; on failure, the status line says the
        // policy is saved but not yet confirmed by Android.
        try{KioskPolicy.enter(this,config);}catch(Exception e){status.setText("Политика утраты сохранена; Android пока не подтвердил киоск.");}
    }

    /**
     * Rebuilds the whole screen from stored state.
     */
    void render(){
        // Config is loaded first because both lost mode and palette read it.
        try{config=new JSONObject(Client.prefs(this).getString("launcher","{}"));}catch(Exception e){config=new JSONObject();}
        // The lost-mode check comes before FLAG_SECURE is cleared, so the flag stays set while
        // lost mode lasts.
        if(DeviceSecurity.active(this)){renderLostMode();return;}
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The list is refreshed on every render, so a full rebuild always shows current packages.
        installedApps=InstalledApps.list(this);
        palette();if(compactMode()){renderCompact();return;}

        // Same reset as in renderCompact, so the 15 s tick does not keep writing to views of the
        // previous screen.
        appArea=null;status=null;networkLine=null;kioskLine=null;locationLine=null;
        ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setClipToPadding(false);scroll.setVerticalScrollBarEnabled(false);scroll.setBackgroundColor(background);scroll.setOnApplyWindowInsetsListener((view,windowInsets)->{view.setPadding(windowInsets.getSystemWindowInsetLeft(),windowInsets.getSystemWindowInsetTop(),windowInsets.getSystemWindowInsetRight(),windowInsets.getSystemWindowInsetBottom());return windowInsets;});
        body=column();body.setPadding(dp(20),dp(18),dp(20),dp(24));scroll.addView(body);setContentView(scroll);

        LinearLayout header=row();ImageView mark=new ImageView(this);mark.setImageResource(getResources().getIdentifier("evtevex_mark","drawable",getPackageName()));mark.setPadding(dp(6),dp(6),dp(6),dp(6));mark.setBackground(shape(Color.WHITE,12));LinearLayout.LayoutParams markParams=new LinearLayout.LayoutParams(dp(44),dp(44));markParams.rightMargin=dp(11);header.addView(mark,markParams);
        LinearLayout headerText=column();headerText.addView(bold("EVTEVEX",21,foreground));TextView kicker=label("WORKSPACE / ANDROID",9,muted);kicker.setLetterSpacing(0.10f);headerText.addView(kicker);header.addView(headerText,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // The chip shows a connected mark once registered, or a setup label otherwise.
        TextView statusChip=bold(registered()?"● UEM":"НАСТРОЙКА",9,accent);statusChip.setPadding(dp(10),dp(8),dp(10),dp(8));statusChip.setBackground(shape(card,10));header.addView(statusChip);TextView menu=action("•••",this::menu);menu.setContentDescription("Сведения и настройки рабочего устройства");LinearLayout.LayoutParams menuParams=new LinearLayout.LayoutParams(dp(48),ViewGroup.LayoutParams.WRAP_CONTENT);menuParams.leftMargin=dp(10);header.addView(menu,menuParams);body.addView(header);
        gap(body,12);

        // Registered devices see their apps before the hero card; unregistered devices get the
        // section at the end of the setup layout instead.
        if(registered()){appsSection();gap(body,20);}
        LinearLayout hero=column();hero.setPadding(dp(20),dp(22),dp(20),dp(22));GradientDrawable heroBg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.parseColor("#163459"),Color.parseColor("#0E253E"),Color.parseColor("#10454C")});heroBg.setCornerRadius(dp(24));hero.setBackground(heroBg);
        TextView eyebrow=label(registered()?"ВАШЕ РАБОЧЕЕ ПРОСТРАНСТВО":"РАБОТА НАЧИНАЕТСЯ ЗДЕСЬ",9,Color.parseColor("#84E1D8"));eyebrow.setLetterSpacing(0.13f);hero.addView(eyebrow);gap(hero,14);
        // Unregistered full screen: an intro hero, Wi-Fi and QR tiles, the kiosk card, three
        // steps, manual entry and then the app section. It returns before the clock, account and
        // sync controls are built.
        if(!registered()){hero.addView(bold("Всё для работы.\nОдин экран.",30,Color.WHITE));gap(hero,12);hero.addView(label("Подключите Wi-Fi и отсканируйте QR организации. Ваши приложения появятся автоматически.",14,Color.parseColor("#BACCE0")));addCard(hero,16);LinearLayout row=row();quick(row,"⌁","Wi-Fi","Подключиться к сети",false,this::openWifi,true);quick(row,"⊞","QR-код","Подключить устройство",true,()->startActivityForResult(new Intent(this,ScanActivity.class),42),false);body.addView(row);gap(body,18);kioskCard();LinearLayout steps=surface(18);steps.addView(bold("Готово за три шага",17,foreground));gap(steps,14);steps.addView(label("01   Подключите устройство к интернету",13,muted));gap(steps,12);steps.addView(label("02   Получите QR-код у администратора",13,muted));gap(steps,12);steps.addView(label("03   Откройте рабочие приложения",13,muted));addCard(steps,12);fullButton("Ввести адрес и код вручную",this::manual);gap(body,14);body.addView(label("EVTEVEX Launcher "+Client.versionName(this)+" · Android 8+",10,muted));gap(body,18);appsSection();return;}

        // The clock follows the default locale and is kept current by the tick; the date is always
        // formatted in Russian.
        LinearLayout top=row();LinearLayout time=column();clock=bold(new SimpleDateFormat("HH:mm",Locale.getDefault()).format(new Date()),38,Color.WHITE);time.addView(clock);TextView date=label(new SimpleDateFormat("EEEE, d MMMM",new Locale("ru")).format(new Date()),12,Color.parseColor("#BACCE0"));date.setPadding(0,dp(3),0,0);time.addView(date);top.addView(time,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView os=bold("ANDROID\n"+Build.VERSION.RELEASE,11,Color.parseColor("#9CEAE3"));os.setGravity(Gravity.END);top.addView(os);hero.addView(top);gap(hero,18);hero.addView(bold("Рабочее место",22,Color.WHITE));
        gap(hero,7);hero.addView(label("Рабочие приложения, установленные через HUB.",13,Color.parseColor("#BACCE0")));
        addCard(hero,16);

        // Appears only while RemoteAccess reports a current session. Stopping it re-renders so the
        // card disappears.
        if(!RemoteAccess.current().isEmpty()){LinearLayout remote=surface(15);remote.addView(bold("Идёт удалённое управление",14,accent));TextView stop=action("Остановить сеанс",()->{RemoteAccess.stop(this);render();});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(48));p.topMargin=dp(10);remote.addView(stop,p);addCard(remote,16);}

        LinearLayout row=row();quick(row,"⊞","HUB","Приложения компании",true,()->startActivity(new Intent(this,HubActivity.class)),true);quick(row,"⌁","Wi-Fi","Сети и подключение",false,this::openWifi,false);body.addView(row);gap(body,16);kioskCard();managementCard();locationCard();
        // The avatar shows the owner's first letter in upper case, or "A" with no owner; the
        // employee line joins name and department with a dot only when a department is set.
        LinearLayout account=surface(16);LinearLayout accountTop=row();String owner=Client.prefs(this).getString("owner","");TextView avatar=bold(owner.isEmpty()?"A":owner.substring(0,1).toUpperCase(Locale.getDefault()),18,accent);avatar.setGravity(Gravity.CENTER);avatar.setBackground(shape(Color.parseColor(dark?"#1B3B4A":"#E8F9F7"),13));accountTop.addView(avatar,new LinearLayout.LayoutParams(dp(44),dp(44)));LinearLayout accountText=column();accountText.setPadding(dp(12),0,0,0);accountText.addView(bold(owner.isEmpty()?"Рабочее устройство":owner,14,foreground));String name=Client.prefs(this).getString("name",""),department=Client.prefs(this).getString("department","");TextView employee=label(name+(department.isEmpty()?"":" · "+department),11,muted);employee.setMaxLines(2);accountText.addView(employee);accountTop.addView(accountText,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView accountMenu=action("•••",this::menu);accountMenu.setContentDescription("Меню устройства");accountTop.addView(accountMenu,new LinearLayout.LayoutParams(dp(42),dp(42)));account.addView(accountTop);gap(account,14);View separator=new View(this);separator.setBackgroundColor(Color.parseColor(dark?"#263A52":"#E7EDF5"));account.addView(separator,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(1)));gap(account,12);networkLine=label(networkSummary(),12,accent);account.addView(networkLine);status=label(statusText(),11,muted);status.setPadding(0,dp(4),0,0);account.addView(status);addCard(account,22);

        // The sync button's label reflects busy at render time only. The screen ends by entering
        // kiosk mode; on failure, the message is saved under kioskError and shown in the status
        // line.
        gap(body,20);LinearLayout primary=row();primary.addView(action(busy?"Обновление…":"↻ Синхронизировать",this::sync),new LinearLayout.LayoutParams(0,dp(48),1));TextView info=action("Устройство",this::deviceInfo);LinearLayout.LayoutParams infoParams=new LinearLayout.LayoutParams(0,dp(48),1);infoParams.setMargins(dp(10),0,0,0);primary.addView(info,infoParams);body.addView(primary);gap(body,10);body.addView(label("EVTEVEX WORKSPACE · "+Client.versionName(this),9,muted));try{KioskPolicy.enter(this,config);refreshKioskStatus();}catch(Exception e){Client.prefs(this).edit().putString("kioskError",e.getMessage()).apply();if(status!=null)status.setText("Киоск не применён: "+e.getMessage());}
    }

    /**
     * Creates the tab row, category row and app area inside body, then fills them through
     * drawApps; later redraws reuse these containers without rebuilding the screen.
     */
    void appsSection(){TextView title=bold("Приложения из HUB",compactMode()?19:22,foreground);body.addView(title);gap(body,8);body.addView(label("Здесь появляются приложения после успешной установки из HUB. Удерживайте значок для избранного.",compactMode()?11:12,muted));gap(body,10);HorizontalScrollView tabScroll=new HorizontalScrollView(this);tabScroll.setHorizontalScrollBarEnabled(false);tabs=row();tabScroll.addView(tabs);body.addView(tabScroll);categoryBar=row();categoryBar.setVisibility(View.GONE);body.addView(categoryBar);appArea=column();body.addView(appArea);drawApps();}

    /**
     * A stored lastError takes precedence over the sync time; a lastSync of 0 means the device has
     * not synced yet.
     */
    String statusText(){SharedPreferences p=Client.prefs(this);if(!p.getString("lastError","").isEmpty())return "● Нет связи · приложения доступны офлайн";long t=p.getLong("lastSync",0);return t>0?"● Обновлено "+DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date(t)):"● Ожидание синхронизации";}
    /**
     * Identifies an app by type and target; for example, type "package" and target "com.a" give
     * "package:com.a".
     */
    String key(JSONObject app){return app.optString("type")+":"+app.optString("target");}
    /**
     * A local choice stored under "fav:"+key overrides the favorite flag sent with the app, so a
     * favourite set by the server can still be cleared on the device.
     */
    boolean favorite(JSONObject app){SharedPreferences p=Client.prefs(this);String k="fav:"+key(app);return p.contains(k)?p.getBoolean(k,false):app.optBoolean("favorite");}
    /**
     * Stores the negation of the effective value; for example, a server-declared favourite with no
     * local entry becomes false.
     */
    void toggleFavorite(JSONObject app){SharedPreferences p=Client.prefs(this);p.edit().putBoolean("fav:"+key(app),!favorite(app)).apply();drawApps();}
    /**
     * The active chip is accent-filled with dark text, and inactive ones use the card colour; each
     * chip is 44 dp tall with 8 dp on its right.
     */
    void chip(LinearLayout parent,String text,boolean active,Runnable run){TextView t=action(text,run);t.setTextColor(active?Color.parseColor("#073C42"):muted);t.setBackground(shape(active?accent:card,12));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(44));p.setMargins(0,0,dp(8),0);parent.addView(t,p);}

    /**
     * Rebuilds the tabs, category chips and tile grid from installedApps, currentTab and category,
     * leaving the rest of the screen intact.
     */
    void drawApps(){
        if(appArea==null)return;
        tabs.removeAllViews();chip(tabs,"Все приложения",currentTab.equals("all"),()->{currentTab="all";drawApps();});chip(tabs,"Избранное",currentTab.equals("favorites"),()->{currentTab="favorites";drawApps();});
        categoryBar.removeAllViews();Set<String> categories=new LinkedHashSet<>();
        // A LinkedHashSet keeps categories in first-seen order without duplicates; apps with no
        // category add nothing.
        for(int index=0;index<installedApps.length();index++){String declared=installedApps.optJSONObject(index).optString("category","");if(!declared.isEmpty())categories.add(declared);}
        // A filter whose last app disappeared falls back to all categories rather than showing an
        // empty list.
        if(!categories.contains(category))category="";
        // The category chips and "all categories" chip are added only if at least one app declares
        // a category.
        if(!categories.isEmpty()){chip(categoryBar,"Все категории",category.isEmpty(),()->{category="";drawApps();});for(String item:categories){chip(categoryBar,item,category.equals(item),()->{category=item;drawApps();});}}
        appArea.removeAllViews();List<JSONObject> shown=new ArrayList<>();
        // Null entries are skipped; the favourites tab and the category filter both apply, so an
        // app must pass each of them.
        for(int index=0;index<installedApps.length();index++){JSONObject item=installedApps.optJSONObject(index);if(item==null)continue;if(currentTab.equals("favorites")&&!favorite(item))continue;if(!category.isEmpty()&&!category.equals(item.optString("category")))continue;shown.add(item);}
        TextView count=label("ПРИЛОЖЕНИЯ ИЗ HUB  /  "+shown.size(),10,muted);count.setPadding(0,dp(10),0,dp(12));appArea.addView(count);
        // The empty text explains why: no apps at all, an empty favourites tab, or an empty
        // category, checked in that order.
        if(shown.isEmpty()){TextView empty=label(installedApps.length()==0?"Пока нет приложений, установленных через HUB. Откройте HUB и установите приложение; после успешной установки оно появится здесь.":currentTab.equals("favorites")?"Нажмите и удерживайте приложение, чтобы добавить его в избранное.":"В этой категории пока нет приложений.",15,muted);empty.setPadding(dp(8),dp(30),dp(8),dp(30));appArea.addView(empty);return;}
        // Width in dp picks the columns: under 360 gives 2, 360 to 699 gives 3, and 700 or more
        // gives 4; compact mode forces 2. For example, 1080 px at density 3 is 360 dp, giving 3
        // columns.
        int availableDp=(int)(getResources().getDisplayMetrics().widthPixels/getResources().getDisplayMetrics().density);int columns=availableDp<360?2:3;if(availableDp>=700)columns=Math.max(columns,4);if(compactMode())columns=2;GridLayout grid=new GridLayout(this);grid.setColumnCount(columns);
        // A zero width with column weight 1 makes every tile share its row equally.
        for(JSONObject app:shown){LinearLayout tile=column();tile.setGravity(Gravity.CENTER);tile.setPadding(dp(7),dp(13),dp(7),dp(10));tile.setBackground(outline(card,Color.parseColor(dark?"#253951":"#DFE7F1"),19));tile.setForeground(new RippleDrawable(ColorStateList.valueOf(Color.parseColor(dark?"#385574":"#DDEAF6")),null,shape(Color.WHITE,19)));tile.setFocusable(true);GridLayout.LayoutParams p=new GridLayout.LayoutParams();p.width=0;p.height=ViewGroup.LayoutParams.WRAP_CONTENT;p.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f);p.setMargins(dp(4),dp(5),dp(4),dp(5));tile.setMinimumHeight(dp(compactMode()?142:156));tile.setLayoutParams(p);
            // Package apps get their own icon and are available only if a launch intent exists.
            // Other types get a generic icon. An exception, such as an unknown package, marks the
            // tile unavailable with a different icon.
            ImageView icon=new ImageView(this);boolean available=true;try{if("package".equals(app.optString("type"))){icon.setImageDrawable(getPackageManager().getApplicationIcon(app.getString("target")));available=getPackageManager().getLaunchIntentForPackage(app.getString("target"))!=null;}else icon.setImageDrawable(getDrawable(android.R.drawable.ic_menu_view));}catch(Exception e){icon.setImageDrawable(getDrawable(android.R.drawable.ic_menu_manage));available=false;}icon.setScaleType(ImageView.ScaleType.FIT_CENTER);tile.addView(icon,new LinearLayout.LayoutParams(dp(46),dp(46)));
            TextView name=bold(app.optString("name"),13,foreground);name.setGravity(Gravity.CENTER);name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);name.setPadding(0,dp(10),0,0);tile.addView(name,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            // The subtitle checks in order: not installed, favourite, web service, then app; a tap
            // launches the app and a long press toggles the favourite.
            String note=!available?"Не установлено":favorite(app)?"★ Избранное":"web".equals(app.optString("type"))?"Веб-сервис":"Приложение";TextView meta=label(note,10,available?muted:Color.rgb(233,169,89));tile.addView(meta);tile.setContentDescription(app.optString("name")+", "+note+". Удерживайте для избранного");tile.setOnClickListener(v->launch(app));tile.setOnLongClickListener(v->{toggleFavorite(app);return true;});grid.addView(tile);
        }
        // Pads the last row with invisible weighted spacers so its tiles keep the same width. For
        // example, 7 apps in 3 columns give 7%3=1, so spacers fill indexes 1 and 2.
        int emptySlots=shown.size()%columns;if(emptySlots!=0)for(int index=emptySlots;index<columns;index++){Space spacer=new Space(this);GridLayout.LayoutParams p=new GridLayout.LayoutParams();p.width=0;p.height=1;p.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f);p.setMargins(dp(4),0,dp(4),0);grid.addView(spacer,p);}appArea.addView(grid);
    }

    /**
     * Package entries return the launch intent, which can be null when none exists; any other type
     * must have a target that parses as an https URI, or an exception is thrown.
     */
    static Intent appIntent(Context context,JSONObject app)throws Exception{
        if("package".equals(app.getString("type")))return context.getPackageManager().getLaunchIntentForPackage(app.getString("target"));
        Uri uri=Uri.parse(app.getString("target"));
        if(!"https".equals(uri.getScheme()))throw new Exception("Недопустимая ссылка");
        return new Intent(Intent.ACTION_VIEW,uri).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /**
     * A null intent means not installed. With kiosk active on API 28+, the target package must be
     * lock-task permitted: if not, the policy is updated once and checked again, and a package
     * still not permitted aborts with a message. Permitted launches start with lock-task enabled
     * in the options.
     */
    void launch(JSONObject app){try{Intent i=appIntent(this,app);if(i==null){message("Приложение не установлено: "+app.optString("target")+". Обратитесь к администратору.");return;}if(KioskPolicy.active(this,config)&&Build.VERSION.SDK_INT>=28){ResolveInfo resolved=getPackageManager().resolveActivity(i,PackageManager.MATCH_DEFAULT_ONLY);if(resolved!=null&&!KioskPolicy.dpm(this).isLockTaskPermitted(resolved.activityInfo.packageName))KioskPolicy.update(this,config);if(resolved==null||!KioskPolicy.dpm(this).isLockTaskPermitted(resolved.activityInfo.packageName))throw new Exception("Приложение не разрешено политикой киоска");ActivityOptions options=ActivityOptions.makeBasic();options.setLockTaskEnabled(true);startActivity(i,options.toBundle());}else startActivity(i);}catch(Exception e){message("Не удалось открыть приложение: "+e.getMessage());}}

    /**
     * Item positions map to the array order; the last item exits, which closes the task for a
     * profile owner and otherwise defers to ExitPolicy.
     */
    void menu(){new AlertDialog.Builder(this).setTitle("Рабочее пространство").setItems(new String[]{"Сведения об устройстве","Синхронизировать","Подключение к Wi-Fi","Киоск","Местоположение GPS","Сообщения организации","Документы организации","Выход"},(d,which)->{if(which==0)deviceInfo();else if(which==1)sync();else if(which==2)openWifi();else if(which==3)openKiosk();else if(which==4)openLocation();else if(which==5)openMessages();else if(which==6)startActivity(new Intent(this,DocumentsActivity.class));else if(WorkProfileProvisioning.profileOwner(this))finishAndRemoveTask();else ExitPolicy.showDialog(this,config);}).show();}

    /**
     * Registering a null receiver returns the sticky battery broadcast without listening. The
     * percentage is level×100/scale, with scale at least 1; for example, level 45 and scale 50
     * give 90%.
     */
    void deviceInfo(){SharedPreferences p=Client.prefs(this);Intent batteryIntent=registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));String battery=batteryIntent==null?"—":Math.round(batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL,0)*100f/Math.max(1,batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE,100)))+"%";message(p.getString("name","")+"\n"+Build.MANUFACTURER+" "+Build.MODEL+"\nAndroid "+Build.VERSION.RELEASE+" · батарея "+battery+"\n\n"+KioskPolicy.status(this,config)+"\n"+statusText()+"\nСервер: "+p.getString("url","")+"\nID: "+p.getString("id","")+ (WorkProfileProvisioning.profileOwner(this)?"\nEVTEVEX управляет только рабочим профилем. Личные приложения и HOME не изменяются.":"\nНастройки Android и другие домашние экраны скрыты из рабочего списка.")+"\n\nevtevex Launcher "+Client.versionName(this));}

    /**
     * A code containing "://" or starting with "{" is parsed as a full QR payload, and the server
     * field is ignored. Otherwise the code is paired with the typed server; either way parseCode checks it.
     */
    void manual(){LinearLayout layout=column();layout.setPadding(dp(22),dp(10),dp(22),0);EditText server=new EditText(this);server.setHint("https://uem.example.ru");server.setSingleLine(true);layout.addView(server);EditText code=new EditText(this);code.setHint("Код регистрации или ссылка из QR");layout.addView(code);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Подключение устройства").setView(layout).setPositiveButton("Продолжить",null).setNegativeButton("Отмена",null).create();dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{String value=code.getText().toString().trim();JSONObject data=Client.parseCode(value.contains("://")||value.startsWith("{")?value:new JSONObject().put("server",server.getText().toString().trim()).put("token",value).toString());confirm(data);dialog.dismiss();}catch(Exception e){code.setError(e.getMessage());}}));dialog.show();}

    /**
     * Refuses when a device is already registered. A work-profile payload on a device not yet a
     * profile owner goes straight to Android provisioning. Otherwise the consent dialog enrolls on
     * a worker thread, clears pendingToken and pendingServer on success, then renders and syncs.
     * An http server adds an unencrypted-channel warning and hides the work-profile button.
     */
    void confirm(JSONObject data){if(registered()){message("Устройство уже подключено.");return;}String server=data.optString("server");boolean http=server.startsWith("http://");if("workProfile".equals(data.optString("managementMode"))&&!WorkProfileProvisioning.profileOwner(this)){new AlertDialog.Builder(this).setTitle("Создать рабочий профиль EVTEVEX?").setMessage("Android покажет условия и запросит ваше согласие. EVTEVEX будет управлять рабочими приложениями и документами внутри отдельного профиля. Личная часть устройства не регистрируется. Сервер: "+server).setNegativeButton("Отмена",null).setPositiveButton("Продолжить в Android",(d,w)->{try{WorkProfileProvisioning.start(this,data);}catch(Exception e){message(e.getMessage());}}).show();return;}String details="Сервер: "+server+"\nБудут отправлены модель, версия Android, объём памяти, статус шифрования и батареи. Доступны приложения из HUB. GPS включается отдельно с разрешением Android."+(WorkProfileProvisioning.profileOwner(this)?"\nУправление ограничено рабочим профилем.":"")+(http?"\n\nHTTP в локальной сети: канал не зашифрован.":"");AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle("Подключить к EVTEVEX?").setMessage(details).setNegativeButton("Отмена",null).setPositiveButton("Подключить",(d,w)->{if(busy)return;busy=true;new Thread(()->{try{Client.enroll(this,data,http);if(WorkProfileProvisioning.profileOwner(this))WorkProfileProvisioning.finishSetup(this);Client.prefs(this).edit().remove("pendingToken").remove("pendingServer").apply();runOnUiThread(()->{busy=false;render();sync();});}catch(Exception e){runOnUiThread(()->{busy=false;message(e.getMessage());});}}).start();});if(!WorkProfileProvisioning.managed(this)&&!http)b.setNeutralButton("Рабочий профиль",(d,w)->{try{WorkProfileProvisioning.start(this,data);}catch(Exception e){message(e.getMessage());}});b.show();}

    /**
     * A profile owner only finishes profile setup. Any other managed device enrolls over a
     * non-http channel and applies the managed home. A failure offers a retry that calls this
     * method again with the same data.
     */
    void enrollManaged(JSONObject data){if(busy)return;busy=true;new Thread(()->{try{if(WorkProfileProvisioning.profileOwner(this))WorkProfileProvisioning.finishSetup(this);else{Client.enroll(this,data,false);ManagedHome.apply(this);}runOnUiThread(()->{busy=false;render();sync();});}catch(Exception e){runOnUiThread(()->{busy=false;new AlertDialog.Builder(this).setTitle("Настройка EVTEVEX").setMessage(e.getMessage()).setPositiveButton("Повторить",(d,w)->enrollManaged(data)).setNegativeButton("Закрыть",null).show();});}}).start();}

    /**
     * The launcher JSON and the app area are captured before syncing. If the JSON is unchanged and
     * the same app area still exists (the screen was not rebuilt meanwhile), only the status line
     * is updated instead of rebuilding the whole screen. A sync failure is
     * stored through Client.saveError rather than shown. busy is reset on the UI thread, and the
     * next 60 s refresh is scheduled only while the screen is visible.
     */
    void sync(){if(busy||!registered())return;busy=true;if(status!=null)status.setText("Синхронизация…");LinearLayout area=appArea;new Thread(()->{String before=Client.prefs(this).getString("launcher","{}");try{Client.sync(this);}catch(Exception e){Client.saveError(this,e);}runOnUiThread(()->{busy=false;if(visible){if(before.equals(Client.prefs(this).getString("launcher","{}"))&&appArea!=null&&appArea==area){if(status!=null)status.setText(statusText());}else render();handler.removeCallbacks(refresh);handler.postDelayed(refresh,60000);}});}).start();}

    /**
     * Back is ignored in lost mode and closes the activity for a profile owner. Otherwise it only
     * clears an active tab or category filter and never leaves the home screen.
     */
    @Override public void onBackPressed(){if(DeviceSecurity.active(this))return;if(WorkProfileProvisioning.profileOwner(this)){finish();return;}if(!category.isEmpty()||!currentTab.equals("all")){category="";currentTab="all";drawApps();}}
    /**
     * Handles only request code 42 from the scan screen with an OK result, and reads the scanned
     * text from the "qr" extra; a parse error becomes a dialog.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(requestCode==42&&resultCode==RESULT_OK&&data!=null){try{confirm(Client.parseCode(data.getStringExtra("qr")));}catch(Exception e){message(e.getMessage());}}}
}
