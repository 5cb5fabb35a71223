/*
 * Builds, without layout files, a screen that lists the documents DocumentStore returns and opens
 * one at a time. Plain text is decoded in this process; PDFs and other types go as a file
 * descriptor over raw Binder transactions to SecureDocumentService and come back as bitmaps.
 * Background work runs on one single-thread executor, and every result is posted back to the main
 * thread. The shared operation counter works as a generation number: each new action and each
 * closeViewer raises it, and posted results compare their captured value first, so results of
 * abandoned loads are dropped. list() and shell() rebuild the whole view tree each time.
 */
package ru.evtevex.uem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lists assigned organisation documents and shows them through an isolated renderer service. */
public final class DocumentsActivity extends Activity
        implements DocumentStore.Listener {
  /**
   * ARGB colours for the window background, cards, primary text and secondary text.
   */
  private static final int BG = 0xff08172e;
  private static final int CARD = 0xff102443;
  private static final int TEXT = 0xffecf3ff;
  private static final int MUTED = 0xffa6b8d1;

  /**
   * All view changes are posted here, because results come from the worker thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so tasks run one after another in submission order.
   */
  private final ExecutorService work = Executors.newSingleThreadExecutor();
  private LinearLayout body;
  /**
   * Document being viewed; null means the list is shown, which back(), changed() and shell() all
   * branch on.
   */
  private JSONObject active;
  /**
   * Zero-based page index and the page count returned by the OPEN call.
   */
  private int page;
  private int pages;
  /**
   * Generation counter that posted callbacks compare against to detect stale work.
   */
  private int operation;
  /**
   * True between onResume and onStop; views and dialogs are built only while it holds.
   */
  private boolean resumed;
  private boolean busy;
  /**
   * Records a successful bindService so closeViewer unbinds only what was bound.
   */
  private boolean bound;
  /**
   * Bitmap now on screen; it is recycled when replaced or when the viewer closes.
   */
  private Bitmap shown;
  /**
   * Volatile because connection callbacks write it on the main thread while connectRenderer reads
   * it on the worker.
   */
  private volatile IBinder renderer;
  private volatile CountDownLatch connectionReady;
  private final ServiceConnection connection = new ServiceConnection() {
    // Counting down wakes the worker blocked in connectRenderer.
    @Override public void onServiceConnected(
        ComponentName name, IBinder service) {
      renderer = service;
      CountDownLatch ready = connectionReady;
      if (ready != null) ready.countDown();
    }

    @Override public void onServiceDisconnected(
        ComponentName name) {
      renderer = null;
      // Posted so the teardown happens on the main thread; in list mode the disconnect is ignored.
      handler.post(() -> {
        if (active == null) return;
        closeViewer();
        list();
        notice("Изолированный просмотрщик остановлен Android. Откройте документ ещё раз.");
      });
    }
  };

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // FLAG_SECURE blocks screenshots and screen capture of this window.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    // On API 33 and later back goes through the dispatcher; onBackPressed covers older releases.
    if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher()
        .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    DocumentStore.listen(this);
    list();
  }

  @Override protected void onStop() {
    resumed = false;
    DocumentStore.listen(null);
    // Closing here unbinds the service and raises operation, so work finishing after the stop is
    // discarded.
    closeViewer();
    super.onStop();
  }

  @Override protected void onDestroy() {
    // Raising the counter and clearing the queue both stop already-posted results from touching
    // the destroyed UI; shutdownNow also interrupts a running task.
    operation++;
    handler.removeCallbacksAndMessages(null);
    work.shutdownNow();
    super.onDestroy();
  }

  @Override public void onBackPressed() { back(); }

  void back() {
    if (active != null) {
      closeViewer();
      list();
    } else finish();
  }

  /**
   * Called by DocumentStore. While viewing, the assignment is re-read by id, and a null result, a
   * different revision (say 3 becomes 4) or a different sha256 closes the viewer.
   */
  @Override public void changed() {
    if (!resumed) return;
    try {
      if (active != null) {
        JSONObject current = DocumentStore.assigned(this,
            active.getString("id"));
        if (current == null || current.optInt("revision")
            != active.optInt("revision")
            || !current.optString("sha256")
                .equals(active.optString("sha256"))) {
          closeViewer();
          list();
          notice("Назначение документа изменено или отозвано при"
              + " синхронизации.");
        }
      } else if (!busy) list();
    } catch (Exception ignored) {
      // Any failure, such as a missing "id", falls back to closing the viewer and redrawing the
      // list.
      closeViewer();
      list();
    }
  }

  void list() {
    if (!resumed) return;
    // Cleared before shell() so its top button reads "Назад" and finishes the activity.
    active = null;
    shell("Документы организации");
    long synced = DocumentStore.syncedAt(this);
    body.addView(text("Назначенные документы открываются только здесь."
        + " Снимки экрана и передача в другие приложения отключены."
        + " Офлайн доступны ранее загруженные копии; отзыв применяется"
        + " после следующей связи с сервером.", 12, MUTED, false));
    // A zero or negative timestamp means no sync yet, so the line is left out.
    if (synced > 0) { gap(8); body.addView(text("Назначения обновлены: "
        + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            .format(new Date(synced)), 11, MUTED, false)); }
    try {
      JSONArray documents = DocumentStore.documents(this);
      if (documents.length() == 0) {
        gap(24);
        body.addView(text("Документов пока нет", 18, TEXT, true));
        gap(8);
        body.addView(text("Администратор назначает материалы вашей"
            + " организации. Синхронизируйте устройство, чтобы получить"
            + " список.", 13, MUTED, false));
      }
      for (int index = 0; index < documents.length(); index++) {
        JSONObject document = documents.getJSONObject(index);
        gap(14);
        LinearLayout card = column();
        card.setPadding(dp(16), dp(17), dp(16), dp(17));
        card.setBackground(shape(CARD));
        card.addView(text(document.optString("name",
            document.optString("filename")), 18, TEXT, true));
        // Size in MiB with one decimal, e.g. 3,670,016 bytes / 1024 / 1024 = "3.5 МиБ";
        // Locale.ROOT keeps the dot as separator.
        TextView meta = text(document.optString("filename")
            + " · " + String.format(Locale.ROOT, "%.1f МиБ",
                document.optLong("size") / 1024d / 1024d)
            + " · версия " + document.optInt("revision"), 11, MUTED, false);
        meta.setPadding(0, dp(8), 0, dp(6)); card.addView(meta);
        // Read once while drawing and captured by the lambdas, so a card acts on the state at draw
        // time.
        boolean cached = DocumentStore.cached(this, document);
        card.addView(text(cached
            ? "Зашифрованная копия на устройстве"
            : "Только в облаке · загрузка по нажатию", 12,
            cached ? 0xff91c5ff : MUTED, false));
        button(card, cached ? "Открыть" : "Загрузить", () -> {
          if (cached) open(document); else download(document);
        });
        // Deletion goes through run(), so the list is redrawn and a notice shown once it finishes.
        if (cached) button(card, "Удалить локальную копию", () -> new AlertDialog.Builder(this)
            .setTitle("Удалить локальную копию?")
            .setMessage("Назначенный документ останется доступен для"
                + " повторной загрузки.")
            .setNegativeButton("Отмена", null).setPositiveButton("Удалить",
                (dialog, which) -> run(() -> DocumentStore.clearLocal(this,
                    document), "Локальная копия удалена")).show());
        body.addView(card);
      }
    } catch (Exception failed) {
      // Failures while reading the store replace the cards with a message naming the exception
      // class; the refresh button is still added below.
      gap(20);
      body.addView(text("Закрытое хранилище недоступно. Для получения"
          + " назначений подключитесь к серверу. ("
          + failed.getClass().getSimpleName() + ")", 13, MUTED, false));
    }
    gap(14);
    button(body, "Обновить назначения", () -> run(
        () -> Client.sync(this), "Назначения синхронизированы"));
  }

  /**
   * Like Runnable but allowed to throw checked exceptions, which run() turns into a notice.
   */
  interface Task { void run() throws Exception; }

  /**
   * Shows a wait screen, runs the task on the worker, then posts back a redrawn list plus the
   * error text (message or class name) or the success text.
   */
  void run(Task task, String success) {
    busy = true;
    int current = ++operation;
    shell("Подождите…");
    body.addView(text("Связь с сервером и проверка закрытого хранилища",
        14, MUTED, false));
    work.execute(() -> {
      String message = null;
      try { task.run(); } catch (Exception failed) { message =
          failed.getMessage() == null
              ? failed.getClass().getSimpleName() : failed.getMessage(); }
      String result = message;
      handler.post(() -> {
        // A newer action or a stop in the meantime makes this result stale, so it is dropped.
        if (current != operation || !resumed) return;
        busy = false;
        list();
        if (result != null) notice(result);
        else if (success != null) notice(success);
      });
    });
  }

  void download(JSONObject document) {
    run(() -> DocumentStore.download(this, document),
        "Документ проверен и сохранён в зашифрованном хранилище");
  }

  /**
   * active and busy are set before the worker starts, so the top button leads back to the list and
   * other buttons ignore taps.
   */
  void open(JSONObject document) {
    busy = true;
    active = document;
    int current = ++operation;
    shell(document.optString("name"));
    body.addView(text("Проверка закрытой копии…", 14, MUTED, false));
    work.execute(() -> {
      ParcelFileDescriptor descriptor = null;
      try {
        descriptor = DocumentStore.open(this, document);
        String mime = document.getString("mime");
        if ("text/plain".equals(mime)) {
          // Plain text is shown directly, limited to the first 256 KiB.
          String content;
          boolean trimmed;
          // Closing this stream also closes the descriptor, which is the text branch's only use of
          // it.
          try (InputStream source = new ParcelFileDescriptor
              .AutoCloseInputStream(descriptor)) {
            ByteArrayOutputStream buffer =
                new ByteArrayOutputStream();
            byte[] bytes = new byte[8192];
            // Stops once more than 256 KiB is held; the clamp caps the buffer at 262,145 bytes,
            // and that one extra byte marks truncation. A 300,000-byte file ends at 262,145 bytes
            // (trimmed); an exactly 262,144-byte file reaches end of stream untrimmed.
            while (buffer.size() <= 256 * 1024) {
              int count = source.read(bytes);
              if (count == -1) break;
              buffer.write(bytes, 0, Math.min(count,
                  256 * 1024 + 1 - buffer.size()));
            }
            byte[] all = buffer.toByteArray();
            trimmed = all.length > 256 * 1024;
            // REPLACE turns invalid bytes, including a multi-byte character cut at the limit, into
            // replacement characters instead of throwing.
            content = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE)
                .decode(ByteBuffer.wrap(all, 0,
                    Math.min(all.length, 256 * 1024)))
                .toString();
          }
          handler.post(() -> {
            if (current != operation || !resumed) return;
            busy = false; shell(document.optString("name"));
            body.addView(text(content, 14, TEXT, false));
            if (trimmed) { gap(12); body.addView(text("Показаны первые 256 КиБ"
                + " текста.", 12, MUTED, false)); }
          });
          // Text needs no renderer, so the method ends before any service connection.
          return;
        }
        // May block this worker for up to eight seconds.
        IBinder service = connectRenderer();
        // Checked again after the wait, since the user may have left meanwhile; the exception
        // reaches error(), which also ignores stale generations.
        if (current != operation || !resumed)
          throw new IOException("Просмотр закрыт");
        if ("application/pdf".equals(mime)) {
          Parcel request = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            request.writeInterfaceToken(SecureDocumentService.DESCRIPTOR);
            request.writeParcelable(descriptor, 0);
            // The OPEN call opens the PDF and returns its page count.
            if (!service.transact(SecureDocumentService.OPEN, request,
                reply, 0)) throw new IOException("Просмотрщик недоступен");
            // The reply carries an exception header, rethrown here, before the page count.
            reply.readException();
            int count = reply.readInt();
            // Accepts 1 to 10,000 pages; any other count aborts the open.
            if (count < 1 || count > 10000)
              throw new IOException("Недопустимое число страниц");
            pages = count;
            page = 0;
          } finally {
            request.recycle(); reply.recycle();
          }
          // Later RENDER calls send only a page index and a width value, so the descriptor is
          // closed here and set to null to skip the close in finally.
          descriptor.close(); descriptor = null;
          renderPage(current, document, service, 0);
        } else {
          Bitmap bitmap;
          Parcel request = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try {
            request.writeInterfaceToken(SecureDocumentService.DESCRIPTOR);
            request.writeParcelable(descriptor, 0);
            // The IMAGE call decodes a single image.
            if (!service.transact(SecureDocumentService.IMAGE,
                request, reply, 0))
              throw new IOException("Просмотрщик недоступен");
            reply.readException();
            // The reply holds the bitmap right after the exception header.
            bitmap = Bitmap.CREATOR.createFromParcel(reply);
            validate(bitmap);
          } finally {
            request.recycle(); reply.recycle();
          }
          showBitmap(current, document, bitmap, false);
        }
      } catch (Exception | OutOfMemoryError failed) {
        error(current, failed);
      } finally {
        if (descriptor != null) try { descriptor.close(); }
        catch (IOException ignored) {}
      }
    });
  }

  /**
   * Runs on the worker: reuses a live binder, else posts bindService to the main thread and waits
   * on a latch released by onServiceConnected, a failed bind, a stopped activity or closeViewer.
   * Calling it on the main thread would block the posted bind until the eight-second timeout.
   */
  IBinder connectRenderer() throws Exception {
    IBinder service = renderer;
    if (service != null && service.isBinderAlive()) return service;
    CountDownLatch ready = new CountDownLatch(1);
    connectionReady = ready;
    handler.post(() -> {
      if (!resumed) { ready.countDown(); return; }
      try {
        bound = bindService(new Intent(this, SecureDocumentService.class),
            connection, BIND_AUTO_CREATE);
        if (!bound) ready.countDown();
      } catch (RuntimeException ignored) { ready.countDown(); }
    });
    // Timeout or a null renderer after wake-up, for example after closeViewer, counts as
    // unavailable.
    if (!ready.await(8, TimeUnit.SECONDS) || renderer == null)
      throw new IOException("Изолированный просмотрщик недоступен");
    return renderer;
  }

  /**
   * Each side must be 1 to 1800 pixels and the area at most 1,800,000: 1800×1000 passes, but
   * 1500×1500 = 2,250,000 fails even though both sides fit.
   */
  static void validate(Bitmap bitmap) throws IOException {
    if (bitmap == null || bitmap.getWidth() < 1 || bitmap.getHeight() < 1
        || bitmap.getWidth() > 1800 || bitmap.getHeight() > 1800
        || (long) bitmap.getWidth() * bitmap.getHeight() > 1_800_000L)
      throw new IOException("Недопустимый размер изображения");
  }

  /**
   * Requests one page by index, with the fixed value 900, validates the returned bitmap and hands
   * it to showBitmap.
   */
  void renderPage(int current, JSONObject document, IBinder service,
      int index) throws Exception {
    Parcel request = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    Bitmap bitmap;
    try {
      request.writeInterfaceToken(SecureDocumentService.DESCRIPTOR);
      request.writeInt(index); request.writeInt(900);
      // The RENDER call draws one page of the opened PDF.
      if (!service.transact(SecureDocumentService.RENDER, request,
          reply, 0)) throw new IOException("Просмотрщик недоступен");
      reply.readException();
      bitmap = Bitmap.CREATOR.createFromParcel(reply);
      validate(bitmap);
    } finally { request.recycle(); reply.recycle(); }
    showBitmap(current, document, bitmap, true);
  }

  void showBitmap(int current, JSONObject document, Bitmap bitmap,
      boolean paged) {
    handler.post(() -> {
      // A stale bitmap is recycled right away because no view will hold it.
      if (current != operation || !resumed) { bitmap.recycle(); return; }
      busy = false; shell(document.optString("name"));
      if (shown != null) shown.recycle(); shown = bitmap;
      if (paged) {
        body.addView(text("Страница " + (page + 1) + " из " + pages,
            12, MUTED, false));
        // The bounds checks make these no-ops at the ends, e.g. "previous" on page 0.
        button(body, "Предыдущая страница", () -> { if (page > 0)
            turn(-1); });
        button(body, "Следующая страница", () -> { if (page + 1 < pages)
            turn(1); });
        gap(14);
      }
      ImageView view = new ImageView(this);
      view.setImageBitmap(bitmap); view.setAdjustViewBounds(true);
      view.setScaleType(ImageView.ScaleType.FIT_CENTER);
      view.setContentDescription(paged ? "Страница документа"
          : "Изображение документа");
      body.addView(view, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    });
  }

  /**
   * Ignored while a render runs; page changes before rendering, and the worker renders the page
   * value it reads when it runs. The captured generation is not raised, so only closeViewer or a
   * new action makes the result stale.
   */
  void turn(int delta) {
    if (busy || active == null || renderer == null) return;
    busy = true; int current = operation; page += delta;
    JSONObject document = active; IBinder service = renderer;
    work.execute(() -> { try { renderPage(current, document, service,
        page); } catch (Exception | OutOfMemoryError failed) {
      error(current, failed); } });
  }

  /**
   * Reports any open or render failure by returning to the list, unless the generation has moved
   * on.
   */
  void error(int current, Throwable failed) {
    handler.post(() -> { if (current != operation || !resumed) return;
      busy = false; closeViewer(); list();
      notice("Документ не удалось открыть безопасно. " + (failed
          .getMessage() == null ? failed.getClass().getSimpleName()
          : failed.getMessage())); });
  }

  /**
   * Raising operation first makes pending results stale; counting down the latch wakes a worker in
   * connectRenderer, which then sees a null renderer and fails.
   */
  void closeViewer() {
    operation++; busy = false; active = null; renderer = null;
    if (bound) { try { unbindService(connection); }
    catch (RuntimeException ignored) {} bound = false; }
    CountDownLatch latch = connectionReady;
    if (latch != null) latch.countDown(); connectionReady = null;
    if (shown != null) { shown.recycle(); shown = null; }
  }

  /**
   * Replaces the whole content view; the top button label follows active at build time, while its
   * action checks active again on click.
   */
  void shell(String title) {
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true); scroll.setBackgroundColor(BG);
    // Pads the scroll view by the system window insets so content stays clear of the system bars.
    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(),
          insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(),
          insets.getSystemWindowInsetBottom());
      return insets; });
    body = column(); body.setPadding(dp(18), dp(22), dp(18), dp(28));
    scroll.addView(body); setContentView(scroll);
    body.addView(text(title, 23, TEXT, true));
    button(body, active == null ? "Назад"
        : "К списку документов", () -> { if (active == null) finish();
        else { closeViewer(); list(); } });
    gap(16);
  }

  void notice(String message) {
    // Skipped once the activity is stopped or finishing, so no dialog opens on a window going
    // away.
    if (!resumed || isFinishing()) return;
    new AlertDialog.Builder(this).setTitle("Документы организации")
        .setMessage(message).setPositiveButton("Понятно", null).show();
  }

  /**
   * Converts dp to pixels, e.g. 16 dp at density 2.75 gives 44 px.
   */
  int dp(int value) { return Math.round(value *
      getResources().getDisplayMetrics().density); }
  LinearLayout column() { LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL); return layout; }
  TextView text(String value, int sp, int color, boolean titleWeight) {
    TextView view = new TextView(this); view.setText(value);
    view.setTextSize(sp); view.setTextColor(color);
    if (titleWeight) view.setTypeface(null, Typeface.BOLD);
    view.setLineSpacing(dp(2), 1f);
    view.setTextIsSelectable(false); return view;
  }
  void gap(int value) { body.addView(new Space(this),
      new LinearLayout.LayoutParams(1, dp(value))); }
  GradientDrawable shape(int color) { GradientDrawable shape =
      new GradientDrawable(); shape.setColor(color);
      shape.setCornerRadius(dp(14)); return shape; }
  /**
   * Builds a full-width tappable TextView; the label itself decides whether a tap still works
   * while busy.
   */
  void button(LinearLayout parent, String label, Runnable action) {
    TextView button = text(label, 14, TEXT, true);
    button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    button.setMinHeight(dp(48)); button.setPadding(dp(12), dp(14), dp(12),
        dp(14)); button.setFocusable(true); button.setBackground(
        shape(0xff1f3e69));
    // While busy only the navigation buttons stay active.
    button.setOnClickListener(view -> { if (!busy || "Назад".equals(label) ||
        "К списку документов".equals(label)) action.run(); });
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(10); parent.addView(button, params);
  }
}
