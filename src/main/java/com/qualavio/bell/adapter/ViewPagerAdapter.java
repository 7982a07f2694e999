/*
 * Pages through a fixed list of prebuilt views. instantiateItem adds the view at a position to the
 * container and returns that view as its key, isViewFromObject matches by identity, and
 * destroyItem removes the view again.
 */
package com.qualavio.bell.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
	// 界面列表
	List<View> views;
	Context context;

	public ViewPagerAdapter(Context context, List<View> views) {
		this.views = views;
		this.context = context;
	}

	/**
	 * 销毁position位置的界面
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}

	/**
	 * 获得当前界面数
	 */
	@Override
	public int getCount() {
		return views.size();
	}

	/**
	 * 初始化position位置的界面
	 */

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);

	}

	@Override
	public int getItemPosition(Object object) {
		// The base PagerAdapter returns POSITION_UNCHANGED, so notifyDataSetChanged does not
		// rebuild pages already shown.
		return super.getItemPosition(object);
	}

	/**
	 * 判断是否由对象生成界面
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
