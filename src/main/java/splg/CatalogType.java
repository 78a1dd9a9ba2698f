/*
 * Names the three catalogs a Code can belong to; only AD codes get a value range from their name.
 */
package splg;

enum CatalogType {
	CHOP,
	ICD,
	AD;
};
