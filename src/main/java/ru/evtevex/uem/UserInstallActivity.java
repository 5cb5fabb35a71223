/*
 * Shows one catalog app and lets the user download it and install it through an Android
 * PackageInstaller session that the user must confirm. Progress is kept in a per-package JSON
 * record in Client.prefs, keyed by key(). The record holds an attempt id, a state, a session id
 * and the identity of the chosen version. A background Task downloads and verifies the APK, writes
 * it into a session and commits it. The activity polls that record and reacts to notifyCurrent.
 * WORK and CONFIRM are shared static maps keyed by package. They link the Task, the confirmation
 * intents and whichever instance is resumed.
 */
package ru.evtevex.uem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class UserInstallActivity extends Activity {
  /**
   * Holds at most one running Task per package; start() enforces this with putIfAbsent.
   */
  static final ConcurrentHashMap<String, Task> WORK = new ConcurrentHashMap<>();
  /**
   * Holds confirmation intents waiting to be shown, keyed by package; launchConfirmation() removes
   * an entry before starting it so each intent is shown once.
   */
  static final ConcurrentHashMap<String, Intent> CONFIRM = new ConcurrentHashMap<>();
  /**
   * Holds the resumed instance weakly, so static and background code can reach the screen without
   * keeping a destroyed activity alive.
   */
  static volatile WeakReference<UserInstallActivity> current = new WeakReference<>(null);
  final Handler handler = new Handler(Looper.getMainLooper());
  JSONObject app;
  String pack;
  boolean visible, forceReinstall;
  TextView title, detail, status;
  Button action, cancel;
  ProgressBar progress;

  static String key(String packageName) { return "user-install." + packageName; }
  /**
   * Reads the stored record; a missing key yields "{}" and a corrupt value yields an empty object,
   * so callers always get a JSONObject whose optString values are "".
   */
  static JSONObject saved(Context context, String packageName) {
    try { return new JSONObject(Client.prefs(context).getString(key(packageName), "{}")); }
    catch (Exception ignored) { return new JSONObject(); } }
  /**
   * States that mean an attempt is still in flight; "failed" and a missing record both count as
   * not pending.
   */
  static boolean pending(Context context, String packageName) {
    return Arrays.asList("downloading", "committed", "confirmation")
      .contains(saved(context, packageName).optString("state")); }
  static String status(Context context, String packageName) {
    return saved(context, packageName).optString("message", ""); }
  /**
   * Read-modify-write of the record, synchronized so concurrent callers in this class do not
   * interleave. An update whose attempt no longer matches is dropped, so a stale Task cannot
   * overwrite a newer attempt or revive a record that abandon() removed. notifyCurrent still runs
   * in that case.
   */
  static synchronized void update(Context context, String packageName, String attempt,
                                  String state, String message) {
    try {
      JSONObject value = saved(context, packageName);
      if (!attempt.equals(value.optString("attempt"))) return;
      value.put("state", state).put("message", message).put("updated", System.currentTimeMillis());
      Client.prefs(context).edit().putString(key(packageName), value.toString()).commit();
    } catch (Exception ignored) {}
    notifyCurrent(packageName);
  }
  /**
   * Asks the visible screen for the same package to redraw and to show any waiting confirmation;
   * the work is posted to the UI thread because callers include the Task thread.
   */
  static void notifyCurrent(String packageName) {
    UserInstallActivity instance = current.get();
    if (instance != null && packageName.equals(instance.pack))
      instance.runOnUiThread(() -> {
        if (instance.visible && !instance.isFinishing()) {
          instance.refresh();
          instance.launchConfirmation();
        }
      });
  }

  /**
   * Converts dp to pixels with rounding; at density 2.75, dp(24) is 66.
   */
  int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  TextView text(String value, int sp, int color, boolean strong) {
    TextView result = new TextView(this); result.setText(value); result.setTextSize(sp);
    result.setTextColor(color); if (strong) result.setTypeface(null, Typeface.BOLD);
    return result;
  }

  @Override protected void onCreate(Bundle instanceState) {
    super.onCreate(instanceState);
    // The reinstall flag lets installed() offer installation even when a new enough version is
    // already present; see installed().
    forceReinstall = getIntent().getBooleanExtra("reinstall", false);
    try {
      app = new JSONObject(getIntent().getStringExtra("app"));
      pack = app.getString("packageName");
      // Rejects malformed catalog data before anything is shown. The package must have at least
      // two dot-separated segments, so "com.example.app" passes and "app" fails. The id must be 24
      // lowercase hex characters, the hash 64 hex characters, and versionCode 1 to 19 digits with
      // no leading zero.
      if (!pack.matches("[A-Za-z]\\w*(?:\\.[A-Za-z]\\w*)+") || pack.length() > 255 ||
          !app.getString("id").matches("[a-f0-9]{24}") ||
          !app.getString("sha256").matches("[a-fA-F0-9]{64}") ||
          !app.getString("versionCode").matches("[1-9]\\d{0,18}"))
        throw new Exception();
      // Nineteen digits can still exceed Long.MAX_VALUE; "9999999999999999999" passes the pattern
      // but throws here and ends in the error dialog.
      Long.parseLong(app.getString("versionCode"));
      render();
    } catch (Exception problem) {
      // Any parse or validation failure lands here; the screen is never rendered, and closing or
      // cancelling the dialog finishes the activity.
      new AlertDialog.Builder(this).setTitle("Установка приложения")
        .setMessage("В каталоге нет корректных данных APK. Обновите HUB и повторите.")
        .setPositiveButton("Закрыть", (popup, option) -> finish())
        .setOnCancelListener(popup -> finish()).show();
    }
  }

  void render() {
    int night = Color.rgb(12,23,40), ink = Color.rgb(20,35,53),
        muted = Color.rgb(100,116,139);
    getWindow().setStatusBarColor(night);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(24),dp(28),dp(24),dp(24));
    root.setBackgroundColor(Color.rgb(242,246,251));
    // Adds the system window insets to the base padding, so content clears the status and
    // navigation bars.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(dp(24)+insets.getSystemWindowInsetLeft(),
        dp(28)+insets.getSystemWindowInsetTop(), dp(24)+insets.getSystemWindowInsetRight(),
        dp(24)+insets.getSystemWindowInsetBottom()); return insets;
    });
    ImageView mark = new ImageView(this);
    mark.setImageResource(getResources().getIdentifier("evtevex_mark","drawable",getPackageName()));
    root.addView(mark, new LinearLayout.LayoutParams(dp(48),dp(48)));
    TextView brand = text("EVTEVEX HUB / УСТАНОВКА", 11, muted, true);
    brand.setPadding(0,dp(24),0,dp(10)); root.addView(brand);
    title = text(app.optString("name",pack), 26, ink, true); root.addView(title);
    detail = text(pack+"\nВерсия: "+app.optString("version"), 13, muted, false);
    detail.setPadding(0,dp(12),0,dp(22)); root.addView(detail);
    status = text("Подготовка установки…", 16, ink, false); root.addView(status);
    progress = new ProgressBar(this);
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(36),dp(36));
    progressParams.topMargin = dp(22); root.addView(progress, progressParams);
    // A weighted zero-height spacer pushes the hint and buttons to the bottom; fillViewport on the
    // ScrollView below makes that work on tall screens.
    root.addView(new Space(this), new LinearLayout.LayoutParams(1,0,1));
    TextView hint = text("Установку подтверждаете вы в системном окне Android. HUB проверяет "
      + "SHA-256, пакет и версию APK.", 12, muted, false);
    hint.setPadding(0,dp(20),0,dp(14)); root.addView(hint);
    action = new Button(this); action.setOnClickListener(view -> proceed());
    action.setMinHeight(dp(54)); root.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    cancel = new Button(this); cancel.setText("Вернуться в HUB");
    cancel.setOnClickListener(view -> finish());
    LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    cancel.setMinHeight(dp(52)); cancelParams.topMargin = dp(8); root.addView(cancel, cancelParams);
    ScrollView body = new ScrollView(this);
    body.setFillViewport(true); body.addView(root); setContentView(body); refresh();
  }

  @Override protected void onResume() {
    // Registers this instance as current, restarts polling and shows any confirmation that arrived
    // while it was in the background.
    super.onResume(); visible = true; current = new WeakReference<>(this);
    handler.removeCallbacks(tick); handler.post(tick); launchConfirmation();
  }
  @Override protected void onPause() {
    visible = false; handler.removeCallbacks(tick); super.onPause(); }
  @Override protected void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    // Clears current only if it still points here, because a newer instance may already have
    // replaced it.
    if (current.get() == this) current.clear(); super.onDestroy(); }
  /**
   * Polls the stored record every 2 seconds while visible; onPause removes the callback and the
   * visible check stops a stray run.
   */
  final Runnable tick = new Runnable() { @Override public void run() {
    if (!visible) return; refresh(); handler.postDelayed(this, 2000); } };

  /**
   * True when a stored record describes exactly this screen's app: same catalog id, same
   * versionCode and same hash, ignoring hex case.
   */
  boolean same(JSONObject value) {
    return this.app != null && this.app.optString("id").equals(value.optString("appId")) &&
      this.app.optString("versionCode").equals(value.optString("versionCode")) &&
      this.app.optString("sha256").equalsIgnoreCase(value.optString("sha256"));
  }
  /**
   * With reinstall forced and the package absent from HubApps, reports not installed so a fresh
   * install is offered. Otherwise it compares versions: installed 12 against catalog 10 gives
   * true. A missing package or any error gives false.
   */
  boolean installed() {
    if (forceReinstall && !HubApps.contains(this, pack)) return false;
    try {
      return AppInstaller.version(getPackageManager().getPackageInfo(pack,0)) >=
        Long.parseLong(app.getString("versionCode"));
    } catch (Exception ignored) { return false; }
  }

  /**
   * Chooses one status and button text from checks whose order matters. An installed version comes
   * first. Next is a pending attempt for a different version, then a running task, then the
   * confirmation, committed and interrupted states for this version, then the install permission.
   * Last comes the failed or fresh case. The null guard covers onCreate failures where render()
   * never ran.
   */
  void refresh() {
    if (app == null || status == null) return;
    JSONObject value = saved(this, pack); String state = value.optString("state");
    Task task = WORK.get(pack); boolean working = task != null && !task.cancelled.get();
    // The spinner shows while a task runs or while a committed session for this version awaits
    // Android.
    progress.setVisibility(working || (same(value) && state.equals("committed"))
      ? View.VISIBLE : View.GONE);
    action.setEnabled(true);
    if (installed()) {
      status.setText("Эта или более новая версия уже установлена.");
      action.setText("Открыть приложение");
      Intent launch = getPackageManager().getLaunchIntentForPackage(pack);
      // The open button stays disabled when the package has no launcher activity.
      action.setEnabled(launch != null); return;
    }
    if (pending(this, pack) && !same(value)) {
      status.setText("Ожидает установка другой версии этого приложения. Новый запуск отменит "
        + "прежнюю подготовку.");
      action.setText("Выбрать эту версию"); return;
    }
    if (working) {
      status.setText("Скачиваем и проверяем APK. Не закрывайте приложение до появления запроса "
        + "Android.");
      action.setText("Скачивание…"); action.setEnabled(false); return;
    }
    if (same(value) && state.equals("confirmation")) {
      status.setText(CONFIRM.containsKey(pack)
        ? "Android ожидает вашего подтверждения установки."
        : "Подтверждение Android было прервано. Можно заново подготовить установку.");
      action.setText(CONFIRM.containsKey(pack) ? "Продолжить в Android" : "Подготовить заново");
      return;
    }
    if (same(value) && state.equals("committed")) {
      status.setText("APK передан Android. Дождитесь системного запроса; если он не появился, "
        + "повторите подготовку.");
      action.setText("Подготовить заново"); return;
    }
    // A downloading record with no live task means the process or task stopped before committing,
    // so the user is offered a retry.
    if (same(value) && state.equals("downloading") && !working) {
      status.setText("Подготовка была прервана Android. Нажмите, чтобы повторить.");
      action.setText("Повторить установку"); return;
    }
    if (!getPackageManager().canRequestPackageInstalls()) {
      status.setText("Android требует разрешить установку из источника EVTEVEX Launcher. Разрешение "
        + "выдаёте вы.");
      action.setText("Разрешить установку в Android"); return;
    }
    // For a failed attempt the stored message is shown; Task.friendly limits it to known texts.
    status.setText(same(value) && state.equals("failed")
      ? value.optString("message", "Установка не выполнена. Повторите попытку.")
      : "Приложение будет загружено из доступного вам каталога. Подтвердите установку в Android.");
    action.setText(same(value) && state.equals("failed")
      ? "Повторить установку" : "Скачать и установить");
  }

  /**
   * Follows the same order of checks as refresh(), so the button always does what its label says.
   */
  void proceed() {
    if (app == null) return;
    if (installed()) {
      Intent launch = getPackageManager().getLaunchIntentForPackage(pack);
      if (launch != null) {
        try { startActivity(launch); } catch (Exception problem) {
          status.setText("Android не смог открыть приложение."); }
      }
      return;
    }
    JSONObject value = saved(this, pack);
    if (pending(this, pack) && !same(value)) {
      new AlertDialog.Builder(this).setTitle("Другая версия в очереди")
        .setMessage("Отменить прежнюю подготовку и загрузить выбранную версию?")
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Подготовить выбранную", (dialog,option) -> {
          // Clears the other version's task, session and record first; otherwise start() would
          // find WORK occupied or overwrite a record whose session stays open.
          abandon(this,pack); start(); }).show();
      return;
    }
    if (same(value) && value.optString("state").equals("confirmation")
        && CONFIRM.containsKey(pack)) { launchConfirmation(); return; }
    // A task is already running for this package, so only the display is refreshed.
    if (WORK.containsKey(pack)) { refresh(); return; }
    if (!getPackageManager().canRequestPackageInstalls()) {
      // On a device where ManagedHome.owner is true, the user is sent to the HUB's background
      // install instead of the permission screen.
      if (ManagedHome.owner(this)) {
        status.setText("Для корпоративного устройства используйте фоновую установку из HUB.");
        return; }
      new AlertDialog.Builder(this).setTitle("Установка из EVTEVEX HUB")
        .setMessage("Android откроет разрешение только для EVTEVEX Launcher. Включите его "
          + "самостоятельно, вернитесь в HUB и нажмите установку ещё раз.")
        .setNegativeButton("Позже", null)
        .setPositiveButton("Открыть разрешение", (dialog,option) -> {
          try {
            // Opens the per-app "install unknown apps" settings page for this launcher package; a
            // device without that screen gets a message instead.
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + getPackageName())));
          } catch (Exception problem) {
            status.setText("Разрешение недоступно в этой прошивке. Обратитесь к администратору."); }
        }).show();
      return;
    }
    if (pending(this, pack)) {
      new AlertDialog.Builder(this).setTitle("Повторить подготовку?")
        .setMessage("Текущий сеанс Android будет отменён. APK будет проверен и отправлен на "
          + "подтверждение заново.")
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Повторить", (dialog,option) -> { abandon(this,pack); start(); })
        .show();
      return;
    }
    start();
  }

  void start() {
    // The permission may have been revoked since the button was drawn, so it is checked again.
    if (!getPackageManager().canRequestPackageInstalls()) { refresh(); return; }
    Task task = null;
    try {
      // A random 32-hex attempt id ties the record, the Task, the cache file and the callback
      // action together.
      String attempt = UUID.randomUUID().toString().replace("-","");
      // The Task gets a copy of the app JSON and the application context, so it does not hold this
      // activity.
      task = new Task(getApplicationContext(), new JSONObject(app.toString()), attempt);
      // Loses the race when another task for this package is already registered and just
      // refreshes; a Task created here but never started does nothing.
      if (WORK.putIfAbsent(pack,task) != null) { refresh(); return; }
      JSONObject value = new JSONObject().put("attempt",attempt)
        .put("state","downloading").put("session", -1)
        .put("appId", app.getString("id")).put("packageName",pack)
        .put("versionCode", app.getString("versionCode"))
        .put("sha256", app.getString("sha256"))
        .put("updated", System.currentTimeMillis())
        .put("message","Скачиваем и проверяем APK");
      // The record is written synchronously before the thread starts, so the Task's later attempt
      // checks see this attempt. A failed write unregisters the task.
      if (!Client.prefs(this).edit().putString(key(pack), value.toString()).commit())
        throw new Exception("Не удалось сохранить подготовку установки");
      new Thread(task,"evtevex-user-install").start(); refresh();
    } catch (Exception problem) {
      if (task != null) WORK.remove(pack,task);
      status.setText("Не удалось подготовить установку. Проверьте свободное место и повторите.");
    }
  }

  /**
   * Cancels a running task by flag only. It drops any waiting confirmation, abandons the recorded
   * session and deletes the record. Because the record is removed, the task's later update() calls
   * find no matching attempt and are ignored.
   */
  static synchronized void abandon(Context context, String packageName) {
    Task task = WORK.remove(packageName); if (task != null) task.cancelled.set(true);
    CONFIRM.remove(packageName);
    int session = saved(context,packageName).optInt("session",-1);
    if (session >= 0)
      try { context.getPackageManager().getPackageInstaller().abandonSession(session); }
      catch (Exception ignored) {}
    Client.prefs(context).edit().remove(key(packageName)).commit();
  }
  void launchConfirmation() {
    // Fires only for a visible screen whose stored record matches this version, so a stale
    // confirmation for another version is not shown.
    if (!visible || app == null || !same(saved(this,pack))) return;
    Intent confirmation = CONFIRM.remove(pack); if (confirmation == null) return;
    try { startActivity(confirmation); } catch (Exception problem) {
      // Puts the intent back when it cannot be started, so "Продолжить в Android" can retry it.
      CONFIRM.put(pack,confirmation);
      status.setText("Android не открыл подтверждение. Нажмите «Продолжить» или повторите "
        + "подготовку.");
    }
  }

  static final class Task implements Runnable {
    final Context context; final JSONObject app;
    final String pack, attempt; final AtomicBoolean cancelled = new AtomicBoolean();
    Task(Context context, JSONObject app, String attempt) throws Exception {
      this.context = context; this.app = app; this.attempt = attempt;
      pack = app.getString("packageName");
    }
    /**
     * Runs on its own thread. It downloads to a cache file named after the attempt, checks the
     * APK's package and versionCode against the catalog and refuses downgrades. It then streams
     * the file into a new session and commits it with a callback to UserInstallReceiver.
     * Cancellation is checked between steps and between chunks.
     */
    @Override public void run() {
      File cache = new File(context.getCacheDir(), "uem-user-" + attempt + ".apk");
      int sessionId = -1; boolean committed = false;
      try {
        AppInstaller.download(context, app, cache, () -> cancelled.get());
        AppInstaller.checkCancel(() -> cancelled.get());
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(cache.getAbsolutePath(),0);
        long expected = Long.parseLong(app.getString("versionCode"));
        if (archive == null || !pack.equals(archive.packageName) ||
            AppInstaller.version(archive) != expected)
          throw new Exception("Package / versionCode APK не совпадают с каталогом");
        try {
          // A NameNotFoundException here only means the app is not installed, so installation
          // continues.
          if (AppInstaller.version(context.getPackageManager().getPackageInfo(pack,0)) > expected)
            throw new Exception("Понижение версии запрещено");
        } catch (PackageManager.NameNotFoundException ignored) {}
        if (!context.getPackageManager().canRequestPackageInstalls())
          throw new Exception("Android не выдал разрешение на установку из EVTEVEX Launcher");
        AppInstaller.checkInstallSpace(context, cache.length());
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(pack); params.setSize(cache.length());
        params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        // From API 31 the session explicitly requires user action, so Android always asks for
        // confirmation.
        if (Build.VERSION.SDK_INT >= 31)
          params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
          try (InputStream input = new FileInputStream(cache);
               OutputStream output = session.openWrite("base.apk", 0, cache.length())) {
            // Copies in 64 KiB chunks, checking cancellation before each write, so abandon() stops
            // a large copy quickly.
            byte[] buffer = new byte[65536]; int count;
            while ((count = input.read(buffer)) != -1) {
              AppInstaller.checkCancel(() -> cancelled.get());
              output.write(buffer,0,count);
            }
            session.fsync(output);
          }
          AppInstaller.checkCancel(() -> cancelled.get());
          // Under update()'s lock, so abandon() or a newer attempt cannot change the record
          // between the check and the write.
          synchronized (UserInstallActivity.class) {
            JSONObject saved = saved(context, pack);
            // Another attempt or abandon() replaced the record during the copy; throwing keeps
            // this session uncommitted, and finally abandons it.
            if (!attempt.equals(saved.optString("attempt"))) throw new InterruptedIOException();
            saved.put("session", sessionId).put("state", "committed")
              .put("message", "Ожидаем подтверждение Android");
            Client.prefs(context).edit().putString(key(pack), saved.toString()).commit();
          }
          // The action is unique per attempt and the request code is the session id, so
          // PendingIntents of different attempts are not merged by FLAG_UPDATE_CURRENT.
          Intent callback = new Intent(context, UserInstallReceiver.class)
            .setAction("ru.evtevex.uem.USER_INSTALL_" + attempt)
            .putExtra("package",pack).putExtra("attempt",attempt).putExtra("session",sessionId);
          int flags = PendingIntent.FLAG_UPDATE_CURRENT;
          // From API 31 the PendingIntent must be mutable so the system can add the install status
          // extras.
          if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
          PendingIntent forSystem = PendingIntent.getBroadcast(context,sessionId,callback,flags);
          session.commit(forSystem.getIntentSender()); committed = true;
          notifyCurrent(pack);
        }
      } catch (Exception problem) {
        // A cancelled task records nothing, leaving state to the code that cancelled it.
        if (!cancelled.get()) update(context,pack,attempt,"failed",friendly(problem));
      } finally {
        // Always deletes the temporary APK and abandons any session that was created but not
        // committed. The task is unregistered only if WORK still maps the package to this task, so
        // a newer task is not removed.
        cache.delete();
        if (!committed && sessionId >= 0)
          try { context.getPackageManager().getPackageInstaller().abandonSession(sessionId); }
          catch (Exception ignored) {}
        WORK.remove(pack,this); notifyCurrent(pack);
      }
    }
    /**
     * Passes through only messages with known prefixes; any other error, including one with a null
     * message, gets the generic retry text.
     */
    String friendly(Exception problem) {
      String message = problem.getMessage();
      if (message != null && (message.startsWith("SHA-256") || message.startsWith("Package / versionCode") ||
          message.startsWith("Понижение версии") || message.startsWith("Загрузка APK: HTTP") ||
          message.startsWith("APK больше") || message.startsWith("APK слишком") ||
          message.startsWith("Android не выдал") || message.startsWith("Недостаточно свободного места") ||
          message.startsWith("Загрузка APK прервана")))
        return message;
      return "Не удалось загрузить или подготовить APK. Проверьте связь и свободное место, затем повторите.";
    }
  }
}
