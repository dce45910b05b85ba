/*
 * Mutable holder for a session's id, mts and force flag; id and mts start as empty strings rather
 * than null, and force starts false.
 */
package com.galtavio.imlib;

public class IMSession {
    private String id = "";
    private String mts = "";
    private boolean force = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMts() {
        return mts;
    }

    public void setMts(String mts) {
        this.mts = mts;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
