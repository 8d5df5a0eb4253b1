package api.common.amfscp.exception;

/**
 * A request refused by the security check; the message is shown to the user as it is.
 */
public class SecurityCheckException extends Exception {

	public SecurityCheckException(String message) {
		super(message);
	}

}
