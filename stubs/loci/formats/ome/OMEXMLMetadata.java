/*
 * Stand-in for Bio-Formats' loci.formats.ome.OMEXMLMetadata: ome-xml's OME-XML metadata as a
 * Bio-Formats IMetadata.
 */
package loci.formats.ome;

import loci.formats.meta.IMetadata;

public interface OMEXMLMetadata extends ome.xml.meta.OMEXMLMetadata, IMetadata {
}
