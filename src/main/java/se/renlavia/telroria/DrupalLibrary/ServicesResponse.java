package se.renlavia.telroria.DrupalLibrary;

/**
 * The body of one answer from the site.
 */
public class ServicesResponse {

	private final String responseBody;

	public ServicesResponse(String responseBody) {
		this.responseBody = responseBody;
	}

	public String getResponseBody() {
		return responseBody;
	}
}
