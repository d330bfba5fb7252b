package com.solberen.soda;

import com.drarovex.activity.VerdeActivity;

public class SodaHelper {

	private static final int VIEWTYPE_LOGIN = 1;
	private static final int VIEWTYPE_REGISTER = 2;

	/**
	 * The engine's start: the session around the game's activity, talking to the given server.
	 */
	static public void init(String serverUrl, String playerId) throws SolberenException {
		SolberenSession.start(VerdeActivity.getActivity(), new Settings(serverUrl), playerId, new SodaBridgeCallback());
	}

	// The requested view type is ignored; the login view is always used.
	static public void showSolberenAccountUI(int viewType) throws SolberenException {
		SolberenSession.showSolberenAccountUI(SolberenSession.SolberenAccountView.LOG_IN);
	}

	/**
	 * As with showSolberenAccountUI, viewType is ignored and the login view is always requested.
	 */
	static public void solberenAccountLogin(int viewType) throws SolberenException {
		SolberenSession.solberenAccountLogin(SolberenSession.SolberenAccountView.LOG_IN);
	}
}
