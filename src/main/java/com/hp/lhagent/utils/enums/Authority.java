/*
 * Authority kinds, each paired with a path-like identifier string that getName returns.
 */
package com.hp.lhagent.utils.enums;

public enum Authority {
    GOOGLE("google/oauth"),
    LIGHTHOUSE("hptpm/basic"),
    PIN("hptpm/otp"),
    AAD("hptpm/aad");
    private String mName;
    Authority(String name) {
        this.mName = name;
    }
    public String getName() {
        return this.mName;
    }
}
