/*
 * Reads and writes loyalty accounts and policies with plain JDBC, and each public method opens its
 * own connection from the portal's DataAccess and closes it together with the statement. All SQL
 * goes through prepare, which binds the arguments in order. Account rows are mapped by column
 * position, so ACCOUNT_COLUMNS, the INSERT placeholders and the read indexes must keep the same
 * order. A policy belongs to an account only through a shared userId, which getPolicyByUsername
 * joins on.
 */
package svc.amfscp.loyalty.service;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.dto.PolicyDto;

/**
 * Loyalty accounts and policies in the LoyaltyAccount and Policy tables of the portal database.
 */
public class LoyaltyLocalServiceUtil {

	private static Log log = LogFactoryUtil.getLog(LoyaltyLocalServiceUtil.class);

	/**
	 * This one list fixes the order of the 19 placeholders in createLoyaltyAccount and of the
	 * indexes 1 to 19 read in getLoyaltyAccountByUsername.
	 */
	private static final String ACCOUNT_COLUMNS = "loyaltyAccountId, uuid_, userId, userName, "
			+ "email, phoneNumber, whatsappNumber, dob, dobyear, dobmonth, dobday, gender, "
			+ "firstName, middleName, lastName, address, cardNumber, distributionId, createDate";

	// The account that holds the user name, or null when none does.
	public static LoyaltyAccountDto getLoyaltyAccountByUsername(String userName) throws Exception {
		// The resources close in reverse order, even when a read throws.
		try (Connection con = DataAccess.getConnection();
				PreparedStatement ps = prepare(con, "SELECT " + ACCOUNT_COLUMNS
						+ " FROM LoyaltyAccount WHERE userName = ?", userName);
				ResultSet rs = ps.executeQuery()) {
			// Only the first row is read, so if two accounts share one user name, the database
			// decides which one comes back.
			if (!rs.next()) {
				return null;
			}

			LoyaltyAccountDto la = new LoyaltyAccountDto();
			la.setLoyaltyAccountId(rs.getLong(1));
			la.setUuid(rs.getString(2));
			la.setUserId(rs.getLong(3));
			la.setUserName(rs.getString(4));
			la.setEmail(rs.getString(5));
			la.setPhoneNumber(rs.getString(6));
			la.setWhatsappNumber(rs.getString(7));
			// getTimestamp gives null for a NULL column, while the getInt reads below give 0 for
			// one.
			la.setDob(rs.getTimestamp(8));
			la.setDobyear(rs.getInt(9));
			la.setDobmonth(rs.getInt(10));
			la.setDobday(rs.getInt(11));
			la.setGender(rs.getString(12));
			la.setFirstName(rs.getString(13));
			la.setMiddleName(rs.getString(14));
			la.setLastName(rs.getString(15));
			la.setAddress(rs.getString(16));
			la.setCardNumber(rs.getString(17));
			la.setDistributionId(rs.getString(18));
			la.setCreateDate(rs.getTimestamp(19));
			return la;
		}
	}

	// The policies of the user whose loyalty account holds the user name; empty when none.
	public static List<PolicyDto> getPolicyByUsername(String userName) throws Exception {
		// The list is created before the query, so when nothing matches the result is an empty
		// list, never null.
		List<PolicyDto> policies = new ArrayList<>();

		try (Connection con = DataAccess.getConnection();
				PreparedStatement ps = prepare(con, "SELECT p.policyId, p.policyNumber, p.userId, "
						+ "p.status, p.createDate, p.effectiveDate FROM Policy p INNER JOIN "
						+ "LoyaltyAccount la ON p.userId = la.userId WHERE la.userName = ?", userName);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				PolicyDto policy = new PolicyDto();
				policy.setPolicyId(rs.getLong(1));
				policy.setPolicyNumber(rs.getString(2));
				policy.setUserId(rs.getLong(3));
				policy.setStatus(rs.getString(4));
				policy.setCreateDate(rs.getTimestamp(5));
				policy.setEffectiveDate(rs.getTimestamp(6));
				policies.add(policy);
			}
		}

		return policies;
	}

	/**
	 * Nothing is generated here: the id, uuid and createDate are stored as the caller set them,
	 * and the same object is returned.
	 */
	public static LoyaltyAccountDto createLoyaltyAccount(LoyaltyAccountDto la) throws Exception {
		update("INSERT INTO LoyaltyAccount (" + ACCOUNT_COLUMNS + ") VALUES "
				+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				la.getLoyaltyAccountId(), la.getUuid(), la.getUserId(), la.getUserName(),
				la.getEmail(), la.getPhoneNumber(), la.getWhatsappNumber(), la.getDob(),
				la.getDobyear(), la.getDobmonth(), la.getDobday(), la.getGender(),
				la.getFirstName(), la.getMiddleName(), la.getLastName(), la.getAddress(),
				la.getCardNumber(), la.getDistributionId(), la.getCreateDate());
		return la;
	}

	public static PolicyDto createPolicyAccount(PolicyDto policy) throws Exception {
		update("INSERT INTO Policy (policyId, policyNumber, userId, status, createDate, "
				+ "effectiveDate) VALUES (?, ?, ?, ?, ?, ?)", policy.getPolicyId(),
				policy.getPolicyNumber(), policy.getUserId(), policy.getStatus(),
				policy.getCreateDate(), policy.getEffectiveDate());
		return policy;
	}

	// Sets the column that the caller names, on the account that holds the user name.
	public static void updateLoyaltyAccount(String userName, String field, String oldValue,
			String newValue) throws Exception {
		// oldValue is only logged and is never compared with the stored value.
		log.info("Update loyalty account " + userName + " " + field + ": " + oldValue + " -> " + newValue);
		// field is placed into the SQL text rather than bound, so it must be a LoyaltyAccount
		// column name. Every row with the user name is changed, and if no row matches, nothing
		// happens and no error is raised.
		update("UPDATE LoyaltyAccount SET " + field + " = ? WHERE userName = ?", newValue, userName);
	}

	private static void update(String sql, Object... params) throws Exception {
		try (Connection con = DataAccess.getConnection();
				PreparedStatement ps = prepare(con, sql, params)) {
			ps.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object... params)
			throws Exception {
		// Placeholders are numbered from 1, so params[0] binds to placeholder 1. A java.util.Date,
		// Timestamps included, is rebuilt as a Timestamp of the same millisecond (new Date(0)
		// gives Timestamp(0)); every other value goes to setObject unchanged.
		PreparedStatement ps = con.prepareStatement(sql);

		for (int i = 0; i < params.length; i++) {
			Object param = params[i];
			ps.setObject(i + 1, param instanceof Date ? new Timestamp(((Date) param).getTime()) : param);
		}

		return ps;
	}

}
