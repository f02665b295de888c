package ru.caldelia.client.update;

/**
 * The error that stops an update. Its info is the localized text shown to the user.
 */
public class UpdateException extends Exception {
	public UpdateException(String info) {
		super(info);
	}
	
	public UpdateException(Throwable cause, String info) {
		super(info, cause);
	}
	
	public String getInfo() {
		return getMessage();
	}
	
	/**
	 * The info, followed by the cause on a line of its own when there is one.
	 */
	@Override
	public String toString() {
		if (getCause() == null)
			return getInfo();
		return getInfo() + "\n" + getCause();
	}
}
