/*
 * Stand-in for Bio-Formats' loci.formats.ome.OMEXMLMetadata: ome-xml's OME-XML metadata.
 */
package loci.formats.ome;

public interface OMEXMLMetadata extends ome.xml.meta.OMEXMLMetadata {
}
