// Stand-in for the Foursquare API client's call result.
package fi.foyt.foursquare.api;

public class Result<T> {

	private final ResultMeta meta;
	private final T result;

	public Result(ResultMeta meta, T result) {
		this.meta = meta;
		this.result = result;
	}

	public ResultMeta getMeta() {
		return meta;
	}

	public T getResult() {
		return result;
	}
}
