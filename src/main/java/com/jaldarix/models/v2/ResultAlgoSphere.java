package com.jaldarix.models.v2;

/**
 * Result of the sphere access rules (Helper.canEnterInThisSphere and
 * canSeeDetailsOfThisSphere). action says what to do when canEnter is false, e.g. "ask_password";
 * it must not be null then, since callers switch on it.
 */
public class ResultAlgoSphere {
    private Boolean canEnter;
    private String action;

    public Boolean getCanEnter() {
        return canEnter;
    }

    public void setCanEnter(Boolean canEnter) {
        this.canEnter = canEnter;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
