/*
 * Event kinds carried by MessageEvent; AuthHouseActivity posts AUTH_HOUSE_SUCCESS.
 */
package com.qualavio.bell.model;

public enum EventType {
    WXPAY_PAY_SUCCESS_RESULT_MSG,
    CALL_ACTIVITY_STARTED,
    HX_VEDIO_CALL_RESUM_FINISH,
    AUTH_HOUSE_SUCCESS
}
