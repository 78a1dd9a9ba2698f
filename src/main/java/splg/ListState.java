/*
 * Maps list states to fixed numeric codes and back; fromCode throws IllegalStateException for any
 * code other than 1, 2, 3 or 9.
 */
package splg;

/**
 * Status
 *
 */
enum ListState {
	LOCAL_LIST_EXISTS(1), FOREIGN_LIST_EXISTS(2), REFERENCE_LIST_EXISTS(3), NO_LIST_EXISTS(9);

	private ListState(int code) {
		this.code = code;
	}

	private int code;

	public int getCode() {
		return code;
	}

	public static ListState fromCode(int code) {
		switch (code) {
		case 1:
			return LOCAL_LIST_EXISTS;
		case 2:
			return FOREIGN_LIST_EXISTS;
		case 3:
			return REFERENCE_LIST_EXISTS;
		case 9:
			return NO_LIST_EXISTS;
		default:
			throw new IllegalStateException("Unknown ListState code " + code);
		}
	}
}
