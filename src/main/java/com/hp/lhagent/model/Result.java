/*
 * Builds the success-or-error reply for a job; getResult maps a job status to either a successful
 * result carrying the job parameters or an error description built from a numeric code.
 */
package com.hp.lhagent.model;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.lhagent.utils.LightHouseErrorHandler;

public class Result 
{
	@SerializedName("success")
	@Expose
	private boolean mIsSuccess = false;

	@SerializedName("error_description")
	@Expose
	private ErrorDescription mError = null;
	
	@SerializedName("parameters")
	@Expose
	private String mJobParameters = null;
	
	
	public boolean isSuccess()
	{
		return mIsSuccess;
	}
	
	public void setIsSuccess(boolean isSuccess)
	{
		mIsSuccess = isSuccess;
	}
	
	public ErrorDescription getError()
	{
		return mError;
	}
	
	public void setError(ErrorDescription error)
	{
		mError = error;
	}
	
	public String getJobParameters()
	{
		return mJobParameters;
	}
	
	public void setJobParameters(String jobParameters)
	{
		mJobParameters = jobParameters;
	}
	
	public static Result getResult(Context context, final String jobStatus, final String jobParameters, final int result)
	{
		Result ret = new Result();
		// Only the exact lowercase "finished" and "inprogress" succeed; any other status, null
		// included, takes the error branch. For example status "failed" with result 3 gives
		// success false, error code 3, text from LightHouseErrorHandler, and null parameters.
		if("finished".equals(jobStatus) || "inprogress".equals(jobStatus))
		{
			ret.setIsSuccess(true);
			ret.setJobParameters(jobParameters);
		}
		else
		{
			ErrorDescription errorException = new ErrorDescription();
			errorException.setErrorCode(result);
			errorException.setErrorText(LightHouseErrorHandler.getErrorMessage(context, result));
			ret.setError(errorException);
		}
		return ret;
	}
}
