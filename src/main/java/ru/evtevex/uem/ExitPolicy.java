/*
 * Gates leaving the kiosk behind an administrator PIN, then puts the app into a maintenance pause
 * that drops lock-task and device-owner controls and hands HOME to another launcher. showDialog
 * reads the PIN and checks it on a worker thread against a PBKDF2-SHA256 hash from the policy
 * JSON. Failures and a lockout are counted in shared preferences. On success, leave sets the pause
 * flag, releases controls, starts another home and finishes the task. The persisted pause flag
 * ties the methods together: releaseControls refuses to run without it, forwardPausedHome acts
 * only while it is set, and a launcher-icon launch clears it.
 */
package ru.evtevex.uem;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

final class ExitPolicy {
    /**
     * FAILURES counts consecutive wrong PINs; BLOCKED holds the epoch-millisecond time until which
     * attempts are refused.
     */
    private static final String FAILURES="exit.pinFailures";
    private static final String BLOCKED="exit.pinBlockedUntil";

    /**
     * Set only by leave after a correct PIN, and cleared by clearPause, including when leave rolls
     * back.
     */
    private static final String PAUSED="exit.maintenancePaused";

    static boolean isPaused(Context context) {
        return Client.prefs(context).getBoolean(PAUSED, false);
    }

    static void clearPause(Context context) {
        Client.prefs(context).edit().putBoolean(PAUSED, false).commit();
    }

