/*
 * Callback that CsoundObj calls on its performance thread when a run ends.
 */
package com.velvinia;

public interface CsoundObjCompletionListener {

	void csoundObjComplete(CsoundObj csoundObj);
}
