/*
 * Answers the UPnP Browse action from the static ContentTree. An unknown ID, or a request for the
 * children of an item, raises NO_SUCH_OBJECT. A metadata request returns that one object with a
 * total of 1. A children request lists the container's sub-containers ahead of its items and
 * copies the slice from firstResult, up to maxResults long, into the DIDL content. The DIDL parser
 * then turns that content into XML, and the result carries both the count sent and the full child
 * count.
 */
package com.philips.projectors.servers.dlna;

import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers Browse from the ContentTree as DIDL: the object itself for metadata, or a page of the
 * container's children, containers first.
 */
public class ContentDirectoryService extends AbstractContentDirectoryService {

    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
        ContentNode node = ContentTree.getNode(objectID);
        if (node == null) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
        }

        DIDLContent didl = new DIDLContent();
        // Stays 1 for metadata; only the children branch replaces it with the real child count.
        long total = 1;

        if (browseFlag == BrowseFlag.METADATA) {
            if (node.isItem()) {
                didl.addItem(node.getItem());
            } else {
                didl.addContainer(node.getContainer());
            }
        } else {
            if (node.isItem()) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
            }

            // Containers first, then items, so indexes run across both lists: with 2 containers
            // and 3 items, index 2 is the first item.
            List<DIDLObject> children = new ArrayList<DIDLObject>(node.getContainer().getContainers());
            children.addAll(node.getContainer().getItems());
            total = children.size();

            // maxResults 0 asks for all children
            long end = maxResults == 0 ? total : Math.min(total, firstResult + maxResults);
            // With firstResult 3, maxResults 2 and 4 children, end is 4, so only index 3 is sent;
            // a firstResult at or beyond total sends nothing.
            for (long index = firstResult; index < end; index++) {
                DIDLObject child = children.get((int) index);
                if (child instanceof Container) {
                    didl.addContainer((Container) child);
                } else {
                    didl.addItem((Item) child);
                }
            }
        }

        try {
            // getCount is what this page holds, while total is what a client pages through.
            return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), total);
        } catch (Exception e) {
            // Any failure while generating the XML is reported as CANNOT_PROCESS, carrying the
            // exception's text.
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
        }
    }
}
