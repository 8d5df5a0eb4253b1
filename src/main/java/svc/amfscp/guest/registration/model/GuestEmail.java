package svc.amfscp.guest.registration.model;

/**
 * A guest's registration: the e-mail address and identity number recorded for a screen name.
 */
public class GuestEmail {

	private String screenName;
	private String email;
	private String identityNumber;

	public String getScreenName() { return screenName; }
	public void setScreenName(String screenName) { this.screenName = screenName; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getIdentityNumber() { return identityNumber; }
	public void setIdentityNumber(String identityNumber) { this.identityNumber = identityNumber; }

}
