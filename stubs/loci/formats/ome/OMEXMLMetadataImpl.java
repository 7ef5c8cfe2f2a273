/*
 * Stand-in for Bio-Formats' loci.formats.ome.OMEXMLMetadataImpl: ome-xml's own metadata store,
 * made into a Bio-Formats OMEXMLMetadata.
 */
package loci.formats.ome;

public class OMEXMLMetadataImpl extends ome.xml.meta.OMEXMLMetadataImpl implements OMEXMLMetadata {
}
