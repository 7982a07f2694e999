/*
 * Mutable holder of the logged-in user. App.setUser stores each field under a key of the same
 * name, and App.loadUser rebuilds the object from them. String fields start as "" and ints as 0,
 * matching loadUser's defaults for missing keys. AccountUtils tests the token and houseId by their
 * length, so "" there means logged out or no house.
 */
package com.qualavio.bell.model;

/**
 * The logged-in user, one field per key of the login and user-detail answers.
 */
public class LoginUser {
    private String id = "";
    /**
     * A non-empty token is what AccountUtils.isLoggedIn checks.
     */
    private String token = "";
    private String mobilePhone = "";
    private String userName = "";
    private String image = "";
    /**
     * A non-empty houseId is what AccountUtils.isProfileComplete checks.
     */
    private String houseId = "";
    private String houseName = "";
    private int receCall;
    private int userType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getHouseId() {
        return houseId;
    }

    public void setHouseId(String houseId) {
        this.houseId = houseId;
    }

    public String getHouseName() {
        return houseName;
    }

    public void setHouseName(String houseName) {
        this.houseName = houseName;
    }

    public int getReceCall() {
        return receCall;
    }

    public void setReceCall(int receCall) {
        this.receCall = receCall;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    /**
     * The JPush alias of this user: the user id.
     */
    public String getAlias() {
        return id;
    }
}
