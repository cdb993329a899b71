/*
 * Drives the picture screens end to end under Robolectric and checks the rules behind them. Most
 * tests open a screen through tile(), which logs in, grants the permissions, taps a home tile and
 * waits in settle() until no loading dialog has shown for a while. Each test then taps grid cells
 * and buttons and checks grid counts, dialog texts, rows in backend.store, or rows in the fake
 * media store. The media store is the Gallery provider registered in phone(); picture() and the
 * Scanner receiver both add rows to it through Scanner.index. Uploaded pictures are marked in the
 * "pictrue" shared preferences, keyed by the row's content URI string; the tests write that key
 * and marked() reads it.
 */
package com.obtania.maoyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obtania.maoyt.pictruecenter.ApplicationPictrueActivity;
import com.obtania.maoyt.pictruecenter.GroupActivity;
import com.obtania.maoyt.pictruecenter.LocalPictrueCenterActivity;
import com.obtania.maoyt.pictruecenter.PhotoAndPictureActivity;
import com.obtania.maoyt.pictruecenter.PictrueActivity;
import com.obtania.maoyt.pictruecenter.PictureDescActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 9: the picture centre from the home tiles, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureTest.FileDecoder.class)
public class PictureTest extends AppTestBase {

    /**
     * The permissions tile() grants before tapping a tile; tilesAskForThePermissionsFirst expects
     * the app to ask for every one of them.
     */
    private static final String[] GRANTED = {Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.CAMERA};

