/*
 * Lists the modules a license can grant; the names are written to and parsed from license files.
 */
package splg;

enum GrouperLicenseModule {
	Grouper_Akutsomatik, 
	Grouper_Rehabilitation, 
	Grouper_Psychiatrie, 
	Akutsomatik_LC_Basis,
	Akutsomatik_LC_AVS  
}
