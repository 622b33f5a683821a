/*
 * Each authority constant carries a fixed slash-separated name string, which getName returns.
 */
package com.hp.apmagent.utils.enums;

public enum Authority {
    GOOGLE("google/oauth"), LIGHTHOUSE("hptpm/basic"), PIN("hptpm/otp"), AAD(
            "hptpm/aad");

    private String mName;

    Authority(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

}
