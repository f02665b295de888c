/*
 * Callbacks that UpdateFrame registers with the Updater to receive the current step, errors and
 * completion.
 */
package ru.caldelia.client.update;

public interface UpdateListener {	
	void updateOperationChanged(String operationName);
	void updateErrorOccurred(String errorInfo);
	void updateEnded();
}
