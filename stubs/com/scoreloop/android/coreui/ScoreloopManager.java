// Stand-in for the global leaderboard service (not served by any registry, and no server here):
// it keeps the submitted scores and answers the observer at once with success, or with a failure
// only after a test has called setFailure.
package com.scoreloop.android.coreui;

import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;

import java.util.ArrayList;
import java.util.List;

public class ScoreloopManager {
	public static final List<Integer> scores = new ArrayList<Integer>();
	private static Exception failure = null;

	public static void setFailure(Exception e) {
		failure = e;
	}

	public static void submitScore(int score, int mode, RequestControllerObserver observer) {
		RequestController controller = new RequestController();
		if (failure != null) {
			observer.requestControllerDidFail(controller, failure);
			return;
		}
		scores.add(score);
		observer.requestControllerDidReceiveResponse(controller);
	}
}
