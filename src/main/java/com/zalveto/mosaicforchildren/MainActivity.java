/*
 * Runs the mosaic screen: ten colour-picker buttons, clear, save and settings actions, and a
 * SurfaceView whose own thread keeps drawing the game area. Every part talks to one
 * ControllerGame. Surface size changes go to init, touches go to onTouch, and picker clicks set
 * the selected colour index and then restyle every button. The controller is built at the top of
 * onCreate because the button styling reads from it. Its state is written in onSaveInstanceState
 * and reloaded in onRestoreInstanceState. The save button is shown only while write permission to
 * external storage is granted.
 */
package com.zalveto.mosaicforchildren;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.zalveto.mosaicforchildren.controller.ControllerGame;
import com.zalveto.mosaicforchildren.controller.ControllerUserActivity;
import com.zalveto.mosaicforchildren.controller.Util;
import com.zalveto.mosaicforchildren.model.Constants;

public class MainActivity extends AppCompatActivity {
    /**
     * The one controller shared by this activity, the drawing surface, its draw thread and the
     * settings dialog.
     */
    ControllerGame controllerGame;
    SettingsDlg dlgSettings;

    // количество кнопок
    int nButtons = 10;

    /**
     * Told about the activity on every onResume through sendActivity.
     */
    ControllerUserActivity controllerUserActivity =new ControllerUserActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before the button loop below, because setBtnBg asks this controller for the
        // selected colour index.
        controllerGame = new ControllerGame(this);

        // получить разрешение на запись на наружный носитель.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // если нет разрешения на запись, просим
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            requestPermissions(permissions, 1);

        dlgSettings = new SettingsDlg();
        dlgSettings.controllerGame = controllerGame;

        // инициализация обработчиков касания кнопок
        ImageButton ibClear = findViewById(R.id.ibClear);
        ibClear.setOnTouchListener(Util.getTouchListenerShadow());
        ImageButton ibSave = findViewById(R.id.ibSave);
        ibSave.setOnTouchListener(Util.getTouchListenerShadow());

        // Buttons are looked up by resource name, ibc0 through ibc9, so the layout must declare
        // each of these ids; findViewById returns null for an id that is not in the layout.
        for (int i = 0; i < nButtons; i++) {
            int resId = Util.getResId("ibc" + i, R.id.class);
            ImageButton ibc = findViewById(resId);
            // The index is stored as the tag so the one shared click listener can tell which
            // colour was picked; for example, ibc3 carries 3.
            ibc.setTag(Integer.valueOf(i));
            ibc.setOnTouchListener(Util.getTouchListenerShadow());
            ibc.setOnClickListener(onClickListener);
            // установка цветового стиля
            setBtnBg(ibc, i);
        }