    /**
     * Only a MAIN plus LAUNCHER intent, as from the app icon, ends the pause; HOME intents keep it
     * so forwardPausedHome can pass them on.
     */
    static void resumeFromExplicitLaunch(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction()) || !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) return;
        clearPause(context);
    }

    /**
     * While paused, a HOME intent arriving here releases controls again and hands off to another
     * launcher instead of showing the kiosk. Returns false when not paused, the intent is not
     * HOME, or any step throws, so the caller handles the intent normally.
     */
    static boolean forwardPausedHome(Activity activity, Intent intent) {
        if (!isPaused(activity) || intent == null || !Intent.ACTION_MAIN.equals(intent.getAction()) || !intent.hasCategory(Intent.CATEGORY_HOME)) return false;
        try {
            // Holds the same KioskPolicy class lock as leave, so this does not interleave with
            // other code that holds that lock.
            synchronized (KioskPolicy.class) {
                releaseControls(activity);
                openExternalHome(activity);
                activity.finishAndRemoveTask();
                return true;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Remaining lockout clamped at zero; for example BLOCKED = now + 42500 gives 42500, shown as
     * (42500 + 999) / 1000 = 43 seconds.
     */
    private static long waitMillis(Context context){
        return Math.max(0L, Client.prefs(context).getLong(BLOCKED, 0L)-System.currentTimeMillis());
    }

    /**
     * Counts one to four are stored as is; the fifth failure stores 0 and blocks attempts for
     * 60000 ms, so each lockout starts a fresh count of five.
     */
    private static void failed(Context context){
        int value=Client.prefs(context).getInt(FAILURES, 0)+1;
        SharedPreferences.Editor ed=Client.prefs(context).edit();
        if(value>=5) ed.putInt(FAILURES, 0).putLong(BLOCKED, System.currentTimeMillis()+60000L); else ed.putInt(FAILURES, value);
        ed.commit();
    }

    /**
     * Accepts exactly 64 hex digits, the 32-byte PBKDF2 output, and throws on anything else.
     */
    private static byte[] bytes(String value)throws Exception{
        if(!value.matches("[0-9a-fA-F]{64}"))throw new Exception("Некорректная политика пароля выхода");
        byte[] result=new byte[32];
        for(int i=0;i<32;i++)result[i]=(byte)Integer.parseInt(value.substring(i*2,i*2+2),16);
        return result;
    }

    /**
     * A present exitPolicy key wins over the kiosk section, and it throws if that key holds
     * something other than an object. Any throw here is reported as a policy error, not a wrong
     * PIN.
     */
    static boolean verify(String pin, JSONObject policy)throws Exception{
        JSONObject explicit=policy.optJSONObject("exitPolicy");
        boolean requested=policy.has("exitPolicy");
        if(requested&&explicit==null)throw new Exception("Некорректная политика пароля выхода");
        JSONObject selected=explicit!=null?explicit:policy.optJSONObject("kiosk");
        // There is no built-in PIN: a configuration that defines none fails the range check below.
        String salt="",hash="";
        // This default survives only when no fields are read, and the empty salt then fails the
        // range check.
        int iterations=150000;
        // An explicit exitPolicy always supplies the values. The kiosk section does so only if it
        // carries a pin field. Missing fields become "" or 0 and fail the range check below.
        if(selected!=null&&(requested||selected.has("pinHash")||selected.has("pinSalt")||selected.has("pinIterations"))){
            salt=selected.optString("pinSalt","");
            hash=selected.optString("pinHash","");
            iterations=selected.optInt("pinIterations",0);
        }
        // Salt must be 16 to 128 characters and iterations 10000 to 1000000.
        if(salt.length()<16||salt.length()>128||iterations<10000||iterations>1000000)throw new Exception("Некорректная политика пароля выхода");
        // Derives a 256-bit key from the PIN with the salt's UTF-8 bytes and the configured
        // iteration count.
        byte[] expected=bytes(hash);PBEKeySpec spec=new PBEKeySpec(pin.toCharArray(),salt.getBytes(StandardCharsets.UTF_8),iterations,256);byte[] actual=null;
        // MessageDigest.isEqual compares in time independent of where the bytes differ. The
        // finally block zeroes the password chars and both byte arrays even when derivation
        // throws.
        try{actual=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();return MessageDigest.isEqual(expected,actual);}
        finally{spec.clearPassword();Arrays.fill(expected,(byte)0);if(actual!=null)Arrays.fill(actual,(byte)0);}
    }

    static void showDialog(Activity activity,JSONObject policy){
        LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);int pad=Math.round(20*activity.getResources().getDisplayMetrics().density);root.setPadding(pad,pad,pad,0);
        TextView message=new TextView(activity);message.setText("Введите пароль администратора. Киоск будет приостановлен до открытия EVTEVEX значком приложения, команды «Включить киоск» или перезагрузки устройства.");root.addView(message);
        EditText input=new EditText(activity);input.setSingleLine(true);input.setHint("Пароль выхода");input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});root.addView(input);
        TextView status=new TextView(activity);status.setTextColor(0xffb42318);root.addView(status);
        // Both buttons get null listeners here. The positive one is replaced after show so that a
        // click does not dismiss the dialog automatically.
        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Выйти из EVTEVEX").setView(root).setNegativeButton("Отмена",null).setPositiveButton("Выйти",null).create();
        // FLAG_SECURE keeps the dialog out of screenshots and screen recordings.
        dialog.setOnShowListener(ignored->{dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            // Lockout is checked before the input is read, and the field is cleared at once. PINs
            // under four characters count as failures without being hashed.
            long wait=waitMillis(activity);if(wait>0){status.setText("Слишком много попыток. Повторите через "+((wait+999)/1000)+" с.");return;}String pin=input.getText().toString();input.setText("");if(pin.length()<4){failed(activity);status.setText("Неверный пароль");return;}
            // Disabling the button stops a second verification from starting while one is running.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);status.setText("Проверяем пароль…");
            // PBKDF2 with up to a million iterations would stall the UI, so it runs on a named
            // thread. The result is dropped if the activity is finishing or destroyed or the
            // dialog has closed. Policy errors do not count as failures, and a correct PIN clears
            // both counters.
            new Thread(()->{String error=null;boolean ok=false;try{ok=verify(pin,policy);}catch(Exception policyError){error="Не удалось проверить политику выхода. Синхронизируйте устройство с сервером.";}final String resultError=error;final boolean accepted=ok;activity.runOnUiThread(()->{if(activity.isFinishing()||activity.isDestroyed()||!dialog.isShowing())return;dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);if(resultError!=null){status.setText(resultError);return;}if(!accepted){failed(activity);long waitAfter=waitMillis(activity);status.setText(waitAfter>0?"Слишком много попыток. Повторите через "+((waitAfter+999)/1000)+" с.":"Неверный пароль");return;}Client.prefs(activity).edit().remove(FAILURES).remove(BLOCKED).commit();
                // If leaving fails, the dialog stays open and shows the reason.
                try{leave(activity);dialog.dismiss();}catch(Exception denied){status.setText("Не удалось выйти: "+denied.getMessage());}
            });},"EVTEVEX-ExitPin").start();});});
        dialog.show();
    }

    /**
     * The pause is committed first because releaseControls refuses to run without it. On any
     * failure the pause is cleared, the kiosk is re-entered from the stored launcher JSON with
     * errors ignored, and the original exception is rethrown.
     */
    private static void leave(Activity activity)throws Exception{
        synchronized(KioskPolicy.class){
            if(!Client.prefs(activity).edit().putBoolean(PAUSED,true).commit())throw new Exception("Android не сохранил режим обслуживания");
            try{
                releaseControls(activity);
                openExternalHome(activity);
                activity.finishAndRemoveTask();
            }catch(Exception failure){
                clearPause(activity);
                try{KioskPolicy.enter(activity,new JSONObject(Client.prefs(activity).getString("launcher","{}")));}catch(Exception ignored){}
                throw failure;
            }
        }
    }

    /**
     * Throws unless paused. As device owner it empties the lock-task packages, drops this app's
     * persistent preferred home and lifts restrictions, keeping safe-boot blocking when
     * EnterprisePolicy asks. It also marks both applied flags false.
     */
    private static void releaseControls(Activity activity)throws Exception{
        if(!isPaused(activity))throw new Exception("Режим обслуживания не подтверждён");
        if(KioskPolicy.mode(activity)!=ActivityManager.LOCK_TASK_MODE_NONE){
            // Errors from stopLockTask are swallowed; the final mode check decides whether the
            // release worked.
            try{activity.stopLockTask();}catch(RuntimeException ignored){}
        }
        if(ManagedHome.owner(activity)){
            DevicePolicyManager dpm=KioskPolicy.dpm(activity);ComponentName admin=KioskPolicy.admin(activity);
            dpm.setLockTaskPackages(admin,new String[0]);dpm.clearPackagePersistentPreferredActivities(admin,activity.getPackageName());dpm.clearUserRestriction(admin,UserManager.DISALLOW_CREATE_WINDOWS);
            dpm.clearUserRestriction(admin,UserManager.DISALLOW_APPS_CONTROL);
            if(!EnterprisePolicy.retainsSafeBoot(activity))dpm.clearUserRestriction(admin,UserManager.DISALLOW_SAFE_BOOT);
            if(Build.VERSION.SDK_INT>=30)dpm.setUserControlDisabledPackages(admin,Collections.emptyList());
            Client.prefs(activity).edit().putBoolean("managedHomeApplied",false).putBoolean("kioskApplied",false).commit();
        }
        // This throw makes leave roll back when lock-task mode is still active after the release.
        if(KioskPolicy.mode(activity)!=ActivityManager.LOCK_TASK_MODE_NONE)throw new Exception("Android пока не снял закрепление. Повторите после системного подтверждения");
    }

    /**
     * Tries the resolved default home first, then every home activity. Skips this app, the
     * "android" package and the intent resolver, which act as choosers rather than launchers.
     */
    private static void openExternalHome(Activity activity)throws Exception{
        Intent home=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PackageManager pm=activity.getPackageManager();List<ResolveInfo> apps=pm.queryIntentActivities(home,0);ResolveInfo preferred=pm.resolveActivity(home,PackageManager.MATCH_DEFAULT_ONLY);
        List<ResolveInfo> candidates=new ArrayList<>();
        if(preferred!=null)candidates.add(preferred);
        candidates.addAll(apps);
        for(ResolveInfo candidate:candidates){
            ActivityInfo info=candidate.activityInfo;
            if(info==null||!info.enabled||!info.exported||activity.getPackageName().equals(info.packageName)||"android".equals(info.packageName)||"com.android.intentresolver".equals(info.packageName))continue;
            // The first start that succeeds ends the search. A RuntimeException moves on to the
            // next candidate, so a duplicate of the preferred entry is only tried after it fails.
            try{activity.startActivity(new Intent(home).setComponent(new ComponentName(info.packageName,info.name)));return;}catch(RuntimeException tryNext){}
        }
        // If no launcher can be started, it falls back to the system home settings screen, and
        // throws if that screen cannot be resolved.
        Intent selector=new Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(pm.resolveActivity(selector,PackageManager.MATCH_DEFAULT_ONLY)==null)throw new Exception("Другой домашний экран и выбор HOME недоступны на этой прошивке");
        activity.startActivity(selector);
    }

    /**
     * Static helpers only; never instantiated.
     */
    private ExitPolicy(){}
}
