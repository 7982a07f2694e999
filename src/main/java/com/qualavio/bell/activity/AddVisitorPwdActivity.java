/*
 * Creates a four-digit temporary door password for a visitor and submits it with a chosen house, a
 * validity window and a maximum number of door openings. On creation it fills the time fields with
 * now and one day later, builds both time pickers, requests the house list and generates a first
 * password. The house list fills the house picker. The picked House is stored as the tag of
 * houseNameView, where the save handler reads it back. Saving checks each input in turn, posts
 * them on the base JSON from JsonUtils.buildTokenJson and, on success, returns RESULT_OK to the
 * caller.
 */
package com.qualavio.bell.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.qualavio.bell.R;
import com.qualavio.bell.model.House;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.util.DialogUtils;
import com.qualavio.bell.util.JsonUtils;
import com.qualavio.bell.util.TimeUtils;
import com.jaeger.library.StatusBarUtil;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 访客临时密码创建页面
 */
@ContentView(R.layout.activity_add_visitor_pwd)
public class AddVisitorPwdActivity extends BaseActivity {

    @ViewInject(R.id.tv_start_time)
    TextView startTimeView;
    @ViewInject(R.id.tv_end_time)
    TextView endTimeView;
    @ViewInject(R.id.et_open_num)
    EditText openNumEdit;
    @ViewInject(R.id.tv_houseName)
    TextView houseNameView;
    @ViewInject(R.id.tv_pwd_1)
    TextView pwdDigit1;
    @ViewInject(R.id.tv_pwd_2)
    TextView pwdDigit2;
    @ViewInject(R.id.tv_pwd_3)
    TextView pwdDigit3;
    @ViewInject(R.id.tv_pwd_4)
    TextView pwdDigit4;

    /**
     * Built in setupTimePickers and setupHousePicker. housePicker stays null until a non-empty
     * house list arrives.
     */
    private TimePickerView startTimePicker, endTimePicker;
    private OptionsPickerView housePicker;
    private Dialog loadingDialog;

