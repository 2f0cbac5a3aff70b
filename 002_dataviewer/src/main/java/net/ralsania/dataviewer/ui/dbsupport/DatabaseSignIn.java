package net.ralsania.dataviewer.ui.dbsupport;

import net.ralsania.datatable.manager.database.IDatabaseConnectSupport;
import net.ralsania.dataviewer.ui.ViewerRootPane;

/**
 * The resume step of re-signing in to an application database from the connection-error
 * dialog: trigger the provider's sign-in flow (with the runnable as the success callback).
 */
@FunctionalInterface
public interface DatabaseSignIn
{
	/**
	 * Runs the sign-in flow for the given connect support, then invokes
	 * <code>aOnConnected</code> on success.
	 *
	 * @param aRootPane
	 *            the owner root pane
	 * @param aConnectSupport
	 *            the provider that needs (re)authentication
	 * @param aUserName
	 *            the user name reported by the failed connect
	 * @param aPassword
	 *            the password entered in the connection dialog
	 * @param aOnConnected
	 *            invoked once the recovered sign-in completed
	 * @param aRemember
	 *            whether the connect dialog's "remember the password" check box was ticked
	 */
	void signIn(ViewerRootPane aRootPane, IDatabaseConnectSupport aConnectSupport, String aUserName,
			String aPassword, Runnable aOnConnected, boolean aRemember);
}
