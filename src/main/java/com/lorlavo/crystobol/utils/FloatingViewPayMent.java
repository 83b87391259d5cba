/*
 * Runs as a started service, not a bound one, and shows a draggable overlay window with three
 * payment values read from a Session: a paybill or business name, an account or reference, and an
 * amount. onCreate inflates the widget, adds it to the WindowManager, fills the labels and wires
 * the click and touch listeners. Tapping a row copies its raw value to the clipboard and shows a
 * toast, and the close button stops the service. The layout params object is shared by the initial
 * addView and the drag handler, which changes its x and y in place. onDestroy removes the overlay
 * that onCreate added.
 */
package com.lorlavo.crystobol.utils;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlavo.crystobol.R;

/**
 * Implementing OnClickListener lets the close button and the three copy rows all route their taps
 * to the single onClick below.
 */
public class FloatingViewPayMent extends Service implements View.OnClickListener{

    public View mFloatingView;
    public WindowManager mWindowManager;
    public View collapsedView;
    public Session session;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the overlay lives only while the service is
        // started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The inflater gets a null parent because the WindowManager, not a view hierarchy, hosts
        // this view.
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);

        session = new Session(this);

        int LAYOUT_FLAG;
        // From API 26 (Android O) onward, apps must use TYPE_APPLICATION_OVERLAY for overlays;
        // older releases get TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // The window wraps its content and is not focusable, so key input keeps going to the app
        // underneath. The drag listener captures this same params object and moves the window by
        // editing it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        //Add the view to the window
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The view stays on screen from here until removeView in onDestroy.
        mWindowManager.addView(mFloatingView, params);

        collapsedView = mFloatingView.findViewById(R.id.layoutCollapsed);

        mFloatingView.findViewById(R.id.buttonClose).setOnClickListener(this);
        mFloatingView.findViewById(R.id.copy_layout_paybill).setOnClickListener(this);
        mFloatingView.findViewById(R.id.copy_layout_account).setOnClickListener(this);
        mFloatingView.findViewById(R.id.copy_layout_amount).setOnClickListener(this);

        TextView paybill = mFloatingView.findViewById(R.id.copy_paybill);
        paybill.setText(new StringBuilder().append("PayBill No. ").append(session.getPaybillNo()).toString());

        TextView account = mFloatingView.findViewById(R.id.copy_account);
        account.setText(new StringBuilder().append("Account No. ").append(session.getAccount()).toString());

        TextView amount = mFloatingView.findViewById(R.id.copy_amount);
        amount.setText(new StringBuilder().append("Amount KES. ").append(session.getRegistrationAmount()).toString());

        // Channel "3" only relabels the first two rows. The copy handlers still copy the values
        // from getPaybillNo and getAccount.
        if (session.getQuickPaChannel().equals("3")){
            paybill.setText(new StringBuilder().append("Business Name. ").append(session.getPaybillNo()).toString());
            account.setText("Reference. " + session.getAccount());
        }

        //Drag and move floating view using user's touch action.
        mFloatingView.findViewById(R.id.relativeLayoutParent).setOnTouchListener(new View.OnTouchListener() {
            // The window position and raw touch point at ACTION_DOWN are kept in fields so that
            // each later move can be measured from the start of the gesture.
            public int initialX;
            public int initialY;
            public float initialTouchX;
            public float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // Consuming ACTION_DOWN is what makes the view receive the ACTION_MOVE
                        // events of the same gesture.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //Calculate the X and Y coordinates of the view.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);


                        //Update the layout with new X & Y coordinate
                        mWindowManager.updateViewLayout(mFloatingView, params);
                        return true;
                }
                // Other actions, such as ACTION_UP, are left unconsumed.
                return false;
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.buttonClose:
                // Stopping the service leads to onDestroy, which removes the overlay.
                stopSelf();
                break;

            case R.id.copy_layout_paybill:
                // The clipboard gets the bare value, without the label prefix shown on screen.
                copyToClip("copied...", session.getPaybillNo());
                Toast.makeText(this,"copied paybill number "+session.getPaybillNo(),Toast.LENGTH_LONG).show();
                break;

            case R.id.copy_layout_account:
                copyToClip("copied...", session.getAccount());
                Toast.makeText(this,"copied account number "+session.getAccount(),Toast.LENGTH_LONG).show();
                break;

            case R.id.copy_layout_amount:
                copyToClip("copied...", session.getRegistrationAmount());
                Toast.makeText(this,"copied amount "+session.getRegistrationAmount(),Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Replaces the primary clip with a plain-text clip; the title is only the clip's description
     * label, not copied text.
     */
    private void copyToClip(String title, String content) {
        ClipData clip = ClipData.newPlainText(title, content);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check skips removeView when no view was inflated.
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
    }
}
