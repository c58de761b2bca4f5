/*
 * Callback that receives a point balance; the SDK calls it from background threads.
 */
package com.valneno.sdkoffer;

/** What the host app implements to hear of its points. */
public interface QuMiNotifier {
	void getUpdatePoints(int points);
}