    @Before
    public void phone() {
        // The MediaStore content URIs use the authority "media", so this registration routes every
        // query, insert, update and delete made through the content resolver to Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Context app = RuntimeEnvironment.getApplication();
        // An intent filter that has no data scheme matches only intents that carry no data, so the
        // "file" scheme is needed for scan requests that carry a file: URI to reach Scanner.
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.addDataScheme("file");
        app.registerReceiver(new Scanner(), scan);
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    public void onlinePicturesByGroupAndPage() throws Exception {
        // The first page fills 20 cells and pulling up adds a second page, for 24 in all; choosing
        // the group at position 2 reloads only that group's 4 pictures, and the path text names
        // the group.
        PictrueActivity p = (PictrueActivity) tile(R.id.pictrue);
        PullToRefreshGridView grid = p.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> count(grid) == 20));
        pullUp(grid);
        assertTrue(waitFor(() -> count(grid) == 24));
        Spinner spinner = p.findViewById(R.id.spinner);
        assertEquals("工厂实拍", spinner.getItemAtPosition(2));
        spinner.setSelection(2);
        assertTrue(waitFor(() -> count(grid) == 4));
        assertTrue(texts(p).contains("图片中心/工厂实拍"));
    }

    @Test
    public void onlinePictureViewAndDetails() {
        PictrueActivity p = (PictrueActivity) tile(R.id.pictrue);
        PullToRefreshGridView grid = p.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> count(grid) == 20));
        ((Spinner) p.findViewById(R.id.spinner)).setSelection(1);
        // The group at position 1 also holds 4 pictures; cell 0 opens the viewer, and its right
        // title area opens the details, which must show the used label and not the unused one.
        assertTrue(waitFor(() -> count(grid) == 4));
        photo(grid, 0).performClick();
        Activity view = next(p);
        assertTrue(view instanceof PhotoAndPictureActivity);
        view.findViewById(R.id.title_right_layout).performClick();
        Activity desc = next(view);
        assertTrue(desc instanceof PictureDescActivity);
        List<String> t = texts(desc);
        assertTrue(t.toString(), t.containsAll(Arrays.asList("usb-cable-28.jpg", "产品图", "2024-04-28 10:27:00", "已引用")));
        assertFalse(t.contains("未引用"));
    }

    @Test
    public void deleteSeveralOnlinePictures() throws Exception {
        PictrueActivity p = (PictrueActivity) tile(R.id.pictrue);
        PullToRefreshGridView grid = p.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> count(grid) == 20));
        // The delete button switches the grid to ticking; the confirm text counts the ticks.
        p.findViewById(R.id.delete).performClick();
        photo(grid, 0).performClick();
        photo(grid, 2).performClick();
        p.findViewById(R.id.hidedelete).performClick();
        assertEquals("您已选择2张图片，确认删除这些图片吗？", dialogText());
        press(R.id.dialogsubmit);
        assertTrue(waitFor(() -> "您已成功删除2张图片！".equals(dialogText())));
        // Cells 0 and 2 hold ids 131 and 129, so id 130, which is not ticked, must survive; the
        // grid then drops to 18 cells without a reload.
        assertNull(backend.store.find("pictures", "id", "131"));
        assertNull(backend.store.find("pictures", "id", "129"));
        assertTrue(backend.store.find("pictures", "id", "130") != null);
        assertEquals(18, count(grid));
    }

    @Test
    public void moveSeveralOnlinePicturesToAGroup() throws Exception {
        PictrueActivity p = (PictrueActivity) tile(R.id.pictrue);
        PullToRefreshGridView grid = p.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> count(grid) == 20));
        // In group mode cells 1 and 3 (ids 130 and 127) are ticked and moved to the chosen group,
        // which stores pcid "9"; id 129 was not ticked and keeps "0".
        p.findViewById(R.id.group).performClick();
        photo(grid, 1).performClick();
        photo(grid, 3).performClick();
        p.findViewById(R.id.groupconfirm).performClick();
        Activity groups = next(p);
        assertTrue(groups instanceof GroupActivity);
        rowWithText(groups, "工厂实拍").performClick();
        groups.findViewById(R.id.submitbutton).performClick();
        assertTrue(waitFor(() -> "您已成功将2张图片调换分组到工厂实拍".equals(dialogText())));
        assertEquals("9", backend.store.find("pictures", "id", "130").getString("pcid"));
        assertEquals("9", backend.store.find("pictures", "id", "127").getString("pcid"));
        assertEquals("0", backend.store.find("pictures", "id", "129").getString("pcid"));
    }

    @Test
    public void phoneGalleryByFolder() throws Exception {
        // The third argument is the modification time in seconds.
        picture("Camera", "IMG_1.jpg", 100);
        picture("Camera", "IMG_2.jpg", 200);
        picture("Screenshots", "S_1.jpg", 150);
        Activity local = tile(R.id.photo);
        assertTrue(local instanceof LocalPictrueCenterActivity);
        Spinner folders = local.findViewById(R.id.spinner_type);
        PullToRefreshGridView grid = local.findViewById(R.id.gridview);
        assertEquals("Camera", folders.getSelectedItem());
        // Cell 0 is the camera cell (takeAPhotoAndUploadIt opens the camera through it), so a
        // folder shows one more cell than it has pictures: Camera has 2 pictures and 3 cells,
        // Screenshots has 1 picture and 2 cells.
        assertTrue(waitFor(() -> count(grid) == 3));
        folders.setSelection(items(folders).indexOf("Screenshots"));
        assertTrue(waitFor(() -> count(grid) == 2));
    }

    @Test
    public void takeAPhotoAndUploadIt() throws Exception {
        Activity local = tile(R.id.photo);
        // Cell 0, the camera cell, opens the preview, and the preview starts the image capture
        // with an EXTRA_OUTPUT URI.
        photo(local.findViewById(R.id.gridview), 0).performClick();
        Activity preview = next(local);
        assertTrue(preview instanceof PhotoAndPictureActivity);
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writing to that URI goes through the output stream that Gallery.insert registered for
        // the row, which stands in for the camera saving its picture.
        try (java.io.OutputStream shot = preview.getContentResolver().openOutputStream(
                camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
            shot.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // Returning RESULT_OK for the capture intent hands the taken picture to the preview.
        shadowOf(preview).receiveResult(camera.intent, Activity.RESULT_OK, null);
        preview.findViewById(R.id.upload).performClick();
        assertTrue(waitFor(() -> "上传成功".equals(dialogText())));
        JSONObject up = uploaded();
        assertTrue(up.getString("picname").startsWith("GalleryPhonePictrue"));
        // After the upload, the picture is kept as one new row in the Maoyt folder, and that row
        // is marked as uploaded.
        assertTrue(waitFor(() -> Gallery.folder("Maoyt").size() == 1));
        assertTrue(marked(Gallery.folder("Maoyt").get(0)));
    }

    @Test
    public void uploadOneGalleryPicture() throws Exception {
        picture("Camera", "IMG_1.jpg", 100);
        picture("Camera", "IMG_2.jpg", 200);
        Activity local = tile(R.id.photo);
        PullToRefreshGridView grid = local.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> count(grid) == 3));
        local.findViewById(R.id.upload).performClick();
        // Cell 2 is the second picture, because cell 0 is the camera cell.
        photo(grid, 2).performClick();
        local.findViewById(R.id.uploadsubmitbutton).performClick();
        assertTrue(waitFor(() -> "上传成功".equals(dialogText())));
        JSONObject up = uploaded();
        assertTrue(up.getString("picname").startsWith("MaoytPhonePictrue"));
        // The upload is read from the stub upload directory (the maoyt.stubfiles property, or
        // target/stub-uploads by default), under the account folder "1" and the file name the
        // server stored.
        byte[] file = java.nio.file.Files.readAllBytes(new File(System.getProperty("maoyt.stubfiles", "target/stub-uploads"),
                "1/" + up.getString("file")).toPath());
        assertTrue(file.length > 0);
        // the uploaded picture is kept in the app album, marked as uploaded
        assertTrue(waitFor(() -> Gallery.folder("Maoyt").size() == 1));
        assertTrue(marked(Gallery.folder("Maoyt").get(0)));
    }

    @Test
    public void saveGalleryPicturesIntoTheAppAlbum() throws Exception {
        picture("Camera", "IMG_1.jpg", 100);
        picture("Camera", "IMG_2.jpg", 200);
        picture("Camera", "IMG_3.jpg", 300);
        Activity local = tile(R.id.photo);
        PullToRefreshGridView grid = local.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> count(grid) == 4));
        local.findViewById(R.id.save).performClick();
        // Saving copies the pictures: the Maoyt folder gains 2 rows while Camera keeps all 3.
        photo(grid, 1).performClick();
        photo(grid, 3).performClick();
        local.findViewById(R.id.savesubmitbutton).performClick();
        assertEquals("您已成功将2张图片，保存至本地相册", dialogText());
        assertTrue(waitFor(() -> Gallery.folder("Maoyt").size() == 2));
        assertEquals(3, Gallery.folder("Camera").size());
    }

    @Test
    public void appAlbumUploadsOneAndFiltersByUploaded() throws Exception {
        picture("Maoyt", "MaoytPhoto-1.jpg", 100);
        picture("Maoyt", "MaoytPhoto-2.jpg", 200);
        picture("Maoyt", "MaoytPhoto-3.jpg", 300);
        Activity album = tile(R.id.maoytalbum);
        assertTrue(album instanceof ApplicationPictrueActivity);
        PullToRefreshGridView grid = album.findViewById(R.id.gridview);
        // The app album has no camera cell, so three pictures make three cells.
        assertEquals(3, count(grid));
        album.findViewById(R.id.upload).performClick();
        photo(grid, 1).performClick();
        album.findViewById(R.id.uploadconfirm).performClick();
        assertEquals("您已选择1图片，确认上传这些图片吗？", dialogText());
        press(R.id.dialogsubmit);
        assertTrue(waitFor(() -> "上传图片成功！".equals(dialogText())));
        uploaded();
        // Dismisses the success dialog so the filter buttons below can be tapped.
        press(R.id.dialogcancel);
        // The uploaded filter leaves only the one uploaded picture, whose badge is visible; the
        // not-uploaded filter shows the other 2, and their badge is gone.
        album.findViewById(R.id.quoteyes).performClick();
        assertEquals(1, count(grid));
        assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.uploaded).getVisibility());
        album.findViewById(R.id.quote).performClick();
        assertEquals(2, count(grid));
        assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.uploaded).getVisibility());
    }

    @Test
    public void appAlbumDeletesSeveralPictures() throws Exception {
        picture("Maoyt", "MaoytPhoto-1.jpg", 100);
        // Cells 0 and 2 are ticked, so only the middle picture, MaoytPhoto-2, may remain.
        Uri keep = picture("Maoyt", "MaoytPhoto-2.jpg", 200);
        picture("Maoyt", "MaoytPhoto-3.jpg", 300);
        Activity album = tile(R.id.maoytalbum);
        PullToRefreshGridView grid = album.findViewById(R.id.gridview);
        album.findViewById(R.id.delete).performClick();
        photo(grid, 0).performClick();
        photo(grid, 2).performClick();
        album.findViewById(R.id.hidedelete).performClick();
        press(R.id.dialogsubmit);
        assertEquals("您已成功删除2张图片！", dialogText());
        // folder() lists ids as strings, so the remaining row's id is compared as a string.
        assertEquals(Arrays.asList(String.valueOf(ContentUris.parseId(keep))), Gallery.folder("Maoyt"));
        assertEquals(1, count(grid));
    }

    @Test
    public void appAlbumDeletesTheTickedPictureAfterTheFilterChanges() throws Exception {
        Uri first = picture("Maoyt", "MaoytPhoto-1.jpg", 100);
        picture("Maoyt", "MaoytPhoto-2.jpg", 200);
        Uri uploaded = picture("Maoyt", "MaoytPhoto-3.jpg", 300);
        // Uses the same key format that marked() reads, so the third picture counts as already
        // uploaded.
        RuntimeEnvironment.getApplication().getSharedPreferences("pictrue", Context.MODE_PRIVATE).edit()
                .putBoolean(uploaded.toString(), true).commit();
        Activity album = tile(R.id.maoytalbum);
        PullToRefreshGridView grid = album.findViewById(R.id.gridview);
        album.findViewById(R.id.delete).performClick();
        // Cell 1 is ticked first, and the not-uploaded filter then reshuffles the cells; the
        // delete must still remove MaoytPhoto-2, so a tick follows the picture and not the cell
        // position.
        photo(grid, 1).performClick();
        album.findViewById(R.id.quote).performClick();
        assertEquals(2, count(grid));
        album.findViewById(R.id.hidedelete).performClick();
        press(R.id.dialogsubmit);
        assertEquals("您已成功删除1张图片！", dialogText());
        assertEquals(Arrays.asList(String.valueOf(ContentUris.parseId(first)), String.valueOf(ContentUris.parseId(uploaded))),
                Gallery.folder("Maoyt"));
    }

    // ---- rules ---------------------------------------------------------------------------------

    @Test
    public void changingTheGroupDropsTheDeleteSelection() {
        PictrueActivity p = (PictrueActivity) tile(R.id.pictrue);
        PullToRefreshGridView grid = p.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> count(grid) == 20));
        p.findViewById(R.id.delete).performClick();
        // Cell 10 is ticked, then the group changes; the new group's 4 cells carry no tick, so the
        // delete asks for a selection first.
        photo(grid, 10).performClick();
        ((Spinner) p.findViewById(R.id.spinner)).setSelection(2);
        assertTrue(waitFor(() -> count(grid) == 4));
        p.findViewById(R.id.hidedelete).performClick();
        assertEquals("请选择图片后再删除图片", dialogText());
    }

    @Test
    public void usedAndUnusedFiltersExcludeEachOther() {
        PictrueActivity p = (PictrueActivity) tile(R.id.pictrue);
        PullToRefreshGridView grid = p.findViewById(R.id.gridview);
        CheckBox unused = p.findViewById(R.id.checkboxquote), used = p.findViewById(R.id.checkboxquoteyes);
        assertTrue(waitFor(() -> count(grid) == 20));
        p.findViewById(R.id.quote).performClick();
        // The unused filter shows 16 pictures without the used badge and the used filter shows 8
        // with it, which together make the 24 pictures of both pages.
        assertTrue(waitFor(() -> count(grid) == 16));
        assertEquals(View.GONE, cell(grid, 0).findViewById(R.id.isused).getVisibility());
        p.findViewById(R.id.quoteyes).performClick();
        assertTrue(waitFor(() -> count(grid) == 8));
        // Checking the used filter unchecks the unused one; tapping the used filter again clears
        // both and shows all 20 first-page cells.
        assertFalse(unused.isChecked());
        assertEquals(View.VISIBLE, cell(grid, 0).findViewById(R.id.isused).getVisibility());
        p.findViewById(R.id.quoteyes).performClick();
        assertTrue(waitFor(() -> count(grid) == 20));
        assertFalse(used.isChecked() || unused.isChecked());
    }

    @Test
    public void moveSendsTheIdsOfPicturesFromEveryLoadedPage() throws Exception {
        PictrueActivity p = (PictrueActivity) tile(R.id.pictrue);
        PullToRefreshGridView grid = p.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> count(grid) == 20));
        // Confirming with nothing ticked shows a prompt and starts no screen.
        p.findViewById(R.id.groupconfirm).performClick();
        assertEquals("请选择图片后再调整图片分组", dialogText());
        assertNull(startedActivity(p));
        pullUp(grid);
        assertTrue(waitFor(() -> count(grid) == 24));
        p.findViewById(R.id.group).performClick();
        // Cell 23 sits on the second page and is tapped before cell 0, yet the extra lists id 131
        // (cell 0) before 101 (cell 23); both are moved to the group that stores pcid "7".
        photo(grid, 23).performClick();
        photo(grid, 0).performClick();
        p.findViewById(R.id.groupconfirm).performClick();
        Activity groups = next(p);
        assertEquals("131,101", groups.getIntent().getStringExtra("GROUPPICTURE"));
        rowWithText(groups, "产品图").performClick();
        groups.findViewById(R.id.submitbutton).performClick();
        assertTrue(waitFor(() -> "您已成功将2张图片调换分组到产品图".equals(dialogText())));
        assertEquals("7", backend.store.find("pictures", "id", "101").getString("pcid"));
        assertEquals("7", backend.store.find("pictures", "id", "131").getString("pcid"));
    }

    @Test
    public void galleryFoldersAreJpegFoldersOnceEachWithTheAppAlbumApart() throws Exception {
        picture("Camera", "IMG_1.jpg", 100);
        picture("Screenshots", "S_1.jpg", 150);
        picture("Camera", "IMG_2.jpg", 200);
        picture("Documents", "scan.png", 250);
        picture("Maoyt", "MaoytPhoto-1.jpg", 300);
        Activity local = tile(R.id.photo);
        Spinner folders = local.findViewById(R.id.spinner_type);
        List<String> names = items(folders);
        // The PNG folder Documents gives no entry; the entries are the all-pictures item first,
        // Camera, Screenshots, and the Maoyt folder under the album label rather than its own
        // name.
        assertEquals(4, names.size());
        assertEquals("所有图片", names.get(0));
        assertTrue(names.containsAll(Arrays.asList("Camera", "Screenshots", "本地相册")));
        PullToRefreshGridView grid = local.findViewById(R.id.gridview);
        folders.setSelection(0);
        assertTrue(waitFor(() -> count(grid) == 4));
        folders.setSelection(names.indexOf("本地相册"));
        // Choosing the album entry opens the app album screen instead of filtering the grid.
        assertTrue(next(local) instanceof ApplicationPictrueActivity);
    }

    @Test
    public void tilesAskForThePermissionsFirst() {
        MainActivity main = loginToMain();
        assertTrue(waitFor(() -> main.findViewById(R.id.photo) != null));
        main.findViewById(R.id.photo).performClick();
        // Before the grant the tap only requests the permissions; granting them and tapping again
        // opens the screen.
        assertNull(startedActivity(main));
        List<String> asked = Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(GRANTED)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GRANTED);
        main.findViewById(R.id.photo).performClick();
        assertTrue(next(main) instanceof LocalPictrueCenterActivity);
    }

    @Test
    public void uploadTakesOnePictureAtATime() throws Exception {
        picture("Camera", "IMG_1.jpg", 100);
        picture("Camera", "IMG_2.jpg", 200);
        Activity local = tile(R.id.photo);
        PullToRefreshGridView grid = local.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> count(grid) == 3));
        // Submitting with no tick shows a prompt; with two ticks the upload is refused before any
        // request is made, so no loading dialog shows and the server table keeps its length.
        local.findViewById(R.id.uploadsubmitbutton).performClick();
        assertEquals("请先勾选图片再上传", dialogText());
        local.findViewById(R.id.upload).performClick();
        photo(grid, 1).performClick();
        photo(grid, 2).performClick();
        int before = backend.store.table("pictures").length();
        local.findViewById(R.id.uploadsubmitbutton).performClick();
        assertEquals("只能勾选1张图片上传", dialogText());
        assertFalse(loading(local));
        assertEquals(before, backend.store.table("pictures").length());
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Logs in, grants the picture permissions as the user would, taps the home tile and returns the screen. */
    private Activity tile(int id) {
        // Unlike tilesAskForThePermissionsFirst, the permissions are granted before the tap, so
        // the tap opens the screen at once.
        MainActivity main = loginToMain();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GRANTED);
        assertTrue(waitFor(() -> main.findViewById(id) != null));
        main.findViewById(id).performClick();
        Activity screen = next(main);
        settle(screen);
        return screen;
    }

    /** Waits until the screen's requests are done: its loading dialog stays down for a moment. */
    private static void settle(Activity screen) {
        // calm counts consecutive checks that saw no loading dialog and resets to 0 whenever one
        // is showing; the wait passes on the third quiet check in a row, so with checks that see
        // loading, quiet, quiet, loading, quiet, quiet, quiet it passes on the seventh.
        int[] calm = {0};
        assertTrue(waitFor(() -> (loading(screen) ? (calm[0] = 0) : ++calm[0]) >= 3));
    }

    private static boolean loading(Activity screen) {
        // A dialog belongs to the screen if unwrapping its context reaches the screen; the loop
        // stops at the screen or at the first context that is not a ContextWrapper.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && c != screen) c = ((android.content.ContextWrapper) c).getBaseContext();
            // tipTextView marks the loading dialog; message dialogs are found by dialogcontent
            // instead.
            if (c == screen && d.isShowing() && d.findViewById(R.id.tipTextView) != null) return true;
        }
        return false;
    }

    private static int count(PullToRefreshGridView grid) {
        // Returns -1 until an adapter is set, so a wait for a count, even 0, cannot pass before
        // the first load.
        return grid.getRefreshableView().getAdapter() == null ? -1 : grid.getRefreshableView().getAdapter().getCount();
    }

    /** The picture view of the grid cell at the position, scrolled into sight. */
    private static View photo(PullToRefreshGridView grid, int position) {
        AbsListView g = grid.getRefreshableView();
        assertTrue(waitFor(() -> {
            // If the cell is off screen, setSelection scrolls to it and the check returns false,
            // so the wait retries after the next layout.
            boolean shown = g.getChildCount() > 0 && position >= g.getFirstVisiblePosition() && position <= g.getLastVisiblePosition();
            if (!shown) g.setSelection(position);
            return shown;
        }));
        // Children are indexed from the first visible position: for position 23 with first visible
        // 12, the child is 11.
        return g.getChildAt(position - g.getFirstVisiblePosition()).findViewById(R.id.user_avator);
    }

    /** The picture the last upload added on the server. */
    private JSONObject uploaded() throws Exception {
        JSONArray t = backend.store.table("pictures");
        // The last row of the server table is taken as the newest upload; it must belong to
        // account "1" and have an id above 140.
        JSONObject last = t.getJSONObject(t.length() - 1);
        assertEquals("1", last.getString("account"));
        assertTrue(Integer.parseInt(last.getString("id")) > 140);
        return last;
    }

    /** Whether the album keeps the media row as uploaded. */
    private static boolean marked(String id) {
        // The key is the full content URI string of the row, the same form used when writing the
        // preference.
        return RuntimeEnvironment.getApplication().getSharedPreferences("pictrue", Context.MODE_PRIVATE)
                .getBoolean(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(id)).toString(), false);
    }

    private static List<String> items(Spinner s) {
        List<String> out = new ArrayList<>();
        // String.valueOf turns a null item into the text "null", so it can still be compared.
        for (int i = 0; i < s.getCount(); i++) out.add(String.valueOf(s.getItemAtPosition(i)));
        return out;
    }

    private static View cell(PullToRefreshGridView grid, int position) {
        // The picture view's parent is the cell itself, which also holds the uploaded and used
        // badges.
        return (View) photo(grid, position).getParent();
    }

    /** Drags the grid up from its end past the refresh point, as a finger does. */
    private static void pullUp(PullToRefreshBase<?> view) {
        AbsListView list = (AbsListView) view.getRefreshableView();
        // Scrolls to the last item and lets the main looper run 300 ms, so the grid is at its end
        // before the drag starts.
        list.setSelection(list.getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // The drag starts at the centre and moves up half the view's height in 10 steps 16 ms
        // apart, then lifts at 200 ms; with a height of 800 it goes from y 400 to 0 in 40-pixel
        // steps.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, dy = -view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** The newest message dialog on screen (loading dialogs of other screens may come and go meanwhile). */
    private static Dialog message() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The shown list is walked from its end, so the most recently shown dialog that has
        // dialogcontent wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.dialogcontent) != null) return shown.get(i);
        }
        return null;
    }

    private static String dialogText() {
        Dialog d = message();
        // Returns null while no message dialog is showing, so a wait for a given text keeps
        // polling.
        return d == null ? null : ((TextView) d.findViewById(R.id.dialogcontent)).getText().toString();
    }

    private static void press(int button) {
        // Expects a message dialog to be showing when it is called.
        message().findViewById(button).performClick();
    }

    private static View rowWithText(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        // A match returns the TextView's parent, the row to click, rather than the text itself;
        // the search is depth-first and the first match in child order wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (View) v.getParent();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    // ---- the phone's media store ---------------------------------------------------------------

    /** Writes a picture file into a folder of the phone's storage and lets the media scanner index it. */
    private static Uri picture(String folder, String name, long modified) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        // The folder's name later becomes the row's bucket name, the entry in the folder spinner.
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // setLastModified takes milliseconds, so the seconds are scaled up here and divided back
        // in Scanner.index.
        f.setLastModified(modified * 1000);
        return Scanner.index(RuntimeEnvironment.getApplication(), f);
    }

    /** The media scanner: indexes the file a scan request names, in the folder it lies in. */
    public static class Scanner extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Indexes the file named by the scan request's data path.
            index(context, new File(intent.getData().getPath()));
        }

        static Uri index(Context context, File f) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
            v.put(MediaStore.Images.Media.DISPLAY_NAME, f.getName());
            // The folder name comes from the file's parent directory.
            v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, f.getParentFile().getName());
            // Only names ending in ".png" are typed as PNG; every other name is typed as JPEG.
            v.put(MediaStore.Images.Media.MIME_TYPE, f.getName().endsWith(".png") ? "image/png" : "image/jpeg");
            v.put(MediaStore.Images.Media.DATE_MODIFIED, f.lastModified() / 1000);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
    }

    /** The legacy graphics decode pictures from streams, not from file descriptors: read a picture file as a stream. */
    @Implements(android.graphics.ImageDecoder.class)
    public static class FileDecoder extends ShadowImageDecoder {
        @Implementation
        protected static android.graphics.ImageDecoder nCreate(java.io.FileDescriptor fd, long length, boolean animated,
                android.graphics.ImageDecoder.Source source) {
            // Reroutes a decode from a file descriptor to the stream-based decoder, reading the
            // descriptor through a FileInputStream with a 4096-byte buffer.
            return ImageDecoder_nCreateInputStream(new java.io.FileInputStream(fd), new byte[4096], source);
        }
    }

    /** The phone's image table (authority "media"): rows by id, never reusing one, each with a file. */
    public static class Gallery extends ContentProvider {
        /**
         * Only these keys are stored; other keys in inserted or updated values are dropped before
         * they reach SQLite.
         */
        private static final List<String> COLUMNS = Arrays.asList("_data", "_display_name", "bucket_display_name",
                "mime_type", "date_modified", "title");
        private SQLiteDatabase db;
        private File files;

        @Override
        public boolean onCreate() {
            // An in-memory database, so the table starts empty when the provider is created;
            // AUTOINCREMENT keeps deleted ids from being handed out again.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key autoincrement, _data text, _display_name text,"
                    + " bucket_display_name text, mime_type text, date_modified integer, title text)");
            // Picture contents written through openOutputStream land here, one file per row, named
            // by the row id.
            files = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media");
            files.mkdirs();
            return true;
        }

        private static String[] one(Uri uri) {
            return new String[]{String.valueOf(ContentUris.parseId(uri))};
        }

        private static boolean isRow(Uri uri) {
            // A row URI ends in a numeric id; any other URI is treated as the whole table.
            return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // For a row URI the selection, arguments and sort are ignored and only that id is
            // queried.
            return isRow(uri) ? db.query("images", projection, "_id=?", one(uri), null, null, null)
                    : db.query("images", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues v = new ContentValues(values);
            v.keySet().retainAll(COLUMNS);
            // "title" is the null-column hack, so values that all get filtered out still insert a
            // row.
            Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", "title", v));
            File file = new File(files, row.getLastPathSegment());
            // Registers an output stream supplier for the new row, so the app can write the
            // picture's bytes to it, as the camera test does.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (java.io.FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return isRow(uri) ? db.delete("images", "_id=?", one(uri)) : db.delete("images", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            ContentValues v = new ContentValues(values);
            v.keySet().retainAll(COLUMNS);
            // If no known column is left, nothing is written and 1 is reported; otherwise the id
            // is taken from the end of uri, so the caller must pass a row URI.
            return v.size() == 0 ? 1 : db.update("images", v, "_id=?", one(uri));
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a JPEG.
            return "image/jpeg";
        }

        /** The ids of the rows in a folder. */
        static List<String> folder(String bucket) {
            // Ids come back as strings, ordered by _id, which is the order the rows were inserted.
            List<String> ids = new ArrayList<>();
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "bucket_display_name=?",
                    new String[]{bucket}, "_id")) {
                while (c.moveToNext()) ids.add(c.getString(0));
            }
            return ids;
        }
    }
}
