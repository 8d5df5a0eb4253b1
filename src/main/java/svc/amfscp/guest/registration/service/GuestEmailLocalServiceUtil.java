package svc.amfscp.guest.registration.service;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import svc.amfscp.guest.registration.model.GuestEmail;

/**
 * Guest registrations in the GuestEmail table of the portal database.
 */
public class GuestEmailLocalServiceUtil {

	// The screen name's registration, or null when it has none.
	public static GuestEmail findByScreenName(String screenName) throws Exception {
		try (Connection con = DataAccess.getConnection();
				PreparedStatement ps = con.prepareStatement(
						"SELECT email, identityNumber FROM GuestEmail WHERE screenName = ?")) {
			ps.setString(1, screenName);

			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}

				GuestEmail guestEmail = new GuestEmail();
				guestEmail.setScreenName(screenName);
				guestEmail.setEmail(rs.getString("email"));
				guestEmail.setIdentityNumber(rs.getString("identityNumber"));
				return guestEmail;
			}
		}
	}

	// Stores the e-mail address and identity number of the registration.
	public static GuestEmail updateGuestEmail(GuestEmail guestEmail) throws Exception {
		try (Connection con = DataAccess.getConnection();
				PreparedStatement ps = con.prepareStatement(
						"UPDATE GuestEmail SET email = ?, identityNumber = ? WHERE screenName = ?")) {
			ps.setString(1, guestEmail.getEmail());
			ps.setString(2, guestEmail.getIdentityNumber());
			ps.setString(3, guestEmail.getScreenName());
			ps.executeUpdate();
		}

		return guestEmail;
	}

}
