/*
 * Stand-in for com.github.angads25:toggle's LabeledSwitch (not served by any registry here): a
 * toggle drawn as a rounded track with its on or off label and a thumb on that side. It keeps its
 * state; a tap (performClick) flips it and tells the OnToggledListener.
 */
package com.github.angads25.toggle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.angads25.toggle.interfaces.OnToggledListener;

/**
 * Draws a fixed-colour rounded track with a thumb and the current label, and flips its state on
 * each tap before telling the listener. Unlike the library's LabeledSwitch, which reads its state,
 * labels and colours from XML attributes, this stub ignores the attributes and always starts off
 * with the labels ON and OFF.
 */
public class LabeledSwitch extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isOn;
    private String labelOn = "ON";
    private String labelOff = "OFF";
    private OnToggledListener onToggledListener;

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public void setOn(boolean on) {
        isOn = on;
        invalidate();
    }

    public boolean isOn() {
        return isOn;
    }

    public void setLabelOn(String label) {
        labelOn = label;
        invalidate();
    }

    public void setLabelOff(String label) {
        labelOff = label;
        invalidate();
    }

    public void setOnToggledListener(OnToggledListener listener) {
        onToggledListener = listener;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        isOn = !isOn;
        invalidate();
        if (onToggledListener != null) {
            onToggledListener.onSwitched(this, isOn);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (100 * density), widthMeasureSpec), resolveSize((int) (40 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = Math.min(getWidth(), 2.5f * h);
        paint.setColor(isOn ? Color.rgb(0, 150, 136) : Color.LTGRAY);
        canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(isOn ? w - h / 2 : h / 2, h / 2, h / 2 - 4, paint);
        String label = isOn ? labelOn : labelOff;
        float x = isOn ? h / 2 : w - h / 2 - paint.measureText(label);
        canvas.drawText(label, Math.max(x, 0), h / 2 - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
