/*
 * Maps a male flag to MALE or FEMALE; a false flag gives FEMALE, and each constant holds the
 * one-letter id that getId returns.
 */
package api.impl.amfscp.enums;

public enum GenderEnum {

	MALE("M"), FEMALE("F");

	private final String id;

	GenderEnum(String id) {
		this.id = id;
	}

	public static GenderEnum get(boolean male) {
		return male ? MALE : FEMALE;
	}

	public String getId() {
		return id;
	}

}
