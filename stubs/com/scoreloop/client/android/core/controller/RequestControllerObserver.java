// Stand-in for the leaderboard service's callback interface (not served by any registry).
package com.scoreloop.client.android.core.controller;

public interface RequestControllerObserver {
	void requestControllerDidReceiveResponse(RequestController aRequestController);

	void requestControllerDidFail(RequestController aRequestController, Exception anException);
}
