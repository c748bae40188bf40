/*
 * Callback contract with hooks for progress values, for cancellation and for the final Result.
 */
package com.zaldario.app.async;

public interface IAsyncTaskBinder<Progress, Result> {
    
    public void onProgressUpdate(Progress... values);
    public void onCancelled();
    public void onPostExecute(Result result);
}
