/*
 * Connects a drawing surface to a GameState. init passes the surface size so the state can lay out
 * its grid, onTouch paints the cell under a point with the selected color index, and drawGameArea
 * fills the cells and then draws grid lines over them. loadState rebuilds the state from a Bundle,
 * saveState writes it to one, and saveToFile renders the same picture into a PNG. Every accessor
 * reaches the state through getGameState, which holds lock only while the reference is read.
 */
package com.zalveto.mosaicforchildren.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;

import com.zalveto.mosaicforchildren.model.GameState;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ControllerGame {
    //A dummy lock for synchronizing access to the game state between the UI thread and the other threads
    Object lock = new Object();

    Context context;
    GameState gameState;
    Paint paintGrid = new Paint();
    /**
     * A cell's stored byte indexes this table. Index 0 is white, matching both the canvas
     * background and cleared cells.
     */
    public static int colors[] = new int[] {Color.WHITE, Color.BLUE, Color.RED, Color.YELLOW,
            Color.parseColor("#1e8449"), Color.parseColor("#f99eb3"), Color.parseColor("#f39c12"),
            Color.CYAN, Color.parseColor("#a04000"), Color.BLACK};
    
    public ControllerGame(Context context) {
        super();
        this.context = context;
        createGameState(null, context);
    }

    /**
     * A null Bundle, a missing key or any failure while restoring falls through to a fresh
     * GameState. Either way, loadSettings then sets the cell size from preferences, and the next
     * setSurface uses that size for the layout.
     */
    private void createGameState(Bundle savedInstanceState, Context context){
        synchronized (lock) {
            boolean success = false;
            if(savedInstanceState != null) {
                try {
                    gameState = (GameState) savedInstanceState.getSerializable("gameState");
                    gameState.loadSettings(context);
                    success = true;
                }
                catch (Exception e) {}
            }
            if(!success)
            {
                gameState = new GameState();
                gameState.loadSettings(context);
            }
        }
    }

    private GameState getGameState() {
        synchronized (lock) {
            return gameState;
        }
    }

    /**
     * Must run before drawing shows anything, because setSurface computes the layout and sets the
     * ready flag that drawGameArea checks.
     */
    public void init (int surfaceWidth, int surfaceHeight){
        paintGrid.setColor(Color.GRAY);
        paintGrid.setStrokeWidth(4);

        getGameState().setSurface(surfaceWidth, surfaceHeight);
    }

    public void onTouch(float x, float y) {
        getGameState().setSelectedColorFromPoint(x, y);
    }

    public void drawGameArea(Canvas canvas) {
        canvas.drawColor(Color.WHITE);

        if (getGameState().isReady()) {
            drawMosaic(canvas);
            drawGrid(canvas);
        }
    }

    public void clear() {
        getGameState().clear();
    }

    public void setSelectedColor(byte index) {
        getGameState().setSelectedColorIdx(index);
    }

    public int getSelectedColorIdx() {
        return getGameState().getSelectedColorIdx();
    }

    /**
     * Clearing the ready flag on the live state makes drawGameArea paint plain white until init
     * runs setSurface again.
     */
    public void saveState(Bundle savedInstanceState) {
        getGameState().setIsReady(false);
        savedInstanceState.putSerializable("gameState", getGameState());
    }

    public void loadState(Bundle savedInstanceState, Context context) {
        createGameState(savedInstanceState, context);
    }

    /**
     * Draws at the surface size into a bitmap and saves it in the public Pictures folder, under a
     * name stamped with the current time to the second. Any failure prints its trace and returns
     * false.
     */
    public boolean saveToFile(){
        boolean success = false;
        try {
            Point dimentions = getGameState().getSurfaceDimensions();
            Bitmap bitmap = Bitmap.createBitmap(dimentions.x, dimentions.y, Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(bitmap);

            drawGameArea(canvas);

            Date dt = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
            String strDate = sdf.format(dt);

            FileOutputStream out = null;
            String filename = "mosaic_" + strDate + ".png";
            File filePath = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES),
                    filename);

            // The stream is closed on both paths; on failure it is closed before the exception is
            // rethrown to the outer handler.
            try {
                out = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                success = true;
            } catch (Throwable e) {
                if (out != null) {
                    out.close();
                }
                throw e;
            }
            out.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return success;
    }

    public int getCellSize() {
        return getGameState().getCellSize();
    }

    /**
     * Order matters: clear blanks the grid at its old size, then init has setSurface recompute
     * rows and columns for the new cell size from those blank cells, so the new grid starts empty.
     */
    public void changeCellSize(int newSize) {
        getGameState().setCellSize(newSize);
        getGameState().saveSettings(context);
        clear();
        Point dimensions = getGameState().getSurfaceDimensions();
        init(dimensions.x, dimensions.y);
    }

    /**
     * Draws nRows + 1 horizontal and nCols + 1 vertical lines so the border is closed. With a top
     * margin of 20 and cell size 80, 3 rows give lines at y 20, 100, 180 and 260.
     */
    void drawGrid(Canvas canvas){
        Point dimension = getGameState().getGridDimensions();
        Point margins = getGameState().getMargins();
        int cellSize = getGameState().getCellSize();

        int nRows = dimension.x;
        int nCols = dimension.y;

        int startX = margins.x;
        int startY = margins.y;
        int endX = startX + (nCols * cellSize);
        int endY = startY + (nRows * cellSize);

        int posX = startX;
        int posY = startY;

        for (int i = 0; i <= nRows; i++){
            canvas.drawLine(startX, posY, endX, posY, paintGrid);
            posY = posY + cellSize;
        }

        for (int i = 0; i <= nCols; i++){
            canvas.drawLine(posX, startY, posX, endY, paintGrid);
            posX = posX + cellSize;
        }
    }

    void drawMosaic(Canvas canvas) {
        Point dimension = getGameState().getGridDimensions();
        Point margins = getGameState().getMargins();
        int cellSize = getGameState().getCellSize();

        int nRows = dimension.x;
        int nCols = dimension.y;

        Paint paint = new Paint();

        for (int row = 0; row < nRows; row++){
            int y = margins.y + (row * cellSize);
            for (int col = 0; col < nCols; col++){
                int x = margins.x + (col * cellSize);

                paint.setColor(getGameState().getColorForCell(row, col));
                canvas.drawRect(x, y, x + cellSize, y + cellSize, paint);
            }
        }
    }

}
