/*
 * Lists the three areas; Configurator maps the letters A, R and P to them.
 */
package splg;

public enum Bereich {
	Akutsomatik,
	Rehabilitation,
	Psychiatrie;
}
