/*
 * Pairs a type letter with a priority; the code string joins the two, as in e3, and prio 0 means
 * OK.
 */
package splg;

public class ErrorCode implements Comparable<ErrorCode> {
	private String type;
	private int prio;
	
	ErrorCode(String type, int prio) {
		this.type = type;
		this.prio = prio;
	}
	
	public String getCode() {
		return type + prio;
	}
	
	public boolean isOK() {
		return prio==0;
	}
	
	public boolean isWarning() {
		return type.equals("w");
	}
	
	public boolean isError() {
		return type.equals("e");
	}
	
	@Override
	public String toString() {
		return getCode();
	}

	@Override
	public int compareTo(ErrorCode other) {
		// Reverses the comparison so that higher priorities sort first, e.g. 5 before 2.
		return Integer.compare(other.prio, this.prio);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		ErrorCode errorCode = (ErrorCode) obj;
		// Only prio is compared, so w2 equals e2 and both have the same hash.
		return prio == errorCode.prio;
	}

	@Override
	public int hashCode() {
		return prio;
	}
}