        // Adding the surface view starts its callbacks, and those start the draw thread.
        LinearLayout layoutGame = findViewById(R.id.layoutGame);
        DrawView dv = new DrawView(this, controllerGame);
        layoutGame.addView(dv);
    }

    @Override
    public void onResume() {
        super.onResume();
        controllerUserActivity.sendActivity(this);
        // нельзя сохранять без разрешения
        boolean b = (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);

        // Permission is checked again on every resume because the user can grant or revoke it in
        // system settings while the activity is paused.
        findViewById(R.id.ibSave).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Request code 1 matches the request made in onCreate. An empty result array, as
                // when the request is interrupted, is treated as a denial and hides the save
                // button.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    Log.d("permission", "granted");
                else
                    findViewById(R.id.ibSave).setVisibility(View.GONE);
                return;
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unboxes the Integer tag set in onCreate. Indices 0 to 9 fit the byte cast without
            // change.
            int idx = (int) v.getTag();
            controllerGame.setSelectedColor((byte) idx);
            // обновление кнопок в соответствие со стилем
            for (int i = 0; i < nButtons; i++) {
                int resId = Util.getResId("ibc" + i, R.id.class);
                ImageButton ibc = findViewById(resId);
                setBtnBg(ibc, i);
            }
        }
    };

    /**
     * Chooses the selected or plain background, then fills its GradientDrawable with
     * ControllerGame.colors[i]. The colour must be set after setBackgroundResource, because that
     * call replaces the drawable. colors must hold at least nButtons entries.
     */
    void setBtnBg(ImageButton ibc, int i) {
        if (i == controllerGame.getSelectedColorIdx())
            ibc.setBackgroundResource(R.drawable.btn_bg_selected);
        else
            ibc.setBackgroundResource(R.drawable.btn_bg);

        // установка цвета в прямоугольник-цвет
        Drawable dr = ibc.getBackground();
        if (dr instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) dr;
            gd.setColor(ControllerGame.colors[i]);
        }
    }

    public void onClickClear(View v) {
        controllerGame.clear();
    }

    public void onClickSave(View view) {
        // сохранить -  запрашиваем подтверждение
        AlertDialog.Builder ad = new AlertDialog.Builder(view.getContext());

        // Shows the user the public Pictures directory path before saving.
        String message = "Save picture in '" + Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)+"'?";

        ad.setMessage(message)
                // выставляем требование выбора
                .setCancelable(false)
                // устанавливаем кнопку ДА и ее обработчик
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // проверка сохранения
                        if (!controllerGame.saveToFile()) {
                            AlertDialog.Builder ad = new AlertDialog.Builder(view.getContext());
                            // текст
                            ad.setMessage("Error saving file.");
                            //заголовок
                            ad.setTitle("Error");
                            ad.create().show();
                        }
                    }
                })
                // устанавливаем кнопку НЕТ и ее обработчик
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // закрываем диалоговое окно
                        dialog.cancel();
                    }
                });
            ad.create().show();
    }

    /**
     * Сохранение состояния
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The controller writes into the same bundle that the framework later passes to
        // onRestoreInstanceState.
        controllerGame.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Восстановление состояние
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Loading can change the selected colour index, so the picker buttons are restyled
        // afterwards to match it.
        controllerGame.loadState(savedInstanceState, this);
        for (int i = 0; i < nButtons; i++) {
            int resId = Util.getResId("ibc" + i, R.id.class);
            ImageButton ibc = findViewById(resId);
            setBtnBg(ibc, i);
        }
    }

    public void onClickConfig(View view) {
        FragmentManager fm = getSupportFragmentManager();
        // A new dialog is created on each click, bound to the current controller.
        SettingsDlg mydialog = SettingsDlg.newInstance(controllerGame);
        mydialog.show(fm, "settings");
    }

    /**
     * Registers itself as its holder's callback. Creating the surface starts the draw thread, a
     * size change passes the pixel size to controllerGame.init, and destroying the surface stops
     * the thread and waits for it.
     */
    class DrawView extends SurfaceView implements SurfaceHolder.Callback {
        ControllerGame controllerGame;
        private DrawThread drawThread;

        public DrawView(Context context, ControllerGame controllerGame) {
            super(context);
            getHolder().addCallback(this);
            this.controllerGame = controllerGame;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(Constants.LOG_TAG, width + " " + height);
            controllerGame.init(width, height);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            drawThread = new DrawThread(getHolder(), controllerGame);
            drawThread.setRunning(true);
            drawThread.start();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The thread is stopped and joined before this returns, so it no longer touches the
            // surface after destruction. If the join is interrupted, the wait simply repeats.
            boolean retry = true;
            drawThread.setRunning(false);
            while (retry) {
                try {
                    drawThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    // повторяем ожидание завершения потока
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Passes raw view coordinates. Returning true consumes every event, including moves,
            // so dragging a finger reports each point along the way.
            controllerGame.onTouch(event.getX(), event.getY());
            return true;
        }

        /**
         * Redraws in a loop until running is cleared. The flag is volatile so the UI thread's
         * setRunning(false) is seen by this thread.
         */
        class DrawThread extends Thread {
            ControllerGame controllerGame;
            private volatile boolean running = false;
            private SurfaceHolder surfaceHolder;

            public DrawThread(SurfaceHolder surfaceHolder, ControllerGame controllerGame) {
                this.surfaceHolder = surfaceHolder;
                this.controllerGame = controllerGame;
            }

            public void setRunning(boolean running) {
                this.running = running;
            }

            @Override
            public void run() {
                Log.d(Constants.LOG_TAG, "run");
                Canvas canvas;
                Paint paint = new Paint();
                while (running) {
                    canvas = null;
                    try {
                        // lockCanvas returns null while the surface isn't ready. In that case the
                        // loop just tries again, and finally skips the unlock.
                        canvas = surfaceHolder.lockCanvas(null);
                        if (canvas == null) continue;
                        controllerGame.drawGameArea(canvas);
                    } finally {
                        if (canvas != null) {
                            // Unlocking in finally means an exception in drawGameArea can't leave
                            // the surface locked.
                            surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            }
        }
    }
}
