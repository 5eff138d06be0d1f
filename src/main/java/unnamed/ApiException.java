package unnamed;

public final class ApiException extends AppIoException {
	public ApiException(String message) {
		super(message);
	}
}
