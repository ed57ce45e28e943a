/*
 * Part of the stand-in MailChimp client under stubs/ (the real one is not served): the API's
 * error message for a call that failed.
 */
package rsg.mailchimp.api;

public class MailChimpApiException extends Exception {
	public MailChimpApiException(String message) {
		super(message);
	}
}
