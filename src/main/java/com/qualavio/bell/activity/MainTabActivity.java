/*
 * Hosts a three-page ViewPager with matching TabView buttons and runs the startup work for the
 * logged-in user. onCreate restores the saved tab and call flag, wires tabs to pages, may resume a
 * voice or video transfer through EMClient, then fetches the user's details. A successful detail
 * fetch leads to checkAuthAndLogin, which either asks for microphone and overlay permission and
 * logs into EMClient with the user's token, or opens AuthGuideActivity, whose OK result triggers
 * another fetch. The first onResume checks storage permission before querying the update endpoint,
 * and every onResume refreshes the unread notice count. EventBus messages dismiss the call dialog,
 * refetch details or mark the call activity as started.
 */
package com.qualavio.bell.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.app.App;
import com.qualavio.bell.app.ActivityStack;
import com.qualavio.bell.model.EventMessage;
import com.qualavio.bell.model.LoginUser;
import com.qualavio.bell.ui.MainFragment;
import com.qualavio.bell.ui.MineFragment;
import com.qualavio.bell.ui.NoticeFragment;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DeviceUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.qualavio.bell.view.TabView;
import com.qualavio.bell.view.dialog.SureCancelDialog;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import util.UpdateAppUtils;

@ContentView(R.layout.activity_main_tab)
public class MainTabActivity extends FragmentActivity {
	/**
	 * Points to the most recently created instance, assigned in onCreate.
	 */
	public static MainTabActivity instance = null;
	@ViewInject(R.id.vp_main)
	private ViewPager viewPager;
	@ViewInject(R.id.tab_home)
	private TabView tabHome;
	@ViewInject(R.id.tab_msg)
	private TabView tabMsg;
	@ViewInject(R.id.tab_mine)
	private TabView tabMine;

	private static final String KEY_POS = "bundle_key_pos";
	/**
	 * Restored from saved state and used by initTabs to choose which tab starts highlighted; stays
	 * 0 on a fresh start.
	 */
	private int currentPosition;
	/**
	 * Filled by checkAppUpdate from the server response and read by showUpdateDialog.
	 */
	private int versionCode;
	private String versionName;
	private String apkUrl;
	private String updateContent;
	private Dialog loadingDialog;
	/**
	 * Shown while a call transfer resumes; dismissed by the resume-finished event, by onPause, or
	 * by the ten-second timer posted in onCreate.
	 */
	private Dialog callDialog;
	/**
	 * Request code for AuthGuideActivity; an OK result with this code makes onActivityResult fetch
	 * user details again.
	 */
	private final int authRequestCode = 1001;
	/**
	 * Request code for the overlay settings screen; onActivityResult checks the permission again
	 * when it returns.
	 */
	private static final int REQUEST_CODE_OVERLAY = 1002;
	private static final int REQUEST_CODE_EXTRA = 1003;
	/**
	 * Makes the storage and update check run only on the first onResume of this instance, while
	 * the notice count refreshes every time.
	 */
	private boolean resumedOnce = false;

	/**
	 * Index i in tabViews matches page i in fragments; onPageScrolled and the tab click listeners
	 * rely on this order.
	 */
	private List<TabView> tabViews = new ArrayList<>();
	private SparseArray<Fragment> fragments = new SparseArray<>();

	private boolean pendingCheck = false;
	/**
	 * Read from the "startContinue" intent extra; only the two resume actions are acted on.
	 */
	private String callAction = "";
	private static final String KEY_CALL_ACTIVITY_STARTED = "callActivityStarted";
	/**
	 * Saved across recreation so that a recreated activity, which gets the same launch intent,
	 * does not resume the transfer again after the CALL_ACTIVITY_STARTED event has set it.
	 */
	private boolean callActivityStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		ActivityStack.getInstance().addActivity(this);
		// Restores values only when the activity is being recreated; on a first launch both fields
		// keep their defaults.
		if (savedInstanceState != null) {
			currentPosition = savedInstanceState.getInt(KEY_POS, 0);
			callActivityStarted = savedInstanceState.getBoolean(KEY_CALL_ACTIVITY_STARTED, false);
		}
		instance = this;
		// Needed for onMessageEvent to receive events; onDestroy unregisters.
		EventBus.getDefault().register(this);

		// initTabs must fill tabViews before bindTabClicks loops over it and before scroll
		// callbacks index into it.
		initTabs();
		initViewPager();
		bindTabClicks();

