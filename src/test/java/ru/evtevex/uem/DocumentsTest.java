/*
 * Exercises the document flow of DocumentsActivity and DocumentStore against a UemServer stub.
 * Before each test, enrolled() enrolls one device, assigns it one plain-text document and runs
 * Client.sync, so every test starts with that document known locally but not yet downloaded. The
 * tests then drive the screen through download, open and local delete, and pass a PNG's sealed
 * copy through SecureDocumentService's binder as a ParcelFileDescriptor. They also check that a
 * sync drops the local copies of changed or unassigned documents, and that a download whose bytes
 * no longer match the assignment is refused and leaves no copy.
 */
package ru.evtevex.uem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.evtevex.stubs.UemServer;

public class DocumentsTest extends UemTestBase {
    /**
     * Enrolled device that the stub server assigns documents to; enrolled() sets it again before
     * every test.
     */
    UemServer.Device device;
    /**
     * Id of the text document shared by enrolled() and every test that looks it up with
     * DocumentStore.assigned.
     */
    final String textId = "0123456789abcdef01234567";

    @Before public void enrolled() throws Exception {
        device = enroll(new JSONObject());
        server.assignDocument(device, textId, "Регламент смены", "rules.txt", "text/plain", 1, "Начало смены в 8:00".getBytes(StandardCharsets.UTF_8));
        // The sync has to follow the assignment so that DocumentStore.assigned and the activity
        // can see textId locally.
        Client.sync(app);
    }

    /**
     * Re-reads the window's root view on each call, so the waitFor lambdas search the current view
     * tree after the screen redraws.
     */
    View screen(ActivityController<DocumentsActivity> controller) { return controller.get().getWindow().getDecorView(); }

    @Test public void listDownloadOpenAndDeleteTheLocalCopy() throws Exception {
        ActivityController<DocumentsActivity> controller = Robolectric.buildActivity(DocumentsActivity.class).setup();
        // Before any download, the row shows the cloud-only label.
        assertTrue(text(screen(controller)).contains("Только в облаке"));
        click(screen(controller), "Загрузить");
        // The download finishes asynchronously, so the test polls until the row reports the
        // encrypted copy on the device.
        waitFor(() -> text(screen(controller)).contains("Зашифрованная копия на устройстве"));
        click(screen(controller), "Открыть");
        waitFor(() -> text(screen(controller)).contains("Начало смены в 8:00"));
        // Going back to the list and asking to delete the copy opens a confirmation; the latest
        // dialog's positive button confirms it.
        click(screen(controller), "К списку документов");
        click(screen(controller), "Удалить локальную копию");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the copy is deleted, the row falls back to the cloud-only label.
        waitFor(() -> text(screen(controller)).contains("Только в облаке"));
    }

    /**
     * The image's sealed copy reaches SecureDocumentService's decoder as a descriptor in a parcel.
     * Across processes Android duplicates the descriptor; Robolectric keeps one live copy only, so
     * the sender's copy is closed once written, as the kernel's duplicate makes it independent.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void imageIsDecodedByTheIsolatedRenderer() throws Exception {
        // A 40×30 bitmap filled with one colour, so after the round trip the width 40 and any
        // pixel, such as (5,5), can be checked.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        JSONObject image = server.assignDocument(device, "abcdef0123456789abcdef01", "Схема склада", "map.png", "image/png", 1, png.toByteArray());
        Client.sync(app);
        // The image must be downloaded first, because DocumentStore.open hands out a descriptor
        // only for the local sealed copy.
        DocumentStore.download(app, DocumentStore.assigned(app, image.getString("id")));
        // onBind(null) returns the service's binder directly, so transact runs in-process without
        // a service connection.
        IBinder renderer = Robolectric.buildService(SecureDocumentService.class).create().get().onBind(null);
        Parcel request = Parcel.obtain(), reply = Parcel.obtain();
        // The request holds the interface token and then the descriptor, and is rewound to
        // position 0 so the receiving side reads it from the start.
        request.writeInterfaceToken(SecureDocumentService.DESCRIPTOR);
        ParcelFileDescriptor descriptor = DocumentStore.open(app, DocumentStore.assigned(app, image.getString("id")));
        request.writeParcelable(descriptor, 0);
        descriptor.close();
        request.setDataPosition(0);
        // transact returns true when the IMAGE code was handled; the reply then holds an exception
        // header followed by the bitmap.
        assertTrue(renderer.transact(SecureDocumentService.IMAGE, request, reply, 0));
        reply.setDataPosition(0);
        // readException rethrows any exception the service wrote, so a renderer failure shows up
        // here instead of as a garbled bitmap read.
        reply.readException();
        Bitmap shown = Bitmap.CREATOR.createFromParcel(reply);
        // The decoded bitmap must also pass the activity's own validate check before the size and
        // colour assertions.
        DocumentsActivity.validate(shown);
        assertEquals(40, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(5, 5));
    }

    @Test public void changedOrUnassignedDocumentsLoseTheirCopyAtSync() throws Exception {
        String otherId = "fedcba9876543210fedcba98";
        server.assignDocument(device, otherId, "Памятка", "memo.txt", "text/plain", 1, "v1".getBytes(StandardCharsets.UTF_8));
        Client.sync(app);
        DocumentStore.download(app, DocumentStore.assigned(app, textId));
        DocumentStore.download(app, DocumentStore.assigned(app, otherId));
        // Before the next sync, otherId moves to version 2 on the server with new bytes, and
        // textId is taken off the device.
        server.assignDocument(device, otherId, "Памятка", "memo.txt", "text/plain", 2, "v2".getBytes(StandardCharsets.UTF_8));
        device.documents.remove(textId);
        // The version-1 record is kept so the test can later check that the copy made from it is
        // gone.
        JSONObject old = DocumentStore.assigned(app, otherId);
        Client.sync(app);
        // Only otherId is still listed locally after the sync.
        assertEquals(1, DocumentStore.documents(app).length());
        // Neither the old record nor the new version-2 record counts as cached, so the changed
        // document has to be downloaded again.
        assertFalse(DocumentStore.cached(app, old));
        assertFalse(DocumentStore.cached(app, DocumentStore.assigned(app, otherId)));
        // Opening through the stale record must throw; any exception type counts as the expected
        // refusal.
        try { DocumentStore.open(app, old); fail("копия прежней версии"); } catch (Exception expected) { }
    }

    @Test public void tamperedDownloadIsRefused() throws Exception {
        // The record is read while the original file is still assigned, so it describes the
        // content as first assigned.
        JSONObject document = DocumentStore.assigned(app, textId);
        // The id and version stay the same and only the bytes change, so nothing but a content
        // check can catch the swap.
        server.replaceFile(textId, 1, "Начало смены в 9:00".getBytes(StandardCharsets.UTF_8));
        try { DocumentStore.download(app, document); fail("подменённый файл"); }
        catch (SecurityException refused) { assertTrue(refused.getMessage().contains("целостности")); }
        // A refused download must leave no local copy behind.
        assertFalse(DocumentStore.cached(app, document));
    }
}
