/*
 * Holds app-wide constants in nested classes: server endpoint addresses, broadcast action names, a
 * result code, server status codes as strings, intent extra keys, and user-facing Chinese
 * messages. Every field is a static final String or int set from a constant expression. Java
 * therefore inlines these values into the classes that use them, and code using them must be
 * recompiled after a value changes.
 */
package com.qualavio.bell.util;

public class Constants {
    /**
     * The first eighteen endpoints are full literals, while those from BASE_URL on are built by
     * concatenating onto it. Changing BASE_URL changes only the concatenated ones, so a host
     * change has to be made in both groups.
     */
    public static class ApiUrls {
        public static final String INVITE_USER = "https://api.example/app/rest/userRelation/invite";
        public static final String INVITE_HANDLE = "https://api.example/app/rest/userRelation/inviteHandle";
        public static final String INVITE_DETAIL = "https://api.example/app/rest/userRelation/getInviteDetail";
        public static final String NOTICE_LIST = "https://api.example/app/rest/notice/getNoticeList";
        public static final String NOTICE_READ = "https://api.example/app/rest/notice/readed";
        public static final String NOTICE_DELETE = "https://api.example/app/rest/notice/delete";
        public static final String UNREAD_NOTICE_NUM = "https://api.example/app/rest/notice/getUnreadNoticeNum";
        public static final String CONTENT_NOTICE = "https://api.example/app/rest/notice/getContentNotice";
        public static final String PAY_INFO = "https://api.example/app/rest/house/getPayInfo";
        public static final String ALIPAY_ORDER = "https://api.example/app/rest/alipay/getOrder";
        public static final String PAID_INFO = "https://api.example/app/rest/house/getHavePaidInfo";
        public static final String REFUND = "https://api.example/app/rest/pay/refund";
        public static final String REFUND_INFO = "https://api.example/app/rest/pay/getRefundInfo";
        public static final String WXPAY_ORDER = "https://api.example/app/rest/wxpay/getOrder";
        public static final String CALL_HISTORY = "https://api.example/app/rest/accessControl/callHistoryData";
        public static final String CALL_HISTORY_DETAIL = "https://api.example/app/rest/accessControl/callHistoryDetailData";
        public static final String DELETE_CALL_HISTORY = "https://api.example/app/rest/accessControl/deleteCallHistory";
        public static final String FEEDBACK = "https://api.example/app/rest/user/feedback";
        /**
         * Declared before every constant that concatenates it, and those constants are still
         * compile-time constants because BASE_URL is one.
         */
        public static final String BASE_URL = "https://api.example/app";
        public static final String UPDATE_USER = BASE_URL + "/rest/user/update";
        public static final String SMS_CODE = BASE_URL + "/rest/user/getSmsCode";
        public static final String REGISTER = BASE_URL + "/rest/user/register";
        public static final String LOGIN = BASE_URL + "/rest/user/login";
        public static final String SMS_CODE_LOGIN = BASE_URL + "/rest/user/smsCodeLogin";
        public static final String RESET_PWD_SMS = BASE_URL + "/rest/user/resetPwdBySmsCode";
        public static final String RESET_PWD_OLD = BASE_URL + "/rest/user/resetPwdByOldPwd";
        public static final String EDIT_USER_INFO = BASE_URL + "/rest/user/editUserInfo";
        public static final String UPDATE_PHONE = BASE_URL + "/rest/user/updatePhone";
        public static final String USER_DETAIL = BASE_URL + "/rest/user/getUserDetail";
        public static final String EXIT = BASE_URL + "/rest/user/exit";
        public static final String AUTH_HOUSES = BASE_URL + "/rest/house/getAuthHouses";
        public static final String EMUSUER_STATUS = BASE_URL + "/rest/user/getEmusuerStatus";
        public static final String REPAIR_EMUSUER = BASE_URL + "/rest/user/repairEmusuer";
        public static final String AUTH_HOUSE = BASE_URL + "/rest/house/authHouse";
        public static final String SET_HOUSE_RECE_CALL = BASE_URL + "/rest/house/setHouseReceCall";
        public static final String SET_COMMON_PWD = BASE_URL + "/rest/accessControl/setCommonPwd";
        public static final String ADD_TEMP_PWD = BASE_URL + "/rest/accessControl/addTemporaryPwd";
        public static final String SET_COERCION_PWD = BASE_URL + "/rest/accessControl/setCoercionPwd";
        public static final String DEL_TEMP_PWD = BASE_URL + "/rest/accessControl/delTemporaryPwd";
        public static final String GET_COMMON_PWD = BASE_URL + "/rest/accessControl/getCommonPwd";
        public static final String GET_TEMP_PWD = BASE_URL + "/rest/accessControl/getTemporaryPwd";
        public static final String GET_COERCION_PWD = BASE_URL + "/rest/accessControl/getCoercionPwd";
        public static final String GET_RELATION_USER = BASE_URL + "/rest/userRelation/GetRelationUser";
        public static final String CANCEL_RELATION = BASE_URL + "/rest/userRelation/cancel";
    }

    /**
     * Plain strings used as broadcast action names and keys; any sender and receiver must use the
     * same string for a broadcast to match.
     */
    public static class BroadcastActions {
        public static final String OPEN_EXE = "open_exe";
        public static final String OPEN_SUCCESS = "open_success";
        public static final String OPEN_FAIL = "open_fail";
        public static final String HX_VOICE_RESUME = "hx_voice_call_resume";
        public static final String HX_VIDEO_RESUME = "hx_vedio_call_resume";
        public static final String ACTION_KEY = "action";
        public static final String CALL_IMG_KEY = "call_img";
    }

    /**
     * 请求码
     */
    public static class ResultCodes {
        /**
         * A single activity result value, shared so that the starting and returning screens
         * compare the same number.
         */
        public static final int RESULT_CODE = 200001;

    }

    /**
     * Status codes are strings, not numbers, so compare them with equals rather than ==.
     */
    public static class StatusCodes {
        public static final String CODE_2000 = "2000";
        public static final String CODE_3001 = "3001";
        public static final String CODE_4000 = "4000";
        public static final String CODE_4002 = "4002";
        public static final String CODE_4003 = "4003";
    }
    public static class IntentKeys {
        /**
         * A shared prefix string, kept with the intent keys.
         */
        public static final String BROADCAST_PREFIX = "qualavio.bell.info";
        public static final String PHONE_NUM_KEY = "phoneNum";
        public static final String TO_NOTICE_DETAIL = "toNoticeDetail";
        public static final String FAMILY_MEMBER_ID = "familyMemberId";
        public static final String NOTICE_BEAN = "NoticeBean";
        public static final String START_CONTINUE = "startContinue";
    }

    /**
     * User-visible texts, including progress labels such as the loading and submitting messages,
     * not only errors.
     */
    public static class ErrorMessages {
        public static final String SERVER_BUSY = "服务器繁忙，请稍候再试";
        public static final String SERVER_BAD_FORMAT = "服务器返回数据格式异常";
        public static final String REQUEST_FAILED = "未能发起请求，请重新登录或稍候再试";
        public static final String MISSING_DATA = "缺少必要的数据";
        public static final String DATA_NOT_FOUND = "数据信息不存在";
        public static final String LOADING = "加载中...";
        public static final String SUBMITTING = "正在提交...";
        public static final String PLEASE_WAIT = "敬请期待";
        public static final String AUTH_HOUSE_FIRST = "请先认证房屋";
        public static final String LOGIN_FIRST = "请先登录";
        public static final String CALL_CONNECT_FAILED = "建立呼叫通讯";
    }
}
