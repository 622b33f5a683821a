/*
 * Job result sent back as JSON: a success flag, an optional error description and a parameters
 * string. getResult builds one from a job status. "finished" or "inprogress" marks it successful
 * and stores the parameters. Any other status stores an ErrorDescription holding the code and the
 * text from LightHouseErrorHandler.getErrorMessage.
 */
package com.hp.apmagent.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.utils.LightHouseErrorHandler;

public class Result
{
    @Expose
    @SerializedName("success")
    private boolean mIsSuccess = false;

    @Expose
    @SerializedName("error_description")
    private ErrorDescription mError = null;

    @Expose
    @SerializedName("parameters")
    private String mJobParameters = null;

    public boolean isSuccess()
    {
        return mIsSuccess;
    }

    public void setIsSuccess(final boolean isSuccess)
    {
        mIsSuccess = isSuccess;
    }

    public ErrorDescription getError()
    {
        return mError;
    }

    public void setError(final ErrorDescription error)
    {
        mError = error;
    }

    public String getJobParameters()
    {
        return mJobParameters;
    }

    public void setJobParameters(final String jobParameters)
    {
        mJobParameters = jobParameters;
    }

    public static Result getResult(Context context, String jobStatus, String jobParameters, int errorCode)
    {

        Result result = new Result();

        // The literals are the receivers, so the check is case-sensitive and a null status takes
        // the error branch. On that branch jobParameters is dropped and mIsSuccess stays false; on
        // success mError stays null.
        if("finished".equals(jobStatus) ||
                "inprogress".equals(jobStatus))
        {
            result.setIsSuccess(true);
            result.setJobParameters(jobParameters);           
        }
        else
        {
            ErrorDescription errorException = new ErrorDescription();
            errorException.setErrorCode(errorCode);
            errorException.setErrorText(LightHouseErrorHandler
                    .getErrorMessage(context, errorCode));
            result.setError(errorException);
        }

        return result;
    }
}
