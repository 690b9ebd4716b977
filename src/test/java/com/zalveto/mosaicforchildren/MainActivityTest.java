/*
 * Drives MainActivity through Robolectric with native graphics, so bitmaps hold real pixels. The
 * helpers start the activity with or without write permission and give the draw view's surface a
 * size through its shadow holder. They also send touches and render the game area straight onto a
 * bitmap. A cell's colour is read at its centre pixel. Each grid size follows from surface size
 * divided by cell size. For example, 800 by 400 at 80 px gives 10 columns and 5 rows, and a point
 * (x, y) falls in column x/80 and row y/80.
 */
package com.zalveto.mosaicforchildren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalveto.mosaicforchildren.controller.ControllerGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The main screen's jobs, through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Landscape: the width is larger than the height, which the rotation test depends on.
     */
    static final int WIDTH = 800, HEIGHT = 400;

    /**
     * The permission is granted before setup, because the Save button's visibility is checked
     * right after start.
     */
    static MainActivity start(boolean writeGranted) {
        if (writeGranted)
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainActivity.DrawView drawView(MainActivity a) {
        // The draw view is taken as the first child of layoutGame.
        return (MainActivity.DrawView) ((LinearLayout) a.findViewById(R.id.layoutGame)).getChildAt(0);
    }

    /** What the host does when the surface gets its size: the holder's callbacks are told. */
    static void sizeSurface(MainActivity a, int width, int height) {
        // The real view never gets surfaceChanged in a test, so the shadow's fake holder emits it
        // to the registered callbacks.
        ShadowSurfaceView surface = Shadow.extract(drawView(a));
        surface.getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGB_565, width, height);
    }

    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** What the draw thread draws, on a bitmap. */
    static Bitmap draw(MainActivity a, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // This calls the drawing method on the test thread instead of going through the draw
        // thread, so the result is ready to read at once.
        a.controllerGame.drawGameArea(new Canvas(bitmap));
        return bitmap;
    }

    static int cellColor(Bitmap bitmap, int row, int col, int cellSize) {
        // The centre pixel stays clear of grid lines; for example, row 1, column 3 with 80 px
        // cells reads pixel (280, 120).
        return bitmap.getPixel(col * cellSize + cellSize / 2, row * cellSize + cellSize / 2);
    }

    static ImageButton colorButton(MainActivity a, int i) {
        // The ten colour buttons are looked up by their names ibc0 to ibc9 at run time.
        return a.findViewById(a.getResources().getIdentifier("ibc" + i, "id", a.getPackageName()));
    }

    /** Each colour button shows its colour, and only the selected one has the dark border. */
    static void assertMarked(MainActivity a, int selected) {
        for (int i = 0; i < 10; i++) {
            Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            Drawable bg = colorButton(a, i).getBackground();
            bg.setBounds(0, 0, 40, 40);
            bg.draw(new Canvas(bitmap));
            assertEquals(ControllerGame.colors[i], bitmap.getPixel(20, 20));
            // Pixel (3, 20) lies in the button's left border area, which is dark only on the
            // selected button.
            assertEquals(i == selected, bitmap.getPixel(3, 20) == Color.parseColor("#212121"));
        }
    }

    static void idle() {
        // Runs the tasks waiting on the paused main looper, such as dialog and fragment work
        // posted by clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheScreenAndSaveOnlyWithPermission() {
        MainActivity a = start(false);
        assertNotNull(drawView(a));
        assertNotNull(a.findViewById(R.id.ibClear));
        assertNotNull(a.findViewById(R.id.ibConfig));
        // Colour 1 is the one selected at start.
        assertMarked(a, 1);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        assertEquals(View.GONE, a.findViewById(R.id.ibSave).getVisibility());

        assertEquals(View.VISIBLE, start(true).findViewById(R.id.ibSave).getVisibility());
    }

    @Test
    public void colorButtonSelectsItsColor() {
        MainActivity a = start(false);
        colorButton(a, 4).performClick();
        assertEquals(4, a.controllerGame.getSelectedColorIdx());
        assertMarked(a, 4);
    }

    @Test
    public void touchPaintsTheCellUnderTheFingerClampedToTheGrid() throws Exception {
        MainActivity a = start(false);
        sizeSurface(a, WIDTH, HEIGHT); // 10 columns, 5 rows of 80 px
        MainActivity.DrawView dv = drawView(a);
        // (250, 130) falls in column 3, row 1 and takes the starting colour; the move to x 330
        // reaches column 4 after colour 2 has been picked. The point (-50, 9999) is clamped to
        // column 0 and the last row, 4.
        touch(dv, MotionEvent.ACTION_DOWN, 250, 130);
        colorButton(a, 2).performClick();
        touch(dv, MotionEvent.ACTION_MOVE, 330, 130);
        touch(dv, MotionEvent.ACTION_MOVE, -50, 9999);

        Bitmap b = draw(a, WIDTH, HEIGHT);
        assertEquals(Color.BLUE, cellColor(b, 1, 3, 80));
        assertEquals(Color.RED, cellColor(b, 1, 4, 80));
        assertEquals(Color.RED, cellColor(b, 4, 0, 80));
        assertEquals(Color.WHITE, cellColor(b, 0, 0, 80));
        // (80, 40) lies on the line between columns 0 and 1.
        assertEquals(Color.GRAY, b.getPixel(80, 40)); // a grid line

        sizeSurface(a, WIDTH, HEIGHT - 80); // smaller, still landscape: nothing turns
        assertEquals(Color.BLUE, cellColor(draw(a, WIDTH, HEIGHT - 80), 1, 3, 80));

        // surfaceDestroyed runs on its own thread, so a draw loop that never stops fails the
        // join's timeout instead of blocking the test.
        dv.surfaceCreated(dv.getHolder());
        Thread.sleep(1000); // the draw loop runs as long as the screen shows
        Thread destroy = new Thread(() -> dv.surfaceDestroyed(dv.getHolder()));
        destroy.start();
        destroy.join(5000);
        assertFalse("the draw thread stops with its surface", destroy.isAlive());
    }

    @Test
    public void clearMakesEveryCellWhite() {
        MainActivity a = start(false);
        sizeSurface(a, WIDTH, HEIGHT);
        touch(drawView(a), MotionEvent.ACTION_DOWN, 250, 130);
        a.findViewById(R.id.ibClear).performClick();
        // The cell painted by the touch at (250, 130) is white again.
        assertEquals(Color.WHITE, cellColor(draw(a, WIDTH, HEIGHT), 1, 3, 80));
    }

    static AlertDialog clickSave(MainActivity a) {
        a.findViewById(R.id.ibSave).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The idle call lets work posted by the answer, such as writing the file or showing an error,
     * finish before the asserts.
     */
    static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void saveWritesAPngInPicturesOnlyOnYes() throws Exception {
        MainActivity a = start(true);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // Before the surface has a size there is nothing to save.
        answer(clickSave(a), DialogInterface.BUTTON_POSITIVE);
        // Without a surface size, answering Yes leads to this error message instead of a file.
        assertEquals("Error saving file.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        sizeSurface(a, WIDTH, HEIGHT);
        touch(drawView(a), MotionEvent.ACTION_DOWN, 250, 130);
        AlertDialog ask = clickSave(a);
        assertEquals("Save picture in '" + pictures + "'?", shadowOf(ask).getMessage().toString());
        answer(ask, DialogInterface.BUTTON_POSITIVE);
        File[] files = pictures.listFiles();
        assertEquals(1, files.length);
        // The name is mosaic_, then four digits, then five groups of an underscore and two digits,
        // then .png.
        assertTrue(files[0].getName().matches("mosaic_\\d{4}(_\\d\\d){5}\\.png"));
        byte[] png = Files.readAllBytes(files[0].toPath());
        // These are the eight bytes of the PNG file signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'},
                Arrays.copyOf(png, 8));
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The image has the surface's width and keeps the touched cell blue, so it is the drawn
        // grid.
        assertEquals(WIDTH, saved.getWidth());
        assertEquals(Color.BLUE, cellColor(saved, 1, 3, 80));

        // Deleting the file lets the No answer be checked against an empty folder.
        files[0].delete();
        answer(clickSave(a), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, pictures.listFiles().length);
    }

    static SettingsDlg openSettings(MainActivity a) {
        a.findViewById(R.id.ibConfig).performClick();
        idle();
        return (SettingsDlg) a.getSupportFragmentManager().findFragmentByTag("settings");
    }

    @Test
    public void settingsSaveAppliesAndKeepsTheCellSize() {
        MainActivity a = start(false);
        sizeSurface(a, WIDTH, HEIGHT);
        touch(drawView(a), MotionEvent.ACTION_DOWN, 250, 130);

        SettingsDlg dlg = openSettings(a);
        View v = dlg.getView();
        assertEquals("v1.0.4", ((TextView) v.findViewById(R.id.tv_version)).getText().toString());
        SeekBar seekBar = v.findViewById(R.id.seekBar);
        // The bar starts at the current cell size; moving it changes the dialog's view at once,
        // before Save.
        assertEquals(80, seekBar.getProgress());
        assertEquals(80, dlg.dv.cellSize);
        seekBar.setProgress(40);
        assertEquals(40, dlg.dv.cellSize);
        v.findViewById(R.id.btnSave).performClick();
        idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("settings"));

        assertEquals(40, a.controllerGame.getCellSize());
        Bitmap b = draw(a, WIDTH, HEIGHT); // 20 columns, 10 rows of 40 px, all white
        // At 40 px, the point touched earlier, (250, 130), lies in column 6, row 3, and it is
        // white now, so the new size dropped the painted cells.
        assertEquals(Color.WHITE, cellColor(b, 3, 6, 40));
        assertEquals(Color.WHITE, cellColor(b, 9, 19, 40));
        assertEquals(Color.GRAY, b.getPixel(40, 20));
        // The size is stored under cellSize, and a newly started activity reads it back.
        assertEquals(40, a.getSharedPreferences("zalveto.mosaic.children_pref", Context.MODE_PRIVATE)
                .getInt("cellSize", 0));
        assertEquals(40, start(false).controllerGame.getCellSize());

        // Closed without Save: the size stays.
        dlg = openSettings(a);
        ((SeekBar) dlg.getView().findViewById(R.id.seekBar)).setProgress(120);
        // Cancelling closes the dialog without Save, so 120 is never applied.
        dlg.getDialog().cancel();
        idle();
        assertEquals(40, a.controllerGame.getCellSize());
    }

    @Test
    public void recreateKeepsCellsAndSelectedColor() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        sizeSurface(a, WIDTH, HEIGHT);
        colorButton(a, 5).performClick();
        touch(drawView(a), MotionEvent.ACTION_DOWN, 250, 130);

        // recreate builds a new instance, which has to get the cells and the selected colour back.
        MainActivity b = controller.recreate().get();
        assertNotSame(a, b);
        assertEquals(5, b.controllerGame.getSelectedColorIdx());
        assertMarked(b, 5);
        // Rotated: the new surface is the old one turned, and cell (i, j) takes old cell (j, i).
        sizeSurface(b, HEIGHT, WIDTH);
        Bitmap bitmap = draw(b, HEIGHT, WIDTH);
        // Old cell (1, 3), painted with colour 5, is now at row 3, column 1, and the old position
        // is white.
        assertEquals(ControllerGame.colors[5], cellColor(bitmap, 3, 1, 80));
        assertEquals(Color.WHITE, cellColor(bitmap, 1, 3, 80));
    }
}
