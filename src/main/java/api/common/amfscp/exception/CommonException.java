package api.common.amfscp.exception;

/**
 * A failure with a status code and a language key as its message; the args fill the key's
 * placeholders.
 */
public class CommonException extends Exception {

	private final int code;
	private final String[] args;

	public CommonException(int code, String message, String... args) {
		super(message);
		this.code = code;
		this.args = args;
	}

	public int getCode() {
		return code;
	}

	public String[] getArgs() {
		return args;
	}

}
