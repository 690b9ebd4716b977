/*
 * Holds a mosaic as a grid of color indexes plus the layout that fits it to a drawing surface.
 * setSurface derives rows, columns and centering margins from the surface and cell sizes, rebuilds
 * the grid while keeping existing values, and sets the ready flag. A touch point maps to a cell
 * that takes the selected index, and getColorForCell turns an index into a color from
 * ControllerGame.colors. The cell size is also kept in shared preferences, and the object is
 * Serializable so it can be stored in a Bundle.
 */
package com.zalveto.mosaicforchildren.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import com.zalveto.mosaicforchildren.controller.ControllerGame;

import java.io.Serializable;
import java.util.ArrayList;

public class GameState implements Serializable {
    int nRows = 0;
    int nCols = 0;
    public boolean isReady() {
        return isReady;
    }

    public void setIsReady(boolean ready) {
        isReady = ready;
    }

    boolean isReady = false;

    public Point getGridDimensions() {
        return new Point(nRows, nCols);
    }

    public Point getMargins() {
        return new Point(marginStart, marginTop);
    }

    public Point getSurfaceDimensions() {
        return new Point(surfaceWidth, surfaceHeight);
    }

    public int getCellSize() {
        return cellSize;
    }

    public void setCellSize(int cellsize) {
        this.cellSize = cellsize;
    }

    int surfaceWidth = 0;
    int surfaceHeight = 0;
    int cellSize = 80;
    int marginStart = 0;
    int marginTop = 0;

    /**
     * Indexed as cells[row][col]; null until the first setSurface.
     */
    ArrayList<ArrayList<Byte>>cells;
    byte selectedColorIdx = 1;

    public void saveSettings(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "zalveto.mosaic.children_pref", //shared_preference_path
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("cellSize", cellSize);
        editor.commit();
    }

    public void loadSettings(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "zalveto.mosaic.children_pref", //shared_preference_path
                Context.MODE_PRIVATE);

        cellSize = sharedPref.getInt("cellSize", 80);
    }

    /**
     * With no grid yet, every cell starts at 0. Otherwise each value is copied from the old grid,
     * and any cells that no longer fit are dropped.
     */
    public void setSurface(int surfaceWidth, int surfaceHeight){
        // True only when the orientation changes, that is when the longer side swaps.
        Boolean isRotate = (this.surfaceWidth > this.surfaceHeight) != (surfaceWidth > surfaceHeight);

        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        this.nCols = surfaceWidth / cellSize;
        this.nRows = surfaceHeight / cellSize;
        if (cells == null){
            cells = new ArrayList<ArrayList<Byte>>();
            for (int i = 0; i < nRows; i++){
                ArrayList<Byte> row = new ArrayList<Byte>();
                for (int j = 0; j < nCols; j++){
                    row.add(new Byte((byte)0));
                }
                cells.add(row);
            }
        }
        else {
            ArrayList<ArrayList<Byte>> oldCells = new ArrayList<ArrayList<Byte>>(cells);
            cells = new ArrayList<ArrayList<Byte>>();
            byte val;
            // Example: rotating a 1080 × 1920 surface (24 rows, 13 columns at size 80) to 1920 ×
            // 1080 gives 13 rows and 24 columns, so every old cell lands at its transposed place.
            for (int i = 0; i < nRows; i++){
                ArrayList<Byte> row = new ArrayList<Byte>();
                for (int j = 0; j < nCols; j++){
                    // After a rotation, new cell (i, j) takes old cell (j, i), so the drawing
                    // is transposed. Cells beyond the old bounds become 0.
                    if (isRotate){
                        val = getArrVal(j, i, oldCells);
                    }
                    else {
                        val = getArrVal(i, j, oldCells);
                    }

                    row.add(new Byte(val));
                }
                cells.add(row);
            }
        }

        // Leftover space is split evenly to centre the grid. With 1080 × 1920 and size 80, there
        // are 13 columns and 24 rows, the start margin is (1080 − 1040) / 2 = 20, and the top
        // margin is 0.
        marginStart = (this.surfaceWidth - (nCols * cellSize)) / 2;
        marginTop = (this.surfaceHeight - (nRows * cellSize)) / 2;
        isReady = true;
    }

    /**
     * x selects the row and y the column in arr. An index past the end, or a negative one that
     * throws, yields 0.
     */
    byte getArrVal(int x, int y, ArrayList<ArrayList<Byte>> arr){
        byte valX;
        try {
            if (x < arr.size()) {
                valX = 0;
                ArrayList<Byte> arrX = arr.get(x);
                if (y < arrX.size()){
                    valX = arrX.get(y);
                }

                return valX;
            } else {
                return 0;
            }
        }
        catch (Exception e){
            return 0;
        }
    }

    /**
     * Points in the margins or past the grid are clamped to the nearest edge cell. With start
     * margin 20 and size 80, x = 1075 gives 13, which is clamped to column 12. Before setSurface,
     * cells is null and the call does nothing.
     */
    public void setSelectedColorFromPoint(float x, float y) {
        try {
            float relX = x - marginStart;
            int px = (int) (relX / cellSize);
            float relY = y - marginTop;
            int py = (int) (relY / cellSize);

            if (px < 0) {
                px = 0;
            }
            if (px > nCols - 1) {
                px = nCols - 1;
            }
            if (py < 0) {
                py = 0;
            }
            if (py > nRows - 1) {
                py = nRows - 1;
            }

            ArrayList<Byte> row = cells.get(py);
            row.set(px, selectedColorIdx);
            cells.set(py, row);
        }
        catch (Exception e){
        }
    }

    /**
     * A missing cell, or an index with no entry in colors, falls back to white.
     */
    public int getColorForCell(int row, int col) {
        try {
            Byte b = cells.get(row).get(col);
            int col_idx = b.byteValue();
            return ControllerGame.colors[col_idx];
        }
        catch (Exception e){
            return ControllerGame.colors[0];
        }
    }

    /**
     * Resets only the current nRows × nCols area to index 0; a null grid is ignored.
     */
    public void clear() {
        try {
            for (int i = 0; i < nRows; i++) {
                ArrayList<Byte> row = cells.get(i);
                for (int j = 0; j < nCols; j++) {
                    row.set(j, new Byte((byte) (0)));
                }
                cells.set(i, row);
            }
        }
        catch (Exception e){
        }
    }

    public void setSelectedColorIdx(byte idx) {
        selectedColorIdx = idx;
    }

    public int getSelectedColorIdx() {
        return selectedColorIdx;
    }
}
