package sh.api.util.exception;

/**
 * Thrown by every class of sh.api.client, from a message or around the cause it wraps.
 */
public class ShapiClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public ShapiClientException(String msg) {
		super(msg);
	}

	public ShapiClientException(Throwable e) {
		super(e);
	}
}
