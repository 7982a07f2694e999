/*
 * Shows a three-page swipeable introduction in a ViewPager, with a row of three dot images below
 * it that marks the current page. The pages are inflated from three layouts and handed to
 * ViewPagerAdapter. The dot array is kept in the same order as the pages, so a page index is also
 * a dot index. The start image inside the third page opens LoginSynthesizeActivity.
 */
package com.qualavio.bell.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.blankj.utilcode.util.ImageUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * APP功能引导页面
 * 1.设置页面左右滑动滚动效果
 * 2.设置轮播图片左右滑动切换的位置交替效果
 * 3.最后一页的开始按钮跳转到登录页面
 */
@ContentView(R.layout.activity_guide)
public class GuideActivity extends Activity {

    private ViewPagerAdapter adapter;           //适配器
    private List<View> pages;                   //要切换的页面
    @ViewInject(R.id.vp_guide)
    private ViewPager viewPager;
    private ImageView startButton;              //开始体验按钮

    @ViewInject(R.id.iv_point1)
    private ImageView point1View;
    @ViewInject(R.id.iv_point2)
    private ImageView point2View;
    @ViewInject(R.id.iv_point3)
    private ImageView point3View;
    /**
     * Entry i of this array is the dot for page i, so the order set in onCreate must match the
     * order of the pages.
     */
    private ImageView[] pointViews;             //下面小点的位置,切换页面位置交替

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        //初始化页面
        pages = new ArrayList<View>();
        LayoutInflater inflater = LayoutInflater.from(this);
        pages.add(inflater.inflate(R.layout.item_guide_one, null));
        pages.add(inflater.inflate(R.layout.item_guide_two, null));
        pages.add(inflater.inflate(R.layout.item_guide_three, null));

        // Fixed at three entries to match the three pages added above; adding a page needs a
        // matching dot here.
        pointViews = new ImageView[3];
        pointViews[0] = point1View;
        pointViews[1] = point2View;
        pointViews[2] = point3View;

        // The start image lives inside the third page's layout, so it is found on that inflated
        // view rather than through injection.
        startButton = (ImageView) pages.get(2).findViewById(R.id.iv_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GuideActivity.this, LoginSynthesizeActivity.class));
            }
        });

        adapter = new ViewPagerAdapter(this, pages);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every dot is redrawn on each selection: with position 1, dot 1 gets the selected
                // image and dots 0 and 2 get the plain one.
                for (int i = 0; i < pointViews.length; i++) {
                    if (i == position) {
                        pointViews[i].setImageBitmap(ImageUtils.getBitmap(R.drawable.iv_sel_point));
                    } else {
                        pointViews[i].setImageBitmap(ImageUtils.getBitmap(R.drawable.iv_point));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }
}
