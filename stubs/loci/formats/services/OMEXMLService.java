/*
 * Stand-in for Bio-Formats' loci.formats.services.OMEXMLService. ome-common's ServiceFactory maps
 * it to OMEXMLServiceImpl.
 */
package loci.formats.services;

import loci.common.services.Service;
import loci.common.services.ServiceException;
import loci.formats.ome.OMEXMLMetadata;

public interface OMEXMLService extends Service {

    OMEXMLMetadata createOMEXMLMetadata() throws ServiceException;
}