    /**
     * Replaced as a whole by the parsed server list; picker positions index straight into it.
     */
    private List<House> houses = new ArrayList<>();
    /**
     * Once initRootLayout has run, this is always exactly four digits; save rejects anything else.
     */
    private String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.colorPrimary), 0);
        setTitleText("添加访客临时密码");

        Calendar calendar = Calendar.getInstance();
        // 默认开始时间为当前
        startTimeView.setText(com.blankj.utilcode.util.TimeUtils.date2String(calendar.getTime(), new SimpleDateFormat("yyyy-MM-dd HH:mm")));
        // 默认截止时间是1天后
        calendar.add(Calendar.DATE, 1);
        // Calendar.DATE addition rolls over month and year ends, so the default end is always 24
        // hours after the start.
        endTimeView.setText(com.blankj.utilcode.util.TimeUtils.date2String(calendar.getTime(), new SimpleDateFormat("yyyy-MM-dd HH:mm")));
        // The pickers must exist before any tap reaches the time views, because those handlers
        // call show() without a null check.
        setupTimePickers();

        // The house request completes asynchronously, while initRootLayout fills the password
        // digits straight away.
        loadHouses();
        initRootLayout();
    }

    @Event(R.id.tv_start_time)
    private void tv_start_timeClick(View v) {
        startTimePicker.show();
    }

    @Event(R.id.tv_end_time)
    private void tv_end_timeClick(View v) {
        endTimePicker.show();
    }

    @Event(R.id.tv_houseName)
    private void tv_houseNameClick(View v) {
        // Taps made before the house list has loaded are ignored.
        if (housePicker != null)
            housePicker.show();
    }

    @Event(R.id.iv_refresh)
    private void iv_refreshClick(View v) {
        // Each tap replaces the current password with a fresh random one.
        initRootLayout();
    }

    @Event(R.id.btn_save)
    private void btn_saveClick(View v) {
        Object houseObj = houseNameView.getTag();
        // The tag is set only by setupHousePicker and the picker listener, so a missing tag means
        // no house list has loaded.
        if (houseObj == null || !(houseObj instanceof House) || StringUtils.isTrimEmpty(houseNameView.getText().toString())) {
            ToastUtils.showShort("请选择房屋");
            return;
        }
        House house = (House) houseNameView.getTag();
        if (StringUtils.isTrimEmpty(password) || password.length() != 4) {
            ToastUtils.showShort("请生成有效的密码");
            return;
        }
        // Text in the form yyyy-MM-dd HH:mm gains ":00" seconds. TimeUtils.isValidTime checks that
        // full form, and the request sends it.
        String startTime = startTimeView.getText().toString() + ":00";
        if (!TimeUtils.isValidTime(startTime)) {
            ToastUtils.showShort("请选择有效的开始时间");
            return;
        }
        String endTime = endTimeView.getText().toString() + ":00";
        if (!TimeUtils.isValidTime(endTime)) {
            ToastUtils.showShort("请选择有效的截止时间");
            return;
        }
        int openNum;
        try {
            String openNumStr = openNumEdit.getText().toString();
            // An empty or non-numeric field throws NumberFormatException, which is caught below as
            // invalid input.
            openNum = Integer.parseInt(openNumStr);
        } catch (Exception e) {
            ToastUtils.showShort("请输入正确的开门次数");
            return;
        }
        // Accepted counts run from 1 to 10. For example, 0 and 11 each stop here with their own
        // message.
        if (openNum <= 0) {
            ToastUtils.showShort("开门次数须大于0");
            return;
        }
        if (openNum > 10) {
            ToastUtils.showShort("临时密码开门次数不能大于10");
            return;
        }

        // A null base object is turned into a JSONException so it shares the catch path with put
        // failures.
        JSONObject jsonObject = JsonUtils.buildTokenJson();
        try {
            if (jsonObject != null) {
                jsonObject.put("houseId", house.getHouseIdCopy());
                jsonObject.put("password", password);
                jsonObject.put("startTime", startTime);
                jsonObject.put("endTime", endTime);
                // The count is sent as a string, e.g. "3", not as a JSON number.
                jsonObject.put("openNum", "" + openNum);
            } else
                throw new JSONException("");
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, true);
        RequestParams params = new RequestParams("https://doorbell.example/app/rest/accessControl/addTemporaryPwd");
        params.setAsJsonContent(true);
        params.setBodyContent(jsonObject.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(response, "status");
                    String msg = JsonUtils.getStringOrEmpty(response, "message");
                    // Status "2000" closes the page with RESULT_OK, "4000" logs the user out
                    // through AccountUtils, and any other status shows the server's message.
                    if ("2000".equals(status)) {
                        ToastUtils.showShort("临时密码添加成功");
                        setResult(RESULT_OK);
                        finish();
                    } else if ("4000".equals(status)) {
                        AccountUtils.logoutAndRedirect(AddVisitorPwdActivity.this);
                    } else
                        ToastUtils.showShort(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (!isOnCallback)
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                else
                    ToastUtils.showShort("服务器返回数据格式异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    private void initRootLayout() {
        // 四位随机密码，范围 1000-9999
        password = (new SecureRandom().nextInt(9000) + 1000) + "";
        pwdDigit1.setText(password.substring(0, 1));
        pwdDigit2.setText(password.substring(1, 2));
        pwdDigit3.setText(password.substring(2, 3));
        pwdDigit4.setText(password.substring(3, 4));
    }

    private void loadHouses() {
        JSONObject jsonObject = JsonUtils.buildTokenJson();
        try {
            // Only the null check matters here; the request body is the base object alone.
            if (jsonObject != null)
                ;
            else
                throw new JSONException("");
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.showShort("未能发起请求，请重新登录或稍候再试");
            return;
        }

        loadingDialog = DialogUtils.showLoadingDialog(this, "加载中...", true, true);
        RequestParams params = new RequestParams("https://doorbell.example/app/rest/house/getAuthHouses");
        params.setAsJsonContent(true);
        params.setBodyContent(jsonObject.toString());
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    String status = JsonUtils.getStringOrEmpty(response, "status");
                    String msg = JsonUtils.getStringOrEmpty(response, "message");
                    if ("2000".equals(status)) {
                        JSONArray jsonArray = JsonUtils.getJsonArray(response, "data");
                        // A missing or empty array stops with a toast and leaves houses and
                        // housePicker unchanged.
                        if (jsonArray == null || jsonArray.length() <= 0) {
                            ToastUtils.showShort("未获取到房屋信息");
                            return;
                        }

                        houses = House.parseList(jsonArray);
                        // Preselects the first house, so saving works without opening the picker.
                        setupHousePicker();
                    } else if ("4000".equals(status)) {
                        AccountUtils.logoutAndRedirect(AddVisitorPwdActivity.this);
                    } else
                        ToastUtils.showShort(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    DialogUtils.dismissDialog(loadingDialog);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (!isOnCallback)
                    ToastUtils.showShort("服务器繁忙，请稍候再试");
                else
                    ToastUtils.showShort("服务器返回数据格式异常");
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                DialogUtils.dismissDialog(loadingDialog);
            }
        });
    }

    private void setupHousePicker() {
        // An empty list leaves housePicker null, so taps on the house view do nothing.
        if (houses != null && houses.size() > 0) {
            House house = houses.get(0);
            houseNameView.setText(house.getHouseName());
            houseNameView.setTag(house);

            housePicker = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3, View v) {
                    // options1 is a position in houses, the same list given to setPicker below.
                    houseNameView.setText(houses.get(options1).getHouseName());
                    houseNameView.setTag(houses.get(options1));
                }
            }).build();

            housePicker.setPicker(houses);
        }
    }

    private void setupTimePickers() {
        // Both pickers share one selectable range, from now to one year ahead. Both open on the
        // current time rather than on the text already shown.
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        Calendar selectedDate = Calendar.getInstance();
        endDate.add(Calendar.YEAR, 1);

        // Writes the picked date back in the same minute-precision format that onCreate uses.
        startTimePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                startTimeView.setText(com.blankj.utilcode.util.TimeUtils.date2String(date, new SimpleDateFormat("yyyy-MM-dd HH:mm")));
            }
        }).setDate(selectedDate).setRangDate(startDate, endDate).setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {

            @Override
            public void customLayout(View v) {
                TextView tvFinish = (TextView) v.findViewById(R.id.tv_finish);
                TextView tvCancel = (TextView) v.findViewById(R.id.tv_cancel);
                tvFinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // returnData makes the picker deliver its current value to onTimeSelect
                        // above, and cancel dismisses without it. startTimePicker is assigned by
                        // the time this click can happen, because the listener only runs after
                        // build returns.
                        startTimePicker.returnData();
                        startTimePicker.dismiss();
                    }
                });
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startTimePicker.dismiss();
                    }
                });
            }
        }).setContentTextSize(18).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒").setLineSpacingMultiplier(1.6f).setTextXOffset(0, 0, 0, 0, 0, 0)
                .isCenterLabel(false).setDividerColor(getResources().getColor(R.color.main_title)).build();

        // Mirrors the start picker, but writes the result to endTimeView.
        endTimePicker = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                endTimeView.setText(com.blankj.utilcode.util.TimeUtils.date2String(date, new SimpleDateFormat("yyyy-MM-dd HH:mm")));
            }
        }).setDate(selectedDate).setRangDate(startDate, endDate).setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {

            @Override
            public void customLayout(View v) {
                TextView tvFinish = (TextView) v.findViewById(R.id.tv_finish);
                TextView tvCancel = (TextView) v.findViewById(R.id.tv_cancel);
                tvFinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        endTimePicker.returnData();
                        endTimePicker.dismiss();
                    }
                });
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        endTimePicker.dismiss();
                    }
                });
            }
        }).setContentTextSize(18).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒").setLineSpacingMultiplier(1.6f).setTextXOffset(0, 0, 0, 0, 0, 0)
                .isCenterLabel(false).setDividerColor(getResources().getColor(R.color.main_title)).build();
    }
}
