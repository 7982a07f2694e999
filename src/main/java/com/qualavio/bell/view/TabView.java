/*
 * Tab item that cross-fades between a normal and a selected icon, and blends its title color from
 * NORMAL_COLOR to SELECTED_COLOR, as a progress value moves from 0 to 1. The constructor inflates
 * tab_view into this frame, finds the two stacked icons and the title, and calls setProgress(0) so
 * the tab starts in its normal look. setIconsAndTitle fills in the images and the text.
 */
package com.qualavio.bell.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualavio.bell.R;

public class TabView extends FrameLayout {

    private static final int NORMAL_COLOR = Color.parseColor("#8a8a8a");
    private static final int SELECTED_COLOR = Color.parseColor("#1296db");
    private ImageView iconView, selectedIconView;
    private TextView titleView;

    public TabView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.tab_view, this);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        selectedIconView = (ImageView) findViewById(R.id.iv_icon_selected);
        titleView = (TextView) findViewById(R.id.tv_title);
        setProgress(0);
    }


    /**
     * 动态设置图标，标题
     *
     * @param iconResId         普通状态下的图标
     * @param selectedIconResId 选中状态下的图标
     * @param title             标题
     */
    public void setIconsAndTitle(int iconResId, int selectedIconResId, String title) {
        iconView.setImageResource(iconResId);
        selectedIconView.setImageResource(selectedIconResId);
        titleView.setText(title);
    }

    /**
     * 子控件颜色值渐变比例
     *
     * @param progress 渐变进度值
     */
    public void setProgress(float progress) {
        // The two icon alphas always add up to 1. At 0.3, for example, the normal icon is at 0.7
        // and the selected one at 0.3.
        iconView.setAlpha(1 - progress);
        selectedIconView.setAlpha(progress);
        //设置字体颜色渐变
        titleView.setTextColor(blendColor(progress, NORMAL_COLOR, SELECTED_COLOR));
    }

    /**
     * 颜色渐变
     *
     * @param ratio     渐变比例值
     * @param fromColor 初始颜色
     * @param toColor   最终颜色
     * @return 渐变颜色值
     */
    public int blendColor(float ratio, int fromColor, int toColor) {
        int fa = (Integer.valueOf(fromColor) >> 24) & 0xff;
        int fr = (Integer.valueOf(fromColor) >> 16) & 0xff;
        int fg = (Integer.valueOf(fromColor) >> 8) & 0xff;
        int fb = Integer.valueOf(fromColor) & 0xff;
        //计算结束颜色值与起始颜色值之间的差值
        int da = ((Integer.valueOf(toColor) >> 24) & 0xff) - fa;
        int dr = ((Integer.valueOf(toColor) >> 16) & 0xff) - fr;
        int dg = ((Integer.valueOf(toColor) >> 8) & 0xff) - fg;
        int db = (Integer.valueOf(toColor) & 0xff) - fb;

        // Each channel moves linearly, with the fraction truncated toward zero. Blending
        // NORMAL_COLOR into SELECTED_COLOR at 0.5 gives red 138 + (int)(-60) = 78, green 144 and
        // blue 138 + (int)40.5 = 178, while alpha stays at 255.
        fa += (int) (da * ratio);
        fr += (int) (dr * ratio);
        fg += (int) (dg * ratio);
        fb += (int) (db * ratio);

        // Keep the ratio within 0 to 1. Outside that range a channel leaves 0..255, and its extra
        // bits spill into the neighboring channel when the channels are shifted back together.
        return (fa << 24) | (fr << 16) | (fg << 8) | fb;
    }
}
