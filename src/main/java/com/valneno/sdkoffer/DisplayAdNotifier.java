/*
 * Callbacks for a banner request: either a ready ad view or an error message.
 */
package com.valneno.sdkoffer;

import android.view.View;

/** What the host app implements to receive a banner ad. */
public interface DisplayAdNotifier {
	void getDisplayAdResponse(View adView);

	void getDisplayAdResponseFailed(String error);
}
