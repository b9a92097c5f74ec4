// Stand-in for the leaderboard service's request handle (not served by any registry): it carries
// nothing; the observer is only told which request finished.
package com.scoreloop.client.android.core.controller;

public class RequestController {
}