		callAction = getIntent().getStringExtra("startContinue");
		// The transfer is resumed only when no call activity has started yet and the action is one
		// of the two resume strings.
		if (!callActivityStarted && !StringUtils.isEmpty(callAction) && (callAction.equals("hx_vedio_call_resume") || callAction.equals("hx_voice_call_resume"))) {
			try {
				callDialog = DialogUtils.showLoadingDialog(MainTabActivity.this, "", true, true);
				switch (callAction) {
					case "hx_voice_call_resume":
						EMClient.getInstance().callManager().resumeVoiceTransfer();
						break;
					case "hx_vedio_call_resume":
						EMClient.getInstance().callManager().resumeVideoTransfer();
						break;
				}
			} catch (Exception e) {
				ToastUtils.showShort("");
			} finally {
				// Posted in finally, so the dialog is dismissed after ten seconds even if resuming
				// threw or no finish event arrives.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						callDialog.dismiss();
					}
				}, 10000);
			}
		}
		// On Huawei devices this connects HMS and requests a push token; both results are only
		// logged.
		if (DeviceUtils.isHuaweiDevice(this)) {
			HMSAgent.connect(this, new ConnectHandler() {
				@Override
				public void onConnect(int rst) {
					Log.i("HMS connect end:", rst + "");
				}
			});
			HMSAgent.Push.getToken(new GetTokenHandler() {
				@Override
				public void onResult(int rtnCode) {
					Log.i("get token: end", rtnCode + "");
				}
			});
		}

		fetchUserDetail();
		// Runs right after the detail request is sent, without waiting for its response.
		requestIgnoreBatteryOptimization(this);
	}

	private void bindTabClicks() {
		for (int i = 0; i < tabViews.size(); i++) {
			final int position = i;
			tabViews.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Jumps without smooth scrolling, so selectTab sets the final highlight
					// directly instead of relying on scroll offsets.
					viewPager.setCurrentItem(position, false);
					selectTab(position);
				}
			});
		}
	}

	private void initViewPager() {
		fragments.put(0, MainFragment.newInstance(""));
		fragments.put(1, NoticeFragment.newInstance(""));
		fragments.put(2, MineFragment.newInstance(""));
		// A limit equal to the page count (3) keeps every page attached, so pages are not
		// destroyed while switching tabs.
		viewPager.setOffscreenPageLimit(fragments.size());
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}

			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			@NonNull
			public Object instantiateItem(@NonNull ViewGroup container, int position) {
				// After recreation the FragmentManager can return a restored fragment instead of
				// the one from getItem; storing it keeps the array pointing at the fragment
				// actually shown.
				Fragment fragment = (Fragment) super.instantiateItem(container, position);
				fragments.put(position, fragment);
				return fragment;
			}

			@Override
			public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
				fragments.remove(position);
				super.destroyItem(container, position, object);
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// A positive offset means the view is between page position and position + 1, so
				// that next tab exists. Swiping 30% from tab 0 toward tab 1 gives tab 0 progress
				// 0.7 and tab 1 progress 0.3.
				if (positionOffset > 0) {
					TabView left = tabViews.get(position);
					TabView right = tabViews.get(position + 1);
					left.setProgress(1 - positionOffset);
					right.setProgress(positionOffset);
				}
			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Fully highlights the chosen tab (progress 1) and clears all others (progress 0).
	 */
	private void selectTab(int position) {
		for (int i = 0; i < tabViews.size(); i++) {
			TabView tabView = tabViews.get(i);
			if (i == position) {
				tabView.setProgress(1);
			} else {
				tabView.setProgress(0);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the pager's actual page rather than currentPosition, so a swipe is remembered too.
		outState.putInt(KEY_POS, viewPager.getCurrentItem());
		outState.putBoolean(KEY_CALL_ACTIVITY_STARTED, callActivityStarted);
		super.onSaveInstanceState(outState);
	}

	/**
	 * 初始化Tab
	 */
	private void initTabs() {
		tabHome.setIconsAndTitle(R.mipmap.tab_main_img, R.mipmap.tab_main_selected_img, "");
		tabMsg.setIconsAndTitle(R.mipmap.tab_msg_img, R.mipmap.tab_msg_selected_img, "");
		tabMine.setIconsAndTitle(R.mipmap.tab_mine_img, R.mipmap.tab_mine_selected_img, "");
		tabViews.add(tabHome);
		tabViews.add(tabMsg);
		tabViews.add(tabMine);
		// Uses the restored position, or 0, to set the first highlight.
		selectTab(currentPosition);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!resumedOnce) {
			resumedOnce = true;
			checkStoragePermissionThenUpdate();
		}
		// Runs on every resume, including the first.
		fetchUnreadNoticeNum();
	}

	/**
	 * 账户验证情况检查
	 */
	private void checkAuthAndLogin() {
		// A complete profile continues to microphone, overlay and chat login; otherwise the user
		// is sent to AuthGuideActivity.
		if (AccountUtils.isProfileComplete()) {
			AndPermission.with(MainTabActivity.this)
					.permission(Manifest.permission.RECORD_AUDIO)
					.onGranted(new Action() {
						@Override
						public void onAction(List<String> permissions) {
						}
					})
					.onDenied(new Action() {
						@Override
						public void onAction(List<String> permissions) {
							// Shows a toast only when the user chose never to be asked again; a
							// plain denial stays silent.
							if (AndPermission.hasAlwaysDeniedPermission(MainTabActivity.this, permissions)) {
								ToastUtils.showShort("未获取麦克风权限可能无法通话");
							}
						}
					}).start();
			showOverlayPermissionDialog(MainTabActivity.this);
			//自动登录
			if (!App.instance.getLoginUser().getToken().equals(EMClient.getInstance().getCurrentUser())) {
				EMClient.getInstance().logout(true);
				EMClient.getInstance().login(App.instance.getLoginUser().getToken(), App.instance.getLoginUser().getToken(), new EMCallBack() {//回调
					@Override
					public void onSuccess() {
					}

					@Override
					public void onProgress(int progress, String status) {

					}

					@Override
					public void onError(int code, String message) {
						ToastUtils.showShort("");
					}
				});
			}
		} else {
			// Result is handled in onActivityResult under authRequestCode.
			Intent intent = new Intent(this, AuthGuideActivity.class);
			startActivityForResult(intent, authRequestCode);
		}
	}

	/**
	 * 查询用户详情
	 */
	private void fetchUserDetail() {
		JSONObject postBody = JsonUtils.buildTokenJson();
		// Without a token body no request is sent and no loading dialog is shown.
		if (postBody == null) {
			ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
			return;
		}
		RequestParams params = new RequestParams("https://api.example/service/rest/user/getUserDetail");
		params.setAsJsonContent(true);
		params.setBodyContent(postBody.toString());
		// Dismissed in onFinished, which the callback runs once the request ends.
		loadingDialog = DialogUtils.showLoadingDialog(MainTabActivity.this, "", true, false);
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jo = new JSONObject(response);
					String status = JsonUtils.getStringOrEmpty(jo, "status");
					String message = JsonUtils.getStringOrEmpty(jo, "message");
					// Status 2000 copies the profile fields into the stored LoginUser and
					// continues to checkAuthAndLogin; 4000 logs out and redirects; any other
					// status shows the server message.
					if ("2000".equals(status)) {
						JSONObject data = JsonUtils.getJsonObject(jo, "data");
						if (data != null) {
							LoginUser user = App.instance.getLoginUser();
							user.setMobilePhone(JsonUtils.getStringOrEmpty(data, "mobilePhone"));
							user.setUserName(JsonUtils.getStringOrEmpty(data, "userName"));
							user.setImage(JsonUtils.getStringOrEmpty(data, "image"));
							user.setHouseId(JsonUtils.getStringOrEmpty(data, "houseId"));
							user.setHouseName(JsonUtils.getStringOrEmpty(data, "houseName"));
							user.setReceCall(JsonUtils.getIntOrDefault(data, "receCall").intValue());
							user.setUserType(JsonUtils.getIntOrDefault(data, "userType").intValue());
							App.instance.setUser(user);

							checkAuthAndLogin();
						} else {
							ToastUtils.showShort("");
						}
					} else if ("4000".equals(status)) {
						AccountUtils.logoutAndRedirect(MainTabActivity.this);
					} else {
						ToastUtils.showShort("" + message + ")");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.showShort("");
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				if (!isOnCallback) {
					ToastUtils.showShort("");
				} else {
					ToastUtils.showShort("");
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onFinished() {
				DialogUtils.dismissDialog(loadingDialog);
			}
		});
	}

	/**
	 * 获取最新未读消息数量
	 */
	private void fetchUnreadNoticeNum() {
		JSONObject postBody = JsonUtils.buildTokenJson();
		if (postBody == null) {
			ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
			return;
		}
		RequestParams params = new RequestParams("https://api.example/service/rest/notice/getUnreadNoticeNum");
		params.setAsJsonContent(true);
		params.setBodyContent(postBody.toString());
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jo = new JSONObject(response);
					String status = JsonUtils.getStringOrEmpty(jo, "status");
					JsonUtils.getStringOrEmpty(jo, "message");
					if ("2000".equals(status)) {
						JSONObject data = JsonUtils.getJsonObject(jo, "data");
						if (data != null) {
							JsonUtils.getIntOrDefault(data, "noticeNum").intValue();
						}
					} else if ("4000".equals(status)) {
						AccountUtils.logoutAndRedirect(MainTabActivity.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.showShort("");
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				if (!isOnCallback) {
					ToastUtils.showShort("");
				} else {
					ToastUtils.showShort("");
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both checks run independently; the overlay check needs API 23, where
		// Settings.canDrawOverlays exists.
		if (resultCode == Activity.RESULT_OK && authRequestCode == requestCode) {
			fetchUserDetail();
		}
		if (requestCode == REQUEST_CODE_OVERLAY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {
				ToastUtils.showShort("未获取权限可能无法收到呼叫");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 检查存储权限与更新
	 */
	private void checkStoragePermissionThenUpdate() {
		// Below API 23, permissions are granted at install, so the update check starts at once.
		if (Build.VERSION.SDK_INT < 23) {
			checkAppUpdate();
		} else {
			if (ContextCompat.checkSelfPermission(MainTabActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				checkAppUpdate();
			} else {
				// Request code 1 is matched in onRequestPermissionsResult, which starts the update
				// check only on a grant.
				ActivityCompat.requestPermissions(MainTabActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked since one permission was requested; on denial no update
		// check happens for this instance.
		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			checkAppUpdate();
		}
	}

	/**
	 * 检查是否需要更新
	 */
	private void checkAppUpdate() {
		RequestParams params = new RequestParams("https://api.example/service/rest/user/update");
		params.setAsJsonContent(true);
		x.http().get(params, new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String responseInfo) {
				try {
					JSONObject jo = new JSONObject(responseInfo);
					Log.i("responseInfo:", jo.toString());
					String status = JsonUtils.getStringOrEmpty(jo, "status");
					JsonUtils.getStringOrEmpty(jo, "message");

					// Status is trimmed here, so surrounding spaces still count as 2000.
					if ("2000".equals(status.trim())) {
						JSONObject data = JsonUtils.getJsonObject(jo, "data");
						if (data != null) {
							versionCode = JsonUtils.getIntOrDefault(data, "verNum");
							versionName = JsonUtils.getStringOrEmpty(data, "verName");
							apkUrl = JsonUtils.getStringOrEmpty(data, "apkFileUrl");
							updateContent = JsonUtils.getStringOrEmpty(data, "content");
							// Hands the server's version code, name, APK URL and notes to
							// UpdateAppUtils.
							showUpdateDialog();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				if (!isOnCallback) {
					ToastUtils.showShort("");
				} else {
					ToastUtils.showShort("");
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});
	}

	@Subscribe
	public void onMessageEvent(EventMessage event) {
		// A null event or an unhandled type is ignored.
		if (event != null) {
			switch (event.getType()) {
				case HX_VEDIO_CALL_RESUM_FINISH:
					// Also checks isShowing because the dialog may already have been dismissed by
					// the timer or onPause.
					if (callDialog != null && callDialog.isShowing()) {
						callDialog.dismiss();
					}
					break;
				case AUTH_HOUSE_SUCCESS:
					fetchUserDetail();
					break;
				case CALL_ACTIVITY_STARTED:
					callActivityStarted = true;
					break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * 显示是否更新版本对话框
	 */
	private void showUpdateDialog() {
		UpdateAppUtils.from(this).serverVersionCode(versionCode).serverVersionName(versionName).apkPath(apkUrl).updateInfo(updateContent).update();
	}

	private void requestIgnoreBatteryOptimization(Activity act) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// Opens the system prompt only when the app is not already exempt; any exception
				// from this is ignored.
				if (!powerManager.isIgnoringBatteryOptimizations(act.getPackageName())) {
					Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + act.getPackageName()));
					startActivity(intent);
				}
			} catch (Exception ignored) {
			}
		}
	}

	private void showOverlayPermissionDialog(final Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Shows the explanation dialog only on API 23 and above when overlay permission is
			// missing.
			if (!Settings.canDrawOverlays(activity)) {
				final SureCancelDialog dialog = new SureCancelDialog(this);
				dialog.getContentView().setText("接收呼叫需要上层显示权限");
				dialog.getSureView().setText("");
				dialog.getCancelView().setText("");
				dialog.getSureView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
						// The return is handled in onActivityResult under REQUEST_CODE_OVERLAY.
						activity.startActivityForResult(intent, REQUEST_CODE_OVERLAY);
					}
				});
				dialog.getCancelView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						ToastUtils.showShort("未获取权限可能无法收到呼叫");
					}
				});
				dialog.show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Sends the whole task to the background instead of finishing this activity.
		moveTaskToBack(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes dialogs so none stays attached while the activity is paused.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (callDialog != null) {
			callDialog.dismiss();
		}
	}
}
