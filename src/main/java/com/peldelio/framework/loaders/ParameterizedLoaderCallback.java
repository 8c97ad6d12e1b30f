/*
 * Two-step load contract: onLoad computes a result from one parameter on the task's worker thread,
 * and onLoaded receives that result on the UI thread.
 */
package com.peldelio.framework.loaders;

public interface ParameterizedLoaderCallback<ParameterType, ResultType> extends LoaderCallback {

	ResultType onLoad(ParameterType parameter) throws Exception;

	void onLoaded(ResultType result);

}
