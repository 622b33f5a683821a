/*
 * Sanitize-command options, extending CommandOptions with one string read and written under the
 * JSON key "method".
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SanitizeCommandOptions extends CommandOptions
{
    public SanitizeCommandOptions()
    {

    }

    @Expose
    @SerializedName("method")
    private String mMethod;

    public String getMethod()
    {
        return mMethod;
    }

    public void setMethod(String method)
    {
        this.mMethod = method;
    }
}
