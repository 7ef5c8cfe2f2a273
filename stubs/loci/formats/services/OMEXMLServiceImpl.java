/*
 * Stand-in for Bio-Formats' loci.formats.services.OMEXMLServiceImpl, the class that ome-common's
 * ServiceFactory creates for OMEXMLService.
 */
package loci.formats.services;

import loci.common.services.AbstractService;
import loci.formats.ome.OMEXMLMetadata;
import loci.formats.ome.OMEXMLMetadataImpl;

public class OMEXMLServiceImpl extends AbstractService implements OMEXMLService {

    @Override
    public OMEXMLMetadata createOMEXMLMetadata() {
        return new OMEXMLMetadataImpl();
    }
}
