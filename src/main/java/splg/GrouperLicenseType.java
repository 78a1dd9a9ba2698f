/*
 * Lists the license kinds parsed from the second license line; only Entwicklerlizenz expires.
 */
package splg;

enum GrouperLicenseType {
	Interne_Lizenz, ZH_Listenspital, Kantonslizenz, Kantonslizenz_Sammel,
	Hplus_Lizenz, Andere_Lizenz, IT_Partner_Lizenz, Entwicklerlizenz
}
