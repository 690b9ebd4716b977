/*
 * A dialog for picking the cell size. Its seek bar starts at the controller's current size and
 * redraws a preview square as it moves. The new value goes to changeCellSize only when btnSave is
 * pressed, and the dialog then closes. The controller is set through newInstance or the public
 * field, not through an arguments bundle. A fragment that the system recreates with its
 * no-argument constructor therefore has a null controller, and it dismisses itself in
 * onViewCreated.
 */
package com.zalveto.mosaicforchildren;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalveto.mosaicforchildren.controller.ControllerGame;

/**
 * Диалог настроек
 */
public class SettingsDlg extends DialogFragment implements View.OnClickListener {
    /**
     * Null until onViewCreated builds it, which is why the seek bar listener checks it.
     */
    DrawView dv;
    SeekBar seekBar;
    public ControllerGame controllerGame;

    public static SettingsDlg newInstance(ControllerGame controllerGame) {
        SettingsDlg mydialog = new SettingsDlg();

        mydialog.controllerGame = controllerGame;
        return mydialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // без контроллера игры диалог не нужен
        if (controllerGame==null) {
            dismiss();
            return;
        }

        View btnSave = view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        TextView version = view.findViewById(R.id.tv_version);
        // For example, VERSION_NAME "1.0" and VERSION_CODE 4 give "v1.0.4".
        String version_name="v"+BuildConfig.VERSION_NAME+"."+ BuildConfig.VERSION_CODE;
        version.setText(version_name);

        seekBar = view.findViewById(R.id.seekBar);
        // Set before the listener is attached, so this first value triggers no redraw. The seek
        // bar clamps the value to its own range.
        seekBar.setProgress(controllerGame.getCellSize());


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (dv != null)
                    dv.redraw(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The preview starts from the seek bar's progress, which is already clamped, rather than
        // from the raw controller value.
        dv = new DrawView(view.getContext(), seekBar.getProgress());
        LinearLayout layout = view.findViewById(R.id.ltCellSize);
        layout.addView(dv);
    }

    /**
     * Paints a white square of side cellSize pixels at offset (30, 10) with a 3-pixel grey
     * outline. For example, cellSize 40 gives a square from x 30 to 70 and y 10 to 50.
     */
    class DrawView extends View {
        Paint p = new Paint();
        Rect rect = new Rect();
        int cellSize;

        public DrawView(Context context, int cellSize) {
            super(context);
            this.cellSize = cellSize;
        }

        public void redraw(int cellSize) {
            this.cellSize = cellSize;
            // invalidate schedules onDraw again with the new size.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int left = 30;
            final int top = 10;
            canvas.drawColor(Color.WHITE);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.WHITE);
            canvas.drawRect(left, top, left + cellSize, top + cellSize, p);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.GRAY);
            p.setStrokeWidth(3);
            canvas.drawRect(left, top, left + cellSize, top + cellSize, p);

        }
    }

    @Override
    public void onClick(View view) {
        // Applied only here; moving the seek bar and then closing the dialog another way leaves
        // the controller unchanged.
        controllerGame.changeCellSize(seekBar.getProgress());
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
}
