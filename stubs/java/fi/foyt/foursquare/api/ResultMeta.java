// Stand-in for the Foursquare API client's result status.
package fi.foyt.foursquare.api;

public class ResultMeta {

	private final int code;
	private final String errorType;
	private final String errorDetail;

	public ResultMeta(int code, String errorType, String errorDetail) {
		this.code = code;
		this.errorType = errorType;
		this.errorDetail = errorDetail;
	}

	public int getCode() {
		return code;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getErrorDetail() {
		return errorDetail;
	}
}
