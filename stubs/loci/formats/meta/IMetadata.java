/*
 * Stand-in for Bio-Formats' loci.formats.meta.IMetadata: the OME metadata of ome-xml, read and
 * written.
 */
package loci.formats.meta;

public interface IMetadata extends ome.xml.meta.IMetadata {
}
