package com.zenlevia.cnj.model;

/**
 * POJO to hold the session data.
 */

public class Session {

    private int page;
    private int pageSize;
    private String token;
    private String email;
    private boolean verified;
    private boolean notify;
    private String deviceId;

    public String getToken() {
        return token;
    }

    /**
     * Stores the argument as the session token.
     */
    public void setToken(String gravity) {
        this.token = gravity;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isVerified() {
        return this.verified;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public boolean isNotify() {
        return this.notify;
    }

}
