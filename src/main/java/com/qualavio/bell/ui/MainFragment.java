/*
 * Shows a home screen of four entries that open PwdMainActivity, ReceCallManageActivity,
 * HouseManageActivity and CallHistoryActivity, each gated by AccountUtils.isProfileComplete().
 * When the check passes, the tapped entry starts its activity directly. Otherwise a
 * SureCancelDialog offers verification and, on confirm, starts AuthGuideActivity for a result with
 * one of the request codes declared here. The check runs on every tap, so an entry opens as soon
 * as the account state allows it, without rebuilding the view. A host can attach an
 * OnChangeListener, which is dropped in onDestroy.
 */
package com.qualavio.bell.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qualavio.bell.R;
import com.qualavio.bell.activity.AuthGuideActivity;
import com.qualavio.bell.activity.CallHistoryActivity;
import com.qualavio.bell.activity.HouseManageActivity;
import com.qualavio.bell.activity.PwdMainActivity;
import com.qualavio.bell.activity.ReceCallManageActivity;
import com.qualavio.bell.util.AccountUtils;
import com.qualavio.bell.view.dialog.SureCancelDialog;

/**
 * main fragment
 */
public class MainFragment extends Fragment {

    /**
     * Assigned in onViewCreated from fragment_main; each row gets its click listener there and is
     * not read anywhere else in this class.
     */
    private LinearLayout pwdItem; //密码
    private LinearLayout callSettingItem; //来电设置
    private LinearLayout houseManageItem; //房屋管理
    private LinearLayout callRecordItem; //通话记录

    private static final String KEY_TITLE = "key_title";

    /**
     * The password and call-setting entries pass 1001 when starting AuthGuideActivity, while the
     * house-management and call-history entries pass 1003.
     */
    private final int requestCodeAuthFirst = 1001;
    private static final int requestCodeAuthSecond = 1002;
    private final int requestCodeAuthThird = 1003;

    /**
     * Set by the host through setListener and held only until onDestroy clears it.
     */
    private OnChangeListener listener;

    public void setListener(OnChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The empty public constructor must stay because the framework recreates fragments through it;
     * any per-instance data has to travel in the arguments Bundle, as newInstance does.
     */
    public MainFragment() {
    }

    /**
     * Puts the title into the arguments Bundle under KEY_TITLE so it is restored along with the
     * fragment after recreation.
     */
    public static MainFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; attaching it here as well would give the view two parents.
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bind views
        pwdItem = view.findViewById(R.id.ll_pwd);
        callSettingItem = view.findViewById(R.id.ll_call_setting);
        houseManageItem = view.findViewById(R.id.ll_house_manage);
        callRecordItem = view.findViewById(R.id.ll_call_record);

        // set listeners
        pwdItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Evaluated at click time rather than when the view is built, so the gate reflects
                // the account state at the moment of the tap.
                if (AccountUtils.isProfileComplete()) {
                    startActivity(new Intent(getActivity(), PwdMainActivity.class));
                } else {
                    // The same prompt is built separately for all four entries, with only the
                    // request code passed on confirm differing, so a change to its wording or
                    // colour has to be made in each copy.
                    final SureCancelDialog dialog = new SureCancelDialog(getActivity());
                    dialog.getContentView().setText("您未认证房屋，立即认证？");
                    dialog.getSureView().setText("去认证");
                    dialog.getSureView().setTextColor(Color.RED);
                    dialog.getCancelView().setText("取消");
                    dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog is cancelled first so the prompt is gone when the user
                            // comes back from AuthGuideActivity.
                            dialog.cancel();
                            Intent authIntent = new Intent(getActivity(), AuthGuideActivity.class);
                            // Started for a result so the outcome is delivered to this fragment's
                            // onActivityResult under request code 1001.
                            startActivityForResult(authIntent, requestCodeAuthFirst);
                        }
                    });
                    // Cancel only closes the prompt; the entry stays blocked until the check
                    // passes on a later tap.
                    dialog.getCancelView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }

            }
        });

        callSettingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (AccountUtils.isProfileComplete()) {
                    startActivity(new Intent(getActivity(), ReceCallManageActivity.class));
                } else {
                    final SureCancelDialog dialog = new SureCancelDialog(getActivity());
                    dialog.getContentView().setText("您未认证房屋，立即认证？");
                    dialog.getSureView().setText("去认证");
                    dialog.getSureView().setTextColor(Color.RED);
                    dialog.getCancelView().setText("取消");
                    dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            Intent authIntent = new Intent(getActivity(), AuthGuideActivity.class);
                            startActivityForResult(authIntent, requestCodeAuthFirst);
                        }
                    });
                    dialog.getCancelView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }

            }
        });

        houseManageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (AccountUtils.isProfileComplete()) {
                    startActivity(new Intent(getActivity(), HouseManageActivity.class));
                } else {
                    final SureCancelDialog dialog = new SureCancelDialog(getActivity());
                    dialog.getContentView().setText("您未认证房屋，立即认证？");
                    dialog.getSureView().setText("去认证");
                    dialog.getSureView().setTextColor(Color.RED);
                    dialog.getCancelView().setText("取消");
                    dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            Intent authIntent = new Intent(getActivity(), AuthGuideActivity.class);
                            // House management passes 1003 rather than 1001, sharing its code with
                            // the call-history entry.
                            startActivityForResult(authIntent, requestCodeAuthThird);
                        }
                    });
                    dialog.getCancelView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }

            }
        });

        callRecordItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (AccountUtils.isProfileComplete()) {
                    startActivity(new Intent(getActivity(), CallHistoryActivity.class));
                } else {
                    final SureCancelDialog dialog = new SureCancelDialog(getActivity());
                    dialog.getContentView().setText("您未认证房屋，立即认证？");
                    dialog.getSureView().setText("去认证");
                    dialog.getSureView().setTextColor(Color.RED);
                    dialog.getCancelView().setText("取消");
                    dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            Intent authIntent = new Intent(getActivity(), AuthGuideActivity.class);
                            startActivityForResult(authIntent, requestCodeAuthThird);
                        }
                    });
                    dialog.getCancelView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the reference at destroy time means the fragment no longer holds the host's
        // listener once its lifecycle has ended.
        if (listener != null) listener = null;
    }

    public void updateTitle(String title) {
        // Returns early when the fragment is not attached to an activity, because its context and
        // views may not be available then.
        if (!isAdded()) return;
    }

    /**
     * Callback the host implements to receive a state string from the fragment.
     */
    public interface OnChangeListener {
        void onChanged(String state);
    }
}
